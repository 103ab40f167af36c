package com.talrator.billing;

import android.os.AsyncTask;

import com.talrator.common.ExceptionHandler;
import com.talrator.common.HttpCaller;
import com.talrator.common.Log;
import com.talrator.common.Settings;

import java.util.ArrayList;

/**
 * Passes one billing result to every registered listener. The constructor's listener is added
 * without the uniqueness check that addListener applies.
 */
public abstract class AbstractChinaBillingPayCallback
{
    private ArrayList<IChinaBillingListener> listeners = new ArrayList<IChinaBillingListener>();

   /*
    * Constructor
    */
    public AbstractChinaBillingPayCallback(IChinaBillingListener listener)
    {
        listeners.add(listener);
    }

    /*
     * Inserts the caller to the list of callbacks, which will receive the result. If caller already in the list, doesn't do anything.
     */
    public void addListener(IChinaBillingListener listener)
    {
        addUniqueListener(listener);
    }

    /*
     * Inserts listener if listener is not already in list
     */
    private void addUniqueListener(IChinaBillingListener listener)
    {
        if(!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    /*
     * Constructs the payment channel specific callback object.
     */
    public abstract Object getCallBack(String aliPaySign, String notifyUrl);

    /*
     * Should be called when there is a response from payment.
     * Sends the result logs and passes the result to all registered listeners on the UI thread.
     */
    protected void launchResultReceived(BillingResult result)
    {
        // Only result code 1 is also posted to the billing result URL. The receipt update below is
        // sent for every result code.
        if(result.getResultCode() == BillingResult.BILLING_RESULT_SUCCESS)
        {
            String billingResultJSON = Settings.Instance.getBillingResultJSON(result);
            String billingResultURL = Settings.Instance.getBillingResultURL();
            new LogMessageSender().execute(billingResultJSON, billingResultURL);
        }

        String receiptApiUpdateJSON = Settings.Instance.getReceiptApiUpdateJSON(result);
        String receiptApiUpdateURL = Settings.Instance.getReceiptApiUpdateURL();
        new LogMessageSender().execute(receiptApiUpdateJSON, receiptApiUpdateURL);

        // Listeners run on the game main activity's UI thread. Both log posts are already started
        // in the background, so listeners never wait for HTTP.
        Settings.Instance.getGameMainActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                for(IChinaBillingListener listener : listeners)
                {
                    // Launch showing result from UI thread
                    listener.onChinaBillingResult(result);
                }
            }
        });
     }

    /**
     * An AsyncTask runs only once, so each message needs a new instance. params[0] is the JSON
     * body and params[1] the URL.
     */
    class LogMessageSender extends AsyncTask<String, Void, Void>
    {
        /** Any errors that might have occurred. */
        private Exception exception = null;

        @Override
        protected Void doInBackground(String... params) {
            try
            {
            	String data = params[0];
                String url = params[1];

                Log.i("MySDK_Billing", "Send billing result log url: " + url);
                Log.i("MySDK_Billing", "Send billing result log data: " + data);

                HttpCaller.makeRequest(url, data);
                Log.i("MySDK_Billing", "Billing result log data sent");
            }
            catch (Exception exception)
            {
            	// A failed post is recorded and reported but not rethrown. Listeners still receive
            	// the result.
            	this.exception = exception;
                Log.e("MySDK_Billing", "Failure sending billing result JSON");
                ExceptionHandler.HandleException(LogMessageSender.class.getName(), "doInBackground", exception, true);
            }

            return null;
        }
    }
}
