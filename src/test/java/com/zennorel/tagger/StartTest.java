/*
 * Drives the app's screens under Robolectric. It checks Start's licence check and the intents its
 * buttons send, the About dialog and its link, and how saved preferences reach Start's static
 * fields and a running file chooser when the preferences screen pauses. It also checks banner
 * visibility and the application's remote-config defaults and kept tree URI. The licence checker
 * here always calls dontAllow, so Start.licensed stays false after launch.
 */
package com.zennorel.tagger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.internal.ConfigConstants;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launchChecksTheLicenceAndOffersBrowseAndSearch() {
		// setup runs the launch, including the licence check that raises the refusal dialog
		// checked below.
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		assertFalse(Start.licensed);
		assertEquals("This copy is not licensed, so no file can be edited.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		start.findViewById(R.id.browse).performClick();
		// getNextStartedActivity removes the intent it returns, so the later call sees only the
		// search intent.
		Intent browse = shadowOf(start).getNextStartedActivity();
		assertEquals(FileChooser.class.getName(), browse.getComponent().getClassName());
		// Browse sends no search flag, so the default false is read back.
		assertFalse(browse.getBooleanExtra("search", false));
		((EditText) start.findViewById(R.id.search_text)).setText("blue");
		start.findViewById(R.id.search).performClick();
		Intent search = shadowOf(start).getNextStartedActivity();
		assertTrue(search.getBooleanExtra("search", false));
		assertEquals("blue", search.getStringExtra("searchText"));
	}

	@Test
	public void aboutShowsNameVersionAndAWorkingLink() {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		// Option menu item id 1 opens the About dialog.
		shadowOf(start).clickMenuItem(1);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		TextView text = (TextView) shadowOf(about).getView();
		assertTrue(text.getText().toString().startsWith("Tagger version 1.0"));
		// The spans are collected over the whole text, and the first link is the one checked.
		URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
		assertEquals("http://www.developer.example", links[0].getURL());
		// Clicking the span must both start a VIEW intent and record the link as the analytics
		// user property "clickedLink".
		links[0].onClick(text);
		assertEquals(Intent.ACTION_VIEW, shadowOf(start).getNextStartedActivity().getAction());
		assertEquals("http://www.developer.example",
				FirebaseAnalytics.getInstance(start).userProperties.get("clickedLink"));
	}

	@Test
	public void preferencesTakeEffectWhenTheScreenCloses() throws Exception {
		File music = Fixtures.folder("Music");
		File home = Fixtures.folder("Home");
		Fixtures.mp3(music, "big.mp3", null, null, null);
		Fixtures.mp3(home, "h.mp3", null, null, null);
		new File(music, "small.txt").createNewFile();
		FileChooser chooser = FileChooserTest.open(new Intent());
		ActivityController<Preferences> preferences = Robolectric.buildActivity(Preferences.class).setup();
		// commit writes synchronously while the preferences screen is still open. The values are
		// only expected to take effect once it pauses.
		PreferenceManager.getDefaultSharedPreferences(preferences.get()).edit().putString("sortOrder", "1")
				.putBoolean("audioFilesOnly", false).putBoolean("sequential", true).putString("ellipsize", "END")
				.putString("homeDir", home.getAbsolutePath()).commit();
		preferences.pause();
		assertEquals(Start.sortBySize, Start.sortOrder);
		assertTrue(Start.sequential);
		assertEquals(home, FileChooser.homeDir);
		// The home button lists the new home folder. Up then lists its parent, which also holds
		// Music.
		chooser.findViewById(R.id.chooser_home).performClick();
		FileChooserTest.waitForListing(chooser, "h.mp3");
		assertEquals(home.getCanonicalPath(), chooser.getTitle().toString());
		chooser.findViewById(R.id.chooser_up).performClick();
		Fixtures.idleUntil(() -> FileChooserTest.names(chooser).contains("Music"));
		FileChooserTest.click(chooser, "Music");
		FileChooserTest.waitForListing(chooser, "small.txt");
		// With audioFilesOnly off, small.txt is listed. Sorting by size puts the empty text file
		// before the mp3.
		assertEquals(Arrays.asList("small.txt", "big.mp3"), FileChooserTest.names(chooser));
		// A null convertView makes the adapter build a fresh row, so the ellipsize setting is read
		// from new state.
		View row = chooser.fileAdapter.getView(0, null, chooser.getListView());
		assertEquals(TextUtils.TruncateAt.END, ((TextView) row.findViewById(R.id.listrow_text1)).getEllipsize());
	}

	@Test
	public void eachScreenSetsUpItsBannerAndPreferencesBringTheInterstitial() throws Exception {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		assertEquals(View.VISIBLE, start.findViewById(R.id.adView).getVisibility());
		FileChooser chooser = FileChooserTest.open(new Intent());
		assertEquals(View.VISIBLE, chooser.findViewById(R.id.adView).getVisibility());
		// Menu item 5 starts the preferences screen for a result. Returning RESULT_OK exercises
		// the result path, where the interstitial would be offered.
		shadowOf(chooser).clickMenuItem(5);
		Intent preferences = shadowOf(chooser).getNextStartedActivityForResult().intent;
		assertEquals(Preferences.class.getName(), preferences.getComponent().getClassName());
		shadowOf(chooser).receiveResult(preferences, Activity.RESULT_OK, null);
		// adsRemoved is static and is reset afterwards. The configuration change makes the chooser
		// recheck it and hide the banner.
		Start.adsRemoved = true;
		chooser.onConfigurationChanged(chooser.getResources().getConfiguration());
		assertEquals(View.GONE, chooser.findViewById(R.id.adView).getVisibility());
		Start.adsRemoved = false;
	}

	@Test
	public void appKeepsAnalyticsRemoteConfigDefaultsAndTheTreeUri() {
		AndroidApp app = (AndroidApp) RuntimeEnvironment.getApplication();
		Start.initialize(app);
		// The default for "use_ads_amazon" is stored as bytes in ConfigConstants.CHARSET (UTF-8)
		// under the "configns:firebase" namespace.
		assertArrayEquals("true".getBytes(ConfigConstants.CHARSET), AndroidApp.getRemoteConfig().activeConfig.values.get("configns:firebase").get("use_ads_amazon"));
		// With no persisted permission yet there is no tree. Taking a write permission on a tree
		// URI is enough for it to be returned.
		assertNull(app.getPersistedTreeUri());
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
		app.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		assertEquals(tree, app.getPersistedTreeUri());
	}
}
