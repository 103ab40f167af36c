/*
 * Static facade that Unity calls into. It holds one AdSystemWrapper, created in the static
 * initializer, and caches the video, interstitial and banner objects that wrapper returns.
 * getRewardedVideoAd and getInterstitialAd each attach a listener that turns every ad event into a
 * small JSON string. The listener sends it with UnitySendMessage to the named game object and
 * method, on the activity's UI thread, or directly when the context is null. Getters fill the
 * cache lazily through initAdSystem, and destroy() clears the video and interstitial so they are
 * rebuilt on the next request.
 */
package com.talrator.advertising;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrator.common.Log;
import com.talrator.common.Settings;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class MyAdSystem {

	private static IAdSystem adSystem;
	private static RewardedVideoAd videoInstance;
	private static InterstitialAd interstitialInstance;
	private static BannerAd bannerInstance;
	/**
	 * Gates show() in getInterstitialAd. It becomes true on the first onPrepared, and nothing in
	 * this class sets it back to false.
	 */
	private static boolean isInterstitialReady = false;
	 
	private MyAdSystem(){}
	
	static {
		adSystem = new AdSystemWrapper();
	}
	
	/**
	 * Fetches all three instances together. Repeat calls get the same video and interstitial back
	 * from the wrapper until destroy(), but a new banner.
	 */
	public static void initAdSystem(Activity activity) {
		// All three fields are refreshed even when only one was null. A call from any single
		// getter therefore also replaces the banner with a new stub.
		videoInstance = adSystem.getRewardedVideoAdInstance(activity);
		interstitialInstance = adSystem.getInterstitialAdInstance(activity);
		bannerInstance = adSystem.getBannerAdInstance(activity);
	}
	
	public static RewardedVideoAd getRewardedVideoAdInstance(Activity activity) {
		Log.i("MySDK_Ads", "MyAdSystem: getRewardedVideoAdInstance() called.");
		// Only a null cache triggers init. After destroy(), this is the path that rebuilds the
		// video through the wrapper.
		if( videoInstance == null ) {
			Log.i("MySDK_Ads", "MyAdSystem getRewardedVideoAdInstance(): Going to init AdSystem");
			initAdSystem(activity);
		}
		return videoInstance;
	}
	
	public static InterstitialAd getInterstitialAdInstance(Activity activity) {
		Log.i("MySDK_Ads", "MyAdSystem: getInterstitialAdInstance() called.");
		
		if( interstitialInstance == null ) {
			Log.i("MySDK_Ads", "MyAdSystem getInterstitialAdInstance(): Going to init AdSystem");
			initAdSystem(activity);
		}
		return interstitialInstance;
	}
	
	public static BannerAd getBannerAdInstance(Activity activity) {
		Log.i("MySDK_Ads", "MyAdSystem: getBannerAdInstance() called.");
		
		if(bannerInstance == null) {
			Log.i("MySDK_Ads", "MyAdSystem getBannerAdInstance(): Going to init AdSystem");
			initAdSystem(activity);
		}
		return bannerInstance;
	}
	
	public static void destroy() {
		Log.i("MySDK_Ads", "MyAdSystem: destroy() called.");
		// The wrapper destroys its own objects first. Clearing these fields afterwards sends the
		// next getter call through initAdSystem. bannerInstance is not cleared here; it keeps the
		// old stub until initAdSystem runs again.
		adSystem.destroy();
		videoInstance = null;
		interstitialInstance = null;
	}
	
	public static boolean isInterstitialAllowed() {
		Log.i("MySDK_Ads", "MyAdSystem: isInterstitialAllowed() called.");
		// The logged value and the returned one come from the same Settings check, because
		// IAdSystem.isInterstitialAllowed also reads Settings.
		Log.i("MySDK_Ads", "MyAdSystem: Is Interstitial Allowed? " + Settings.Instance.isInterstitialAllowed());
		return adSystem.isInterstitialAllowed();
	}
	
	public static boolean isRewardedVideoAllowed() {
		Log.i("MySDK_Ads", "MyAdSystem: isRewardedVideoAllowed() called.");
		Log.i("MySDK_Ads", "MyAdSystem: Is Rewarded Video Allowed? " + Settings.Instance.isRewardedVideoAllowed());
		return adSystem.isRewardedVideoAllowed();
	}
	
	public static boolean isRewardedVideoReady() {
		// Reads the cached video without lazy init. It relies on an earlier getter or initAdSystem
		// call having filled videoInstance.
		Log.i("MySDK_Ads", "MyAdSystem: Is Rewarded Video Loaded? " + videoInstance.isLoaded());
		return videoInstance.isLoaded();
	}
	
	public static boolean isBannerAdAllowed() {
		Log.i("MySDK_Ads", "MyAdSystem: isBannerAdAllowed() called.");
		Log.i("MySDK_Ads", "MyAdSystem: Are banner ads allowed? " + Settings.Instance.isBannerAdAllowed());
		return adSystem.isBannerAdAllowed();
	}
	
	/**
	 * Shows a rewarded video and reports its events to Unity. Gson parses rewardsJson as a map
	 * from name to Reward array, for example {"rewards":[...]}. Only the "rewards" entry is passed
	 * to the ad. The rewards and the listener are both set before show().
	 */
	public static void getRewardedVideoAd(final Context context, final String gameObject, final String callback, String rewardsJson) {
		RewardedVideoAdListener listener = new RewardedVideoAdListener() {
			
			public void onStarted() {
				// Sends {"triggeredevent":"onStarted", "rewards":[]}. Of the four events, only
				// onComplete carries real rewards.
				final String results = MyAdSystem.resultsToJSON("onStarted", "[]");
				Activity a = (Activity) context;
				// A null context casts to null. The message is then sent from the calling thread
				// instead of the UI thread.
				if(a != null) {
					a.runOnUiThread(new Runnable() {
						public void run() {
							UnityPlayer.UnitySendMessage(gameObject, callback, results);
						}});
				} else {
					UnityPlayer.UnitySendMessage(gameObject, callback, results);
				}
			}
			
			public void onComplete(Reward[] rewards) {
				final String results = MyAdSystem.resultsToJSON("onComplete", Reward.rewardsToJSON(rewards));
				Activity a = (Activity) context;
				if(a != null) {
					a.runOnUiThread(new Runnable() {
						public void run() {
							UnityPlayer.UnitySendMessage(gameObject, callback, results);
						}});
				} else {
					UnityPlayer.UnitySendMessage(gameObject, callback, results);
				}
			}
			
			public void onCancel() {
				final String results = MyAdSystem.resultsToJSON("onCancel", "[]");
				Activity a = (Activity) context;
				if(a != null) {
					a.runOnUiThread(new Runnable() {
						public void run() {
							UnityPlayer.UnitySendMessage(gameObject, callback, results);
						}});
				} else {
					UnityPlayer.UnitySendMessage(gameObject, callback, results);
				}
				
			}
			
			public void onError(int errorCode, String errorMessage) {
				
				// The error code and message are not forwarded. Unity sees only the event name
				// with an empty rewards array.
				final String results = MyAdSystem.resultsToJSON("onError", "[]");
				Activity a = (Activity) context;
				if(a != null) {
					a.runOnUiThread(new Runnable() {
						public void run() {
							UnityPlayer.UnitySendMessage(gameObject, callback, results);
						}});
				} else {
					UnityPlayer.UnitySendMessage(gameObject, callback, results);
				}
			}
		};
		
		// Creates the video lazily if needed. The context must be an Activity for this cast to
		// succeed.
		RewardedVideoAd rava = getRewardedVideoAdInstance((Activity)context);
		HashMap<String, Reward[]> rewardsList = new Gson().fromJson(rewardsJson, new TypeToken<HashMap<String, Reward[]>>() {}.getType());
		rava.setRewards(rewardsList.get("rewards"));
		rava.setRewardedVideoAdListener(listener);
		rava.show();
	}
	
	/**
	 * Builds the string by concatenation: event is quoted, and rewardsJson is inserted raw, so it
	 * must already be valid JSON. Example: ("onCancel", "[]") gives {"triggeredevent":"onCancel",
	 * "rewards":[]}.
	 */
	public static String resultsToJSON(String event, String rewardsJson) {
		return "{\"triggeredevent\":\"" + event + "\", \"rewards\":" + rewardsJson + "}";
	}
	
	/**
	 * An empty errorMessage yields only the event, e.g. {"triggeredevent":"onShown"}. Any other
	 * value is inserted raw after "errormessage", so it must already be JSON. A null errorMessage
	 * gives "errormessage":null.
	 */
	public static String interstitialResultsToJSON(String event, String errorMessage) {
		String result = null;
		if(!"".equals(errorMessage)) {
            result = "{\"triggeredevent\":\"" + event + "\", \"errormessage\":" + errorMessage + "}";
            Log.d("MyAdSystem", result);
		}
		else {
            result = "{\"triggeredevent\":\"" + event + "\"}";
            Log.d("MyAdSystem", result);
        }
		return result;
	}
	
	/**
	 * Each call adds another listener to the same cached interstitial. Every earlier listener
	 * therefore also receives later events. The ad is shown now only if some onPrepared has
	 * already set isInterstitialReady; otherwise Unity is told onPrepared when loading finishes.
	 */
	public static void getInterstitialAd(final Context context, final String gameObject, final String callback) {

		InterstitialAdListener listener = new InterstitialAdListener() {
			
			@Override
			public void onPrepared() {
				// Set before the message goes out, so any getInterstitialAd call after this point
				// shows the ad at once.
				isInterstitialReady = true;
				
				final String results = MyAdSystem.interstitialResultsToJSON("onPrepared", "");
				Activity a = (Activity) context;
				if(a != null) {
					a.runOnUiThread(new Runnable() {
						public void run() {
							UnityPlayer.UnitySendMessage(gameObject, callback, results);
						}});
				} else {
					UnityPlayer.UnitySendMessage(gameObject, callback, results);
				}
			}
			
			@Override
			public void onShown() {
				String results = MyAdSystem.interstitialResultsToJSON("onShown", "");
				Activity a = (Activity) context;
				if(a != null) {
					a.runOnUiThread(new Runnable() {
						public void run() {
							UnityPlayer.UnitySendMessage(gameObject, callback, results);
						}});
				} else {
					UnityPlayer.UnitySendMessage(gameObject, callback, results);
				}
			}
			
			@Override
			public void onError(String errorCode, String errorMessage) {
				Activity a = (Activity) context;
				// errorCode goes in unquoted and message as an escaped JSON string. Example: code
				// "3", message "x" gives {"triggeredevent":"onError", "errormessage":{"code":3,
				// "message":"x"}}.
				final String results = MyAdSystem.interstitialResultsToJSON("onError", "{\"code\":"+errorCode+", \"message\":"+new Gson().toJson(errorMessage)+"}");
				if(a != null) {
					a.runOnUiThread(new Runnable() {
						public void run() {
                            UnityPlayer.UnitySendMessage(gameObject, callback, results);
						}});
				} else {
                    UnityPlayer.UnitySendMessage(gameObject, callback, results);
				}
				
			}
			
			@Override
			public void onClosed() {
				final String results = MyAdSystem.interstitialResultsToJSON("onClosed", "");
				Activity a = (Activity) context;
				if(a != null) {
					a.runOnUiThread(new Runnable() {
						public void run() {
							UnityPlayer.UnitySendMessage(gameObject, callback, results);
						}});
				} else {
					UnityPlayer.UnitySendMessage(gameObject, callback, results);
				}
			}
			
			@Override
			public void onClicked() {
				final String results = MyAdSystem.interstitialResultsToJSON("onClicked", "");
				Activity a = (Activity) context;
				if(a != null) {
					a.runOnUiThread(new Runnable() {
						public void run() {
							UnityPlayer.UnitySendMessage(gameObject, callback, results);
						}});
				} else {
					UnityPlayer.UnitySendMessage(gameObject, callback, results);
				}
				
			}
		};
		
		// The listener is attached before the ready check. If a prepare happened while no listener
		// was set, attaching one replays onPrepared synchronously. That sets isInterstitialReady
		// in time for the check below, so the ad is shown.
		InterstitialAd interstitial = getInterstitialAdInstance((Activity)context);
		interstitial.setInterstitialAdListener(listener);

		if(isInterstitialReady) {
			interstitial.show();
		}
		
	}
	
	/**
	 * Forwards only event types 1 through 7 to the backend. Any other value is dropped.
	 */
	public static void onActivityLifeCycle(int activityEventType, Context activity)
    {
        switch(activityEventType)
        {
			case 1: adSystem.onActivityLifeCycle(1, activity); break;
			case 2: adSystem.onActivityLifeCycle(2, activity); break;
			case 3: adSystem.onActivityLifeCycle(3, activity); break;
			case 4: adSystem.onActivityLifeCycle(4, activity); break;
			case 5: adSystem.onActivityLifeCycle(5, activity); break;
			case 6: adSystem.onActivityLifeCycle(6, activity); break;
			case 7: adSystem.onActivityLifeCycle(7, activity); break;
        }
    }

}
