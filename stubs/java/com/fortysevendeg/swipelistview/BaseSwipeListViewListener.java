// Stand-in for the 47deg SwipeListView library's listener base (com.fortysevendeg.swipelistview.BaseSwipeListViewListener): every event does nothing until overridden.
package com.fortysevendeg.swipelistview;

/**
 * Each swipe callback has an empty body; subclasses override only the events they need.
 */
public class BaseSwipeListViewListener {

	public void onOpened(int position, boolean toRight) {
	}

	public void onClosed(int position, boolean fromRight) {
	}

	public void onListChanged() {
	}

	public void onMove(int position, float x) {
	}

	public void onStartOpen(int position, int action, boolean right) {
	}

	public void onStartClose(int position, boolean right) {
	}

	public void onClickFrontView(int position) {
	}

	public void onClickBackView(int position) {
	}

	public void onDismiss(int[] reverseSortedPositions) {
	}

	public void onFirstListItem() {
	}

	public void onLastListItem() {
	}

	public void onChoiceChanged(int position, boolean selected) {
	}

	public void onChoiceEnded() {
	}

	public void onChoiceStarted() {
	}
}
