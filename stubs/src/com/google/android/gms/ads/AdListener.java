// Stand-in for the ad SDK's AdListener: the calls that the app's listeners answer.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
