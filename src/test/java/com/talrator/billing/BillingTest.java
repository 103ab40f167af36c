/*
 * Runs purchases and billing point queries against the local SdkServer and GameInterface. It
 * checks both what Unity receives on the OnBilling callback and what was posted as billing results
 * and receipt updates. Every test starts with a clean server, a started game and the callback set,
 * because doBillingUnity refuses to run without one. Payments left uncompleted in shared
 * preferences, the exit dialog, gift offers, the more-games dialog, sharing and the account hooks
 * are covered too.
 */
package com.talrator.billing;

import static com.talrator.TestSupport.unityMessages;
import static com.talrator.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.cmgame.billing.api.GameInterface;

import com.talrator.TestSupport;
import com.talrator.common.Consts;
import com.talrator.common.Settings;
import com.talrator.standin.SdkServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	private SdkServer server;
	private Activity game;

	@Before
	public void startGame() throws Exception {
		server = TestSupport.server();
		game = TestSupport.startGame();
		// Set before every test because a purchase without a callback is refused and only logged.
		MyBilling.setBillingCallbackUnity(game, "Game", "OnBilling");
	}

	private SharedPreferences uncompletedPayments() {
		// Pending payments are kept here, one entry each, until they are settled.
		return Settings.Instance.getContext().getSharedPreferences("MySDK_UncompletedPayments", Context.MODE_PRIVATE);
	}

	/** True when one of the posts holds the text. */
	private static boolean posted(List<String> posts, String text) {
		return posts.stream().anyMatch(post -> post.contains(text));
	}

	@Test
	public void unpaidPurchaseFailsAndUpdatesTheReceipt() throws Exception {
		MyBilling.doBillingUnity(game, "1", "custom-1", "extra-1");
		// Both the game's answer and the receipt update are awaited, since they arrive by separate
		// paths.
		waitFor(() -> unityMessages("OnBilling").size() == 1 && posted(server.receiptUpdates, "custom-1"));

		String result = unityMessages("OnBilling").get(0);
		// Without a preset pay result the purchase ends with code 2; on failure the message shows
		// the whole result.
		assertTrue(result, result.contains("\"resultCode\": \"2\"") && result.contains("\"customID\": \"custom-1\"")
				&& result.contains("\"desc\": \"pay result 2\""));
		assertTrue(posted(server.receiptUpdates, "\"appID\": \"demo-app\""));
		// A failed purchase posts only a receipt update, never a billing result, and leaves no
		// pending entry.
		assertFalse(posted(server.billingResults, "custom-1"));
		assertTrue(uncompletedPayments().getAll().isEmpty());
	}

	@Test
	public void paidPurchaseSucceedsAndPostsTheBillingResult() throws Exception {
		// Makes the next payment report success, code 1.
		GameInterface.setNextPayResult(1);
		MyBilling.doBillingUnity(game, "2", "custom-2", "");
		waitFor(() -> unityMessages("OnBilling").size() == 1 && posted(server.billingResults, "custom-2")
				&& posted(server.receiptUpdates, "custom-2"));

		assertTrue(unityMessages("OnBilling").get(0).contains("\"resultCode\": \"1\""));
		assertTrue(posted(server.billingResults, "\"billingIndex\": \"2\""));
	}

	@Test
	public void invalidPayInfoOrMissingCallbackIsRefused() {
		// An empty billing index is refused first; then clearing the callback gets a valid index
		// refused too.
		MyBilling.doBillingUnity(game, "", "custom", "");
		MyBilling.setBillingCallback(null);
		MyBilling.doBillingUnity(game, "1", "custom", "");
		// One idle is enough because both refusals happen at once, and nothing waits for the
		// server.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(unityMessages("OnBilling").isEmpty());
		assertTrue(uncompletedPayments().getAll().isEmpty());
		assertTrue(TestSupport.logged("MySDK_Billing", "PayInfo did not have valid"));
		assertTrue(TestSupport.logged("MySDK_Billing", "Billing Callback was not set"));
	}

	@Test
	public void unknownBillingPointFails() throws Exception {
		MyBilling.doBillingUnity(game, "99", "custom", "");
		waitFor(() -> unityMessages("OnBilling").size() == 1);

		String result = unityMessages("OnBilling").get(0);
		// An index with no billing point still answers through the callback, with the index named
		// in the message.
		assertTrue(result, result.contains("\"resultCode\": \"2\"") && result.contains("Billing Point '99' is null"));
	}

	@Test
	public void uncompletedPaymentIsCheckedWhenTheCallbackIsSetAndRemoved() throws Exception {
		MyBilling.doBillingUnity(game, "1", "custom", "");
		// The pending entry is written at once, before any answer comes back.
		assertEquals(1, uncompletedPayments().getAll().size());

		// Setting the callback again checks pending payments: the entry is removed at once and a
		// receipt update with code 3 follows.
		MyBilling.setBillingCallbackUnity(game, "Game", "OnBilling");
		assertTrue(uncompletedPayments().getAll().isEmpty());
		waitFor(() -> posted(server.receiptUpdates, "\"resultCode\": \"3\""));
	}

	@Test
	public void exitDialogTellsTheGameCancelAndConfirm() {
		MyBilling.exitUnity(game, "Game", "OnExit");
		// The negative button sends 0 and keeps the activity; the positive one below sends 1 and
		// finishes it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", unityMessages("OnExit").get(0));
		assertFalse(game.isFinishing());

		MyBilling.exitUnity(game, "Game", "OnExit");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", unityMessages("OnExit").get(1));
		assertTrue(game.isFinishing());
	}

	@Test
	public void billingPointQueriesGiveNeutralAnswersForMissingOrDisabledPoints() {
		assertTrue(MyBilling.isBillingIndexEnabled("1"));
		assertEquals("2.00", MyBilling.getPriceForBillingIndex("1"));
		assertEquals(200, MyBilling.getAmountForBillingIndex("1"));
		assertEquals("10", MyBilling.getNormalDiscountForBillingIndex("2"));

		// Disabled point 4, missing point 99 and point 3 give false, "0" or 0 instead of throwing.
		assertFalse(MyBilling.isBillingIndexEnabled("4"));
		assertEquals("0", MyBilling.getPriceForBillingIndex("4"));
		assertEquals(0, MyBilling.getAmountForBillingIndex("4"));
		assertEquals("0", MyBilling.getNormalDiscountForBillingIndex("4"));
		assertFalse(MyBilling.isBillingIndexEnabled("99"));
		assertEquals("0", MyBilling.getPriceForBillingIndex("99"));
		assertEquals(0, MyBilling.getAmountForBillingIndex("3"));
	}

	@Test
	public void giftOfferHoldsUntilItsEnd() {
		assertTrue(MyBilling.isIAPGiftEnabledForBillingIndex("1"));
		assertEquals(50, MyBilling.getIAPGiftAmountForBillingIndex("1"));
		// Remaining time is positive while the offer runs; an absent offer gives 0.
		assertTrue(MyBilling.getIAPGiftRemainingTimeForBillingIndex("1") > 0);
		assertEquals("Buy item 1 now and get 50 coins for free!", MyBilling.getIAPGiftText("1"));

		assertFalse(MyBilling.isIAPGiftEnabledForBillingIndex("2"));
		assertEquals(0, MyBilling.getIAPGiftAmountForBillingIndex("2"));
		assertEquals(0, MyBilling.getIAPGiftRemainingTimeForBillingIndex("2"));
		assertFalse(MyBilling.isIAPGiftEnabledForBillingIndex("3"));

		assertFalse(MyBilling.isIAPGiftDialogShownForBillingIndex("1"));
		// The shown flag is kept per index, so setting it for 1 leaves 2 unset.
		MyBilling.setIAPGiftDialogShownForBillingIndex("1", true);
		assertTrue(MyBilling.isIAPGiftDialogShownForBillingIndex("1"));
		assertFalse(MyBilling.isIAPGiftDialogShownForBillingIndex("2"));
	}

	@Test
	public void moreGamesOpensOnlyTheCMCCStore() {
		MyBilling.viewMoreGames(game);
		AlertDialog moreGames = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(moreGames.isShowing());
		moreGames.dismiss();

		// Reset so that the null check sees only dialogs shown by the second call.
		ShadowAlertDialog.reset();
		MyBilling.viewMoreGames(game, Consts.GameStore.TalraTor);
		// Asking for the TalraTor store opens no dialog; only the default call shows one.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void shareOpensAChooserWithThePictureAndText() {
		MyBilling.SharePictureAndText(game, "/sdcard/score.png", "My score!");

		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("My score!", share.getStringExtra(Intent.EXTRA_TEXT));
		// The path is passed on as given and turned into a file URI.
		assertEquals("file:///sdcard/score.png", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void channelAccountHooksAndLogout() {
		assertFalse(MyBilling.isShowLogoutButton());
		assertEquals("", MyBilling.getCurrentUserInfo());
		MyBilling.onGameEventPauseGame();

		MyBilling.doLogout();
		assertTrue(game.isFinishing());
		// Logout finishes the activity and leaves LOGOUT set to 1 in the MySDK preferences.
		assertEquals("1", game.getSharedPreferences("MySDK", Context.MODE_PRIVATE).getString("LOGOUT", null));
	}

	@Test
	public void queriesReadTheChannelTheSettingsAndTheSim() {
		// The operator id is read from the SIM, so it is set before the query.
		shadowOf(game.getSystemService(TelephonyManager.class)).setSimOperator("46000");

		assertEquals(2, MyBilling.isMusicEnabled());
		assertTrue(MyBilling.isCMCCTestingPassed());
		assertEquals("46000", MyBilling.getOperatorID());
		// An order id is 16 lowercase hex digits.
		assertTrue(MyBilling.getOrderId().matches("[0-9a-f]{16}"));
	}
}
