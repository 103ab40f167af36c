/*
 * The constructor hands creation and the first request to the UI thread, so yumiVideo stays null
 * until that runnable runs and isLoaded answers false meanwhile. A rewarded flag, cleared on each
 * start and set by the reward event, decides at close whether the listener completes or cancels.
 * The listener and rewards may be set before or after creation, since the Yumi callbacks read them
 * only when events fire.
 */
package com.talrator.advertising;

import android.app.Activity;

import com.talrator.common.Log;
import com.yumi.android.sdk.ads.publish.YumiVideo;
import com.yumi.android.sdk.ads.publish.enumbean.LayerErrorCode;
import com.yumi.android.sdk.ads.publish.listener.IYumiVideoListener;

/**
 * Wraps a YumiVideo that is created and requested on the UI thread, as YumiInterstitialAd does.
 * A video watched to its reward completes with the rewards that were set; closed before it, it
 * is cancelled.
 */
public class YumiRewardedVideo implements RewardedVideoAd {

	protected YumiVideo yumiVideo;

	private RewardedVideoAdListener listener;
	/**
	 * Passed to onComplete exactly as set; null if setRewards was never called.
	 */
	private Reward[] rewards;
	/**
	 * Read only at close; each start clears it so a reward from an earlier play doesn't carry
	 * over.
	 */
	private boolean rewarded = false;
	private Activity mAct;

	public YumiRewardedVideo(final Activity activity, final String adid) {
		Log.i("MySDK_Ads", "YumiRewardedVideo: Yumi ad ID is " + adid);
		mAct = activity;
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				yumiVideo = new YumiVideo(activity, adid);
				yumiVideo.setVideoEventListener(new IYumiVideoListener() {

					@Override
					public void onVideoPrepared() {
						Log.i("MySDK_Ads", "YumiRewardedVideo: Video is Prepared!");
					}

					@Override
					public void onVideoPreparedFailed(LayerErrorCode errorCode) {
						Log.i("MySDK_Ads", "YumiRewardedVideo: Video Prepared Failed! " + errorCode);
						if(listener != null) {
							listener.onError(errorCode.getCode(), errorCode.toString());
						}
					}

					@Override
					public void onVideoStart() {
						rewarded = false;
						if(listener != null) {
							listener.onStarted();
						}
					}

					@Override
					public void onVideoReward() {
						rewarded = true;
					}

					@Override
					public void onVideoClosed() {
						// Without a listener the close is dropped; rewarded keeps its value until
						// the next start clears it.
						if(listener == null) {
							return;
						}
						if(rewarded) {
							listener.onComplete(rewards);
						} else {
							listener.onCancel();
						}
					}
				});
				yumiVideo.requestYumiVideo();
			}
		});
	}

	@Override
	public boolean isLoaded() {
		return yumiVideo != null && yumiVideo.isReady();
	}

	@Override
	public void setRewards(Reward[] rewards) {
		this.rewards = rewards;
	}

	@Override
	public void setRewardedVideoAdListener(RewardedVideoAdListener adListener) {
		this.listener = adListener;
	}

	/**
	 * A video that is not loaded yet is reported to the listener as an error.
	 */
	@Override
	public void show() {
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isLoaded()) {
					yumiVideo.showVideo();
				} else if(listener != null) {
					listener.onError(-1, "Rewarded video is not loaded yet.");
				}
			}
		});
	}

	/**
	 * Releases the Yumi video if it was created; before the UI-thread creation has run this does
	 * nothing.
	 */
	public void destroy() {
		if(yumiVideo != null) {
			yumiVideo.onDestory();
		}
	}
}
