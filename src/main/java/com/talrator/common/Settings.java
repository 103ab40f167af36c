/*
 * Instance is assigned once by MySDKApplication and read by the rest of the SDK; its transient
 * fields are never filled by Gson but set at run time by the biller and the game. A key missing
 * from the asset leaves its field at the Java default, except iapGifts, which keeps its empty map.
 * Every method that touches context needs fromAsset to have run, since only it sets context.
 */
package com.talrator.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.talrator.billing.AbstractBiller;
import com.talrator.billing.BillingPoint;
import com.talrator.billing.BillingResult;
import com.talrator.billing.ChinaBillingPayCallback;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

/**
 * The SDK's settings: read once from the asset mysdk_settings.json by MySDKApplication, plus what
 * the device and the running game give. Gson fills the fields by their names in the asset.
 */
public class Settings {

	/**
	 * Null until MySDKApplication.onCreate assigns it, so reading settings earlier throws
	 * NullPointerException.
	 */
	public static Settings Instance;

	private static final String ASSET = "mysdk_settings.json";

	private String appID;
	private String vendorID;
	private String channelID;

	private boolean interstitialAllowed;
	private boolean rewardedVideoAllowed;
	private boolean bannerAdAllowed;
	private boolean splashAdAllowed;

	private boolean showExitScreen;
	private boolean initStatisticsSdk;
	private boolean cmccTestingPassed;

	private String billingResultURL;
	private String receiptApiUpdateURL;
	private String leaderboardSessionURL;
	private String leaderboardFetchURL;
	private String leaderboardScoreURL;
	private String weChatMqttBrokerUrl;

	/**
	 * Text name to localised text, such as iap_gift_text with its ${billing_index} and ${amount}
	 * placeholders.
	 */
	private HashMap<String, String> localisedTexts;
	/** Billing index to billing point. */
	private HashMap<String, BillingPoint> billingPoints;
	/** Billing index to the gift offered with it. */
	private HashMap<String, IAPGift> iapGifts = new HashMap<String, IAPGift>();

	/**
	 * transient keeps Gson from reading or writing these; they are set at run time.
	 */
	private transient Context context;
	private transient AbstractBiller biller;
	private transient Activity gameMainActivity;
	private transient ChinaBillingPayCallback cpPayCallback;

	/**
	 * A gift of virtual currency bought with a billing index until endTime (server milliseconds).
	 */
	public static class IAPGift {
		private int amount;
		private long endTime;

		public int getAmount() {
			return amount;
		}

		public long getEndTime() {
			return endTime;
		}
	}

	public static Settings fromAsset(Context context) {
		try (Reader reader = new InputStreamReader(context.getAssets().open(ASSET), StandardCharsets.UTF_8)) {
			Settings settings = new Gson().fromJson(reader, Settings.class);
			// Keeps the application context rather than the one passed, so the static Instance
			// holds no activity.
			settings.context = context.getApplicationContext();
			return settings;
		} catch (IOException e) {
			// An unreadable asset is fatal: the IOException is wrapped in an unchecked exception
			// that leaves MySDKApplication.onCreate.
			throw new IllegalStateException("The settings asset " + ASSET + " can't be read.", e);
		}
	}

	public Context getContext() {
		return context;
	}

	public String getAppID() {
		return appID;
	}

	public String getVendorID() {
		return vendorID;
	}

	public String getChannelID() {
		return channelID;
	}

	/**
	 * The ad flags say which ad kinds the asset allows; this class only reports them.
	 */
	public boolean isInterstitialAllowed() {
		return interstitialAllowed;
	}

	public boolean isRewardedVideoAllowed() {
		return rewardedVideoAllowed;
	}

	public boolean isBannerAdAllowed() {
		return bannerAdAllowed;
	}

	public boolean isSplashAdAllowed() {
		return splashAdAllowed;
	}

	public boolean showExitScreen() {
		return showExitScreen;
	}

	public boolean isInitStatisticsSdk() {
		return initStatisticsSdk;
	}

	public boolean isCMCCTestingPassed() {
		return cmccTestingPassed;
	}

	public String getBillingResultURL() {
		return billingResultURL;
	}

	public String getReceiptApiUpdateURL() {
		return receiptApiUpdateURL;
	}

	public String getLeaderboardSessionURL() {
		return leaderboardSessionURL;
	}

	public String getLeaderboardFetchURL() {
		return leaderboardFetchURL;
	}

	public String getLeaderboardScoreURL() {
		return leaderboardScoreURL;
	}

	public String getWeChatMqttBrokerUrl() {
		return weChatMqttBrokerUrl;
	}

	public HashMap<String, String> getLocalisedTexts() {
		return localisedTexts;
	}

	/**
	 * Handed to the channel wrapper by AbstractBiller.initialiseFromActivity.
	 */
	public HashMap<String, BillingPoint> getBillingPoints() {
		return billingPoints;
	}

	/**
	 * The gift offered with the billing index, or null.
	 */
	public IAPGift getIAPGift(String billingIndex) {
		return iapGifts.get(billingIndex);
	}

	public String getAndroidID() {
		// Read from the platform's secure settings on every call; nothing is cached here.
		return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	}

	/**
	 * A random id made on the first call and kept for every later start.
	 */
	public synchronized String getInstallationID() {
		// synchronized keeps two threads from each making and storing a different ID on the first
		// call.
		SharedPreferences preferences = context.getSharedPreferences("MySDK", Context.MODE_PRIVATE);
		String installationID = preferences.getString("installation_id", null);
		if (installationID == null) {
			installationID = UUID.randomUUID().toString();
			// apply writes to disk asynchronously, but the in-memory preferences already hold the
			// ID, so later calls in this process read it back.
			preferences.edit().putString("installation_id", installationID).apply();
		}
		return installationID;
	}

	/**
	 * The SIM operator's code (MCC and MNC), empty without a SIM.
	 */
	public String getOperator() {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
	}

	/**
	 * No time server is set up: the device clock stands for the server time.
	 */
	public long getCurrentServerTimeInMilliseconds() {
		// AbstractBiller measures gift end times against this value.
		return System.currentTimeMillis();
	}

	public AbstractBiller getBiller() {
		return biller;
	}

	public void setBiller(AbstractBiller biller) {
		this.biller = biller;
	}

	/**
	 * Set by AbstractBiller.initialiseFromActivity and null before it; loadIncompletedPayments
	 * gives it to each rebuilt PayInfo.
	 */
	public Activity getGameMainActivity() {
		return gameMainActivity;
	}

	public void setGameMainActivity(Activity gameMainActivity) {
		this.gameMainActivity = gameMainActivity;
	}

	public ChinaBillingPayCallback getCPPayCallback() {
		return cpPayCallback;
	}

	public void setCPPayCallback(ChinaBillingPayCallback cpPayCallback) {
		this.cpPayCallback = cpPayCallback;
	}

	/**
	 * The billing result log: the result with the app's and this installation's ids.
	 */
	public String getBillingResultJSON(BillingResult result) {
		// The ids go in as quoted text and the result's JSON as a nested object, e.g. {"appID":
		// "a1", "installationID": "<id>", "billingResult": {...}}.
		return "{\"appID\": \"" + appID + "\", \"installationID\": \"" + getInstallationID()
				+ "\", \"billingResult\": " + result.toJSON() + "}";
	}

	/**
	 * The receipt update carries the same body as the billing result log.
	 */
	public String getReceiptApiUpdateJSON(BillingResult result) {
		return getBillingResultJSON(result);
	}
}
