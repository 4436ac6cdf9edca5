/*
 * Checks the side-menu screenshot page against real PNG files written into
 * FileUtils.SCREENSHOT_SAVEPATH. shot() writes each picture and backdates its modified time, and
 * the test expects the page to group files by that day. confirm() presses OK on the latest dialog
 * and flushes the main looper. The test covers day rows (newest first), opening one picture full
 * size in the gallery, sharing through a chooser, deleting one checked picture, then deleting the
 * rest with select all, which leaves the empty-result layout shown.
 */
package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import com.rensavik.androidbox.common.FileUtils;
import com.rensavik.androidbox.common.ImageBeanInfo;

/** Screenshots on the SD card, grouped by day, shown full size, shared and deleted. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotsTest {

	@Before
	public void server() {
		AppRun.startServer();
		// as on a phone, a file that is not there decodes to no bitmap
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	/** A screenshot of w x h pixels taken on the given day at noon. */
	static File shot(String name, int w, int h, int year, int month, int day) throws Exception {
		// The folder may not exist yet in a fresh test environment, so it is created before the
		// file is opened.
		File dir = new File(FileUtils.SCREENSHOT_SAVEPATH);
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		// A blank ARGB bitmap of w x h pixels saved as PNG at quality 100; decoding it gives back
		// the same size, which the gallery check relies on (60 x 20).
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, hence month - 1. Milliseconds keep their current value,
		// which does not change the day.
		c.set(year, month - 1, day, 12, 0, 0);
		f.setLastModified(c.getTimeInMillis());
		return f;
	}

	static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the OK handler queued on the main thread before the
		// following assertions look at files and toasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sideMenuScreenshotsByDayFullSizeAndDelete() throws Exception {
		// a.png and b.png share 12 March and form one day row; c.png on 1 May forms the other,
		// which gives the two rows waited for below.
		File march1 = shot("a.png", 40, 30, 2024, 3, 12);
		File march2 = shot("b.png", 40, 30, 2024, 3, 12);
		File may = shot("c.png", 60, 20, 2024, 5, 1);
		// a file in the folder that is gone by the time it is swiped to
		new FileOutputStream(new File(FileUtils.SCREENSHOT_SAVEPATH, "notes.txt")).close();

		final Activity page = AppRun.openFromMenu((TabActivity) AppRun.launch(), "游戏截图");
		final ListView days = (ListView) page.findViewById(R.id.lv_image);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return days.getChildCount() == 2;
			}
		}));
		// newest day first, each with its own pictures
		assertEquals("01", ((TextView) days.getChildAt(0).findViewById(R.id.date)).getText().toString());
		assertEquals("2024-05", ((TextView) days.getChildAt(0).findViewById(R.id.date_year_month)).getText().toString());
		assertEquals("12", ((TextView) days.getChildAt(1).findViewById(R.id.date)).getText().toString());
		// The day rows are checked in order: index 0 is May and index 1 is March.
		GridView mayGrid = (GridView) days.getChildAt(0).findViewById(R.id.mGrid);
		GridView marchGrid = (GridView) days.getChildAt(1).findViewById(R.id.mGrid);
		assertEquals(1, mayGrid.getAdapter().getCount());
		assertEquals(2, marchGrid.getAdapter().getCount());

		// a tap opens it full size in the gallery; every file of the folder can be swiped to
		mayGrid.performItemClick(mayGrid.getChildAt(0), 0, 0);
		Activity big = AppRun.next(page);
		Gallery gallery = (Gallery) big.findViewById(R.id.bigpic_ga);
		// Deleted only after the gallery has listed the folder, so the loop below also builds a
		// cell for a path that no longer exists.
		new File(FileUtils.SCREENSHOT_SAVEPATH, "notes.txt").delete();
		String shown = (String) gallery.getAdapter().getItem(gallery.getSelectedItemPosition());
		assertEquals(may.getAbsolutePath(), shown);
		// Every cell is built and none may throw; only the shown picture's decoded size is
		// checked.
		for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
			View cell = gallery.getAdapter().getView(i, null, gallery);
			if (gallery.getAdapter().getItem(i).equals(shown)) {
				Bitmap full = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.iv_findimage_big_icon)).getDrawable()).getBitmap();
				assertEquals(60, full.getWidth());
				assertEquals(20, full.getHeight());
			}
		}
		big.findViewById(R.id.image_share).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(big).getNextStartedActivity().getAction());

		// edit: one picture checked and deleted, then select all and delete the rest
		page.findViewById(R.id.btn_facesharing_bigimg_modity).performClick();
		// The test does not fix which March file comes first in the grid, so the other one is
		// found by comparing paths.
		File checked = new File(((ImageBeanInfo) marchGrid.getAdapter().getItem(0)).getImagePath());
		File other = checked.equals(march1) ? march2 : march1;
		marchGrid.performItemClick(marchGrid.getChildAt(0), 0, 0);
		// The delete button is expected to be visible once one picture is checked in edit mode.
		assertEquals(View.VISIBLE, page.findViewById(R.id.btn_image_delete).getVisibility());
		page.findViewById(R.id.btn_image_delete).performClick();
		confirm();
		assertFalse(checked.exists());
		assertTrue(other.exists());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// Select all checks both remaining pictures, one in each day, so a single delete empties
		// the folder.
		page.findViewById(R.id.btn_facesharing_bigimg_select).performClick();
		page.findViewById(R.id.btn_image_delete).performClick();
		confirm();
		assertFalse(other.exists());
		assertFalse(may.exists());
		assertEquals(View.VISIBLE, page.findViewById(R.id.findimage_none_result_layout).getVisibility());
	}
}
