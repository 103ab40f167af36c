package com.talrator.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talrator.TestSupport;
import com.talrator.common.Settings;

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
		MyBilling.clearMySDKInitListeners();
		MyBilling.addMySDKInitListener(() -> told[0]++);
		Activity activity = TestSupport.startGame();
		assertEquals(1, told[0]);
		assertTrue(Settings.Instance.getGameMainActivity() == activity);
		assertTrue(MyBilling.isBillingIndexEnabled("1"));
	}
}
