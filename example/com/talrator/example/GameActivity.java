/*
 * Forwards every Android lifecycle callback and each new intent of the game's activity to
 * MyBilling's static hooks, passing itself or the intent along. In onCreate the init listener is
 * added before MyBilling.onCreate runs, so that call can reach it, and the Unity callback then
 * names the receiving object Game and its method OnBillingResult.
 */
package com.talrator.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talrator.billing.MyBilling;

/**
 * A game's main activity, doing what a game does to use the SDK: it forwards its lifecycle to
 * MyBilling and sets a Unity billing callback once the SDK is up.
 */
public class GameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyBilling.addMySDKInitListener(() -> System.out.println("GameActivity: MySDK is initialised"));
		MyBilling.onCreate(this);
		MyBilling.setBillingCallbackUnity(this, "Game", "OnBillingResult");
	}

	@Override
	protected void onStart() {
		super.onStart();
		MyBilling.onStart(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		MyBilling.onRestart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyBilling.onResume(this);
	}

	@Override
	protected void onPause() {
		// Pause, stop and destroy reach MyBilling before the framework's own handling, the mirror
		// of create to resume, where super runs first.
		MyBilling.onPause(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		MyBilling.onStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		MyBilling.onDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		MyBilling.onNewIntent(intent);
	}
}
