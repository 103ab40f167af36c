/*
 * Settings.Instance is loaded before the biller warms up, since billing code reads it; an
 * unreadable settings asset ends the application start with an exception.
 */
package com.talrator.common;

import android.app.Application;

import com.talrator.billing.MyBilling;

/**
 * The SDK's start. A game's application class is this class or extends it.
 */
public class MySDKApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Settings.Instance = Settings.fromAsset(this);
		MyBilling.applicationHeater(this);
	}
}
