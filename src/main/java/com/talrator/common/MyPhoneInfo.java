/*
 * Reads connectivity from the system ConnectivityManager; no active network and an unconnected one
 * both count as offline.
 */
package com.talrator.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MyPhoneInfo {

	private MyPhoneInfo() {}

	/**
	 * True when the device's active network is connected. A null context gives false.
	 */
	public static boolean hasInternetConnection(Context context) {
		if (context == null) {
			return false;
		}
		// getActiveNetworkInfo requires the ACCESS_NETWORK_STATE permission.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
