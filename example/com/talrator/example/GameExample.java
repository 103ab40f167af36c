package com.talrator.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talrator.billing.MyBilling;
import com.talrator.common.Settings;
import com.talrator.standin.SdkServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example game under Robolectric, the device's stand-in: the application starts the SDK,
 * GameActivity starts, buys billing index 1 (the CMCC stand-in leaves it unpaid), and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	@Test
	public void run() throws Exception {
		System.out.println("Started " + RuntimeEnvironment.getApplication().getClass().getName()
				+ " with the settings of app " + Settings.Instance.getAppID());
		SdkServer server = SdkServer.start(Settings.Instance.getBillingResultURL());

		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		MyBilling.doBillingUnity(game.get(), "1", "example-order", "");
		// Polls at most 500 times about 10 ms apart, roughly five seconds, idling the main looper
		// so posted work runs, until both a Unity message and a receipt update are in.
		for (int wait = 0; wait < 500 && (UnityPlayer.messages.isEmpty() || server.receiptUpdates.isEmpty()); wait++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		game.pause().stop().destroy();

		System.out.println("Reached the game: " + UnityPlayer.messages);
		System.out.println("Reached the stand-in server: " + server.receiptUpdates);
	}
}
