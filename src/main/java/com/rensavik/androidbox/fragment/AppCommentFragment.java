/*
 * Fragment that shows the comments for one app through the Cyan SDK and lets a logged-in user post
 * a rated comment. onCreateView reads the app id and name from the arguments, binds the views and
 * wires the comment panel's buttons. Each onResume calls loadSDk, which loads the topic, stores
 * topicId and fills listData with top-level comments for AppCommentAdapter. The sure button runs
 * CommitCommentSdk, which checks for a stored uid, submits to topicId and reloads the list on
 * success, so posting depends on an earlier successful load.
 */
package com.rensavik.androidbox.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.adapter.AppCommentAdapter;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.usermanager.UserLoginPage;
import com.rensavik.androidbox.view.DrawableCenterTextView;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.entity.Comment;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.SubmitResp;
import com.sohu.cyan.android.sdk.http.response.TopicLoadResp;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AppCommentFragment extends Fragment {
	/**
	 * Turns each comment's create_time into a minute-precision date-time string in the device
	 * locale.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
	/**
	 * Row maps handed to AppCommentAdapter; cleared and refilled on every successful topic load.
	 */
	private final List<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();

	private ProgressBar barComment;
	private RelativeLayout commentPage;
	private View empeyView;
	private ListView listComment; // 评论列表
	private String title; // 评论标题
	private int appId; // 评论id
	private RequestQueue queue;

	// 评论相关
	private EditText editComment;
	private TextView txtSure, txtCancle;
	private LinearLayout linDialog;
	private DrawableCenterTextView show;
	private RatingBar ratinBar;
	/**
	 * The topic of this fragment's app. It is set only by a successful topic load, and
	 * submitComment posts to it, or to 0 if no load succeeded.
	 */
	public long topicId = 0;
	private CyanSdk sdk;
	/**
	 * The rating bar value truncated to int, the form in which it is submitted.
	 */
	private int intScote;

	public AppCommentFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		commentPage = (RelativeLayout) inflater.inflate(R.layout.app_detail_comment_page, null);
		Bundle bundle = getArguments();
		queue = MainApplication.queue;
		sdk = CyanSdk.getInstance(getActivity());
		if (bundle != null) {
			// The cast unboxes the Integer, so an argument bundle without "id" throws a
			// NullPointerException here.
			appId = (Integer) bundle.getSerializable("id");
			title = (String) bundle.getSerializable("name");
		}
		FindView();
		IntView();
		return commentPage;
	}

	private void loadSDk() {
		// Offline, no request is made; the bar is hidden and the list shown as it stands, which
		// lets the empty view appear when there are no rows.
		if (!NetTool.isConnecting(getActivity().getApplicationContext())) {
			listComment.setVisibility(View.VISIBLE);
			barComment.setVisibility(View.GONE);
		} else {
			// The app id string serves as the topic's source id, and the page address from
			// NetAddress.getComment carries the same id as its aid parameter.
			sdk.loadTopic("" + appId, NetAddress.getComment(new String[][] { { "aid", "" + appId } }), title, null, 50,
					1, null, 1, 5, new CyanRequestListener<TopicLoadResp>() {

						@Override
						public void onRequestFailed(CyanException exception) {
							// On failure the list keeps whatever adapter it had, and topicId keeps
							// its previous value.
							listComment.setVisibility(View.VISIBLE);
							barComment.setVisibility(View.GONE);
						}

						@Override
						public void onRequestSucceeded(TopicLoadResp data) {
							topicId = data.topic_id;
							barComment.setVisibility(View.GONE);
							List<Comment> latest = data.comments;
							// Clearing first keeps rows from piling up across resumes and the
							// reload that follows a post.
							listData.clear();
							if (latest != null) {
								for (Comment comment : latest) {
									// Each comment is converted twice, once to test for null and
									// once to build the map that is added.
									if (getListItemData(comment) != null)
										listData.add(getListItemData(comment));
								}
							}
							// Only a non-empty result installs a new adapter; when no top-level
							// comment comes back the previous adapter, if any, stays set.
							if (listData != null && listData.size() != 0) {
								AppCommentAdapter appListAdapter = new AppCommentAdapter(getActivity(), listData,
										listComment, appId, topicId);
								listComment.setAdapter(appListAdapter);
								listComment.setVisibility(View.VISIBLE);
								barComment.setVisibility(View.GONE);
							}
						}
					});
		}
	}

	// Only comments without nested replies are listed; others yield null
	private HashMap<String, Object> getListItemData(Comment comment) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		if (comment.comments.size() == 0) {
			item.put("id", comment.comment_id);
			item.put("nickname", comment.passport.nickname);
			item.put("score", comment.score);
			item.put("commendid", comment.comment_id);
			item.put("count", comment.support_count);
			// create_time is passed to Date as milliseconds since the epoch.
			item.put("time", sdf.format(new Date(comment.create_time)));
			item.put("content", comment.content);
			item.put("from", comment.ip_location);
			item.put("reply_count", comment.reply_count);
		} else {
			item = null;
		}
		return item;
	}

	private void FindView() {
		listComment = (ListView) commentPage.findViewById(R.id.app_comment_list);
		barComment = (ProgressBar) commentPage.findViewById(R.id.loading_tishi);
		ratinBar = (RatingBar) commentPage.findViewById(R.id.ratingbarId);
		editComment = (EditText) commentPage.findViewById(R.id.comment_edittext);
		txtCancle = (TextView) commentPage.findViewById(R.id.comment_sub_btn_cancle);
		txtSure = (TextView) commentPage.findViewById(R.id.comment_sub_btn_sure);
		linDialog = (LinearLayout) commentPage.findViewById(R.id.comment_dialog);
		show = (DrawableCenterTextView) commentPage.findViewById(R.id.dct_commit);
	}

	private void IntView() {
		empeyView = commentPage.findViewById(R.id.emety);
		listComment.setEmptyView(empeyView);
		show.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {
				// Opening the panel hides the empty view; the show button stays hidden until
				// cancel or a valid submit brings it back.
				ShowDialog();
				show.setVisibility(View.GONE);
			}
		});
		txtCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				linDialog.setVisibility(View.GONE);
				listComment.setEmptyView(empeyView);
				show.setVisibility(View.VISIBLE);
			}
		});
		txtSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Text under 5 characters only raises a toast and keeps the panel open; 5 or more
				// submits and closes it. In both cases the empty view is set again, since
				// ShowDialog had hidden it.
				if (editComment.getText().toString().length() < 5) {

					Toast.makeText(getActivity().getApplicationContext(), "评论最少5个字哦", Toast.LENGTH_SHORT).show();
				} else {
					CommitCommentSdk();
					linDialog.setVisibility(View.GONE);
					show.setVisibility(View.VISIBLE);
				}
				listComment.setEmptyView(empeyView);
			}
		});

	}

	private void CommitCommentSdk() {
		// The keyboard is closed before posting because the panel is hidden right after this
		// method returns.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editComment.getWindowToken(), 0);
		float score = ratinBar.getRating();
		Float intScoteF = new Float(score);
		// intValue drops the fraction, so a rating of 4.5 is sent as 4.
		intScote = intScoteF.intValue();
		SharedPreferences sp = getActivity().getSharedPreferences("phoneassist", Context.MODE_PRIVATE);
		// A uid of -1, the default when the preference is absent, means no user is logged in, and
		// the login page opens instead of posting.
		if (sp.getInt("uid", -1) != -1) {
			try {
				if (NetTool.isConnecting(getActivity().getApplicationContext())) {
					// The answer may come after the page is closed, when getActivity() is null.
					final Context context = getActivity().getApplicationContext();
					// The text is read from editComment at call time; the panel closes as soon as
					// this returns, before any answer arrives.
					sdk.submitComment(topicId, editComment.getText().toString(), 0L, "", 42, intScote, "metadata",
							new CyanRequestListener<SubmitResp>() {

								@Override
								public void onRequestSucceeded(SubmitResp response) {
									Toast.makeText(context, "评论成功", Toast.LENGTH_SHORT)
											.show();
									// Reloading makes the new comment appear, if the page is still
									// shown. The input is cleared only on success, so a failed post
									// keeps the text.
									if (getActivity() != null)
										loadSDk();
									editComment.setText("");
								}

								@Override
								public void onRequestFailed(CyanException exception) {
									Toast.makeText(context, "评论失败", Toast.LENGTH_SHORT)
											.show();
								}
							});
				} else {
					Toast.makeText(getActivity().getApplicationContext(), "网络断开啦", Toast.LENGTH_SHORT).show();
				}
			} catch (CyanException e) {
				// A CyanException thrown by submitComment itself ends in this toast asking the
				// user to check the phone's time and time zone.
				Toast.makeText(getActivity(), "请检查手机时间和时区是否正确", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		} else {

			startActivity(new Intent(getActivity().getApplicationContext(), UserLoginPage.class));
		}
	}

	private void ShowDialog() {
		linDialog.setVisibility(View.VISIBLE);
		empeyView.setVisibility(View.GONE);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels any requests in the shared Volley queue tagged with this fragment.
		queue.cancelAll(this);
	}

	private void showData() {
		loadSDk();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume also refreshes the list after returning from the login page.
		showData();
		MobclickAgent.onPageStart("AppCommentFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AppCommentFragment");
	}

}
