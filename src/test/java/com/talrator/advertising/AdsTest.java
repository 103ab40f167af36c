/*
 * Drives MyAdSystem through its Unity entry points and checks the JSON events each ad sends back
 * to the game object. Each test starts from freshly reset static state, and waitFor on the main
 * looper lets the events arrive in order. The flows covered are an interstitial's
 * prepare-then-show cycle, a failed prepare, a rewarded video with its rewards, recovery after the
 * activity or the ad system is destroyed, and the allowed flags read from settings.
 */
package com.talrator.advertising;

import static com.talrator.TestSupport.unityMessages;
import static com.talrator.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.talrator.TestSupport;
import com.talrator.billing.MyBilling;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/** MyAdSystem keeps its ads in static fields: each test starts as a new app process would. */
	@Before
	public void freshAdSystem() throws Exception {
		TestSupport.server();
		// A new wrapper and null instances make each ad be built again on first request; without
		// this, one test's prepared ads would carry into the next.
		setStatic("adSystem", new AdSystemWrapper());
		for (String instance : new String[] { "videoInstance", "interstitialInstance", "bannerInstance" }) {
			setStatic(instance, null);
		}
		// Cleared with the rest so that no test inherits readiness from another.
		setStatic("isInterstitialReady", false);
	}

	private static void setStatic(String name, Object value) throws Exception {
		Field field = MyAdSystem.class.getDeclaredField(name);
		// The fields are private, so access is opened first; the null receiver writes the static
		// field.
		field.setAccessible(true);
		field.set(null, value);
	}

	@Test
	public void interstitialIsPreparedThenShownAndClosed() throws Exception {
		Activity game = TestSupport.startGame();
		// The first call only prepares the ad, and exactly one onPrepared event comes back.
		MyAdSystem.getInterstitialAd(game, "Game", "OnInterstitial");
		waitFor(() -> unityMessages("OnInterstitial").size() == 1);
		assertEquals("{\"triggeredevent\":\"onPrepared\"}", unityMessages("OnInterstitial").get(0));

		// With the ad prepared, the second call shows it, and both onShown and onClosed follow.
		MyAdSystem.getInterstitialAd(game, "Game", "OnInterstitial");
		waitFor(() -> unityMessages("OnInterstitial").contains("{\"triggeredevent\":\"onClosed\"}"));
		assertTrue(unityMessages("OnInterstitial").contains("{\"triggeredevent\":\"onShown\"}"));
	}

	@Test
	public void interstitialThatFailsToPrepareReachesTheGameAsError() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Blanking the interstitial id in the app's manifest metadata before startGame makes the
		// prepare fail.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("ads_interstitial_id", "");
		Activity game = TestSupport.startGame();
		MyAdSystem.getInterstitialAd(game, "Game", "OnInterstitial");
		waitFor(() -> unityMessages("OnInterstitial").size() == 1);

		// The failure reaches the game as its only message: onError with code 1 and ERROR_INVALID.
		assertEquals("{\"triggeredevent\":\"onError\", \"errormessage\":{\"code\":1, \"message\":\"ERROR_INVALID\"}}",
				unityMessages("OnInterstitial").get(0));
	}

	@Test
	public void rewardedVideoStartsThenCompletesWithBothRewards() throws Exception {
		Activity game = TestSupport.startGame();
		// Waits for readiness first, since startGame begins loading the video before any request.
		waitFor(MyAdSystem::isRewardedVideoReady);
		MyAdSystem.getRewardedVideoAd(game, "Game", "OnVideo",
				"{\"rewards\":[{\"name\":\"coins\",\"amount\":50},{\"name\":\"gems\",\"amount\":2}]}");
		waitFor(() -> unityMessages("OnVideo").size() == 2);

		// onStarted carries an empty rewards list; only onComplete repeats the rewards passed in.
		assertEquals("{\"triggeredevent\":\"onStarted\", \"rewards\":[]}", unityMessages("OnVideo").get(0));
		assertEquals("{\"triggeredevent\":\"onComplete\", \"rewards\":[{\"name\":\"coins\",\"amount\":50},{\"name\":\"gems\",\"amount\":2}]}",
				unityMessages("OnVideo").get(1));
	}

	@Test
	public void adsWorkAgainAfterTheActivityIsDestroyedAndANewOneStarted() throws Exception {
		Activity first = TestSupport.startGame();
		waitFor(MyAdSystem::isRewardedVideoReady);
		// Destroying the first activity tears the ads down, so the next startGame has to load them
		// again.
		MyBilling.onDestroy(first);

		Activity game = TestSupport.startGame();
		waitFor(MyAdSystem::isRewardedVideoReady);
		MyAdSystem.getRewardedVideoAd(game, "Game", "OnVideo", "{\"rewards\":[{\"name\":\"coins\",\"amount\":50}]}");
		waitFor(() -> unityMessages("OnVideo").size() == 2);
		assertEquals("{\"triggeredevent\":\"onComplete\", \"rewards\":[{\"name\":\"coins\",\"amount\":50}]}",
				unityMessages("OnVideo").get(1));

		MyAdSystem.getInterstitialAd(game, "Game", "OnInterstitial");
		waitFor(() -> unityMessages("OnInterstitial").contains("{\"triggeredevent\":\"onPrepared\"}"));
		MyAdSystem.getInterstitialAd(game, "Game", "OnInterstitial");
		waitFor(() -> unityMessages("OnInterstitial").contains("{\"triggeredevent\":\"onClosed\"}"));
		assertTrue(unityMessages("OnInterstitial").contains("{\"triggeredevent\":\"onShown\"}"));
	}

	@Test
	public void adsRequestedRightAfterDestroyAreBuiltAnew() throws Exception {
		Activity game = TestSupport.startGame();
		waitFor(MyAdSystem::isRewardedVideoReady);
		// destroy() runs while the activity is still alive; the next interstitial request must
		// build its ad anew, and the rewarded video must become ready again.
		MyAdSystem.destroy();

		MyAdSystem.getInterstitialAd(game, "Game", "OnInterstitial");
		waitFor(() -> unityMessages("OnInterstitial").contains("{\"triggeredevent\":\"onPrepared\"}"));
		MyAdSystem.getInterstitialAd(game, "Game", "OnInterstitial");
		waitFor(() -> unityMessages("OnInterstitial").contains("{\"triggeredevent\":\"onClosed\"}"));
		waitFor(MyAdSystem::isRewardedVideoReady);
	}

	@Test
	public void allowedFlagsComeFromTheSettingsAsset() {
		Activity game = TestSupport.startGame();
		assertTrue(MyAdSystem.isInterstitialAllowed());
		assertTrue(MyAdSystem.isRewardedVideoAllowed());
		// Banners are turned off in the settings asset, yet an instance is still returned.
		assertFalse(MyAdSystem.isBannerAdAllowed());
		assertNotNull(MyAdSystem.getBannerAdInstance(game));
	}
}
