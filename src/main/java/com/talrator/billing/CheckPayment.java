/*
 * Runs one payment status check off the main thread and turns the server's answer into a
 * BillingResult that it hands to the pay callback. doInBackground takes a request body and a URL,
 * then either posts the body through HttpCaller or, when useGet is set, delegates to checkWithGet,
 * which appends the order id to the URL. Both paths fill the result from the same PayInfo. Both
 * also decide whether the pending record can be dropped after a definite answer, or must be kept
 * for another try after no response, an unexpected status or an exception. The caller's
 * showRetryDialog choice is copied into every result.
 */
package com.talrator.billing;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrator.common.ExceptionHandler;
import com.talrator.common.HttpCaller;
import com.talrator.common.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to check the payment status with the server
 */
class CheckPayment extends AsyncTask<String, Void, Void> {

	private final AbstractChinaBillingPayCallback payCallback;
	private final PayInfo payInfo;
	/**
	 * Holds the exception caught on the POST path so onPostExecute can print it; checkWithGet
	 * never sets it.
	 */
	private Exception exception = null;
	private final boolean showRetryDialog;
	/**
	 * When true, doInBackground skips the POST request and ignores input[0].
	 */
	private final boolean useGet;

	public CheckPayment(final AbstractChinaBillingPayCallback payCallback, final PayInfo payInfo,
			final boolean showRetryDialog, final boolean useGet) {
		this.payCallback = payCallback;
		this.payInfo = payInfo;
		this.showRetryDialog = showRetryDialog;
		this.useGet = useGet;
	}
	
	/**
	 * Defaults to the POST path by passing useGet as false.
	 */
	public CheckPayment(final AbstractChinaBillingPayCallback payCallback, final PayInfo payInfo,
			final boolean showRetryDialog) {
		this(payCallback, payInfo, showRetryDialog, false);
	}
	
	@Override
	protected Void doInBackground(final String... input) {

		// input must hold at least two strings, the body to post and then the URL. Both are read
		// outside the try, so a shorter array throws before any result is reported.
		final String uncompletedResult = input[0];
		final String url = input[1];
	
		if(useGet){
			Log.i("MySDK_Billing", "CheckPayment: Requested GET method");
			checkWithGet(url);
			return null;
		}
		
		HttpResponse response = null;
		try {
			// A null response and a missing status line are both treated below as a retryable
			// failure.
			response = HttpCaller.makeRequest(url, uncompletedResult);

			final BillingResult result = new BillingResult();
			result.setShowRetryDialog(showRetryDialog);
			
			if ((response == null) || (response.getStatusLine() == null)) {
				// null means failure. Return the same result to try again
				result.setGoodToDeleteFromSharedPrefs(false);
				result.setResultCode(BillingResult.BILLING_RESULT_FAILED);
				result.setPayInfo(payInfo);
                result.setBillingIndex(payInfo.getBillingIndex());
                result.setOrderId(payInfo.getOrderID());
				Log.i("MySDK_Billing", "CheckPayment: Result is '" + result.toJSON() + "'");
				payCallback.launchResultReceived(result);
				return null;
			}

			if (response.getStatusLine().getStatusCode() == 200) { // Successful request
				// Reads the body as UTF-8 and rejoins its lines with '\n', so a one-line body
				// {"success":true} becomes that text plus a trailing newline, which Gson parses
				// the same way.
				final BufferedReader stream = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				String line;
				final StringBuilder txtresult = new StringBuilder();
				while ((line = stream.readLine()) != null) {
					txtresult.append(line).append('\n');
				}
				Log.i("MySDK_Billing", "CheckPayment: Payment check response received from server: " + txtresult.toString());

				// Turn the response from JSON format to hashmap
				final Gson gson = new Gson();
				// Values that cannot be read as booleans, such as a nested object, make Gson throw
				// into one of the catches below. An empty body yields a null map, and containsKey
				// then throws into the last catch, giving a retryable failure.
				final HashMap<String, Boolean> map = gson.fromJson(txtresult.toString(), new TypeToken<HashMap<String, Boolean>>() {
				}.getType());

				// Is there payment information in the result?
				if (map.containsKey("success")) {
					// A JSON null stored under success unboxes to null here and throws, which also
					// ends in the last catch.
					if (map.get("success")) {
						// An explicit answer either way is final, so both branches mark the record
						// deletable and differ only in the result code.
						result.setGoodToDeleteFromSharedPrefs(true);
						result.setResultCode(BillingResult.BILLING_RESULT_SUCCESS);
						result.setPayInfo(payInfo);
						result.setBillingIndex(payInfo.getBillingIndex());
		                result.setOrderId(payInfo.getOrderID());
						Log.i("MySDK_Billing", "CheckPayment: Payment result is '" + result.toJSON() + "'");
						payCallback.launchResultReceived(result);
					} else {
						result.setGoodToDeleteFromSharedPrefs(true);
						result.setResultCode(BillingResult.BILLING_RESULT_FAILED);
						result.setPayInfo(payInfo);
						result.setBillingIndex(payInfo.getBillingIndex());
		                result.setOrderId(payInfo.getOrderID());
						Log.i("MySDK_Billing", "CheckPayment: Payment result is '" + result.toJSON() + "'");
						payCallback.launchResultReceived(result);
					}
				} else {
					// A 200 response without a success key is handled like a temporary failure,
					// and the record is kept for another check.
					result.setGoodToDeleteFromSharedPrefs(false);
					result.setResultCode(BillingResult.BILLING_RESULT_FAILED);
					result.setPayInfo(payInfo);
					result.setBillingIndex(payInfo.getBillingIndex());
	                result.setOrderId(payInfo.getOrderID());
					Log.i("MySDK_Billing", "CheckPayment: No payment information in result.");
					payCallback.launchResultReceived(result);
				}
			} else if (response.getStatusLine().getStatusCode() == 204) { // No content, nothing to retry
				// 204 is a definite empty answer: the payment is reported as failed but the record
				// is not kept.
				result.setGoodToDeleteFromSharedPrefs(true);
				result.setResultCode(BillingResult.BILLING_RESULT_FAILED);
				result.setPayInfo(payInfo);
				result.setBillingIndex(payInfo.getBillingIndex());
                result.setOrderId(payInfo.getOrderID());
				Log.i("MySDK_Billing", "CheckPayment: Result status code was bad. " + response.getStatusLine().getStatusCode());
				payCallback.launchResultReceived(result);
			} else { // Possible temporary failure
				// Any other status, for example 404 or 500, is reported as failed while the record
				// is kept for retry.
				result.setGoodToDeleteFromSharedPrefs(false);
				result.setResultCode(BillingResult.BILLING_RESULT_FAILED);
				result.setPayInfo(payInfo);
				result.setBillingIndex(payInfo.getBillingIndex());
                result.setOrderId(payInfo.getOrderID());
				Log.i("MySDK_Billing", "CheckPayment: Result status code was bad. " + response.getStatusLine().getStatusCode());
				payCallback.launchResultReceived(result);
			}

		} catch (final UnsupportedEncodingException e) {
			// The four catches differ only in the logged number. Each stores the exception, passes
			// it to ExceptionHandler and reports a retryable failure. They build a new result
			// because the one from the try block is out of scope here.
			Log.e("MySDK_Billing", "CheckPayment: FAILURE 1 receiving payment check response!");
			exception = e;
			ExceptionHandler.HandleException(CheckPayment.class.getName(), "doInBackground", e, true);
			final BillingResult result = new BillingResult();
			result.setShowRetryDialog(showRetryDialog);
			result.setGoodToDeleteFromSharedPrefs(false);
			result.setResultCode(BillingResult.BILLING_RESULT_FAILED);
			result.setPayInfo(payInfo);
			result.setBillingIndex(payInfo.getBillingIndex());
            result.setOrderId(payInfo.getOrderID());
			Log.i("MySDK_Billing", "CheckPayment: Result is '" + result.toJSON() + "'");
			payCallback.launchResultReceived(result);
		} catch (final IllegalStateException e) {
			Log.e("MySDK_Billing", "CheckPayment: FAILURE 2 receiving payment check response!");
			exception = e;
			ExceptionHandler.HandleException(CheckPayment.class.getName(), "doInBackground", e, true);
			final BillingResult result = new BillingResult();
			result.setShowRetryDialog(showRetryDialog);
			result.setGoodToDeleteFromSharedPrefs(false);
			result.setResultCode(BillingResult.BILLING_RESULT_FAILED);
			result.setPayInfo(payInfo);
			result.setBillingIndex(payInfo.getBillingIndex());
            result.setOrderId(payInfo.getOrderID());
			Log.i("MySDK_Billing", "CheckPayment: Result is '" + result.toJSON() + "'");
			payCallback.launchResultReceived(result);
		} catch (final IOException e) {
			Log.e("MySDK_Billing", "CheckPayment: FAILURE 3 receiving payment check response!");
			exception = e;
			ExceptionHandler.HandleException(CheckPayment.class.getName(), "doInBackground", e, true);
			final BillingResult result = new BillingResult();
			result.setShowRetryDialog(showRetryDialog);
			result.setGoodToDeleteFromSharedPrefs(false);
			result.setResultCode(BillingResult.BILLING_RESULT_FAILED);
			result.setPayInfo(payInfo);
			result.setBillingIndex(payInfo.getBillingIndex());
            result.setOrderId(payInfo.getOrderID());
			Log.i("MySDK_Billing", "CheckPayment: Result is '" + result.toJSON() + "'");
			payCallback.launchResultReceived(result);
		} catch (final Exception e) {
			Log.e("MySDK_Billing", "CheckPayment: FAILURE 4 receiving payment check response!");
			exception = e;
			ExceptionHandler.HandleException(CheckPayment.class.getName(), "doInBackground", e, true);
			final BillingResult result = new BillingResult();
			result.setShowRetryDialog(showRetryDialog);
			result.setGoodToDeleteFromSharedPrefs(false);
			result.setResultCode(BillingResult.BILLING_RESULT_FAILED);
			result.setPayInfo(payInfo);
			result.setBillingIndex(payInfo.getBillingIndex());
            result.setOrderId(payInfo.getOrderID());
			Log.i("MySDK_Billing", "CheckPayment: Result is '" + result.toJSON() + "'");
			payCallback.launchResultReceived(result);
		}

		return null;
	}

	/**
	 * If doInBackground stored an exception, logs a failure line and prints its stack trace;
	 * otherwise does nothing.
	 */
	protected Void onPostExecute() {
		if (null != exception) {
			Log.e("MySDK_Billing", "CheckPayment: FAILURE in sending Exception!");
			exception.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Checks the payment with a GET request to the given URL followed by the order id
	 * and always reports the result to the callback.
	 */
	private void checkWithGet(final String url){
		Log.i("MySDK_Billing", "Checking Payment, using GET method");
		final BillingResult result = new BillingResult();
		// Fields that do not depend on the response are set before the request, so every exit,
		// including the catches, reports them.
		result.setPayInfo(payInfo);
		result.setShowRetryDialog(showRetryDialog);
        result.setBillingIndex(payInfo.getBillingIndex());
        result.setOrderId(payInfo.getOrderID());
		
		HttpURLConnection urlConnection = null;
		try {
			Log.i("MySDK_Billing", "Checking Payment, using GET method, URL is " + url + payInfo.getOrderID());
			// The order id is appended directly with no separator. A base ending in '/' plus order
			// id A1 therefore gives that base followed by A1.
			urlConnection = (HttpURLConnection) new URL(url + payInfo.getOrderID()).openConnection();
			
			// The first getResponseCode call sends the request; later calls in the branches below
			// return the same cached code.
			if (urlConnection.getResponseCode() == 200) { // Successful request
				
				// Set before the body is read. If reading or JSON parsing fails, the catch resets
				// it to false so the check will be retried.
				result.setGoodToDeleteFromSharedPrefs(true);
				Log.i("MySDK_Billing", "BillingWrapperWeChat, checkUncompletedPayment: Reseived notification from server.");

				final BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
				final BufferedReader stream = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				final StringBuilder txtresult = new StringBuilder();
				while ((line = stream.readLine()) != null) {
					txtresult.append(line).append('\n');
				}
				Log.i("MySDK_Billing", "BillingWrapperWeChat, checkUncompletedPayment: Payment check response received from server: " + txtresult.toString());
				final JSONObject jObject = new JSONObject(txtresult.toString());
				// A missing success key, or a value that is neither a boolean nor the string true
				// or false, throws JSONException and leads to a retryable failure.
				final Boolean success = jObject.getBoolean("success");
				// Unlike the POST path, a false "success" here gives CANCELLED, not FAILED.
				if(success){
					result.setResultCode(BillingResult.BILLING_RESULT_SUCCESS);
				} else{
					result.setResultCode(BillingResult.BILLING_RESULT_CANCELLED);
				}

			}  else if (urlConnection.getResponseCode() == 204) { // No content, nothing to retry
				// As on the POST path, 204 is final: the result is failed but deletable.
				result.setGoodToDeleteFromSharedPrefs(true);
				result.setResultCode(BillingResult.BILLING_RESULT_FAILED);
				Log.i("MySDK_Billing", "BillingWrapperWeChat, checkUncompletedPayment: Result status code was bad. " + urlConnection.getResponseCode());
			}  else { // Possible temporary failure
				// Any other status code leaves the record in place for a later check.
				result.setGoodToDeleteFromSharedPrefs(false);
				result.setResultCode(BillingResult.BILLING_RESULT_FAILED);
				Log.i("MySDK_Billing", "BillingWrapperWeChat, checkUncompletedPayment: Result status code was bad. " + urlConnection.getResponseCode());
			}
			
		}catch (final MalformedURLException e) {
			// Each catch overrides any code and flag set before the failure, so a 200 response
			// with an unreadable body ends as a retryable failure.
			e.printStackTrace();
			result.setGoodToDeleteFromSharedPrefs(false);
			result.setResultCode(BillingResult.BILLING_RESULT_FAILED);
			Log.i("MySDK_Billing", "BillingWrapperWeChat, checkUncompletedPayment: MalformedURLException.");
		} catch (final IOException e) {
			e.printStackTrace();
			result.setGoodToDeleteFromSharedPrefs(false);
			result.setResultCode(BillingResult.BILLING_RESULT_FAILED);
			Log.i("MySDK_Billing", "BillingWrapperWeChat, checkUncompletedPayment: IOException.");
		} catch (final JSONException e) {
			e.printStackTrace();
			result.setGoodToDeleteFromSharedPrefs(false);
			result.setResultCode(BillingResult.BILLING_RESULT_FAILED);
			Log.i("MySDK_Billing", "BillingWrapperWeChat, checkUncompletedPayment: JSONException.");
		} catch (final Exception e) {
			e.printStackTrace();
			result.setGoodToDeleteFromSharedPrefs(false);
			result.setResultCode(BillingResult.BILLING_RESULT_FAILED);
			Log.i("MySDK_Billing", "BillingWrapperWeChat, checkUncompletedPayment: Exception.");
		}	finally {
			// The finally block disconnects and then calls launchResultReceived once, whichever
			// branch or catch ran.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			payCallback.launchResultReceived(result);
		}
	}
	
}
