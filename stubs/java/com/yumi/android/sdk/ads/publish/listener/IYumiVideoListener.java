/*
 * Stand-in for the Yumi ad SDK's rewarded-video listener (stubs/, not the real SDK), shaped like
 * its interstitial listener.
 */
package com.yumi.android.sdk.ads.publish.listener;

import com.yumi.android.sdk.ads.publish.enumbean.LayerErrorCode;

public interface IYumiVideoListener {
	void onVideoPrepared();

	void onVideoPreparedFailed(LayerErrorCode errorCode);

	void onVideoStart();

	void onVideoReward();

	void onVideoClosed();
}
