/*
 * Stand-in for the CMCC billing SDK's GameInterface (stubs/, not the real SDK): no operator is
 * asked and nothing is ever charged. Every payment answers unpaid (code 2, pay fail) unless a
 * test's own call to setNextPayResult has chosen the next answer. The exit screen and the more
 * games page are plain dialogs. Answers come on the UI thread.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class GameInterface {

	public interface ILoginCallback {
		void onResult(int resultCode, String desc, Object returningObject);
	}

	public interface IPayCallback {
		void onResult(int resultCode, String desc, Object returningObject);
	}

	public interface GameExitCallback {
		void onConfirmExit();

		void onCancelExit();
	}

	private static final String TAG = "CMCC_StandIn";
	private static final int PAY_FAIL = 2;
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static int nextPayResult = PAY_FAIL;

	private GameInterface() {}

	/** For tests only: the code that the next payment answers with. */
	public static void setNextPayResult(int resultCode) {
		nextPayResult = resultCode;
	}

	public static void initializeApp(Activity activity, String appName, final ILoginCallback callback) {
		Log.i(TAG, "initializeApp");
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(1, "login success", null);
			}
		});
	}

	public static void doBilling(Context context, int payType, String billingId, String orderId, final IPayCallback callback) {
		final int resultCode = nextPayResult;
		nextPayResult = PAY_FAIL;
		Log.i(TAG, "doBilling " + billingId + " order " + orderId + " answers " + resultCode);
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(resultCode, resultCode == 1 ? "pay success" : "pay result " + resultCode, null);
			}
		});
	}

	public static void exit(Context context, final GameExitCallback callback) {
		new AlertDialog.Builder(context)
				.setMessage("Exit the game?")
				.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onConfirmExit();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancelExit();
					}
				})
				.show();
	}

	public static void exitApp() {
		Log.i(TAG, "exitApp");
	}

	public static void viewMoreGames(Context context) {
		new AlertDialog.Builder(context).setTitle("More games").setPositiveButton("OK", null).show();
	}
}
