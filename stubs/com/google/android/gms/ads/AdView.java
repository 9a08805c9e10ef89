/*
 * Stand-in for the Google Mobile Ads banner view, which can't be had here. It is a plain
 * placeholder that shows where the banner sits; no ad server exists, so nothing loads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
	}

	public void loadAd() {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
