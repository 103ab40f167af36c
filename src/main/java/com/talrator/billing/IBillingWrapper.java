/*
 * Implemented per channel and held by AbstractBiller as actualBillingSDK, which calls
 * setBillingPoints before initializeApp and treats a null from getBillingPoint as an undefined
 * index.
 */
package com.talrator.billing;

import android.app.Activity;
import android.content.Context;

import com.talrator.common.Consts;

import java.util.HashMap;

/**
 * A billing channel's SDK as the biller uses it.
 */
public interface IBillingWrapper {

	void initializeApp(Activity activity);

	void doBilling(PayInfo payInfo, AbstractChinaBillingPayCallback payCallback);

	void checkUncompletedPayment(PayInfo payInfo, AbstractChinaBillingPayCallback payCallback, boolean showRetryDialog);

	void exit(Context context, TalraTorExitCallback callback);

	void onPause(Context context);

	void onResume(Context context);

	void deinitializeBilling();

	void viewMoreGames(Context context);

	void viewMoreGames(Context context, Consts.GameStore gameStore);

	void setBillingPoints(HashMap<String, BillingPoint> billingPoints);

	BillingPoint getBillingPoint(String billingIndex);

	/**
	 * An int rather than a boolean; AbstractBiller returns it to its caller unchanged.
	 */
	int isMusicEnabled();
}
