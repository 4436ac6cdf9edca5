// Stand-in for the 47deg SwipeListView library (com.fortysevendeg.swipelistview.SwipeListView): a ListView whose rows slide their front view aside, by a sideways swipe, to show the back view.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nineoldandroids.view.ViewHelper;

public class SwipeListView extends ListView {

	private BaseSwipeListViewListener listener;
	// how much of the front view stays in sight when a row is open
	private float offsetLeft;
	private int frontId;
	private final SparseBooleanArray opened = new SparseBooleanArray();
	private final int touchSlop;

	private float downX, downY;
	private int downPosition = INVALID_POSITION;
	private View downFront;
	private boolean swiping;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// the front view: the swipeFrontView attribute, else the library's default id
		for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
			if ("swipeFrontView".equals(attrs.getAttributeName(i))) {
				frontId = attrs.getAttributeResourceValue(i, 0);
			}
		}
		if (frontId == 0) {
			frontId = getResources().getIdentifier("swipelist_frontview", "id", context.getPackageName());
		}
	}

	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
		this.listener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		opened.clear();
		if (adapter != null) {
			// rows shift when the data changes, so every row closes
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					opened.clear();
					if (listener != null) {
						listener.onListChanged();
					}
				}
			});
		}
	}

	// puts a reused row's front view back where this position's state says
	public void recycle(View convertView, int position) {
		View front = frontId == 0 ? null : convertView.findViewById(frontId);
		if (front != null) {
			ViewHelper.setTranslationX(front, opened.get(position) ? -openDistance(front) : 0);
		}
	}

	private float openDistance(View front) {
		return Math.max(0, front.getWidth() - offsetLeft);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return track(ev) || super.onTouchEvent(ev);
	}

	// a leftward swipe opens a closed row, a rightward one closes an open row
	private boolean track(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!swiping) {
				downX = ev.getX();
				downY = ev.getY();
				downPosition = pointToPosition((int) downX, (int) downY);
				View row = downPosition == INVALID_POSITION ? null : getChildAt(downPosition - getFirstVisiblePosition());
				downFront = row == null || frontId == 0 ? null : row.findViewById(frontId);
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (downFront == null) {
				return false;
			}
			float dx = ev.getX() - downX;
			boolean wasOpen = opened.get(downPosition);
			if (!swiping) {
				if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(ev.getY() - downY)
						|| (wasOpen ? dx < 0 : dx > 0)) {
					return false;
				}
				swiping = true;
				// the list itself forgets the press it began
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				if (listener != null) {
					if (wasOpen) {
						listener.onStartClose(downPosition, true);
					} else {
						listener.onStartOpen(downPosition, 0, false);
					}
				}
			}
			float distance = openDistance(downFront);
			float x = Math.max(-distance, Math.min(0, (wasOpen ? -distance : 0) + dx));
			ViewHelper.setTranslationX(downFront, x);
			if (listener != null) {
				listener.onMove(downPosition, x);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!swiping) {
				downFront = null;
				return false;
			}
			swiping = false;
			float full = openDistance(downFront);
			boolean open = ViewHelper.getTranslationX(downFront) < -full / 2;
			ViewHelper.setTranslationX(downFront, open ? -full : 0);
			boolean changed = open != opened.get(downPosition);
			opened.put(downPosition, open);
			if (listener != null && changed) {
				if (open) {
					listener.onOpened(downPosition, false);
				} else {
					listener.onClosed(downPosition, true);
				}
			}
			downFront = null;
			return true;
		}
		return false;
	}
}
