// Stand-in for the ad SDK's banner: an empty view that reports every load as loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private AdListener listener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {
	}

	public void setAdUnitId(String unitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		// Reports loaded at once, unlike the SDK, which loads over the network and may fail.
		if (listener != null)
			listener.onAdLoaded();
	}

	public void destroy() {
	}
}
