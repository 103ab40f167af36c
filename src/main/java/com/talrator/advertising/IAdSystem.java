/*
 * Defines what an ad backend provides: one factory method per ad format, plus destroy() and a
 * lifecycle hook. The is*Allowed checks are concrete and each reads the global Settings. Backends
 * decide how ads are built, while Settings decides whether they may be used.
 */
package com.talrator.advertising;

import android.app.Activity;
import android.content.Context;

import com.talrator.common.Settings;

public abstract class IAdSystem {
	public boolean isInterstitialAllowed() {
		return Settings.Instance.isInterstitialAllowed();
	};
	abstract InterstitialAd getInterstitialAdInstance(Activity activity);

	public boolean isRewardedVideoAllowed() {
		return Settings.Instance.isRewardedVideoAllowed();
	}

	abstract RewardedVideoAd getRewardedVideoAdInstance(Activity activity);

	public boolean isBannerAdAllowed() {
		return Settings.Instance.isBannerAdAllowed();
	}

	abstract BannerAd getBannerAdInstance(Activity activity);

	public boolean isSplashAdAllowed() {
		return Settings.Instance.isSplashAdAllowed();
	}
	
	abstract SplashAd getSplashAdInstance(Activity activity);
	
    abstract void destroy();

	abstract void onActivityLifeCycle(int activityLifeCycleEvent, Context activity);

}
