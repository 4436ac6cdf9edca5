/*
 * Builds the broken-network view from its layout and wires its refresh button so that a tap calls
 * the caller's callback.
 */
package com.rensavik.androidbox.common;

import android.app.Activity;
import android.view.View;

import com.rensavik.androidbox.R;

public class BrokenNetView {
	
	public interface IBrokenNet{
		public void callBack();
	}
	
	/**
	 * The view is inflated without a parent, so the caller must attach it.
	 */
	public static View initBrokenNetView(Activity activity, final IBrokenNet brokenNet){
		View brokenNetView = activity.getLayoutInflater().inflate(R.layout.broken_network_view, null);
		brokenNetView.findViewById(R.id.broken_net_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				brokenNet.callBack();
			}
		});
		return brokenNetView;
	}
	

}
