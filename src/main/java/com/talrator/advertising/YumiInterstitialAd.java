/*
 * Adapts a Yumi interstitial to the InterstitialAd interface. The constructor posts three steps to
 * the UI thread: creating the Yumi object, attaching its event bridge and making the first load
 * request. yumiInterstitial therefore stays null until that runnable runs. Yumi callbacks are
 * mapped to InterstitialAction values and passed to every listener added so far.
 */
package com.talrator.advertising;

import android.app.Activity;

import com.talrator.common.Log;
import com.yumi.android.sdk.ads.publish.YumiInterstitial;
import com.yumi.android.sdk.ads.publish.enumbean.LayerErrorCode;
import com.yumi.android.sdk.ads.publish.listener.IYumiInterstititalListener;

import java.util.ArrayList;

public class YumiInterstitialAd implements InterstitialAd {
	
	/**
	 * Internal event kinds. A failed exposure has no entry here and is only logged.
	 */
	private enum InterstitialAction { PREPARED, PREPARE_FAILED, EXPOSURE, CLICKED, CLOSED };
	
	/**
	 * True when PREPARED fired with an empty listener list and has not yet been replayed.
	 */
	private boolean adWasPreparedBeforeListenerWasSet = false;

	/** Why the last request failed to prepare, told to listeners with PREPARE_FAILED. */
	private LayerErrorCode prepareErrorCode;

	protected YumiInterstitial yumiInterstitial;	
	
	/**
	 * Listeners are only ever added, never removed. Each one added gets every later event.
	 */
	private ArrayList<InterstitialAdListener> listeners = new ArrayList<InterstitialAdListener>();
	/**
	 * Activity whose UI thread runs the Yumi calls. It is held for the life of this object.
	 */
	private Activity mAct;
	public YumiInterstitialAd(final Activity activity, final String adid) {
	    Log.i("MySDK_Ads", "YumiInterstitialAd: Constructor called! So nice to see You here! <3");
        Log.i("MySDK_Ads", "YumiInterstitialAd: Yumi ad ID is " + adid);
        mAct=activity;
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                Log.i("MySDK_Ads", "YumiInterstitialAd: Going to create Yumi Interstitial.");
                // Created inside the runnable, so the field is null until the UI thread runs it.
                // show() and destroy() both check for that.
                yumiInterstitial = new YumiInterstitial(activity, adid, true);
                Log.i("MySDK_Ads", "YumiInterstitialAd: Going to set default listener to Yumi Interstitial.");
                yumiInterstitial.setInterstitialEventListener(new IYumiInterstititalListener() {
					
					@Override
					public void onInterstitialPrepared() {
						Log.i("MySDK_Ads", "MySDK IYumiInterstititalListener: Interstitial is Prepared!");
						launchEventInListeners(InterstitialAction.PREPARED);
					}
					
					@Override
					public void onInterstitialPreparedFailed(LayerErrorCode errorCode) {
						Log.i("MySDK_Ads", "MySDK IYumiInterstititalListener: Interstitial Prepared Failed!");
						Log.i("MySDK_Ads", errorCode.toString());
						// Stored before dispatch so that launchEventInListeners can read it. A
						// later failure overwrites it.
						prepareErrorCode = errorCode;
						launchEventInListeners(InterstitialAction.PREPARE_FAILED);
					}
					
					@Override
					public void onInterstitialExposure() {
						Log.i("MySDK_Ads", "MySDK IYumiInterstititalListener: onInterstitialExposure()");
						launchEventInListeners(InterstitialAction.EXPOSURE);
					}
					
					@Override
					public void onInterstitialClosed() {
						Log.i("MySDK_Ads", "MySDK IYumiInterstititalListener: onInterstitialClosed()");
						launchEventInListeners(InterstitialAction.CLOSED);
					}
					
					@Override
					public void onInterstitialClicked() {
						Log.i("MySDK_Ads", "MySDK IYumiInterstititalListener: onInterstitialClicked()");
						launchEventInListeners(InterstitialAction.CLICKED);
					}

					@Override
					public void onInterstitialExposureFailed() {
						// No InterstitialAction exists for this event, so listeners are not told.
						Log.i("MySDK_Ads", "MySDK IYumiInterstititalListener: onInterstitialExposureFailed()");
					}
				});
                Log.i("MySDK_Ads", "YumiInterstitialAd: Requesting Yumi Interstitial from Yumi SDK.");
                yumiInterstitial.requestYumiInterstitial();
			}
		});
	}
	
	private void launchEventInListeners(InterstitialAction action) {
		// Only PREPARED is kept when there are no listeners. Other events with no listeners are
		// lost. PREPARE_FAILED reaches listeners as onError with the Yumi error code.
		if(listeners.size() == 0 && InterstitialAction.PREPARED.equals(action)) {
			adWasPreparedBeforeListenerWasSet = true;
		} else {
			for(InterstitialAdListener l : listeners) {
				switch (action) {
					case PREPARED:
						l.onPrepared();
						break;
					case PREPARE_FAILED:
						// Example: an error code whose getCode() is 3 reaches listeners as
						// onError("3", errorCode.toString()).
						l.onError(String.valueOf(prepareErrorCode.getCode()), prepareErrorCode.toString());
						break;
					case EXPOSURE:
						l.onShown();
						break;
					case CLICKED:
						l.onClicked();
						break;
					case CLOSED:
						l.onClosed();
						break;
				}
				
			}
		}
	}

	@Override
	public void show() {
        Log.d("MySDK_Ads", "YumiInterstitialAd show() called.");
        // Posted to the UI thread. If the constructor's runnable has not yet run, the null check
        // makes this call do nothing.
        mAct.runOnUiThread(new Runnable() {
        	@Override
        	public void run() {
        		if(yumiInterstitial != null) {
                    Log.i("MySDK_Ads", "YumiInterstitialAd: Going to tell Yumi SDK to show Interstitial.");
                    yumiInterstitial.showInterstitial(true);
        		}
        	}
        });
		
		
	}

	@Override
	public void setInterstitialAdListener(InterstitialAdListener adListener) {
	    Log.i("MySDK_Ads", "YumiInterstitialAd: setInterstitialAdListener() called.");
        // Adding is unconditional. Setting the same listener twice makes it receive each event
        // twice.
        listeners.add(adListener);
		// The kept PREPARED is replayed once, to the first listener set after it.
		if(adWasPreparedBeforeListenerWasSet) {
            Log.i("MySDK_Ads", "YumiInterstitialAd: Interstitial was prepared before listener from game was added. Going to launch OnPrepared right away.");
			// The flag is cleared before the replay, and the list is no longer empty, so the call
			// below takes the dispatch branch and the replay happens only once.
			adWasPreparedBeforeListenerWasSet = false;
			launchEventInListeners(InterstitialAction.PREPARED);
		}

	}

	/**
	 * Runs on the calling thread, unlike show(). It neither clears the listener list nor nulls
	 * yumiInterstitial; AdSystemWrapper drops its reference to this object afterwards.
	 */
	public void destroy() {
		if (yumiInterstitial!=null)
		{
            Log.i("MySDK_Ads", "YumiInterstitialAd: destroy() called.");
			yumiInterstitial.onDestory();
		}
	}

}
