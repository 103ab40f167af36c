/*
 * Stand-in for the Yumi ad SDK's rewarded video (stubs/, not the real SDK), built like the
 * stand-in interstitial: a request prepares the video, or fails to when the ad id is empty;
 * showing reports start, reward, then close. Every callback comes on the UI thread.
 */
package com.yumi.android.sdk.ads.publish;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.yumi.android.sdk.ads.publish.enumbean.LayerErrorCode;
import com.yumi.android.sdk.ads.publish.listener.IYumiVideoListener;

public class YumiVideo {

	private final String adId;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private IYumiVideoListener listener;
	private boolean prepared;

	public YumiVideo(Activity activity, String adId) {
		this.adId = adId;
	}

	public void setVideoEventListener(IYumiVideoListener listener) {
		this.listener = listener;
	}

	public void requestYumiVideo() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (adId == null || adId.isEmpty()) {
					listener.onVideoPreparedFailed(LayerErrorCode.ERROR_INVALID);
				} else {
					prepared = true;
					listener.onVideoPrepared();
				}
			}
		});
	}

	public boolean isReady() {
		return prepared;
	}

	public void showVideo() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onVideoStart();
				listener.onVideoReward();
				listener.onVideoClosed();
			}
		});
	}

	public void onDestory() {
		handler.removeCallbacksAndMessages(null);
		prepared = false;
	}
}
