package com.google.ads;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the ad SDK's banner view. It fetches nothing: it is a plain box of its AdSize that
 * turns from dark to light grey, and says "ad" to accessibility, once an ad request is loaded.
 */
public class AdView extends View {
	private final AdSize adSize;

	public AdView(Activity activity, AdSize adSize, String publisherId) {
		super(activity);
		this.adSize = adSize;
		setBackgroundColor(0xff303030);
	}

	public void loadAd(AdRequest request) {
		setBackgroundColor(0xffc0c0c0);
		setContentDescription("ad");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (adSize.width * density), (int) (adSize.height * density));
	}
}
