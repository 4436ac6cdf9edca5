/*
 * Feedback chat screen built on the Umeng feedback library: it opens the default Conversation from
 * a FeedbackAgent, shows it through ReplyListAdapter, and syncs it with the server on start and
 * after each message the user sends. The list always begins with a fixed greeting row built as a
 * DevReply, followed by the conversation's replies in list order. onCreate must create the adapter
 * before calling sync, because the sync listener refreshes that adapter once the user's reply has
 * been sent.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;
import com.umeng.message.PushAgent;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.List;

public class FeedBackActivity extends Activity{

    private FeedbackAgent agent;
	private Conversation defaultConversation;
	private EditText userReplyContentEdit;
	
	private ListView replyListView;
	
	private ReplyListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fb_activity_conversation);
        PushAgent.getInstance(FeedBackActivity.this).onAppStart();
		initView();
		agent = new FeedbackAgent(this);
		defaultConversation = agent.getDefaultConversation();
		adapter = new ReplyListAdapter(this);
		replyListView.setAdapter(adapter);
		sync();
	}
	private void initView() {
		replyListView = (ListView)findViewById(R.id.umeng_fb_reply_list);
		userReplyContentEdit = (EditText)findViewById(R.id.umeng_fb_reply_content);
		findViewById(R.id.umeng_fb_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(); 
			}
		});
		
		findViewById(R.id.umeng_fb_send).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Input is trimmed, so whitespace-only text is rejected.
				String content = userReplyContentEdit.getEditableText().toString().trim();
				if(TextUtils.isEmpty(content)) {
					Toast.makeText(FeedBackActivity.this, "请输入内容！", Toast.LENGTH_SHORT).show();
        		}else {
                    // The field is cleared and the text added to the conversation before syncing,
                    // so the sync carries the new reply; the keyboard is hidden afterwards.
                    userReplyContentEdit.getEditableText().clear();
        			defaultConversation.addUserReply(content);
        			sync();  // 开发者调用sync方法与服务器端同步会话
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(userReplyContentEdit.getWindowToken(), 0);
                    }
        		}
			}
		});
		
		replyListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int mScrollState;
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if(mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING 
						&& firstVisibleItem == 0) {
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
			}
		});
	}
	
	  // 监听更新列表UI的listener
    void sync() {
        // A new listener per sync; only the callback for sent user replies refreshes the list,
        // while developer replies arriving in a sync trigger no refresh.
        Conversation.SyncListener listener = new Conversation.SyncListener() {
            @Override
            public void onSendUserReply(List<Reply> replyList) {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onReceiveDevReply(List<DevReply> replyList) {
            }
        };
        defaultConversation.sync(listener);
    }
    
    class ReplyListAdapter extends BaseAdapter {
    	
    	LayoutInflater mInflater;
    	Context mContext;
    	
    	public ReplyListAdapter(Context context) {
    		mContext = context;
    		mInflater = LayoutInflater.from(mContext);
    	}
    	/**
    	 * Builds the greeting row by calling DevReply's five-String constructor through
    	 * reflection, made accessible first; the content is the greeting and the other four are
    	 * fixed literals. Any failure is printed and null is returned, and getView then leaves
    	 * that row's views as they were.
    	 */
    	private DevReply createInitDevReply(String content) {
			
			DevReply reply = null;
			try {
				Class<DevReply> c = DevReply.class;
				Constructor<DevReply> constructor = c.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
				constructor.setAccessible(true);
				reply = constructor.newInstance(content, "appkey", "userid", "feedback_id", "user_name");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return reply;
		}
		@Override
		public int getCount() {
			List<Reply> replyList = defaultConversation.getReplyList();
			
			// One extra slot for the greeting: a null reply list still gives 1 row, and 2 replies
			// give 3, with rows 1 and 2 mapping to replies 0 and 1.
			return replyList == null ? 1 : replyList.size() + 1;
		}

		@Override
		public Object
		getItem(int position) {
			if(position == 0) {
				return createInitDevReply("亲，感谢使用930卡箱，有问题请在这里反馈，我们一定会做的更好^_^");
			}
			return defaultConversation.getReplyList().get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// ViewHolder pattern: a new row is inflated and its two text views are stored in the
			// tag; a recycled row reuses them.
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.fb_list_item, null);
				holder = new ViewHolder();
				holder.replyContent = (TextView)convertView.findViewById(R.id.umeng_fb_reply_content);
				holder.replyDate = (TextView)convertView.findViewById(R.id.umeng_fb_reply_date);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			Reply reply;
			if(position == 0) {
				reply = createInitDevReply("亲，感谢使用930卡箱，有问题请在这里反馈，我们一定会做的更好^_^");
			}else {
				reply = defaultConversation.getReplyList().get(position - 1);
			}
			// Fresh layout params per row so a recycled row does not keep the other side's
			// alignment rule.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			if(reply != null) {
				// Developer replies sit on the left on a gray bubble, user replies on the right on
				// a green one.
				if(reply instanceof DevReply) {
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					holder.replyContent.setLayoutParams(layoutParams);
					holder.replyContent.setBackgroundResource(R.drawable.fb_gray_bg);
				}else {
        			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					holder.replyContent.setLayoutParams(layoutParams);
					holder.replyContent.setBackgroundResource(R.drawable.fb_green_bg);
				}
				// The greeting row hides its date and shows the fixed text; every other row sets
				// the date back to visible, which a recycled greeting row would otherwise leave
				// hidden.
				if(position == 0 && reply instanceof DevReply) {
        			holder.replyDate.setVisibility(View.GONE);
        			holder.replyContent.setText("亲，感谢使用930卡箱，有问题请在这里反馈，我们一定会做的更好^_^");
        		}else {
					holder.replyDate.setVisibility(View.VISIBLE);
					// Date and time use the default locale's date-time format.
					holder.replyDate.setText(SimpleDateFormat.getDateTimeInstance().format(reply.getDatetime()));
        			holder.replyContent.setText(reply.getContent());
        		}
			}
			return convertView;
			
		}
    	class ViewHolder {
    		TextView replyDate;
    		TextView replyContent;
    	}
    }
    
	@Override
	  public void onResume() {
	    super.onResume();
	    // Page tracking pairs with onPageEnd in onPause under the same name.
	    MobclickAgent.onPageStart("FeedBackActivity");
	    MobclickAgent.onResume(this);
	  }
	@Override
    public void onPause() {
		super.onPause();
	    MobclickAgent.onPageEnd("FeedBackActivity");
	    MobclickAgent.onPause(this);
	  }
}
