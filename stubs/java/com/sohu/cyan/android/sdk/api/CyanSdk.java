// Stand-in for the Sohu Changyan comment SDK (com.sohu.cyan.android.sdk.api.CyanSdk): topics, comments, replies and likes kept in memory for the life of the process; answers come on the main thread.
package com.sohu.cyan.android.sdk.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.sohu.cyan.android.sdk.entity.AccountInfo;
import com.sohu.cyan.android.sdk.entity.Comment;
import com.sohu.cyan.android.sdk.entity.Passport;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.CommentActionResp;
import com.sohu.cyan.android.sdk.http.response.CommentReplyResp;
import com.sohu.cyan.android.sdk.http.response.SubmitResp;
import com.sohu.cyan.android.sdk.http.response.TopicLoadResp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Nothing reaches a server in this stub, unlike the Changyan SDK, which sends each of these calls
 * over the network: topics, comments and likes come from static maps that every instance shares.
 */
public class CyanSdk {

	public enum CommentActionType {
		DING
	}

	private static CyanSdk instance;

	// topic id by topic address; each topic's comments, oldest first
	private static final Map<String, Long> topicIds = new HashMap<String, Long>();
	private static final Map<Long, List<Comment>> topics = new HashMap<Long, List<Comment>>();
	// the comment each reply answers
	private static final Map<Long, Comment> parents = new HashMap<Long, Comment>();
	private static long nextId = 1;

	private final Context context;
	private final SharedPreferences store;
	private AccountInfo account;

	private CyanSdk(Context context) {
		this.context = context;
		// the login stays across runs, as the SDK keeps its token
		store = context.getSharedPreferences("cyan_sdk", Context.MODE_PRIVATE);
		if (store.contains("isv_refer_id")) {
			account = new AccountInfo();
			account.isv_refer_id = store.getString("isv_refer_id", null);
			account.nickname = store.getString("nickname", null);
			account.img_url = store.getString("img_url", null);
		}
	}

	public static synchronized CyanSdk getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new CyanSdk(app);
		}
		return instance;
	}

	public void setAccountInfo(AccountInfo info, final CallBack callBack) {
		synchronized (CyanSdk.class) {
			account = info;
			store.edit().putString("isv_refer_id", info.isv_refer_id).putString("nickname", info.nickname)
					.putString("img_url", info.img_url).commit();
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callBack.success();
			}
		});
	}

	/**
	 * hotSize, orderBy, depth, subSize, topicTitle and topicCategoryId are ignored in this stub,
	 * which returns only the first page of comments, newest first; the SDK sends them to the
	 * server to shape its answer.
	 */
	public void loadTopic(String topicSourceId, String topicUrl, String topicTitle, String topicCategoryId,
			int pageSize, int hotSize, String orderBy, int depth, int subSize,
			CyanRequestListener<TopicLoadResp> listener) {
		TopicLoadResp resp = new TopicLoadResp();
		synchronized (CyanSdk.class) {
			String key = topicUrl != null ? topicUrl : topicSourceId;
			Long topicId = topicIds.get(key);
			if (topicId == null) {
				topicId = nextId++;
				topicIds.put(key, topicId);
				topics.put(topicId, new ArrayList<Comment>());
			}
			resp.topic_id = topicId;
			resp.comments = newestFirst(topics.get(topicId), null, pageSize, 1);
		}
		succeed(listener, resp);
	}

	/**
	 * attachUrl, cmtSpSource and metadata are ignored in this stub, where the SDK sends them along
	 * with the comment.
	 */
	public void submitComment(long topicId, String content, long replyId, String attachUrl, int cmtSpSource,
			float score, String metadata, CyanRequestListener<SubmitResp> listener) throws CyanException {
		synchronized (CyanSdk.class) {
			if (account == null) {
				throw new CyanException("not login");
			}
			List<Comment> topic = topics.get(topicId);
			if (topic == null) {
				fail(listener, "topic not found");
				return;
			}
			Comment parent = null;
			if (replyId != 0) {
				parent = find(topic, replyId);
				if (parent == null) {
					fail(listener, "comment not found");
					return;
				}
			}
			Comment comment = new Comment();
			comment.comment_id = nextId++;
			comment.content = content;
			comment.create_time = System.currentTimeMillis();
			comment.score = score;
			comment.ip_location = "";
			comment.passport = new Passport();
			comment.passport.nickname = account.nickname;
			if (parent != null) {
				comment.comments.add(parent);
				parents.put(comment.comment_id, parent);
				parent.reply_count++;
			}
			topic.add(comment);
		}
		succeed(listener, new SubmitResp());
	}

	public void commentReplies(long topicId, long commentId, int pageSize, int pageNo,
			CyanRequestListener<CommentReplyResp> listener) {
		CommentReplyResp resp = new CommentReplyResp();
		synchronized (CyanSdk.class) {
			List<Comment> topic = topics.get(topicId);
			Comment comment = topic == null ? null : find(topic, commentId);
			if (comment == null) {
				fail(listener, "comment not found");
				return;
			}
			resp.comments = newestFirst(topic, comment, pageSize, pageNo);
		}
		succeed(listener, resp);
	}

	public void commentAction(long topicId, long commentId, CommentActionType type,
			CyanRequestListener<CommentActionResp> listener) {
		CommentActionResp resp = new CommentActionResp();
		synchronized (CyanSdk.class) {
			List<Comment> topic = topics.get(topicId);
			Comment comment = topic == null ? null : find(topic, commentId);
			if (comment == null) {
				fail(listener, "comment not found");
				return;
			}
			if (type == CommentActionType.DING) {
				comment.support_count++;
			}
			resp.count = comment.support_count;
		}
		succeed(listener, resp);
	}

	private static Comment find(List<Comment> topic, long commentId) {
		for (Comment c : topic) {
			if (c.comment_id == commentId) {
				return c;
			}
		}
		return null;
	}

	// one page of the topic's comments (or of the replies to parent), newest first
	private static ArrayList<Comment> newestFirst(List<Comment> topic, Comment parent, int pageSize, int pageNo) {
		ArrayList<Comment> all = new ArrayList<Comment>();
		for (int i = topic.size() - 1; i >= 0; i--) {
			Comment c = topic.get(i);
			if (parent == null || parents.get(c.comment_id) == parent) {
				all.add(c);
			}
		}
		ArrayList<Comment> page = new ArrayList<Comment>();
		for (int i = (pageNo - 1) * pageSize; i >= 0 && i < all.size() && page.size() < pageSize; i++) {
			page.add(all.get(i));
		}
		return page;
	}

	private <T> void succeed(final CyanRequestListener<T> listener, final T data) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestSucceeded(data);
			}
		});
	}

	private void fail(final CyanRequestListener<?> listener, final String msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestFailed(new CyanException(msg));
			}
		});
	}
}
