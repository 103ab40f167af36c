/*
 * Banner ad contract: show it, reporting events through an interstitial listener.
 */
package com.talrator.advertising;

public interface BannerAd {
	void setBannerAdListener(InterstitialAdListener adListener);

	void show();
}
