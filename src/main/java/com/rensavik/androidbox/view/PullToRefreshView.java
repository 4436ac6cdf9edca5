/*
 * Turns overscroll of a wrapped list or ScrollView into pull-down refresh and pull-up load-more.
 * All movement is one value, the header's top margin: it is minus the header height when hidden
 * and 0 when the header is fully shown. It is at or below minus header plus footer height when the
 * footer has been pulled into view. onInterceptTouchEvent takes over a move once
 * isRefreshViewScroll finds the content at its edge, which also records the direction in
 * mPullState. onTouchEvent then drags the margin with damping and updates header or footer state
 * and text; on release it either starts a refresh and calls the listener or snaps back. A refresh
 * lasts until the owner calls the matching complete method.
 */
package com.rensavik.androidbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的容器：竖直 LinearLayout，包着一个列表或 ScrollView，
 * 头部在上方隐藏（负的上边距），尾部在内容下方、屏幕之外。
 */
public class PullToRefreshView extends LinearLayout {
	/**
	 * The first three are the states of mHeaderState and mFooterState; the last two are the values
	 * of mPullState.
	 */
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;
	private static final int PULL_UP_STATE = 0;
	private static final int PULL_DOWN_STATE = 1;

	/**
	 * Last Y in screen coordinates; each move's delta is taken from it, and it is updated after
	 * every move.
	 */
	private int mLastMotionY;
	private View mHeaderView;
	private View mFooterView;
	private AdapterView<?> mAdapterView;
	private ScrollView mScrollView;
	private int mHeaderViewHeight;
	private int mFooterViewHeight;
	private TextView mHeaderTextView;
	private TextView mHeaderUpdateTextView;
	private ProgressBar mHeaderProgressBar;
	private TextView mFooterTextView;
	private ProgressBar mFooterProgressBar;
	private int mHeaderState = PULL_TO_REFRESH;
	private int mFooterState = PULL_TO_REFRESH;
	/**
	 * Set only by isRefreshViewScroll and kept until the next successful check, so release
	 * handling uses the direction of the last pull.
	 */
	private int mPullState;
	private OnFooterRefreshListener mOnFooterRefreshListener;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * The header is built in code and added here in the constructor, so it is child 0, above any
	 * children inflated from XML.
	 */
	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		float density = getContext().getResources().getDisplayMetrics().density;
		mHeaderViewHeight = (int) (60 * density);
		mFooterViewHeight = (int) (60 * density);

		LinearLayout header = new LinearLayout(getContext());
		header.setGravity(Gravity.CENTER);
		mHeaderProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		mHeaderProgressBar.setVisibility(View.GONE);
		header.addView(mHeaderProgressBar);
		LinearLayout texts = new LinearLayout(getContext());
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER_HORIZONTAL);
		texts.setPadding((int) (8 * density), 0, 0, 0);
		mHeaderTextView = new TextView(getContext());
		mHeaderTextView.setText("下拉刷新");
		mHeaderUpdateTextView = new TextView(getContext());
		mHeaderUpdateTextView.setTextSize(12);
		mHeaderUpdateTextView.setVisibility(View.GONE);
		texts.addView(mHeaderTextView);
		texts.addView(mHeaderUpdateTextView);
		header.addView(texts);
		mHeaderView = header;
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderViewHeight);
		// A negative margin equal to its height places the header just above the visible area.
		params.topMargin = -mHeaderViewHeight;
		addView(mHeaderView, params);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		LinearLayout footer = new LinearLayout(getContext());
		footer.setGravity(Gravity.CENTER);
		mFooterProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		mFooterProgressBar.setVisibility(View.GONE);
		footer.addView(mFooterProgressBar);
		mFooterTextView = new TextView(getContext());
		mFooterTextView.setText("上拉加载更多");
		mFooterTextView.setPadding((int) (8 * getContext().getResources().getDisplayMetrics().density), 0, 0, 0);
		footer.addView(mFooterTextView);
		mFooterView = footer;
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterViewHeight));
		// 找到被包着的列表或 ScrollView
		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			if (view instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) view;
			}
			if (view instanceof ScrollView) {
				mScrollView = (ScrollView) view;
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - mLastMotionY;
			// Returning true takes the gesture from the content, and the later moves come to
			// onTouchEvent.
			if (isRefreshViewScroll(deltaY)) {
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - mLastMotionY;
			// 刷新中不跟手；还没开始拉时（没有经过拦截）先判断方向
			if (mHeaderState == REFRESHING || mFooterState == REFRESHING
					|| (getHeaderTopMargin() == -mHeaderViewHeight && !isRefreshViewScroll(deltaY))) {
				// Moves that are not handled still update mLastMotionY so the next delta does not
				// include them.
				mLastMotionY = y;
				break;
			}
			if (mPullState == PULL_DOWN_STATE) {
				headerPrepareToRefresh(deltaY);
			} else if (mPullState == PULL_UP_STATE) {
				footerPrepareToRefresh(deltaY);
			}
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mHeaderState == REFRESHING || mFooterState == REFRESHING) {
				break;
			}
			int topMargin = getHeaderTopMargin();
			if (mPullState == PULL_DOWN_STATE) {
				// A release with the header fully out starts the refresh; any shorter pull snaps
				// the header back to hidden.
				if (topMargin >= 0) {
					headerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			} else if (mPullState == PULL_UP_STATE) {
				// With a 60dp header and footer at density 2, the margin must reach -240 pixels,
				// the header height plus the full footer, to start loading.
				if (Math.abs(topMargin) >= mHeaderViewHeight + mFooterViewHeight) {
					footerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			}
			break;
		}
		// Always consuming keeps the rest of the gesture in this view.
		return true;
	}

	/**
	 * 这次移动是否由本容器处理（内容已到顶下拉，或已到底上拉）
	 */
	private boolean isRefreshViewScroll(int deltaY) {
		if (mHeaderState == REFRESHING || mFooterState == REFRESHING) {
			return false;
		}
		if (mAdapterView != null) {
			if (deltaY > 0) {
				View child = mAdapterView.getChildAt(0);
				if (child == null) {
					// 列表为空时也可以下拉
					mPullState = PULL_DOWN_STATE;
					return true;
				}
				// At the top means the first item is shown and its top is not above the list's top
				// padding.
				if (mAdapterView.getFirstVisiblePosition() == 0
						&& child.getTop() - mAdapterView.getPaddingTop() >= 0) {
					mPullState = PULL_DOWN_STATE;
					return true;
				}
			} else if (deltaY < 0) {
				View lastChild = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
				if (lastChild == null) {
					return false;
				}
				// At the bottom means the last position is visible and its bottom lies within this
				// container's height; an empty list never starts a pull-up.
				if (lastChild.getBottom() <= getHeight()
						&& mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1) {
					mPullState = PULL_UP_STATE;
					return true;
				}
			}
		}
		if (mScrollView != null) {
			View child = mScrollView.getChildAt(0);
			if (deltaY > 0 && mScrollView.getScrollY() == 0) {
				mPullState = PULL_DOWN_STATE;
				return true;
			} else if (deltaY < 0 && child != null
					&& child.getMeasuredHeight() <= getHeight() + mScrollView.getScrollY()) {
				mPullState = PULL_UP_STATE;
				return true;
			}
		}
		return false;
	}

	private void headerPrepareToRefresh(int deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		// Reaching margin 0 switches to release; a margin between hidden and 0 returns to the pull
		// state and text.
		if (newTopMargin >= 0 && mHeaderState != RELEASE_TO_REFRESH) {
			mHeaderTextView.setText("松开后刷新");
			mHeaderState = RELEASE_TO_REFRESH;
		} else if (newTopMargin < 0 && newTopMargin > -mHeaderViewHeight) {
			mHeaderTextView.setText("下拉刷新");
			mHeaderState = PULL_TO_REFRESH;
		}
	}

	private void footerPrepareToRefresh(int deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		if (Math.abs(newTopMargin) >= mHeaderViewHeight + mFooterViewHeight
				&& mFooterState != RELEASE_TO_REFRESH) {
			mFooterTextView.setText("松开后加载");
			mFooterState = RELEASE_TO_REFRESH;
		} else if (Math.abs(newTopMargin) < mHeaderViewHeight + mFooterViewHeight) {
			mFooterTextView.setText("上拉加载更多");
			mFooterState = PULL_TO_REFRESH;
		}
	}

	/**
	 * 按手指移动改变头部上边距（带阻尼），返回新的上边距
	 */
	private int changingHeaderViewTopMargin(int deltaY) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		// Only 0.3 of the finger movement moves the header, so a 100-pixel drag shifts the margin
		// by 30.
		float newTopMargin = params.topMargin + deltaY * 0.3f;
		// 上拉时头部不再往下、下拉时不再往上超出隐藏位置
		if (deltaY > 0 && mPullState == PULL_UP_STATE
				&& Math.abs(params.topMargin) <= mHeaderViewHeight) {
			return params.topMargin;
		}
		if (deltaY < 0 && mPullState == PULL_DOWN_STATE
				&& Math.abs(params.topMargin) >= mHeaderViewHeight) {
			return params.topMargin;
		}
		// The cast truncates toward zero: from -120, a 3-pixel upward move gives -120.9, and the
		// margin stays -120.
		params.topMargin = (int) newTopMargin;
		mHeaderView.setLayoutParams(params);
		invalidate();
		return params.topMargin;
	}

	/**
	 * Margin 0 keeps the header visible while the listener, called synchronously here, does its
	 * work.
	 */
	private void headerRefreshing() {
		mHeaderState = REFRESHING;
		setHeaderTopMargin(0);
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		mHeaderTextView.setText("正在刷新...");
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	/**
	 * Fixing the margin at minus both heights keeps the footer on screen during loading.
	 */
	private void footerRefreshing() {
		mFooterState = REFRESHING;
		setHeaderTopMargin(-(mHeaderViewHeight + mFooterViewHeight));
		mFooterProgressBar.setVisibility(View.VISIBLE);
		mFooterTextView.setText("正在加载...");
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		mHeaderView.setLayoutParams(params);
		invalidate();
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	/**
	 * 头部刷新结束，收起头部
	 */
	public void onHeaderRefreshComplete() {
		// Until this is called, mHeaderState stays REFRESHING and every pull is ignored.
		setHeaderTopMargin(-mHeaderViewHeight);
		mHeaderProgressBar.setVisibility(View.GONE);
		mHeaderTextView.setText("下拉刷新");
		mHeaderState = PULL_TO_REFRESH;
	}

	/**
	 * 头部刷新结束，并显示最近更新时间（为空时不显示）
	 */
	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		// Null or empty text hides the update line instead of showing an empty one.
		if (lastUpdated != null && lastUpdated.length() > 0) {
			mHeaderUpdateTextView.setText(lastUpdated);
			mHeaderUpdateTextView.setVisibility(View.VISIBLE);
		} else {
			mHeaderUpdateTextView.setVisibility(View.GONE);
		}
		onHeaderRefreshComplete();
	}

	/**
	 * 加载更多结束，收起尾部
	 */
	public void onFooterRefreshComplete() {
		// Returning the header margin to hidden also scrolls the footer back out of view.
		setHeaderTopMargin(-mHeaderViewHeight);
		mFooterProgressBar.setVisibility(View.GONE);
		mFooterTextView.setText("上拉加载更多");
		mFooterState = PULL_TO_REFRESH;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener headerRefreshListener) {
		mOnHeaderRefreshListener = headerRefreshListener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener footerRefreshListener) {
		mOnFooterRefreshListener = footerRefreshListener;
	}

	public interface OnFooterRefreshListener {
		public void onFooterRefresh(PullToRefreshView view);
	}

	public interface OnHeaderRefreshListener {
		public void onHeaderRefresh(PullToRefreshView view);
	}
}
