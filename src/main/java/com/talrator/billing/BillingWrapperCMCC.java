/*
 * Adapts the China Mobile GameInterface SDK to IBillingWrapper. Billing points are supplied
 * through setBillingPoints. doBilling looks one up by the PayInfo billing index and either fails
 * straight away through the callback or starts an SDK purchase. The SDK's result code is then
 * translated into a BillingResult and passed to the same callback. Exit handling consults Settings
 * to decide whether the biller's own dialog, the SDK exit screen or the local confirm dialog is
 * used.
 */
package com.talrator.billing;

import android.app.Activity;
import android.content.Context;

import cn.cmgame.billing.api.GameInterface;

import com.talrator.common.Consts;
import com.talrator.common.ExceptionHandler;
import com.talrator.common.Log;
import com.talrator.common.Settings;

import java.util.HashMap;

/**
* Contains methods implementation for CMCC.
*
*/
class BillingWrapperCMCC implements IBillingWrapper {
	
	/**
	 * Starts empty and is replaced by reference in setBillingPoints. doBilling calls get() on it
	 * directly, so it must not be null there.
	 */
	private HashMap<String, BillingPoint> billingPoints = new HashMap<String, BillingPoint>();

	/**
	 * CMCC initialization
	 */
	@Override
	public void initializeApp(Activity context) {
		Log.i("MySDK_Billing", "Starting to initialize CMCC SDK.");
		// The login callback only logs; SDK codes 1 and 2 are both treated as success.
		GameInterface.initializeApp(context, null, new GameInterface.ILoginCallback() {
			@Override
			public void onResult(int resultCode, String desc, Object returningObject) {
				if(resultCode == 2 || resultCode == 1)
					Log.i("MySDK_Billing", "CMCC SDK login success!");
				else
					Log.i("MySDK_Billing", "CMCC SDK login failed!");
			}
		});
	}

	/**
	 * CMCC billing wrapper
	 */
	@Override
	public void doBilling(final PayInfo payInfo, final AbstractChinaBillingPayCallback payCallback) {

		// An unknown index produces a FAILED result right away on the calling thread, and the SDK
		// is never called.
		BillingPoint billingPoint = billingPoints.get(payInfo.getBillingIndex());

		if(billingPoint == null) {
			String desc = "Billing Point '" + payInfo.getBillingIndex() +
					"' is null. Please check Billing Point definitions.";

			Log.e("MySDK_Billing", desc);

			BillingResult result = new BillingResult();
			result.setPayInfo(payInfo);
			result.setBillingIndex(payInfo.getBillingIndex());
			result.setOrderId(payInfo.getOrderID());

			result.setResultCode(BillingResult.BILLING_RESULT_FAILED);
			result.setDesc(desc);

			payCallback.launchResultReceived(result);
			return;
		}

		Log.i("MySDK_Billing", "Going to do China Mobile Billing with '" + payInfo.getBillingIndex() +"'");
		Log.i("MySDK_Billing", billingPoint.toString());

		GameInterface.doBilling(payInfo.getContext(), 2,
								billingPoint.getChinaMobileBillingId(), payInfo.getOrderID(),
				new GameInterface.IPayCallback() {
					@Override
					public void onResult(int resultCode, String desc, Object returningObject) {
						int result;
						// SDK 1 and 4 map to SUCCESS, 0 to NONE, 2 and 10 to FAILED, and 3 to
						// CANCELLED. Any other code is passed through raw, for example 7 stays 7.
						switch(resultCode){
							case 1: // pay success
								result = BillingResult.BILLING_RESULT_SUCCESS;
								break;
							case 0:
								result = BillingResult.BILLING_RESULT_NONE;
								break;
							case 10:
								result = BillingResult.BILLING_RESULT_FAILED;
								break;
							case 3: // pay cancel
								result = BillingResult.BILLING_RESULT_CANCELLED;
								break;
							case 2: // pay fail
								result = BillingResult.BILLING_RESULT_FAILED;
								break;
							
							case 4:
								result = BillingResult.BILLING_RESULT_SUCCESS;
								break;
							default:
								result = resultCode;
						}
						final BillingResult billingResult = new BillingResult();
						billingResult.setResultCode(result);
						billingResult.setBillingIndex(payInfo.getBillingIndex());
						billingResult.setOrderId(payInfo.getOrderID());
						// payInfo is set before the toJSON() log below, which dereferences it.
						billingResult.setPayInfo(payInfo);
						billingResult.setReturningObject(returningObject);
						billingResult.setDesc(desc);
						
						if(returningObject != null) {
							Log.i("MySDK_Billing", "CMCC object toString(): " + returningObject.toString());
						}

						Log.i("MySDK_Billing", "CMCC result: " + billingResult.toJSON());

						payCallback.launchResultReceived(billingResult);
					}
		});
	}

	/**
	 * On confirm, the channel is deinitialized only when the biller has neither its own exit
	 * dialog nor exit-on-deinit. The caller's callback is then forwarded in both cases.
	 */
	private GameInterface.GameExitCallback getChinaMobileCallback(final TalraTorExitCallback callback) {
		return new GameInterface.GameExitCallback(){
			@Override
			public void onCancelExit() {
				callback.launchOnCancelExit();
			}
			@Override
			public void onConfirmExit() {
				if(!Settings.Instance.getBiller().hasExitDialog() && !Settings.Instance.getBiller().exitOnDeinit()) {
					Settings.Instance.getBiller().deinitializeChannel();
				}
				Log.i("MySDK_Billing", "CP exit method");
				callback.launchOnConfirmExit();
			}
		};
	}

	/**
	 * CMCC exit wrapper
	 */
	@Override
	public void exit(Context context, TalraTorExitCallback callback) {
		// When the biller supplies its own exit dialog, nothing is shown here. The activity is
		// finished unless exitOnDeinit is set, and the callback is never invoked.
		if(Settings.Instance.getBiller().hasExitDialog()) {
			if(!Settings.Instance.getBiller().exitOnDeinit()) {
				((Activity)context).finish();
			}
			return;
		}
		if(Settings.Instance.showExitScreen())
			GameInterface.exit(context, getChinaMobileCallback(callback));
		else{
			// context is cast to Activity. A ClassCastException or any failure from the dialog is
			// caught, logged and passed to ExceptionHandler.
			try{
				StaticHelper.showMySDKExitConfirmDialog((Activity)context, callback.getTalraTorCallback());
			}
			catch (Exception e){
				Log.w("MySDK_Billing", "Unable to launch confirm exit dialog. Please make sure " +
						"parameter 'context' is current Activity.");
				ExceptionHandler.HandleException(BillingWrapperCMCC.class.getName(), "exit", e, true);
			}
		}
	}

	/**
	 * CMCC pause
	 */
	@Override
	public void onPause(Context context) {
	}

	/**
	 * CMCC resume
	 */
	@Override
	public void onResume(Context context) {
	}

	/**
	 * CMCC deinitialization
	 */
	@Override
	public void deinitializeBilling() {
		GameInterface.exitApp();
	}

	/**
	 * Opens the CMCC more games page
	 */
	@Override
	public void viewMoreGames(Context context) {
		viewMoreGames(context, Consts.GameStore.CMCC);
	}

	@Override
	public void checkUncompletedPayment(PayInfo payInfo, AbstractChinaBillingPayCallback callback, boolean showRetryDialog) {
		// This always reports CANCELLED at once, without asking the SDK. showRetryDialog is
		// ignored, and the billing index and order id are left unset.
		BillingResult result = new BillingResult();
			result.setPayInfo(payInfo);
			result.setResultCode(BillingResult.BILLING_RESULT_CANCELLED);
			callback.launchResultReceived(result);
	}

	@Override
	public void setBillingPoints(HashMap<String, BillingPoint> billingPoints) {
		this.billingPoints = billingPoints;
	}


	@Override
	public BillingPoint getBillingPoint(String billIndex) {
		// A null or empty map returns null, the same result as a missing key.
		if(this.billingPoints == null || this.billingPoints.size() < 1) {
			return null;
		}

		return this.billingPoints.get(billIndex);
	}

	@Override
	public void viewMoreGames(Context context,
			Consts.GameStore gameStore) {
		// Only the CMCC store is supported; any other store just logs a warning and does nothing.
		switch(gameStore) {
			case CMCC:
				GameInterface.viewMoreGames(context);
				break;
			default:
				Log.w("MySDK_Billing", "Calling viewMoreGames with unsupported Game Store " + gameStore.toString());
		}
	}

	/**
	 * Return default MiGU MUSIC ENABLED/DISABLED status
	 */
	@Override
	public int isMusicEnabled() {
		// Always returns the constant 2 without querying the SDK.
		return 2;
	}

}
