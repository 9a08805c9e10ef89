/*
 * Stand-in for the Google Mobile Ads interstitial, which can't be had here. No ad server exists,
 * so a load never completes and isLoaded stays false.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void loadAd() {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
