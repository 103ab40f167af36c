/*
 * A subclass supplies the channel wrapper in setBillingSDK and the channel hooks; this class
 * routes payments, lifecycle events, billing point queries and gift queries through them.
 * initialiseFromActivity must run before billing, so Settings holds the main activity and the
 * wrapper holds its billing points. Each payment is committed under its order ID in its own
 * preferences file, this biller listens on its pay callback, and loadIncompletedPayments re-checks
 * every stored payment until onChinaBillingResult removes it.
 */
package com.talrator.billing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrator.common.Consts;
import com.talrator.common.Log;
import com.talrator.common.Settings;
import com.talrator.services.utils;

import java.util.HashMap;

/**
 * A billing channel: joins MyBilling to the channel's SDK (actualBillingSDK). Payments are kept in
 * SharedPreferences until their result allows them to be dropped.
 */
public abstract class AbstractBiller implements IChinaBillingListener {

	/**
	 * Preferences file mapping each order ID to its payment's fields as a JSON object of strings.
	 */
	private static final String UNCOMPLETED_PAYMENTS = "MySDK_UncompletedPayments";

	protected IBillingWrapper actualBillingSDK;

	public AbstractBiller() {
		// Runs inside super construction, so the subclass's field initialisers have not run yet
		// when setBillingSDK executes.
		setBillingSDK();
	}

	@Deprecated
	public AbstractBiller(Activity activity) {
		this();
	}

	protected abstract void setBillingSDK();

	public abstract String getOrderId();

	public abstract void initializeChannel(Activity activity);

	public abstract void applicationHeater(Application application);

	public abstract void deinitializeChannel();

	public abstract void onActivityLifeCycle(int activityLifeCycleEvent);

	public abstract boolean exitOnDeinit();

	public abstract boolean hasExitDialog();

	public abstract boolean isInitialized();

	public void initialiseFromActivity(Activity activity) {
		// The main activity goes into Settings first, since loadIncompletedPayments and doLogout
		// read it from there; the channel is set up before its wrapper gets the billing points and
		// initialises.
		Settings.Instance.setGameMainActivity(activity);
		initializeChannel(activity);
		actualBillingSDK.setBillingPoints(Settings.Instance.getBillingPoints());
		actualBillingSDK.initializeApp(activity);
	}

	public void doBilling(PayInfo payInfo, AbstractChinaBillingPayCallback payCallback) {
		payInfo.setOrderID(getOrderId());
		// The order ID comes from the channel, and commit writes the payment synchronously before
		// the SDK is called, so it stays stored for loadIncompletedPayments even if the process
		// ends mid-payment.
		getUncompletedPayments().edit().putString(payInfo.getOrderID(), new Gson().toJson(payInfo.getAsHashMap())).commit();
		// Makes this biller a listener of the pay callback, so the result reaches
		// onChinaBillingResult.
		payCallback.addListener(this);
		actualBillingSDK.doBilling(payInfo, payCallback);
	}

	/**
	 * Drops the stored payment once its result allows it, or offers a recheck of a failed one.
	 */
	@Override
	public void onChinaBillingResult(BillingResult result) {
		// A result that allows deletion removes the payment by order ID; a failed one asking for a
		// retry dialog stays stored and gets a recheck dialog instead. Any other result leaves it
		// stored for the next check.
		if (result.isGoodToDeleteFromSharedPrefs()) {
			getUncompletedPayments().edit().remove(result.getPayInfo().getOrderID()).commit();
		} else if (result.getResultCode() == BillingResult.BILLING_RESULT_FAILED && result.isShowRetryDialog()) {
			StaticHelper.showRecheckDialog(result.getPayInfo());
		}
	}

	/**
	 * Asks the channel for the result of every stored payment, reporting to payCallback.
	 */
	public void loadIncompletedPayments(AbstractChinaBillingPayCallback payCallback, boolean showRetryDialog) {
		payCallback.addListener(this);
		// Each value was written by doBilling; it is rebuilt into a PayInfo whose context is the
		// main activity, null if initialiseFromActivity has not run yet.
		for (Object stored : getUncompletedPayments().getAll().values()) {
			HashMap<String, String> values = new Gson().fromJson((String) stored, new TypeToken<HashMap<String, String>>() {}.getType());
			PayInfo payInfo = new PayInfo();
			payInfo.fromHashMap(values);
			payInfo.setContext(Settings.Instance.getGameMainActivity());
			Log.i("MySDK_Billing", "Checking uncompleted payment " + payInfo.getOrderID());
			actualBillingSDK.checkUncompletedPayment(payInfo, payCallback, showRetryDialog);
		}
	}

	private SharedPreferences getUncompletedPayments() {
		return Settings.Instance.getContext().getSharedPreferences(UNCOMPLETED_PAYMENTS, Context.MODE_PRIVATE);
	}

	/**
	 * The billing point, or null (logged) when the channel has none for the index.
	 */
	private BillingPoint getBillingPoint(String billingIndex) {
		BillingPoint billingPoint = actualBillingSDK.getBillingPoint(billingIndex);
		if (billingPoint == null) {
			Log.w("MySDK_Billing", "Billing Point '" + billingIndex + "' is not defined.");
		}
		return billingPoint;
	}

	private void logDisabled(String billingIndex) {
		Log.w("MySDK_Billing", "Billing Point '" + billingIndex + "' is disabled.");
	}

	public boolean isBillingIndexEnabled(String billingIndex) {
		BillingPoint billingPoint = getBillingPoint(billingIndex);
		if (billingPoint == null) {
			return false;
		}
		// A disabled point is logged unless its flag for this query says the warning was already
		// shown; an undefined one was already logged by getBillingPoint.
		if (!billingPoint.isEnabled() && !billingPoint.isIsBillingIndexEnabledErrorShown()) {
			logDisabled(billingIndex);
		}
		return billingPoint.isEnabled();
	}

	public String getPriceForBillingIndex(String billingIndex) {
		BillingPoint billingPoint = getBillingPoint(billingIndex);
		if (billingPoint == null) {
			// Undefined and disabled indexes both price as "0".
			return "0";
		}
		if (!billingPoint.isEnabled()) {
			if (!billingPoint.isGetPriceForBillingIndexErrorShown()) {
				logDisabled(billingIndex);
			}
			return "0";
		}
		return billingPoint.getPrice();
	}

	public int getAmountForBillingIndex(String billingIndex) {
		BillingPoint billingPoint = getBillingPoint(billingIndex);
		if (billingPoint == null) {
			return 0;
		}
		if (!billingPoint.isEnabled()) {
			if (!billingPoint.isGetAmountForBillingIndexErrorShown()) {
				logDisabled(billingIndex);
			}
			return 0;
		}
		// The amount is a string; a value that isn't a whole number, such as "1.5", yields 0 and
		// is logged unless already shown.
		try {
			return Integer.parseInt(billingPoint.getAmount());
		} catch (NumberFormatException e) {
			if (!billingPoint.isGetAmountStringForBillingIndexErrorShown()) {
				Log.w("MySDK_Billing", "Billing Point '" + billingIndex + "' has no whole amount: " + billingPoint.getAmount());
			}
			return 0;
		}
	}

	public String getNormalDiscountForBillingIndex(String billingIndex) {
		BillingPoint billingPoint = getBillingPoint(billingIndex);
		if (billingPoint == null || !billingPoint.isEnabled()) {
			return "0";
		}
		return billingPoint.getNormal_discount();
	}

	/**
	 * A gift is on while its billing point is enabled, its amount is over 0 and its end is ahead.
	 */
	public boolean isIAPGiftEnabledForBillingIndex(String billingIndex) {
		Settings.IAPGift gift = Settings.Instance.getIAPGift(billingIndex);
		// The gift checks come first, so the short circuit spares an index with no gift the
		// undefined or disabled warnings of isBillingIndexEnabled.
		return gift != null && gift.getAmount() > 0 && isBillingIndexEnabled(billingIndex)
				&& getIAPGiftRemainingTimeForBillingIndex(billingIndex) > 0;
	}

	public int getIAPGiftAmountForBillingIndex(String billingIndex) {
		if (!isIAPGiftEnabledForBillingIndex(billingIndex)) {
			return 0;
		}
		return Settings.Instance.getIAPGift(billingIndex).getAmount();
	}

	public long getIAPGiftRemainingTimeForBillingIndex(String billingIndex) {
		Settings.IAPGift gift = Settings.Instance.getIAPGift(billingIndex);
		if (gift == null) {
			return 0;
		}
		// Clamped at 0: a gift ending at 1,000 with server time 1,500 gives 0, not -500, and the
		// gift then counts as off.
		return Math.max(0, gift.getEndTime() - Settings.Instance.getCurrentServerTimeInMilliseconds());
	}

	public String getIAPGiftText(String billingIndex) {
		// Both placeholders are replaced wherever they appear; the amount is 0 while the gift is
		// off.
		return Settings.Instance.getLocalisedTexts().get("iap_gift_text")
				.replace("${billing_index}", billingIndex)
				.replace("${amount}", String.valueOf(getIAPGiftAmountForBillingIndex(billingIndex)));
	}

	public boolean isIAPGiftDialogShownForBillingIndex(String billingIndex) {
		// Per-index flags share the "MySDK" preferences file with the installation ID and the
		// logout marker.
		return getPreferences().getBoolean("iap_gift_dialog_shown_" + billingIndex, false);
	}

	public void setIAPGiftDialogShownForBillingIndex(String billingIndex, boolean shown) {
		getPreferences().edit().putBoolean("iap_gift_dialog_shown_" + billingIndex, shown).commit();
	}

	private SharedPreferences getPreferences() {
		return Settings.Instance.getContext().getSharedPreferences("MySDK", Context.MODE_PRIVATE);
	}

	public int isMusicEnabled() {
		return actualBillingSDK.isMusicEnabled();
	}

	public void exit(Context context, TalraTorExitCallback callback) {
		actualBillingSDK.exit(context, callback);
	}

	public void viewMoreGames(Context context) {
		actualBillingSDK.viewMoreGames(context);
	}

	public void viewMoreGames(Context context, Consts.GameStore gameStore) {
		actualBillingSDK.viewMoreGames(context, gameStore);
	}

	/**
	 * Events: 1 onCreate, 2 onStart, 3 onRestart, 4 onResume, 5 onPause, 6 onStop, 7 onDestroy.
	 */
	public void onActivityLifeCycle(int activityLifeCycleEvent, Context context) {
		onActivityLifeCycle(activityLifeCycleEvent);
		// Every event first reaches the channel's own handler; only resume, pause and destroy then
		// go on to the wrapper, and destroy deinitialises billing.
		switch (activityLifeCycleEvent) {
			case 4:
				actualBillingSDK.onResume(context);
				break;
			case 5:
				actualBillingSDK.onPause(context);
				break;
			case 7:
				actualBillingSDK.deinitializeBilling();
				break;
		}
	}

	/**
	 * Event 8, onNewIntent.
	 */
	public void onActivityLifeCycle(int activityLifeCycleEvent, Intent intent) {
		// The intent is not passed on; the channel sees only the event number.
		onActivityLifeCycle(activityLifeCycleEvent);
	}

	public boolean hasShareAPI() {
		return false;
	}

	public void SharePictureAndText(Context context, String imagePath, String message) {
		utils.SharePictureAndText(context, imagePath, message);
	}

	public boolean isShowLogoutButton() {
		return false;
	}

	public void doLogout() {
		doLogout(Settings.Instance.getGameMainActivity());
	}

	/**
	 * Logs the player out as the exit dialog's logout button does, and closes the activity.
	 */
	public void doLogout(Activity activity) {
		// A channel with neither an exit dialog nor exit on deinit is deinitialised here; the
		// others are not.
		if (!hasExitDialog() && !exitOnDeinit()) {
			deinitializeChannel();
		}
		// The LOGOUT marker is committed synchronously before the activity is finished.
		getPreferences().edit().putString("LOGOUT", "1").commit();
		activity.finish();
	}

	public String getCurrentUserInfo() {
		return "";
	}

	public void onGameEvent(int event) {
		Log.i("MySDK_Billing", "Game event " + event + ": the channel has nothing to do.");
	}
}
