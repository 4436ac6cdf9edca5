/*
 * Replaces Robolectric's shadows for TabHost, TabSpec, ActivityGroup and TabActivity with four
 * shadows that add no methods of their own. RealLocalActivityManager takes over tab page handling:
 * TabHost calls startActivity for each tab, and the manager builds that page once per id, keeps
 * its controller and returns the page's window. The host's resume and pause are forwarded only to
 * the current tab, so just one page is resumed at a time. Create, stop, destroy and state saving
 * are left as no-ops.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host support: Robolectric's own TabHost shadows start no tab pages. These shadows let the real
 * TabHost run, and start each tab's page as Android would, inside the tab (robolectric.properties).
 */
public class RealTabs {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	/** Starts a tab's page, hands its window to the TabHost, and pauses and resumes it with the host. */
	@Implements(LocalActivityManager.class)
	public static class RealLocalActivityManager {
		/**
		 * One controller per tab id, created on the first startActivity and reused, so switching
		 * back to a tab shows the same page instance.
		 */
		private final Map<String, ActivityController<? extends Activity>> started = new HashMap<String, ActivityController<? extends Activity>>();
		/**
		 * Ids whose page is resumed now; the add and remove results keep a page from being resumed
		 * or paused twice in a row.
		 */
		private final Set<String> resumed = new HashSet<String>();
		/**
		 * Id of the tab started last; null until the first startActivity.
		 */
		private String current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// Only the first Intent for an id is used; later Intents for that id return the
			// existing page. A new page is taken through create, start and postCreate, and resume
			// waits until the previous tab has been paused.
			ActivityController<? extends Activity> page = started.get(id);
			if (page == null) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				page = Robolectric.buildActivity(type, intent).create().start().postCreate(null);
				started.put(id, page);
			}
			if (current != null && !current.equals(id)) {
				pause(current);
			}
			current = id;
			resume(id);
			return page.get().getWindow();
		}

		private void resume(String id) {
			// Set.add returns false if the id is already resumed, so a repeated resume does not
			// reach the controller.
			if (resumed.add(id)) {
				started.get(id).resume();
			}
		}

		private void pause(String id) {
			if (resumed.remove(id)) {
				started.get(id).pause();
			}
		}

		@Implementation
		protected Activity getCurrentActivity() {
			// started.get(current) is never null, because current is set only after its controller
			// has been stored.
			return current == null ? null : started.get(current).get();
		}

		@Implementation
		protected String getCurrentId() {
			return current;
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> page = started.get(id);
			return page == null ? null : page.get();
		}

		/**
		 * Deliberately empty: pages are created in startActivity, and stop, destroy and
		 * saveInstanceState are not forwarded to the tab pages.
		 */
		@Implementation
		protected void dispatchCreate(Bundle state) {
		}

		@Implementation
		protected void dispatchResume() {
			// Without a current tab there is nothing to resume; the same holds for dispatchPause.
			if (current != null) {
				resume(current);
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (current != null) {
				pause(current);
			}
		}

		@Implementation
		protected void dispatchStop() {
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
		}

		@Implementation
		protected Bundle saveInstanceState() {
			return null;
		}
	}
}
