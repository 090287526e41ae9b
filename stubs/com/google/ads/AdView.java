/*
 * Stand-in for the old AdMob SDK's AdView (an ad service, not served by any registry): a plain
 * placeholder banner of the requested size that shows where the ad would be; it fetches nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setLayoutParams(new LinearLayout.LayoutParams((int) (size.getWidth() * density), (int) (size.getHeight() * density)));
		setGravity(Gravity.CENTER);
		setTextColor(Color.DKGRAY);
	}

	public void loadAd(AdRequest request) {
		setText("Ad");
	}
}
