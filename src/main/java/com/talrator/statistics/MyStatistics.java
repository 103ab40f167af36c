/*
 * Static-only holder: the private constructor blocks instances, and onDestroy writes one info line
 * under the MySDK_Statistics tag.
 */
package com.talrator.statistics;

import android.content.Context;

import com.talrator.common.Log;

/**
 * The statistics session. No statistics SDK is built in: ending the session is a log line.
 */
public class MyStatistics {

	private MyStatistics() {}

	public static void onDestroy(Context context) {
		Log.i("MySDK_Statistics", "Statistics session ended.");
	}
}
