/*
 * Stand-in for the Yumi ad SDK's interstitial (stubs/, not the real SDK): no ad server is asked.
 * A request prepares the ad, or fails to when the ad id is empty; showing reports exposure, then
 * close. Every callback comes on the UI thread.
 */
package com.yumi.android.sdk.ads.publish;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.yumi.android.sdk.ads.publish.enumbean.LayerErrorCode;
import com.yumi.android.sdk.ads.publish.listener.IYumiInterstititalListener;

public class YumiInterstitial {

	private final String adId;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private IYumiInterstititalListener listener;
	private boolean prepared;

	public YumiInterstitial(Activity activity, String adId, boolean autoReload) {
		this.adId = adId;
	}

	public void setInterstitialEventListener(IYumiInterstititalListener listener) {
		this.listener = listener;
	}

	public void requestYumiInterstitial() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (adId == null || adId.isEmpty()) {
					listener.onInterstitialPreparedFailed(LayerErrorCode.ERROR_INVALID);
				} else {
					prepared = true;
					listener.onInterstitialPrepared();
				}
			}
		});
	}

	public void showInterstitial(boolean fullScreen) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!prepared) {
					listener.onInterstitialExposureFailed();
					return;
				}
				listener.onInterstitialExposure();
				listener.onInterstitialClosed();
			}
		});
	}

	public void onDestory() {
		handler.removeCallbacksAndMessages(null);
		prepared = false;
	}
}
