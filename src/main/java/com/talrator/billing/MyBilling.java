package com.talrator.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.talrator.advertising.MyAdSystem;
import com.talrator.common.Consts;
import com.talrator.common.IMySDKInitListener;
import com.talrator.common.Log;
import com.talrator.common.Settings;
import com.talrator.services.utils;
import com.talrator.statistics.MyStatistics;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Static entry point for the game. It forwards billing, lifecycle and Unity calls to one shared
 * biller. Only applicationHeater assigns that biller, so calls without a null guard here need it
 * to have run first.
 */
public class MyBilling {

    /**
     * Filled by addMySDKInitListener and read only at the end of onCreate. A listener added after
     * that loop has run is not called until onCreate runs again.
     */
    private static List<IMySDKInitListener> initListeners = new ArrayList<IMySDKInitListener>();
	
	static AbstractBiller biller;
	
	
	/**
	 * Creates the biller and hands the Application to it.
	 */
	public static void applicationHeater(Application app){
		// This replaces any earlier biller, so a repeat call drops the state held by the old one.
		biller = new Biller();
		biller.applicationHeater(app);
	}
	
	/**
	 	* <ol>
	    * <li>Sets the Callback for Billing. MySDK can't start a payment process
	    * 	without a working Callback</li>
	    * <li>Tries to load incomplete payments and exec the delivery Method of the
	    * 	currently set callback.</li>
	    * </ol>
	    * @param payCallback Your Billing Callback
	 */
	public static void setBillingCallback(ChinaBillingPayCallback payCallback){
		Log.i("MySDK_Billing", "MyBilling: Going to set Billing Callback");
		// The callback is stored before incomplete payments are loaded. doBilling(PayInfo) refuses
		// to start while this value is null.
		Settings.Instance.setCPPayCallback(payCallback);
		Log.i("MySDK_Billing", "Billing callback was set.");

		// The false flag differs from the recheck dialog in StaticHelper, which passes true.
		biller.loadIncompletedPayments(new ChinaBillingPayCallback(new IChinaBillingListener() {
			
			public void onChinaBillingResult(final BillingResult result) {
				// Only result code 1 shows the dialog. Any other result is dropped and never
				// reaches the game's callback.
				if(result.getResultCode() == BillingResult.BILLING_RESULT_SUCCESS) {
			
		        	// Show alert if incomplete payments found.
		            AlertDialog.Builder builder = new AlertDialog.Builder(Settings.Instance.getGameMainActivity());
		            builder.setTitle(Settings.Instance.getLocalisedTexts().get("uncompleted_payment_found_dialog_title"));
		            builder.setMessage(Settings.Instance.getLocalisedTexts().get("uncompleted_payment_found_dialog_body"));
		            builder.setPositiveButton(Settings.Instance.getLocalisedTexts().get("dialog_ok"), new DialogInterface.OnClickListener() {  

		                public void onClick(DialogInterface dialog, int which) {
		                	// The recovered result reaches the game only when the player presses
		                	// OK.
		                	payCallback.launchResultReceived(result);
		                }
		            });
		            // With no way to dismiss the dialog except OK, the result is always delivered
		            // once it is shown.
		            builder.setCancelable(false);
		        	
		        	Runnable runnable = new Runnable()
			        {                    	
			            public void run()
			            {       
							builder.show();
			            }
			        };
			        // The dialog is built on the calling thread but must be shown on the UI
			        // thread.
			        Settings.Instance.getGameMainActivity().runOnUiThread(runnable);
					
				}
				
			}
		}),false);
		
	
	}

    /**
     * Unity-specific: sets a billing callback that sends each billing result as JSON
     * to the given method of the given Unity game object.
     */
    public static void setBillingCallbackUnity(final Context context, final String gameObject, final String callback) {

        IChinaBillingListener listener = new IChinaBillingListener() {
            @Override
            public void onChinaBillingResult(final BillingResult result) {

                // A null context skips runOnUiThread, and the message is then sent from whatever
                // thread delivered the result.
                Activity androidActivity = (Activity)context;
                if (androidActivity != null) {
                    androidActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(gameObject, callback, result.toJSON());
                        }
                    });
                } else {
                    UnityPlayer.UnitySendMessage(gameObject, callback, result.toJSON());
                }
            }


        };

        // This goes through setBillingCallback, so it also triggers the incomplete-payment check.
        MyBilling.setBillingCallback(new ChinaBillingPayCallback(listener));
    }
	
	/**
		 * <p>Starts a Billing Progress using the Channels specific billing solution
		 * and the callback set with setBillingCallback.</p>
		 *
    	 * @param payInfo PayInfo instance with values set for all required Fields.
	 */
	public static void doBilling(PayInfo payInfo){
		// Both failures below only log. The game's callback is not told, so a missing callback or
		// an invalid PayInfo ends silently.
		if(Settings.Instance.getCPPayCallback() != null) {
			if (payInfo.isValid()) {
				biller.doBilling(payInfo, Settings.Instance.getCPPayCallback());
			} else {
				Log.e("MySDK_Billing", "PayInfo did not have valid or completed data. Make sure payInfo has all required data set.");
			}
		} else {
			Log.e("MySDK_Billing", "Can't start payment process: Billing Callback was not set. Please set callback with MyBilling.setBillingCallback(ChinaBillingPayCallback payCallback) before calling MyBilling.doBilling(PayInfo payInfo).");
		}
    }

	/**
	 * <p>Starts a Billing Progress using the Channels specific billing solution.</p>
	 *
	 * @param context The Current Activity Context
     * @param billingIndex The billing index supplied from TalraTor.
	 */
	public static void doBilling(Context context, final String billingIndex, ChinaBillingPayCallback payCallback){
		// Unlike doBilling(PayInfo), this overload checks neither the stored callback nor
		// PayInfo.isValid(). The callback passed in is used directly.
		PayInfo payInfo = new PayInfo(context, billingIndex);
		biller.doBilling(payInfo,payCallback);
	}

	/**
	 * <p>Starts a Billing Progress using the Channels specific billing solution.</p>
	 *
	 * @param context The Current Activity Context
	 * @param billingIndex The billing index supplied from TalraTor.
     *	@param customID An ID passed from the game to be sent with billing process.
	 */
	public static void doBilling(Context context, final String billingIndex, String customID, ChinaBillingPayCallback payCallback){
		PayInfo payInfo = new PayInfo(context, billingIndex, customID, "");
		biller.doBilling(payInfo,payCallback);
	}

	/**
	 * Check if billing index is available to purchase.
	 */
	public static boolean isBillingIndexEnabled(String biIndex) {
		// Before setup, each getter below returns a neutral default instead of throwing: false,
		// "0", 0 or "".
		if (biller == null || Settings.Instance == null) {
			return false;
		}
		return biller.isBillingIndexEnabled(biIndex);
	}

	/**
	 * get price of billing index.
	 */
	public static String getPriceForBillingIndex(String biIndex) {
		if (biller == null || Settings.Instance == null) {
			return "0";
		}
		return biller.getPriceForBillingIndex(biIndex);
	}

	public static int getAmountForBillingIndex(String biIndex) {
		if (biller == null || Settings.Instance == null) {
			return 0;
		}

		return biller.getAmountForBillingIndex(biIndex);
	}

	public static String getNormalDiscountForBillingIndex(String biIndex){
		if(biller == null || Settings.Instance == null){
			return "0";
		}
		return biller.getNormalDiscountForBillingIndex(biIndex);
	}

	/**
	 * For Billing IAP With Gifts or discounts. LTO
	 * - Get the the amount of virtual currency should be added for the price of
	 * the BillingIndex.
	 * */
	public static int getIAPGiftAmountForBillingIndex(String biIndex){
		if(biller == null || Settings.Instance == null){
			return 0;
		}
		return biller.getIAPGiftAmountForBillingIndex(biIndex);
	}
	
	/**
	 * For Billing IAP With Gifts or discounts. LTO
	 * - Check if a given Billing Index is available has Virtual Currency Gifts enabled
	 * */
	public static boolean isIAPGiftEnabledForBillingIndex(String biIndex){
		Log.i("MySDK_Billing","Checking if LTO is live for IAP " + biIndex);
		if(biller == null || Settings.Instance == null){
			return false;
		}
		return biller.isIAPGiftEnabledForBillingIndex(biIndex);
	}
	
	/**
	 * For Billing IAP With Gifts or discounts. LTO
	 * - Get the Gift Dialog Text with Replaced BillingIndex and Amount
	 * */
	public static String getIAPGiftText(String biIndex){
		if(biller == null || Settings.Instance == null){
			return "";
		}
		return biller.getIAPGiftText(biIndex);
	}
	
	/**
	 * For Billing IAP With Gifts or discounts. LTO
	 * - Get the LTO Remaining Time for the given Billing Index in milliseconds
	 * */
	public static long getIAPGiftRemainingTimeForBillingIndex(String biIndex){
		if(biller == null || Settings.Instance == null){
			return 0;
		}
		return biller.getIAPGiftRemainingTimeForBillingIndex(biIndex);
	}
	
	
	/**
	 * Check if the gift dialog was already shown to the user for the given billingIndex.
	 * */
	public static boolean isIAPGiftDialogShownForBillingIndex(String biIndex){
		if(biller == null || Settings.Instance == null){
			return false;
		}
		return biller.isIAPGiftDialogShownForBillingIndex(biIndex);
	}
	
	/**
	 * Set if the gift dialog was already shown to the user for the given billingIndex.
	 * */
	public static void setIAPGiftDialogShownForBillingIndex(String biIndex, boolean shown){
		if(biller == null || Settings.Instance == null){
			return;
		}
		biller.setIAPGiftDialogShownForBillingIndex(biIndex, shown);
	}

	/**
	 * Returns the channel's music setting; 1 if billing is not initialised.
	 */
	@Deprecated
	public static int isMusicEnabled() {
		if (biller == null || Settings.Instance == null) {
			// 1 is the default reported when billing is not set up.
			return 1;
		}
		return biller.isMusicEnabled();
	}

	public static void exit(Context con,
			TalraTorExitCallback talraTorExitCallback) {
		// A channel with its own exit dialog is deinitialised before exit is delegated. Otherwise
		// StaticHelper's dialog may deinitialise it when the player confirms.
		if(biller.hasExitDialog()) { // Channel has it's own Exit dialog - Deinitialize
			biller.deinitializeChannel();
		}
		biller.exit(con, talraTorExitCallback);
	}

	public static void viewMoreGames(Context con) {
		biller.viewMoreGames(con);
	}

	public static void viewMoreGames(Context con, Consts.GameStore store) {
		biller.viewMoreGames(con, store);
	}

	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Does nothing.
	}

	/**
	 * This Method must be called from the Activity onPause Method.
	 **/
	public static void onPause(Context con) {
		// The numbers passed to onActivityLifeCycle identify the callback: 1 onCreate, 2 onStart,
		// 3 onRestart, 4 onResume, 5 onPause, 6 onStop, 7 onDestroy, 8 onNewIntent.
		biller.onActivityLifeCycle(5, con);
	    MyAdSystem.onActivityLifeCycle(5, con);
		
		
	}

	/**	 
	 * This Method must be called from the Activity onResume Method.
	 **/
	public static void onResume(Context con) {
		biller.onActivityLifeCycle(4, con);
	    MyAdSystem.onActivityLifeCycle(4, con);
	}

	/**	 
	 * This Method must be called from the Activity OnCreate Method.
	 **/
	public static void onCreate(Context con) {

		/*
		 * ######################################### MyBilling ONCREATE METHOD
		 */

		
		if(biller == null){
			// Throw exception if user forgot to properly initialize the application class.
			throw new NullPointerException("Channel and/or Biller is not properly initialized. Does the application class properly extend MySDKApplication?");
		}

		
		Log.i("MySDK_Billing", "MyBilling: onCreate forwarding to Billing System onCreate");
		// Lifecycle forwarding happens before initialiseFromActivity, so the biller sees onCreate
		// before it is initialised.
		biller.onActivityLifeCycle(1, con);
		Log.i("MySDK_Billing", "MyBilling: onCreate forwarding to Ad system onCreate");
		MyAdSystem.onActivityLifeCycle(1, con);
		Log.i("MySDK_Billing", "MyBilling: onCreate completed");
        
		/*
		 * ##################################################### 
		 * BILLING SYSTEM INITIALISATION
		 */

		Log.i("MySDK_Billing", "MySDK is going to initialise Billing System.");

		Activity activity = (Activity)con;
		biller.initialiseFromActivity(activity);
		
		Log.i("MySDK_Billing", "Billing System is initialised.");

		// After this line, StaticHelper and others can reach the biller through
		// Settings.Instance.getBiller().
		Settings.Instance.setBiller(biller);
		
		/*
		 * ##################################################### 
		 * AD SYSTEM INITIALISATION 
		 */
		Log.i("MySDK_Billing", "MySDK is going to initialise AdSystem.");
		MyAdSystem.initAdSystem(activity);
		Log.i("MySDK_Billing", "AdSystem is initialised.");
		
		/*
		 * ##########################################################################
		 * MYSDK INITIALIZED INIT EVENT
		 * 		MYSDK METHODS SHOULD BE AVAILABLE AT THIS POINT.
		 */

		
		for(IMySDKInitListener lis: initListeners) {
			// Runs last, after billing and ads are both initialised. Listeners are kept, so a
			// later onCreate notifies them again.
			lis.onMySDKInit();
		}

		
	}
	
	

	/**
	 * This Method must be called from the Activity onDestroy Method.
	 **/
	public static void onDestroy(Context con) {
		biller.onActivityLifeCycle(7, con);
	    MyAdSystem.onActivityLifeCycle(7, con);
	    // Only the statistics session depends on the statistics SDK; the ads are always destroyed.
	    if(Settings.Instance.isInitStatisticsSdk()){
	        MyStatistics.onDestroy(con);
	        Log.i("MySDK_Statistics","statistics sdk to do onDestroy");
        }
	    MyAdSystem.destroy();
	}

	/**
	 * This Method must be called from the Activity onNewIntent Method.
	 **/
	public static void onNewIntent(Intent newIntent) {
		biller.onActivityLifeCycle(8, newIntent);
	}

	/**
	 * This Method must be called from the Activity onStart Method.
	 **/
	public static void onStart(Context con) {
		biller.onActivityLifeCycle(2, con);
	    MyAdSystem.onActivityLifeCycle(2, con);
	}

	/**	 
	 * This Method must be called from the Activity onRestart Method.
	 **/
	public static void onRestart(Context con) {
		biller.onActivityLifeCycle(3, con);
			MyAdSystem.onActivityLifeCycle(3, con);
	}

	/**
	 * This Method must be called from the Activity onStop Method.
	 **/
	public static void onStop(Context con) {
		biller.onActivityLifeCycle(6, con);
			MyAdSystem.onActivityLifeCycle(6, con);
	}
	

	// Functions for Unity Support. Use UnityPlayer.UnitySendMessage();
	
	@Deprecated
	public static void initializeApp(Activity con){
	}
	
	
	public static void doBillingUnity(Context con, String billingIndex, String customID, String extraInfo){
		PayInfo payInfo = new PayInfo(con, billingIndex, customID, extraInfo);
		// This uses the checked overload, so a callback must already be set through
		// setBillingCallback or setBillingCallbackUnity.
		doBilling(payInfo);
	}

	public static void exitUnity(final Context context, final String gameObject, final String callback) {

		ITalraTorExitCallbackListener listener = new ITalraTorExitCallbackListener() {
			@Override
			public void onConfirmExit() {

				Activity androidActivity = (Activity)context;
				if (androidActivity != null) {
					androidActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Unity receives "1" for a confirmed exit and "0" for a cancelled one.
							UnityPlayer.UnitySendMessage(gameObject, callback, "1");
						}
					});
				} else {
					UnityPlayer.UnitySendMessage(gameObject, callback, "1");
				}
			}

			@Override
			public void onCancelExit() {

				Activity androidActivity = (Activity)context;
				if (androidActivity != null) {
					androidActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UnityPlayer.UnitySendMessage(gameObject, callback, "0");
						}
					});
				} else {
					UnityPlayer.UnitySendMessage(gameObject, callback, "0");
				}
			}
		};

		MyBilling.exit(context, new TalraTorExitCallback(listener));
	}
	
	public static void onGameEventPauseGame(){
		if(biller == null){
			return;
		}
		biller.onGameEvent(1);
	}


	public static boolean isCMCCTestingPassed() {
		if(Settings.Instance == null){
			return false;
		}
		return Settings.Instance.isCMCCTestingPassed();
	}

	public static String getOperatorID() {
		if(Settings.Instance == null){
			return "";
		}
		return Settings.Instance.getOperator().toString();
	}
    
	public static boolean isShowLogoutButton() {
		if (biller == null) {
			return false;
		}
		
		return biller.isShowLogoutButton();
	}
	
	public static void doLogout() {
		if(biller == null){
			return;
		}
		biller.doLogout();
	}

	public static void doLogout(Context context) {
		if(biller == null){
			return;
		}
		biller.doLogout((Activity) context);
	}
	
	public static void SharePictureAndText(Context context, String imagePath, String message)
	{
		if(biller == null){
			return;
		}
		
		// Falls back to the shared utils implementation when the channel offers no share API.
		if (biller.hasShareAPI()) {
			biller.SharePictureAndText(context, imagePath, message);
		} else {
			utils.SharePictureAndText(context, imagePath, message);
		}
    }
	
	public static String getCurrentUserInfo() {
		if(biller == null){
			return "";
		}
    	
    	return biller.getCurrentUserInfo();
    }
	
	public static String getOrderId() {
		return biller.getOrderId();
	}

	/**
	 * Adds initialization listener to SDK. Listener is informed when SDK initialization is complete.
	 * @param listener
     */
	public static void addMySDKInitListener(IMySDKInitListener listener) {
		// Duplicates are not filtered; a listener added twice is called twice.
		initListeners.add(listener);
	}

	/**
	 * Clears the SDK initialization listeners.
     */
	public static void clearMySDKInitListeners() {
		initListeners.clear();
	}

}
