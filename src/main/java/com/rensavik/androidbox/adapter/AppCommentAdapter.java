/*
 * Shows comments held as key-value maps in a ListView. Each row shows nickname, time, source,
 * text, a star image and a like count. Tapping a row launches CommentReplyActivity with that
 * comment's fields and the topic id. The like button plays a click animation and then sends a DING
 * action for the comment through the shared CyanSdk. On success, the row's count is replaced with
 * the returned count and the button is disabled. Rows reuse an AppCommentCache stored as the view
 * tag.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.rensavik.androidbox.CommentReplyActivity;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.view.ButtonClickAnimationUtil;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.CommentActionResp;

import java.util.HashMap;
import java.util.List;

public class AppCommentAdapter extends BaseAdapter {

	private Handler messageHandler;
	// 声明一个类成员变量List来接收数据集
	private final List<HashMap<String, Object>> appItemList;
	// 声明一个ListView类类成员
	private final ListView listView;
	// 声明一个整型成员变量
	private final int id;
	// 声明异步图片下载类的成员变量
	private final AsyncImageLoader asyncImageLoader;
	// 声明一个activity的成员变量
	private final Activity context;

	// 声明成员变量CyanSdk
	private final CyanSdk sdk;
	// 声明类成员变量long
	private final long topicid;
	// 声明类成员变量String
	private final String textString = "";
	// 声明类成员变量int
	private final int intScote = 0;


	// 构造方法(传递当前的activity(父类), 数据集(list) 声明一个数据处理的ListView, 和integer类型的id 类型  long类型)
	public AppCommentAdapter(Activity activity, List<HashMap<String, Object>> commentList, ListView listView, int id, long topicid) {
		// 给容器中的成员变量listView赋值
		this.listView = listView;
		this.asyncImageLoader = new AsyncImageLoader();
		this.id = id;
		// 给容器的成员变量List<T> item赋值
		this.appItemList = commentList;
		// context serves to inflate rows and as the context for the reply Intent and the Toast.
		this.context = activity;
		
		// 给容器的成员变量topicid赋值
		this.topicid = topicid;
		// 获取CyanSdk
		sdk = MainApplication.sdk;
		
		// 设置ListView监听事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				
				// Each map value is cast to a fixed type. The maps must store commendid as Long,
				// reply_count as Integer and score as Float, or the cast throws
				// ClassCastException.
				Intent intent = new Intent(context,CommentReplyActivity.class);
				intent.putExtra("convertion_person", (String) commentList.get(position).get("nickname"));
				intent.putExtra("convertion_date", (String) commentList.get(position).get("time"));
				intent.putExtra("convertion_content", (String) commentList.get(position).get("content"));
				intent.putExtra("comment_id", (Long) commentList.get(position).get("commendid"));
				intent.putExtra("reply_count", (Integer) commentList.get(position).get("reply_count"));
				intent.putExtra("score", (Float) commentList.get(position).get("score"));
				intent.putExtra("from", (String) commentList.get(position).get("from"));
				intent.putExtra("topicId", Long.valueOf(topicid));
				context.startActivity(intent);
				
			}
		});
		
	}

	// 重写BaseAdapter类中的getView()方法
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 复用的行视图
		View rowView = convertView;
		// 声明一个VIewCache
		AppCommentCache viewCache;

		// 如果已经存在一个ViewCache对象
		if (rowView != null && rowView.getTag() != null) {
			// Reuse needs both a view and its tag. A convertView without a tag gets a freshly
			// inflated row instead.
			viewCache = (AppCommentCache) rowView.getTag();
		} else { // 如果不存在
			rowView = context.getLayoutInflater().inflate(R.layout.app_detail_comment_list, null);
			viewCache = new AppCommentCache(rowView);
			rowView.setTag(viewCache);
		}
		// 获取当前选中的集合数据对象
		final HashMap<String, Object> AppCommentListData = appItemList.get(position);
		// 设置集合中的nickname控件值————昵称
		viewCache.getNameTextView().setText(AppCommentListData.get("nickname").toString());
		// 设置集合中的time对应的控件值——时间
		viewCache.getTimeTextView().setText(AppCommentListData.get("time").toString());
		// 设置集合中的from对应的控件值
		viewCache.getFromtxt().setText(AppCommentListData.get("from").toString());
		// 设置集合中的content对应的控件值——评论内容
		viewCache.getCommentTextView().setText(AppCommentListData.get("content").toString());
		// 设置积分值
		int starNum = 0;
		// Score is matched on its string form, so only the whole values 0.0 to 5.0 pick a star
		// count. For example, a Float 3.0 prints "3.0" and gives 3 stars, while 3.5 matches
		// nothing and leaves starNum at 0.
		if(AppCommentListData.get("score").toString().equals("0.0")){
			starNum = 0;
		}else if(AppCommentListData.get("score").toString().equals("1.0")){
			starNum = 1;
		}else if(AppCommentListData.get("score").toString().equals("2.0")){
			starNum = 2;
		}else if(AppCommentListData.get("score").toString().equals("3.0")){
			starNum = 3;
		}else if(AppCommentListData.get("score").toString().equals("4.0")){
			starNum = 4;
		}else if(AppCommentListData.get("score").toString().equals("5.0")){
			starNum = 5;
		}
		
		
		// 设置分数图片
		viewCache.getStarImgView().setImageResource(
				starNum==5?R.drawable.app_grade_5_9:starNum ==4?R.drawable.app_grade_4_9:
					starNum ==3?R.drawable.app_grade_3_9:starNum ==2?R.drawable.app_grade_2_9:
						starNum ==1?R.drawable.app_grade_1_9:R.drawable.app_grade_0_9);
		
		// count and the other displayed keys are read with toString(), so each of these map values
		// must be non-null.
		viewCache.getDingNum().setText(AppCommentListData.get("count").toString());
		// The row's cache is captured so the success callback updates the count and button of the
		// row it was bound from.
		final AppCommentCache cache = viewCache;
		viewCache.getDingBtn().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The SDK request is sent from the callback handed to animateClickView, not
				// directly from this click.
				ButtonClickAnimationUtil.animateClickView(v, new ButtonClickAnimationUtil.ClickAnimation() {
					
					@Override
					public void onClick(View v) {
						sdk.commentAction(topicid, (Long)AppCommentListData.get("commendid"), CyanSdk.CommentActionType.DING, 
								new CyanRequestListener<CommentActionResp>() {

							// A failed request leaves the count and the button unchanged.
							@Override
							public void onRequestFailed(CyanException arg0) {
								
							}

							@Override
							public void onRequestSucceeded(CommentActionResp arg0) {
								// The shown count is replaced by the count from the response, not
								// incremented locally. Disabling clicks stops a second like from
								// this row view.
								cache.getDingNum().setText(""+arg0.count);
								cache.getDingBtn().setClickable(false);
								Toast.makeText(context, "点赞成功", Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
			}
		});
		
		return rowView;
	}

	// 设置条目个数
	@Override
	public int getCount() {
		// A null list and an empty list both count as zero rows.
		if (appItemList != null && appItemList.size() != 0) {
			// list集合不空  就返回相应的集合元素数
			return appItemList.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// A null or empty list gives null. Otherwise position must lie within the list's bounds.
		if (appItemList != null && appItemList.size() != 0) {
			// 如果当前的HashMap数据结构存在,且长度不为0
			return appItemList.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {

		// The position doubles as the row id, since the maps carry no separate id for the adapter.
		return position;
	}

}
