/*
 * GameActivity adds one before it calls MyBilling.onCreate.
 */
package com.talrator.common;

/**
 * Told by MyBilling.onCreate once billing and ads are initialised.
 */
public interface IMySDKInitListener {
	void onMySDKInit();
}
