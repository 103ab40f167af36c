/*
 * Stand-in for the Yumi ad SDK's interstitial listener (stubs/, not the real SDK).
 */
package com.yumi.android.sdk.ads.publish.listener;

import com.yumi.android.sdk.ads.publish.enumbean.LayerErrorCode;

public interface IYumiInterstititalListener {
	void onInterstitialPrepared();

	void onInterstitialPreparedFailed(LayerErrorCode errorCode);

	void onInterstitialExposure();

	void onInterstitialExposureFailed();

	void onInterstitialClicked();

	void onInterstitialClosed();
}
