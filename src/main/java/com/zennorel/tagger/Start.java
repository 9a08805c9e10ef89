/*
 * Reads the stored preferences into public static fields that the other screens read, and builds
 * the launcher: a search box, a search button and a browse button, both of which open FileChooser.
 * onCreate calls initialize before it builds anything, and Preferences calls initialize again when
 * it pauses, so the fields follow the stored values. The licence check starts from onCreate, and
 * its callback only ever sets licensed to true. The options menu opens either the settings screen
 * or an About dialog.
 */
package com.zennorel.tagger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.licensing.d;
import com.zennorel.AdManager;

/**
 * The launcher: search or browse for audio files. It keeps the global settings that the other
 * screens read, and runs the licence check that Edit waits for.
 */
public class Start extends Activity {

	/**
	 * These are the values of sortOrder. The preference keeps them as decimal strings, which
	 * initialize parses back.
	 */
	public static final int sortByName = 0;
	public static final int sortBySize = 1;
	public static final int sortByDate = 2;

	public static int sortOrder = sortByName;
	public static boolean audioFilesOnly = true;
	public static boolean sequential;
	public static boolean initialized;
	public static String versionName = "";
	/** The app has no purchase, so ads stay on and are never removed. */
	public static boolean adsEnabled = true;
	public static boolean adsRemoved;
	/** Set only by an allowed licence check. */
	public static boolean licensed;

	/**
	 * Reads the settings into the static fields and starts the remote config.
	 */
	public static void initialize(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The value is stored as a string, so a value that is not a whole number makes parseInt
		// throw before initialized is set.
		sortOrder = Integer.parseInt(prefs.getString("sortOrder", String.valueOf(sortByName)));
		audioFilesOnly = prefs.getBoolean("audioFilesOnly", true);
		sequential = prefs.getBoolean("sequential", false);
		try {
			// On any failure the old versionName stays, and it is the empty string until a read
			// succeeds.
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		AndroidApp.getRemoteConfig();
		// This is set last, so it turns true only after every step above has run without throwing.
		initialized = true;
	}

	public static d createLicenseChecker(Activity activity) {
		return new d(activity);
	}

	/**
	 * Runs the licence check. An allowed check sets licensed; a refused one tells the user.
	 */
	public static void startLicensing(final Activity activity) {
		createLicenseChecker(activity).checkAccess(new d.Callback() {
			public void allow() {
				licensed = true;
			}

			public void dontAllow() {
				new AlertDialog.Builder(activity).setTitle(R.string.message_not_licensed_title)
						.setMessage(R.string.message_not_licensed).setPositiveButton(R.string.button_ok, null).show();
			}
		});
	}

	public static void showAbout(Activity activity) {
		TextView view = new TextView(activity);
		// setPadding takes raw pixels, so this margin does not scale with screen density.
		view.setPadding(24, 24, 24, 24);
		// message_about is filled with the app name and the versionName that initialize read.
		view.setText(activity.getString(R.string.message_about, activity.getString(R.string.app_name), versionName));
		String url = "http://www.developer.example";
		FileHelper.linkifyText(activity, view, url, url, 0);
		new AlertDialog.Builder(activity).setTitle(R.string.menu_about).setView(view)
				.setPositiveButton(R.string.button_ok, null).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The settings are read before the layout, so the static fields are current for this
		// screen and for every screen it opens.
		initialize(this);
		setContentView(R.layout.start);
		final EditText searchText = (EditText) findViewById(R.id.search_text);
		findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Start.this, FileChooser.class);
				intent.putExtra("search", true);
				// The text goes along with the search flag. With empty text, FileChooser lists the
				// folders that hold audio instead of files.
				intent.putExtra("searchText", searchText.getText().toString());
				startActivity(intent);
			}
		});
		findViewById(R.id.browse).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This intent has no extras, so FileChooser browses from its home folder instead
				// of searching.
				startActivity(new Intent(Start.this, FileChooser.class));
			}
		});
		AdManager.setUpBannerAd(this);
		startLicensing(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, R.string.pref_preferences).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, 1, 1, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Id 0 is the settings item. Any other id, in practice only 1, opens About.
		if (item.getItemId() == 0) {
			startActivity(new Intent(this, Preferences.class));
		} else {
			showAbout(this);
		}
		return true;
	}
}
