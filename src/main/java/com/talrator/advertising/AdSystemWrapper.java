/*
 * Implements the ad-system contract on top of the Yumi SDK. Each getter builds its ad object
 * lazily and caches it in a field. The Yumi placement id is read from the app manifest's
 * meta-data, under a key for that ad type. The activity passed on the first call after
 * construction or destroy() is the one used to build the object, and activities passed on later
 * calls are ignored. After destroy(), the next getter call builds a fresh object and looks up the
 * id again.
 */
package com.talrator.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.talrator.common.ExceptionHandler;
import com.talrator.common.Log;

/**
 * Yumi-backed ad system. The video and interstitial objects are built on first request and reused
 * until destroy(). Banner is a no-op and splash is null.
 */
public class AdSystemWrapper extends IAdSystem {

	/**
	 * Cached rewarded video. It is null before the first request and again after destroy().
	 */
	private YumiRewardedVideo video;
	private YumiInterstitialAd interstitial;

	@Override
	public RewardedVideoAd getRewardedVideoAdInstance(Activity activity) {
		Log.i("MySDK_Ads", "Yumi AdSystemWrapper: Asking for Rewarded Video Instance.");
		if(video == null) {
			Log.i("MySDK_Ads", "Yumi AdSystemWrapper: Rewarded Video Instance does not exist. Going to create new Instance and return it.");
			// The id comes from the manifest key ads_video_id. If the lookup fails, null is passed
			// on, because getYumiAdId logs failures but does not reject them.
			video = new YumiRewardedVideo(activity, getYumiAdId(activity.getApplication(), "ads_video_id"));
		} else {
			Log.i("MySDK_Ads", "Yumi AdSystemWrapper: Returning existing Rewarded Video Instance.");
		}
		return video;
	}

	@Override
	public InterstitialAd getInterstitialAdInstance(Activity activity) {
		Log.i("MySDK_Ads", "Yumi AdSystemWrapper: Asking for Interstitial Instance.");
		if(interstitial == null) {
			Log.i("MySDK_Ads", "Yumi AdSystemWrapper: Interstitial Instance does not exist. Going to create new Instance and return it.");
			 interstitial = new YumiInterstitialAd(activity, getYumiAdId(activity.getApplication(), "ads_interstitial_id"));
		} else {
			Log.i("MySDK_Ads", "Yumi AdSystemWrapper: Returning existing Interstitial Instance.");
		}
		return interstitial;
	}


	@Override
	public BannerAd getBannerAdInstance(Activity activity) {
		// Each call returns a new do-nothing banner. Its listener is never called and show()
		// displays nothing.
		return new BannerAd() {
			
			@Override
			public void setBannerAdListener(InterstitialAdListener adListener) {
				
				//Fake
			}
			
			@Override
			public void show() {
			  //Fake
			}
		};
		
	}

	@Override
	SplashAd getSplashAdInstance(Activity activity) {
		return null;
	}

	@Override
	public void onActivityLifeCycle(int lifeCycleEvent, Context context) {
	}

	@Override
    public void destroy() {
		Log.i("MySDK_Ads", "Yumi AdSystemWrapper: destroy() called.");
		// Both objects are destroyed before the fields are cleared. The next getter call therefore
		// creates new ones instead of handing back torn-down objects.
		if (interstitial!=null)
			interstitial.destroy();
		if (video != null)
			video.destroy();
		interstitial = null;
		video = null;
	}
    
	/**
	 * Reads a string from the application's manifest meta-data bundle under the given key. It
	 * returns null in three cases: the package can't be found, the app has no meta-data (metaData
	 * is null, caught as NullPointerException), or the key is absent. Errors go to
	 * ExceptionHandler and are not rethrown.
	 */
	private String getYumiAdId (Application app, String adTypeMetaDataFieldName) {
		Log.i("MySDK_Ads", "Yumi AdSystemWrapper: Asking for Yumi Ad ID.");
		String ret = null;
		try {
			
			ApplicationInfo ai = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			ret = bundle.getString(adTypeMetaDataFieldName);
			
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("MySDK_Channel", "Failed to load meta-data, NameNotFound: " + e.getMessage());
			ExceptionHandler.HandleException(AdSystemWrapper.class.getName(), "getYumiAdId", e, true);
		} catch (NullPointerException e) {
			Log.e("MySDK_Channel", "Failed to load meta-data, NullPointer: " + e.getMessage());
			ExceptionHandler.HandleException(AdSystemWrapper.class.getName(), "getYumiAdId", e, true);
		}
		Log.i("MySDK_Ads", "Yumi AdSystemWrapper: Returning Yumi Ad ID " + ret);
		return ret;
	}

	

}
