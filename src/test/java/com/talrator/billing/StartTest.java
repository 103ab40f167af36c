/*
 * Checks what the SDK does at application start, on the game's onCreate and across the activity
 * lifecycle, mostly through the log lines each part writes. Settings and the biller exist before
 * any activity is built. onCreate sets the main activity and notifies each init listener once.
 * onDestroy ends billing and ads, and it ends statistics only when that flag in Settings is on.
 */
package com.talrator.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.talrator.TestSupport;
import com.talrator.common.Settings;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void applicationStartCreatesSettingsAndBiller() {
		assertNotNull(Settings.Instance);
		assertEquals("demo-app", Settings.Instance.getAppID());
		assertEquals(16, MyBilling.getOrderId().length());
	}

	@Test
	public void onCreateInitialisesBillingAdsAndListeners() {
		final int[] told = new int[1];
		// Listeners are static; clearing first keeps those added by other tests out of the count.
		MyBilling.clearMySDKInitListeners();
		MyBilling.addMySDKInitListener(() -> told[0]++);
		Activity activity = TestSupport.startGame();
		assertEquals(1, told[0]);
		assertTrue(Settings.Instance.getGameMainActivity() == activity);
		assertTrue(MyBilling.isBillingIndexEnabled("1"));
	}

	@Test
	public void lifecycleReachesBillingAndAdsAndDestroyEndsThem() {
		Activity activity = TestSupport.startGame();
		MyBilling.onStart(activity);
		MyBilling.onResume(activity);
		MyBilling.onPause(activity);
		MyBilling.onStop(activity);
		MyBilling.onRestart(activity);
		MyBilling.onNewIntent(new Intent());
		MyBilling.onDestroy(activity);

		assertTrue(TestSupport.logged("CMCC_StandIn", "exitApp"));
		assertTrue(TestSupport.logged("MySDK_Statistics", "Statistics session ended."));
		assertTrue(TestSupport.logged("MySDK_Ads", "Yumi AdSystemWrapper: destroy() called."));
	}

	@Test
	public void destroyWithoutStatisticsStillDestroysTheAds() throws Exception {
		Field statistics = Settings.class.getDeclaredField("initStatisticsSdk");
		statistics.setAccessible(true);
		// Turning the private flag off before startGame shows that onDestroy skips statistics but
		// still destroys the ads.
		statistics.set(Settings.Instance, false);
		Activity activity = TestSupport.startGame();
		MyBilling.onDestroy(activity);

		assertFalse(TestSupport.logged("MySDK_Statistics", "Statistics session ended."));
		assertTrue(TestSupport.logged("MySDK_Ads", "Yumi AdSystemWrapper: destroy() called."));
	}
}
