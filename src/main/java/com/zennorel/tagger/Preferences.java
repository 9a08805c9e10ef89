package com.zennorel.tagger;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen that every screen's menu opens. The settings that Start keeps take effect
 * when the screen closes.
 */
public class Preferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public void onPause() {
		super.onPause();
		Start.initialize(this);
	}
}
