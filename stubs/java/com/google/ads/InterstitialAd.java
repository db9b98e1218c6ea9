// Stand-in for the old AdMob SDK (com.google.ads), an ad service that is not served: only the members the app calls.
// Ready after loadAd; show() uses the loaded ad up.
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
	boolean ready = false;

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		ready = true;
	}

	public boolean isReady() {
		return ready;
	}

	public void show() {
		ready = false;
	}
}
