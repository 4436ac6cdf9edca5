/*
 * Shows the replies to one comment through CyanSdk and lets a logged-in user post a new reply.
 * onCreate reads the topic and comment ids from the intent, wires the back and send buttons, binds
 * a ReplyAdapter to listData and then calls initData. initData fetches replies page by page into
 * listData and keeps them sorted newest first. A successful post clears the input and calls
 * initData again. Login is checked through the "uid" value in the "phoneassist" preferences.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.rensavik.androidbox.adapter.ReplyAdapter;
import com.rensavik.androidbox.usermanager.UserLoginPage;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.entity.Comment;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.CommentReplyResp;
import com.sohu.cyan.android.sdk.http.response.SubmitResp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CommentReplyActivity extends Activity{
	private ImageView back;
	private ListView lv_replies;
	private EditText et_replyContent;
	private Button btn_send;
	
	
	private long topicId;
	private long commentId;
	private ReplyAdapter adapter;
	/**
	 * Rows shared with the adapter; each row is a map built by getListItemData.
	 */
	private List<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
			Locale.getDefault());
	/**
	 * Page that initData asks for next; set back to 1 after a short page or a failure.
	 */
	private int pageNo = 1;
	private CyanSdk sdk;
	
	
	private  String convertion_person;
 	private  String convertion_date;
 	private  String convertion_content;
 	
 	private 	String from;
	private 	int reply_count;
	private 	float score;	private SharedPreferences preferences;
	
 	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_reply);
		sdk = CyanSdk.getInstance(this);
		
		preferences = getSharedPreferences("phoneassist", Activity.MODE_PRIVATE);
		
		// Missing extras fall back to 0.
		topicId = getIntent().getLongExtra("topicId", 0);
		commentId = getIntent().getLongExtra("comment_id", 0);
		convertion_person = getIntent().getStringExtra("convertion_person");
		convertion_date = getIntent().getStringExtra("convertion_date");
		convertion_content = getIntent().getStringExtra("convertion_content");
		from = getIntent().getStringExtra("from");
		reply_count = getIntent().getIntExtra("reply_count", 0);
		score = getIntent().getFloatExtra("score", 0);
		findView();
		initView();

		// The adapter must exist before initData, because its callback calls notifyDataSetChanged.
		adapter = new ReplyAdapter(this, listData);
		lv_replies.setAdapter(adapter);
		initData();
		commitReply();
	}

	private void findView() {
		back = (ImageView)findViewById(R.id.back);
		lv_replies = (ListView) findViewById(R.id.lv_replies);
		et_replyContent = (EditText)findViewById(R.id.reply_content);
		btn_send = (Button)findViewById(R.id.btn_send);
	}
	private void initView() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommentReplyActivity.this.finish();
			}
		});
		
		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A uid of -1 means no login is stored; the login page opens and nothing is sent.
				int uid = preferences.getInt("uid", -1);
				if(uid == -1){
					startActivity(new Intent(CommentReplyActivity.this,UserLoginPage.class));
					return;
				}
				String reply_content = et_replyContent.getText().toString().trim();
				// Text that is empty after trimming only shows a toast.
				if(reply_content.equals("")){
					Toast.makeText(CommentReplyActivity.this, "请输入评论内容", Toast.LENGTH_SHORT).show();
				}else{
					try {
						CyanRequestListener<SubmitResp> listener=new CyanRequestListener<SubmitResp>() {
							
							@Override
							public void onRequestSucceeded(SubmitResp data) {
								   Toast.makeText(CommentReplyActivity.this, "回复成功！", Toast.LENGTH_SHORT).show();
								   InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							        // Toggles the soft keyboard, which hides it when it is
							        // showing.
							        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
							        et_replyContent.setText("");
							        // After a finished load pageNo is 1, so the reload clears the
							        // list and refills it with the new reply included.
							        initData();
							}
							
							@Override
							public void onRequestFailed(CyanException e) {
								Toast.makeText(CommentReplyActivity.this, e.error_msg, Toast.LENGTH_SHORT).show();
							}
						};
						// A CyanException thrown here, or a failure reported to the listener,
						// shows the error message as a toast.
						sdk.submitComment(topicId, reply_content, commentId, null, 42, 0,"metadata", listener);
					} catch (CyanException e) {
						Toast.makeText(CommentReplyActivity.this, e.error_msg, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	
	private void commitReply() {
		
	}

	/**
	 * Fetches pages one after another until one has fewer than 30 replies. For example, 65 replies
	 * are loaded as 30, 30 and 5; after the third page pageNo returns to 1.
	 */
	private void initData() {
		// Requests 30 replies a page; a full page asks for the next one.
		sdk.commentReplies(topicId, commentId, 30, pageNo, new CyanRequestListener<CommentReplyResp>() {

			@Override
			public void onRequestSucceeded(CommentReplyResp data) {
				// The list is cleared before the first page, so a reload replaces the old replies
				// instead of appending.
				if (pageNo == 1) {
					listData.clear();
				}
				for (Comment c : data.comments) {
					listData.add(getListItemData(c));
				}
				// Sorted again after every page, so replies stay ordered by time across pages.
				camparTime();
				adapter.notifyDataSetChanged();
				// A full page of 30 means there may be more, so the next page is requested from
				// inside this callback.
				if (data.comments.size() == 30) {
					pageNo++;
					initData();
				} else {
					pageNo = 1;
				}
			}

			@Override
			public void onRequestFailed(CyanException e) {
				pageNo = 1;
				Toast.makeText(CommentReplyActivity.this, e.error_msg, Toast.LENGTH_SHORT).show();

			}
		});
	}

	/**
	 * Copies one Comment into a row map. "campertime" keeps the raw create_time for sorting, while
	 * "time" holds it formatted by sdf; "type" is always 0.
	 */
	private HashMap<String, Object> getListItemData(Comment comment) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("id", comment.comment_id);
		item.put("nickname", comment.passport.nickname);
		item.put("time", sdf.format(new Date(comment.create_time)));
		item.put("content", comment.content);
		item.put("campertime", comment.create_time);
		item.put("replycount", comment.reply_count);
		item.put("replyAdr", comment.ip_location);
		item.put("type", 0);
		return item;
	}

	// Sorts the replies by creation time, newest first
	private void camparTime(){
		// For each position i, any later row with a newer time is swapped into i. For example,
		// times [1,3,2] become [3,1,2] at i=0 and [3,2,1] at i=1.
		for(int i=0;i<listData.size();i++){
			for(int j=i;j<listData.size();j++){
				if((Long) listData.get(i).get("campertime") < (Long) listData.get(j).get("campertime")){
					HashMap<String, Object>temp=listData.get(i);
					listData.set(i,listData.get(j));
					listData.set(j,temp);
				}
			}
		}
	}
	
}
