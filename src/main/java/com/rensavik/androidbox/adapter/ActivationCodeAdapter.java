/*
 * Binds a list of gift-pack entries to rows. Each row shows an icon, a title, an end time and one
 * of four status buttons. Tapping the row or its visible button opens ActivationCodeDetailPage
 * with the entry's aid. The constructor registers the row click listener on the ListView it is
 * given. getView inflates or reuses a row, loads the icon through Volley's ImageLoader on API 14
 * and above or through ShutterbugManager below that, and picks the button from the entry's status.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.rensavik.androidbox.ActivationCodeDetailPage;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.cache.ShutterbugManager;
import com.rensavik.androidbox.common.AppGiftNoData;
import com.rensavik.androidbox.gametools.BitmapCache;

import java.util.List;

public class ActivationCodeAdapter  extends ArrayAdapter<AppGiftNoData>  {
	
	
	// 按钮点击后打开对应礼包的详情页
	private class ClickListener implements View.OnClickListener{

		/**
		 * The aid is captured at bind time. getView sets a new listener on every bind, so the
		 * button opens the entry the row currently shows.
		 */
		private final int aid;
		
		public ClickListener(int aid) {
			this.aid = aid;
		}

		@Override
		public void onClick(View v) {

			// The cast to Activity below holds because the constructor only accepts an Activity,
			// which ArrayAdapter keeps as its context.
			Intent intent = new Intent(getContext(),ActivationCodeDetailPage.class);
			
			Bundle bundle = new Bundle();
			bundle.putInt("aid", aid);
			intent.putExtras(bundle);
			
			((Activity ) getContext()).startActivity( intent );

		}
		
	}

	// 用于转递显示ListView
	public ActivationCodeAdapter(Activity context, List<AppGiftNoData> AppGiftNoDataList,ListView listRealView) {
		
		// Resource id 0 is passed because getView inflates its own layout and never falls back to
		// ArrayAdapter's default row creation.
		super(context, 0, AppGiftNoDataList);
		
		// 设置ListView点击事件
		listRealView.setOnItemClickListener(listener);
		
	}
	
	// ListView的点击监听事件
	private final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			// An id of -1 marks a row with no adapter item, such as a header or footer, so such
			// clicks open nothing.
			if(id != -1){
				
				AppGiftNoData appGiftNoData = ActivationCodeAdapter.this.getItem(position);
				
				// The intent is built the same way as in ClickListener, so tapping the row or its
				// button reaches the same detail page for the same aid.
				Intent intent = new Intent(getContext(),ActivationCodeDetailPage.class);
				
				Bundle bundle = new Bundle();
				bundle.putInt("aid", appGiftNoData.getAid());
				intent.putExtras(bundle);
				
				((Activity ) getContext()).startActivity( intent );
				
			}

			
		}
	};
	
	// 声明成员变量 mQueue并初始化MainApplication.queue(全局静态变量——请求队列RequestQueue)
	private final RequestQueue mQueue = MainApplication.queue;
	// 声明成员变量   用于图片的缓存处理
	private final ImageLoader imageLoader = new ImageLoader(mQueue, new BitmapCache());
	private final PendingImages pendingImages = new PendingImages();

	// 重写ArrayAdapter类的getView方法
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// 获取一个与listItem对应的数据类实例
		AppGiftNoData appGiftNoData = getItem(position);
		// 得到一个Activity视图对象
		Activity activity = (Activity) getContext();
		// 声明一个View
		View rowView = convertView;
		// 如果View为空
		if (rowView == null) {
			// 设置LayOutInflater(xml转ListView的Item布局文件)
			LayoutInflater inflater = activity.getLayoutInflater();
			// 把相应的xml写为view
			rowView = inflater.inflate(R.layout.activation_code_item_view, null);
			// 创建一个ViewCache 并将当前的rowView作为参数传递进去
			ViewCache viewCache = new ViewCache(rowView);
			// 将该ViewCache设置rowView的Tag
			rowView.setTag(viewCache);
		} else {
			// 如果原先的RowView中已经存在 就直接通过Tag 得到上次的ViewCache
			ViewCache tag = (ViewCache) rowView.getTag();

		}
		
		// 得到图像  
		ImageView iconView = (ImageView) rowView.findViewById(R.id.activation_code_item_ico_img);
		// 设置TAg
		iconView.setTag(appGiftNoData.getId());
		
		// app应用图标    如果当前安卓系统的SDK版本号大于13
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			// 构建ImageListener
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(iconView,R.drawable.default_image, R.drawable.default_image);
			// getImageListener uses default_image both as the placeholder and as the error image,
			// so a failed download still leaves a picture in the row.
			pendingImages.load(imageLoader, appGiftNoData.getIcon(), iconView, listener);
			
		} else {
			// 第一步 创建一个名为shutter的对象 并将当前的视图对象作为参数传递进去
			ShutterbugManager shutter = new ShutterbugManager(activity);
			// 第二步 调用ShutterbugManager类中的download方法来获取和设置图标
			shutter.download(appGiftNoData.getIcon(), iconView);
		}
		
		// 通过findViewById方法 得到TextView实例
		TextView titleView = (TextView) rowView.findViewById(R.id.activation_code_item_name_tv);
		// 设置该显示当前Item游戏的名字
		titleView.setText(appGiftNoData.getTitle());
		
		
		// 设置游戏礼包过期时间
		TextView validityView = (TextView) rowView.findViewById(R.id.activation_code_item_validity_value_tv);
		validityView.setText(appGiftNoData.getEndline());
		
		
		// Every row layout holds all four buttons. Exactly one is made visible below, and the
		// other three are set to GONE so they take no space.
		Button btnGrabNumber_linghao = (Button) rowView.findViewById(R.id.activation_code_item_btn);// 领号
		Button btnGrabNumber_taohao = (Button) rowView.findViewById(R.id.activation_code_item_btn_yellow);//套号
		Button btnGrabNumber_guoqi = (Button) rowView.findViewById(R.id.activation_code_item_gray);//过期
		Button btnGrabNumber_wait = (Button) rowView.findViewById(R.id.activation_code_item_wait);//待开始
		
		// 根据礼包状态显示对应按钮
	    if(-2 == appGiftNoData.getStatus()){
			
	    	// Status -2 shows the yellow button and -3 the gray one. Status 0 shows the main claim
	    	// button. Any other value, e.g. 1, falls through to the waiting button.
	    	btnGrabNumber_taohao.setVisibility(View.VISIBLE);
			
			btnGrabNumber_linghao.setVisibility(View.GONE);
			btnGrabNumber_guoqi.setVisibility(View.GONE);
			btnGrabNumber_wait.setVisibility(View.GONE);
			
			
		}else if(-3 == appGiftNoData.getStatus()){
			
			btnGrabNumber_guoqi.setVisibility(View.VISIBLE);
			
			btnGrabNumber_linghao.setVisibility(View.GONE);
			btnGrabNumber_taohao.setVisibility(View.GONE);
			btnGrabNumber_wait.setVisibility(View.GONE);
			
		}else if(appGiftNoData.getStatus() == 0){
			
			btnGrabNumber_linghao.setVisibility(View.VISIBLE);
			
			btnGrabNumber_guoqi.setVisibility(View.GONE);
			btnGrabNumber_taohao.setVisibility(View.GONE);
			btnGrabNumber_wait.setVisibility(View.GONE);
			
			
		}else{
			btnGrabNumber_wait.setVisibility(View.VISIBLE);
			
			btnGrabNumber_guoqi.setVisibility(View.GONE);
			btnGrabNumber_linghao.setVisibility(View.GONE);
			btnGrabNumber_taohao.setVisibility(View.GONE);
			
		}  
		
		// All four buttons get a fresh listener on every bind, including hidden ones. Whichever
		// button is visible opens this entry's aid, even after the row is recycled.
		btnGrabNumber_linghao.setOnClickListener(new ClickListener(appGiftNoData.getAid()) );
		btnGrabNumber_taohao.setOnClickListener(new ClickListener(appGiftNoData.getAid()) );
		btnGrabNumber_guoqi.setOnClickListener(new ClickListener(appGiftNoData.getAid()) );
		btnGrabNumber_wait.setOnClickListener(new ClickListener(appGiftNoData.getAid()) );

		
		return rowView;
	}
	
}
