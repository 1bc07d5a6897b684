// Stand-in for the ad SDK's interstitial: every load is loaded; show() reports it closed at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String unitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
		if (listener != null)
			listener.onAdLoaded();
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		// Closes at once, unlike the SDK, which first shows a full-screen ad.
		loaded = false;
		if (listener != null)
			listener.onAdClosed();
	}
}
