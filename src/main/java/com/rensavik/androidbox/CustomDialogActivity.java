/*
 * Lets the user post a rating and a comment for the item whose id arrives in the intent extra
 * "id". The sure button hides the keyboard, truncates the rating and sends aid, msg and score on a
 * background thread through DataGeterImpl.setCommentData. On success it toasts, clears the text,
 * fetches the comment list again, refills the static appItemList in place and broadcasts
 * "com.gamedog.phsister.comment". All UI work is posted to messageHandler on the main looper.
 * Cancel finishes the activity, and MobclickAgent page tracking is paired between onResume and
 * onPause.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rensavik.androidbox.common.AppCommentListData;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class CustomDialogActivity extends Activity {
    /**
     * Sent as ""+id, so a missing extra is sent as the text "null".
     */
    private String id;
    private RatingBar ratinBar;
	private TextView txtCancle;
	private TextView txtSure;
	private EditText editComment;
	/**
	 * The rating truncated toward zero; for example, 3.5 stars is sent as score 3.
	 */
	private int intScote;
	private Handler messageHandler;

	/**
	 * Static list that is refreshed in place (clear then addAll), so holders of this reference see
	 * the new comments.
	 */
	public static List<AppCommentListData> appItemList = new ArrayList<AppCommentListData>();

	private void FindView(){
		ratinBar =  (RatingBar) findViewById(R.id.ratingbarId);
		editComment = (EditText) findViewById(R.id.comment_edittext);
		txtCancle = (TextView) findViewById(R.id.comment_sub_btn_cancle);
		txtSure = (TextView) findViewById(R.id.comment_sub_btn_sure);
		
	}
	

	private void getNetInfo(){		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
		// The keyboard is hidden before the request starts.
		imm.hideSoftInputFromWindow(editComment.getWindowToken(), 0);		
		 float score = ratinBar.getRating();
		 intScote = new Float(score).intValue();
		 new Thread(){
				@Override
				public void run() {
					// The comment text is read on the background thread at send time; the score
					// uses intScote computed just above.
					DataGeterImpl.setCommentData(new String[][] { { "aid", ""+id },{ "msg", editComment.getText().toString() },{"score",String.valueOf(intScote)}}, new GetDataBackcall() {
						@Override
						public void backcall(Object option) {					
							Message message=Message.obtain();
							message.obj=new HandlerMission() {
								@Override
								public void exec() {
									Toast.makeText(getApplicationContext(), "评论成功", Toast.LENGTH_SHORT).show();
									editComment.setText("");
								}
							};
							messageHandler.sendMessage(message);
							// The refresh request runs on the callback's thread right after the
							// success toast is posted, so the toast and the list update arrive as
							// separate messages.
							new DataGeterImpl().getCommentData(new String[][]{{"aid",String.valueOf(id)}}, new GetDataBackcall() {
								
								@SuppressWarnings("unchecked")
								@Override
								public void backcall(Object option) {
									final List<AppCommentListData> newList = (List<AppCommentListData>) ((Object[]) option)[0];
									Message message=Message.obtain();
									message.obj=new HandlerMission() {
										@Override
										public void exec() {
												// Clear then addAll on the main thread keeps the
												// same list object, so existing holders see the new
												// comments.
												appItemList.clear();
												appItemList.addAll(newList);
												Intent intent = new Intent("com.gamedog.phsister.comment");
												// The "end" extra rides on the broadcast that tells
												// receivers the shared list has just been refilled.
												intent.putExtra("end","end");
												sendBroadcast(intent);
										}
									};
									messageHandler.sendMessage(message);
								}
								
								// A failed refresh is ignored, and appItemList keeps its previous
								// contents.
								@Override
								public void errorBackcall(Object option) {
								}
							}, getApplicationContext());
						}
						@Override
						public void errorBackcall(Object option) {
							// Only the failure toast is shown; the typed text stays so the user
							// can retry.
							Message message=Message.obtain();
							message.obj=new HandlerMission() {
								@Override
								public void exec() {
									Toast.makeText(getApplicationContext(), "评论失败", Toast.LENGTH_SHORT).show();
								}
							};
							messageHandler.sendMessage(message);
						}
					}, getApplicationContext());
				}
			}.start();
	}

	
	private void IntView(){
		txtCancle.setOnClickListener(new  OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		txtSure.setOnClickListener(new  OnClickListener() {
			@Override
			public void onClick(View v) {
				getNetInfo();
			}
		});
	}
	  @Override  
	  protected void onCreate(Bundle savedInstanceState) {  
	        super.onCreate(savedInstanceState);  
	        setContentView(R.layout.comment_list_head_items_view);  
	         // Read before the views are bound; every later request uses this value.
	         id = getIntent().getStringExtra("id");
	        messageHandler = new com.rensavik.androidbox.gametools.MessageHandler(Looper.getMainLooper());
	        FindView();
	        IntView();
	   }
	  
	  	@Override
		protected void onStop() {
			super.onStop();
		}


		@Override
		public void onResume() {
			super.onResume();
			MobclickAgent.onPageStart("CustomDialogActivity"); //统计页面
			MobclickAgent.onResume(this);   //统计时长
		}
		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPageEnd("CustomDialogActivity"); 
	        MobclickAgent.onPause(this);
		}
}
