/*
 * Interstitial ad contract: show it and set its event listener.
 */
package com.talrator.advertising;

public interface InterstitialAd {
	void show();

	void setInterstitialAdListener(InterstitialAdListener adListener);
}
