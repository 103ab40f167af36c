/*
 * Builds and shows three alert dialogs for billing: a plain info message, a payment recheck prompt
 * and an exit confirmation. Each one builds its AlertDialog.Builder on the calling thread and
 * posts only the show call to the activity's UI thread, so callers need not be on that thread. The
 * recheck and exit dialogs take their texts from the localised texts in Settings.Instance, and
 * their buttons act on the biller stored there.
 */
package com.talrator.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;

import com.talrator.common.Log;
import com.talrator.common.Settings;

class StaticHelper {
	public static void showInfoDialog(Activity con, String message, String title){
		// A null activity only logs and returns, because there is no window to attach a dialog to.
		if(con == null){
			Log.i("MySDK_Billing", "Info Dialog Activity was null");
			return;
		}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(con);
		builder.setTitle(title);
		
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK" ,new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		
		// Only the show call is posted to the UI thread, so this method returns before the dialog
		// appears.
		con.runOnUiThread(new Runnable() {
		
			@Override
			public void run() {
				builder.create().show();
			}
		});
	}
	
	public static void showRecheckDialog(final PayInfo payInfo){
		Activity con = (Activity)payInfo.getContext();
		if(con == null){
			Log.i("MySDK_Billing", "Recheck Dialog Activity was null");
			return;
		}
		
		
		 // Dialog button action.
		DialogInterface.OnClickListener theListener = new DialogInterface.OnClickListener() {

			@Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    // Yes reloads incomplete payments with the pay callback stored in
                    // Settings.Instance and passes true as the second argument, unlike the false
                    // used in MyBilling.setBillingCallback.
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes
                    	Settings.Instance.getBiller().loadIncompletedPayments(Settings.Instance.getCPPayCallback(), true);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No
                    	dialog.dismiss();
                        break;
                }
                
            }
		};
        
         // Show recheck alert for the order.
        AlertDialog.Builder builder = new AlertDialog.Builder(con);
        builder.setTitle(Settings.Instance.getLocalisedTexts().get("payment_recheck_dialog_title"));
        // The ${order_id} placeholder in the localised text is replaced with this payment's order
        // ID; for example, "Order ${order_id}" becomes "Order 42" when the ID is 42.
        builder.setMessage(Settings.Instance.getLocalisedTexts().get("payment_recheck_dialog_text").replace("${order_id}", payInfo.getOrderID()));
        builder.setPositiveButton(Settings.Instance.getLocalisedTexts().get("payment_recheck_dialog_yes"), theListener);
        builder.setNegativeButton(Settings.Instance.getLocalisedTexts().get("payment_recheck_dialog_no"), theListener);
    	
    	con.runOnUiThread(new Runnable() {
    		public void run(){
    			builder.show();
    		}
    	});
		
		
	}

	/**
	 * Exit Confirm Dialog.
     * Use own implementation instead of channelspecific exit dialog.
	 */
	public static void showMySDKExitConfirmDialog(final Activity act, final ITalraTorExitCallbackListener callback){

		 // Dialog button action.
		DialogInterface.OnClickListener theListener = new DialogInterface.OnClickListener() {

			@Override
            public void onClick(final DialogInterface dialog, int which) {

				 // Both exit paths record a LOGOUT flag in the private "MySDK" preferences: "0"
				 // for a plain exit and "1" for a logout.
				 final SharedPreferences sp = act.getSharedPreferences("MySDK", Context.MODE_PRIVATE);
				 SharedPreferences.Editor edit = sp.edit();

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
						Log.i("MySDK_Billing", "Player wants to exit.");
						 dialog.dismiss();
						 // The channel is deinitialised here only when a biller exists, has no
						 // exit dialog of its own and does not exit on deinit.
						 if( Settings.Instance.getBiller() != null && !Settings.Instance.getBiller().hasExitDialog() && !Settings.Instance.getBiller().exitOnDeinit() ) {
							 Settings.Instance.getBiller().deinitializeChannel();
						 }

						 edit.putString("LOGOUT","0");
						 // commit writes synchronously, so the flag is stored before the activity
						 // is finished.
						 edit.commit();

						 callback.onConfirmExit();
						 // finishAffinity exists from API 16, so the break skips the plain finish;
						 // older versions finish only this activity.
						 if( Build.VERSION.SDK_INT > 15 ) {
							 act.finishAffinity(); // ( Defined in Android >= 16)
							 break;
						 }
                    	act.finish();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
						Log.i("MySDK_Billing", "Player want to logout.");
						 dialog.dismiss();
						 if( Settings.Instance.getBiller() != null && !Settings.Instance.getBiller().hasExitDialog() && !Settings.Instance.getBiller().exitOnDeinit() ) {
							 Settings.Instance.getBiller().deinitializeChannel();
						 }

						 edit.putString("LOGOUT","1");
						 edit.commit();
						 act.finish();
						 break;
                    // Cancelling only informs the callback; the activity keeps running.
                    case DialogInterface.BUTTON_NEGATIVE:
						Log.i("MySDK_Billing", "Player doesn't want to exit.");
						// No
						callback.onCancelExit();
                    	break;
                }
                
            }
		};
        
         // Show exit confirmation.
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(Settings.Instance.getLocalisedTexts().get("exit_dialog_title"));
        builder.setMessage(Settings.Instance.getLocalisedTexts().get("exit_dialog_text"));
        builder.setPositiveButton(Settings.Instance.getLocalisedTexts().get("dialog_yes"), theListener);
        builder.setNegativeButton(Settings.Instance.getLocalisedTexts().get("dialog_no"), theListener);
        // The dialog cannot be dismissed by back or an outside tap, so the player must choose a
        // button.
        builder.setCancelable(false);
    	
    	act.runOnUiThread(new Runnable() {
    		public void run(){
    			builder.show();
    		}
    	});
		
		
	}
}
