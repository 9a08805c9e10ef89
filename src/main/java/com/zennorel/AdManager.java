package com.zennorel;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zennorel.tagger.R;
import com.zennorel.tagger.Start;

/**
 * Sets up the banner of a screen and the interstitial shown after preferences.
 */
public final class AdManager {

	/**
	 * The screen's banner shows and loads while ads are on, and is hidden otherwise.
	 */
	public static void setUpBannerAd(Activity activity) {
		AdView adView = (AdView) activity.findViewById(R.id.adView);
		if (adView == null) {
			return;
		}
		if (Start.adsEnabled && !Start.adsRemoved) {
			adView.setVisibility(View.VISIBLE);
			adView.loadAd();
		} else {
			adView.setVisibility(View.GONE);
		}
	}

	public static InterstitialAd createInterstitialAd(Activity activity) {
		InterstitialAd interstitialAd = new InterstitialAd(activity);
		loadInterstitialAd(interstitialAd);
		return interstitialAd;
	}

	public static void loadInterstitialAd(InterstitialAd interstitialAd) {
		interstitialAd.loadAd();
	}
}
