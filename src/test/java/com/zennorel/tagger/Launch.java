/*
 * Finds the app's launcher activity by asking the package manager for MAIN/LAUNCHER activities in
 * the app's own package, then builds and sets it up with Robolectric. It then walks the window's
 * view tree and prints the visible text, and does the same for the latest dialog if there is one.
 * Finally it draws the decor view into a PNG. Nothing is asserted; the output is for a person to
 * read.
 */
package com.zennorel.tagger;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in Robolectric as the manifest declares its launcher, prints what the screen
 * shows and saves a screenshot to target/start.png. Run with: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		// setPackage limits the query to this app, so a launcher activity from another package is
		// never picked.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// Only the first match is used, and get(0) throws if the manifest declares none. The
		// explicit class name is set so the built activity receives this intent as the one that
		// started it.
		main.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
		Activity activity = Robolectric.buildActivity(Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class), main).setup().get();
		System.out.println("Screen: " + activity.getTitle());
		print(activity.getWindow().getDecorView());
		// A dialog has its own window, so the activity's decor view does not contain it and it has
		// to be printed separately.
		if (ShadowDialog.getLatestDialog() != null) {
			System.out.println("Dialog:");
			print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		}
		File out = screenshot(activity.getWindow().getDecorView(), "start");
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}

	static File screenshot(View root, String name) throws Exception {
		// createBitmap throws on a width or height of zero, so the view must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must exist or the
		// stream fails.
		File out = new File("target/" + name + ".png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		return out;
	}

	/**
	 * The walk is depth-first in child order. A view that is not VISIBLE is skipped together with
	 * its whole subtree.
	 */
	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Text views with no text and no hint are left out. A hint is shown in brackets after
			// the text.
			if (text.getText().length() > 0 || text.getHint() != null)
				System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText()
						+ (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
