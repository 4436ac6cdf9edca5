// Stand-in for the HTML5WebView library (org.itri.html5webview.HTML5WebView): a WebView set up for HTML5 pages, held in a frame that also shows full-screen video.
package org.itri.html5webview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Sits inside a FrameLayout, returned by getLayout, that holds this view; a page's full-screen
 * view is added to that frame and the WebView hidden until hideCustomView or the page ends it.
 */
public class HTML5WebView extends WebView {

	private final FrameLayout layout;
	private final WebChromeClient chromeClient;
	// the full-screen view a page asked for (a video), while it shows
	private View customView;
	private WebChromeClient.CustomViewCallback customViewCallback;

	public HTML5WebView(Context context) {
		super(context);
		layout = new FrameLayout(context);
		layout.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		// links open in this view
		setWebViewClient(new WebViewClient());
		chromeClient = new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				if (customView != null) {
					callback.onCustomViewHidden();
					return;
				}
				customView = view;
				customViewCallback = callback;
				HTML5WebView.this.setVisibility(View.GONE);
				layout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}

			@Override
			public void onHideCustomView() {
				if (customView == null) {
					return;
				}
				layout.removeView(customView);
				customView = null;
				HTML5WebView.this.setVisibility(View.VISIBLE);
				customViewCallback.onCustomViewHidden();
			}
		};
		setWebChromeClient(chromeClient);
	}

	public FrameLayout getLayout() {
		return layout;
	}

	public boolean inCustomView() {
		return customView != null;
	}

	public void hideCustomView() {
		chromeClient.onHideCustomView();
	}
}
