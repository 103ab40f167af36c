/*
 * Sends one HTTP request off the UI thread and reduces the outcome to a single string: the
 * response body or one of two fixed markers.
 */
package com.talrator.common.leaderboard;

import android.os.AsyncTask;

import com.talrator.common.ExceptionHandler;
import com.talrator.common.HttpCaller;
import com.talrator.common.Log;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * POSTs params[0] (JSON) to params[1] (URL) in the background. The answer is the body on 200,
 * "UNAUTHORIZED_401" on 401 and "SERVER_NOT_AVAILABLE" on anything else.
 */
class DataConn extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... params) {
		try {
			HttpResponse response = HttpCaller.makeRequest(params[1], params[0]);
			int status = response.getStatusLine().getStatusCode();
			if (status == 200) {
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
			Log.w("MySDK_Leaderboard", "Leaderboard server answered " + status);
			return status == 401 ? "UNAUTHORIZED_401" : "SERVER_NOT_AVAILABLE";
		} catch (Exception e) {
			ExceptionHandler.HandleException(DataConn.class.getName(), "doInBackground", e, false);
			return "SERVER_NOT_AVAILABLE";
		}
	}
}
