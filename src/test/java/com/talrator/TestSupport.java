/*
 * Shared helpers for the Robolectric tests. server() resets the local SdkServer and the recorded
 * Unity messages, and startGame() builds an activity and runs the SDK start. waitFor drives the
 * main looper until asynchronous SDK work has reported back. Tests read their results through
 * logged and unityMessages, which search what ShadowLog and UnityPlayer.messages collected.
 */
package com.talrator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.talrator.billing.MyBilling;
import com.talrator.common.Settings;
import com.talrator.standin.SdkServer;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** What every test needs: the stand-in server, a started game, and waiting for the SDK. */
public final class TestSupport {

	private TestSupport() {}

	/** The stand-in server at the settings' port, emptied, and no Unity messages yet. */
	public static SdkServer server() throws IOException {
		SdkServer server = SdkServer.start(Settings.Instance.getBillingResultURL());
		server.reset();
		// Clearing here stops an earlier test's messages from satisfying waitFor in the next one.
		UnityPlayer.messages.clear();
		return server;
	}

	/** A game activity that has run MyBilling.onCreate, as a game's onCreate does. */
	public static Activity startGame() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MyBilling.onCreate(activity);
		return activity;
	}

	/** Runs the UI thread's queue until the condition holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling runs posted callbacks, such as AsyncTask results, which otherwise would never
			// reach the condition under Robolectric.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting");
			}
			// The short sleep gives background threads time to finish before the next idle.
			Thread.sleep(10);
		}
	}

	/** True when a line with the tag and the text was logged. */
	public static boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(line -> line.msg.contains(text));
	}

	/** The Unity messages sent to the method, in order. */
	public static List<String> unityMessages(String method) {
		List<String> found = new ArrayList<String>();
		for (String message : UnityPlayer.messages) {
			// Messages are stored as object.method then message, so "Game.OnVideo {...}" yields
			// "{...}" for method OnVideo; only object Game is matched.
			if (message.startsWith("Game." + method + " ")) {
				found.add(message.substring(("Game." + method + " ").length()));
			}
		}
		return found;
	}
}
