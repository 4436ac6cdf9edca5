/*
 * Shows an app's screenshots in a full-screen swipeable gallery, with one indicator dot per image.
 * Image URLs and bitmaps come from static getters on AppDetailFragment, and the starting index
 * comes from the intent's "position" extra. The default display's size is passed to
 * ImageAdapterBig. Selecting an item resets every dot to the inactive drawable and then marks the
 * selected dot active, finding each dot by the "dotImgView"+index tag set when it was inflated.
 * Tapping an image shows the top bar, which onResume hides again; that bar holds a back button and
 * a share button that opens a plain-text chooser.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rensavik.androidbox.view.GalleryExt;
import com.rensavik.androidbox.adapter.ImageAdapterBig;
import com.rensavik.androidbox.fragment.AppDetailFragment;
import com.rensavik.androidbox.gametools.LogUtil;
import com.umeng.analytics.MobclickAgent;

public class GalleryActivity extends Activity {
	private String[] imgUrlString;
	private Bitmap[] imgBitmaps;
	/**
	 * Index 0 is the dot drawable for the current image; index 1 is used for every other image.
	 */
	private static final Integer[] tagImage = { R.drawable.dian1,
			R.drawable.dian2 };
	private Gallery gallery;
	public static ImageAdapterBig imageAdapterBig;
	/**
	 * Starting image index, read from the "position" extra and defaulting to 0.
	 */
	public int i_position = 0;
	private static ImageView imageView;
	private DisplayMetrics dm;
	private LinearLayout linearLayout;
	private ViewGroup dotsView;
	private RelativeLayout tabtop;

	private int width;
	private int height;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mygallery);
		gallery = (Gallery) findViewById(R.id.ga);
		ImageView back = (ImageView) findViewById(R.id.back);
		ImageView share=(ImageView) findViewById(R.id.share);
		tabtop = (RelativeLayout) findViewById(R.id.tabtop);
		
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				GalleryActivity.this.finish();
			}
		});
		
		share.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_SUBJECT, "分享");
				// The text joins the "name" intent extra with the static urlForSdk from
				// AppDetailFragment. Both values are read when the button is tapped, not when the
				// screen is created.
				share.putExtra(Intent.EXTRA_TEXT, "我在示例手游助手（appbox.example）发现了"+GalleryActivity.this.getIntent().getStringExtra("name")+"，觉得很好，推荐一下！"+AppDetailFragment.urlForSdk);
				share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				GalleryActivity.this.startActivity(Intent.createChooser(share,GalleryActivity.this.getTitle()));

			}
		});

		// 去掉画廊边缘的渐变效果
		gallery.setFadingEdgeLength(0);

		// 获取指示圆点的布局对象
		dotsView = (ViewGroup) findViewById(R.id.dots_layout);

		// 获取屏幕分辨率信息
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Same view as gallery, looked up again as a GalleryExt. The adapter, selection and
		// animation go through this reference, while the listeners below are set through gallery.
		GalleryExt galleryExt = (GalleryExt) findViewById(R.id.ga);
		// 获取图片url的字符串数组
		imgUrlString = AppDetailFragment.getImgUrlString();
		imgBitmaps=AppDetailFragment.getImgBitmaps();
		// 获取需要预览的图片的序号
		i_position = getIntent().getIntExtra("position", 0);

		// 获取手机的屏幕分辨率
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// The default display's width and height are handed to ImageAdapterBig along with the URL
		// and bitmap arrays.
		width = display.getWidth();
		height = display.getHeight();

		// 获取设置大图适配器
		imageAdapterBig = new ImageAdapterBig(GalleryActivity.this,
				imgUrlString, imgBitmaps, width, height);

		galleryExt.setAdapter(imageAdapterBig);

		// 选中需要预览的图片
		galleryExt.setSelection(i_position);

		Animation an = AnimationUtils.loadAnimation(GalleryActivity.this,
				R.anim.scale);
		galleryExt.setAnimation(an);

		imageView = new ImageView(GalleryActivity.this);

		// 设置gallery的滑动事件
		gallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Example: with four images and item 2 selected, all four dots get tagImage[1],
				// then dot 2 gets tagImage[0]. The loop bound is the URL count, which matches the
				// number of dots created at the end of onCreate.
				for(int i=0;i<imgUrlString.length;i++){
					((ImageView)dotsView.findViewWithTag("dotImgView"+i).findViewById(R.id.dianimage))
					.setImageResource(tagImage[1]);
				}
				//当前
				((ImageView)dotsView.findViewWithTag("dotImgView"+arg2).findViewById(R.id.dianimage))
				.setImageResource(tagImage[0]);
				
				LogUtil.debug("onItemSelected [arg2:"+arg2+"]");
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		
		gallery.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// A tap reveals the top bar that onResume hides.
				tabtop.setVisibility(View.VISIBLE);
			}
			
		});
		// 为每张图片添加一个指示圆点
		dotsView.removeAllViews();
		
		// Each inflated view is tagged "dotImgView"+i so onItemSelected can find dot i. The
		// removeAllViews call above leaves only these dots in the layout.
		for(int i=0;i<imgUrlString.length;i++){
			View dotImgView=getLayoutInflater().inflate(R.layout.custom_dialog,null);
			dotImgView.setTag("dotImgView"+i);
			dotsView.addView(dotImgView);
		}
		}

	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("GalleryActivity");
		MobclickAgent.onResume(this);

		// The top bar starts hidden each time the screen returns to the foreground, until an image
		// is tapped.
		tabtop.setVisibility(View.GONE);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("GalleryActivity");
		MobclickAgent.onPause(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
