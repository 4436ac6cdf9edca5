/*
 * Runs the app once with native graphics: it starts AppRun's server and launches the main
 * activity, then waits for the index tab's list to fill. It prints every text on screen, draws the
 * decor view into a bitmap written as target/mainpage.png, and finally stops WebStandIn.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.app.TabActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.WebStandIn;

/**
 * The start command (README), not part of the test run: the server stand-in, then the app from
 * its launcher in its host; prints the texts on screen and writes target/mainpage.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void run() throws Exception {
		AppRun.startServer();
		final Activity main = AppRun.launch();
		// "index" is the tab id the host passed to startActivity; RealLocalActivityManager returns
		// the page built for it.
		Activity index = ((TabActivity) main).getLocalActivityManager().getActivity("index");
		final ListView hot = (ListView) index.findViewById(R.id.djgifitlist);
		// The result of waitFor is not asserted, so the texts and the picture are produced even if
		// the list never fills.
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return hot.getChildCount() > 0;
			}
		});
		View root = main.getWindow().getDecorView();
		System.out.println("== 930卡箱 on screen ==");
		for (String text : AppRun.texts(root)) {
			System.out.println(text);
		}
		// The bitmap takes the decor view's laid-out size; createBitmap throws if the width or
		// height is zero.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// A relative path, so the file lands under target in the working directory of the test
		// run.
		File png = new File("target/mainpage.png");
		FileOutputStream out = new FileOutputStream(png);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== window written to " + png.getAbsolutePath() + " ==");
		WebStandIn.stop();
	}
}
