package com.talrator.billing;

import android.app.Activity;
import android.content.Context;

import com.talrator.common.Consts;
import com.talrator.common.ExceptionHandler;
import com.talrator.common.Log;
import com.talrator.common.MyMqttConnector;
import com.talrator.common.MyMqttConnector.MqttPaymentStatus;
import com.talrator.common.MyPhoneInfo;
import com.talrator.common.Settings;
import com.talrator.services.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Runs a payment over MQTT. An order stays in currentIaps while it is in progress and is removed
 * once it succeeds or fails. Callbacks and timeouts treat a missing order as already finished.
 */
abstract class AbstractMqttBillingWrapper implements IBillingWrapper {
	protected String mqttHost = Settings.Instance.getWeChatMqttBrokerUrl();
	protected String mqttPort = "1883";
	protected String mqttPersonalTopic = "players/" + Settings.Instance.getAndroidID();
	protected String mqttPublishTopic = "billings";
	protected MyMqttConnector connector;
	protected HashMap<String, IAPPaymentStatus> currentIaps = new HashMap<String, IAPPaymentStatus>(1);
	private HashMap<String, BillingPoint> billingPoints;

	public static final String TALRATOR_SERVER_VALIDATION_NOTINIT = "NOT_INITIALIZED";
	public static final String TALRATOR_SERVER_VALIDATION_UNDECIDED = "UNDECIDED";
	public static final String TALRATOR_SERVER_VALIDATION_SUCCESS = "SUCCESS";
	public static final String TALRATOR_SERVER_VALIDATION_FAIL = "FAIL";
	public static final String TALRATOR_SERVER_VALIDATION_CANCEL = "CANCEL";		
	
	/**
	 * A payment succeeds only when both the vendor SDK and TalraTor have confirmed it.
	 */
	protected class IAPPaymentStatus
    {
    	private boolean vendorSDKConfirmed = false;
    	private boolean talraTorConfirmed = false;
    	private String orderID = "";
    	
    	public IAPPaymentStatus(String orderID)
    	{
    		this.orderID = orderID;
    	}
    	
    	private MqttPaymentStatus paymentStatus = MqttPaymentStatus.None; 
    	
    	public MqttPaymentStatus getPaymentStatus() {
			return paymentStatus;
		}

		public void setPaymentStatus(MqttPaymentStatus paymentStatus) {
			this.paymentStatus = paymentStatus;
		}
		
		public String getOrderID() {
			return orderID;
		}
		
		public void setOrderID(String orderID) {
			this.orderID = orderID;
		}
		
		public boolean isVendorSDKConfirmed() {
			return vendorSDKConfirmed;
		}
		
		public void setVendorSDKConfirmed(boolean vendorSDKConfirmed) {
			this.vendorSDKConfirmed = vendorSDKConfirmed;
		}
		
		public boolean isTalraTorConfirmed() {
			return talraTorConfirmed;
		}
		
		public void setTalraTorConfirmed(boolean talraTorConfirmed) {
			this.talraTorConfirmed = talraTorConfirmed;
		}
		
    	
    }

	/*
	 * Initializes the payment channel and the MQTT connector.
	 */
	@Override
	public void initializeApp(Activity application)
	{
		// doBilling uses the connector created here, so this must run before any payment.
		initBilling(application);
		initMyMqttConnector();
	}
	
	/*
	 * Use this global object to do all the initializing needed to use the payment channel.
	 */
	abstract void initBilling(Activity application);

	/*
	 * Logs off or does whatever is needed to ensure that next application start works properly.
	 */
	@Override
	public void deinitializeBilling()
	{
		
	}

	@Override
	public int isMusicEnabled()
	{
		return 2;
	}

	@Override
	public void onResume(Context context)
	{

	}

	@Override
	public void onPause(Context context)
	{

	}

	@Override
	public void doBilling(PayInfo payInfo, AbstractChinaBillingPayCallback callBack)
	{
		// Declared outside the try so the catch can put it into the result. By the time an
		// MqttException can occur, validation has passed, so the description is empty.
		String errors = "";
		try
		{
			Activity activity = ((Activity)payInfo.getContext());

			// Fill errors and show them to user if there is no internet or something like that
			errors = checkIfOkToContinuePaymentCommonRequirements(payInfo);
			// Channel-specific checks run only after the common checks pass, so the user sees one
			// set of errors.
			if(errors == null || "".equals(errors))
			{
				// Only when common requirements met, check payment channel specific things.
				errors = checkIfOkToContinuePaymentPaymentSpecificRequirements();
			}

			if(errors != null && !"".equals(errors)) // If errors is not empty string, shows dialog and ends processing
			{
				Log.e("MySDK_Billing", errors);

				// Show error dialog if context exists
				if(activity != null)
				{
					StaticHelper.showInfoDialog(activity, errors, Settings.Instance.getLocalisedTexts().get("dialog_title_payment_error"));
				}

				// Tell client that processing error occurred
				BillingResult result = new BillingResult();
				result.setPayInfo(payInfo);
		        result.setBillingIndex(payInfo.getBillingIndex());
		        result.setOrderId(payInfo.getOrderID());
		        result.setResultCode(BillingResult.BILLING_RESULT_FAILED);
		        result.setDesc(errors);

	        	callBack.launchResultReceived(result);

				return;
			}

			// The order is registered before the connection opens, because the MQTT callbacks look
			// it up by order ID.
			currentIaps.put(payInfo.getOrderID(), new IAPPaymentStatus(payInfo.getOrderID()));

			// Open connection, initialisation message is published in subcribtionActionListener
			connector.setConnectionActionListener(getConnectionActionListener(payInfo, callBack));
			// All listeners are attached before openConnection so that none of the connection
			// events are missed.
			connector.setSubcribtionActionListener(getSubcribtionActionListener(payInfo, callBack, getMySubcribtionActionListener()));
			connector.setMqttCallback(getMqttCallback(payInfo, callBack, getMyMqttCallback()));
			connector.openConnection(payInfo.getContext());
        }
        catch (MqttException e) {
    		ExceptionHandler.HandleException(AbstractMqttBillingWrapper.class.getName(), "doBilling", e, true);
			if(connector != null)
			{
				connector.closeConnection();
			}

			// Tell client that processing error occurred
			BillingResult result = new BillingResult();
			result.setPayInfo(payInfo);
	        result.setBillingIndex(payInfo.getBillingIndex());
	        result.setOrderId(payInfo.getOrderID());
	        result.setResultCode(BillingResult.BILLING_RESULT_FAILED);
	        result.setDesc(errors);

        	callBack.launchResultReceived(result);
		}
    }

    
	/**
	 * Converts price string to fens
	 * Example $3.14 => 314
	 * Example RMB ¥ 1.05 → 105
	 * @param price String price, Example $3.14
	 * @return price in fens
	 */
	protected int getPriceInFens(String price)
	{
		// Strips everything except digits and '.', then scales by 100. For example "RMB ¥ 1.05"
		// becomes "1.05", then 105. "1,000.50" becomes 100050, but "3,14" becomes 31400. A price
		// with no digits, or with two points such as "1.2.3", throws NumberFormatException.
		Log.i("MySDK_Billing", "Going to convert IAP price to fens. Price: " + price);
		
		// Remove everything except digits and the decimal point.
		String priceWithNoExtraCharacters = price.replaceAll("[^0-9.]", "");
		Log.i("MySDK_Billing", "Convert IAP price to fens. Step 1, remove extra characters. Price: " + priceWithNoExtraCharacters);
		BigDecimal bigDecimal = new BigDecimal(priceWithNoExtraCharacters);
		Log.i("MySDK_Billing", "Convert IAP price to fens. Step 2, make price BigDecimal value. Price: " + bigDecimal);
		BigDecimal bigDecimalMultipliedByOneHundred = bigDecimal.multiply(new BigDecimal(100));
		Log.i("MySDK_Billing", "Convert IAP price to fens. Step 3, multiply BigDecimal value by 100. Price: " + bigDecimalMultipliedByOneHundred);
		// intValue truncates any fraction of a fen: 1.055 becomes 105.5, then 105.
		int priceInFens = bigDecimalMultipliedByOneHundred.intValue();
		Log.i("MySDK_Billing", "Convert IAP price to fens. Step 4, convert BigDecimal to int. Price: " + priceInFens);
		return priceInFens;
	}

	abstract HashMap<String, String> getBillingInitialisationMessagePayload(PayInfo payInfo);
	
	protected PaymentData getInitializationMessage(PayInfo payInfo)
	{
		// This assumes the billing point exists. doBilling rejects a missing one before opening
		// the connection.
		BillingPoint billingPoint = getBillingPoint(payInfo.getBillingIndex());
		
		String timeStamp = utils.getDate(Settings.Instance.getCurrentServerTimeInMilliseconds(), "yyyy-MM-dd HH:mm:ssZ");

		PaymentData paymentData = new PaymentData(getBillerName(), Settings.Instance.getAndroidID(), payInfo.getOrderID(), 
    			Settings.Instance.getAndroidID(), payInfo.getBillingIndex(), getPriceInFens(billingPoint.getPrice()), timeStamp,
    			Settings.Instance.getAppID(), Settings.Instance.getVendorID(), Settings.Instance.getInstallationID(),  Settings.Instance.getChannelID(), "mysdk",
    			payInfo.getCustomID(), payInfo.getExtraInfo());

    	return paymentData;
	}
	
	protected void initMyMqttConnector()
	{
		connector = new MyMqttConnector(mqttHost, mqttPort, Settings.Instance.getAndroidID());
	}

	abstract String checkIfOkToContinuePaymentPaymentSpecificRequirements();
	
    protected String checkErrors(HashMap<String, Boolean> errorSpecs)
    {
        // Loops through all non-null errors. If there is no error, doesn't do anything.
        // If the error is true, it adds it to the error message for user.
        String errors = "";
        // HashMap order is unspecified, so the error lines may come out in any order. The output
        // looks like "* A\n* B". Entries with a null value are skipped.
        for(String error : errorSpecs.keySet())
        {
            if(errorSpecs.get(error) != null && errorSpecs.get(error))
            { 
                if(!"".equals(errors))
                {
                    errors = errors + "\n";
                }
                errors = errors + "* " + error;
            }
        }
        return errors;
    }
    
	/**
	 * A check that is run in the payment process.
	 * Returns the errors in human readable format so they can be shown to user
	 * @param payInfo
	 * @return error message, empty if there are no errors
	 */
	protected String checkIfOkToContinuePaymentCommonRequirements(PayInfo payInfo)
    {
		// Getting context
		Activity activity = (Activity)payInfo.getContext();

		// Check there is BillingPoint for given billingIndex
		BillingPoint billingPoint = getBillingPoint(payInfo.getBillingIndex());

		// Keys are localised texts. If two texts are equal, the later put overwrites the earlier
		// one and only its flag counts.
		HashMap<String, Boolean> errorSpecs = new HashMap<String, Boolean>();

		// Add activity error if activity is null
		errorSpecs.put(Settings.Instance.getLocalisedTexts().get("payment_error_no_activity_in_payinfo"), activity == null);

		// Add internet connection error only if there is no connection
		errorSpecs.put(Settings.Instance.getLocalisedTexts().get("payment_error_no_internet"), !MyPhoneInfo.hasInternetConnection(activity));

		// Add BP error only if there is no BP
		errorSpecs.put(Settings.Instance.getLocalisedTexts().get("payment_error_no_billing_point"), billingPoint == null);

        // Check errors and return error message in human readable form
        return checkErrors(errorSpecs);
    }

	@Override
	public BillingPoint getBillingPoint(String billingIndex)
	{
		// Returns null when the billing points were never set or are empty. Callers treat null as
		// "no billing point".
		if(billingPoints == null || billingPoints.size() < 1)
		{
			return null;
		}
		return billingPoints.get(billingIndex);
	}

	@Override
	public void setBillingPoints(HashMap<String, BillingPoint> billingPoints)
	{
		this.billingPoints = billingPoints;
	}

	@Override
	public void viewMoreGames(Context context, Consts.GameStore gamesStore) {
		// No game store is supported here.
		switch(gamesStore)
		{
	    	// No store is handled, so every call only logs a warning.
	    	default:
	    		Log.w("MySDK_Billing", "Calling viewMoreGames with unsupported Game Store " + gamesStore.toString());
	    		break;
	    }
	}

	@Override
	public void viewMoreGames(Context context)
	{
		viewMoreGames(context, Consts.GameStore.TalraTor);
	}

	@Override
	public void exit(Context callerContext, TalraTorExitCallback talraTorExitCallback)
	{
		try
		{
			// A context that is not an Activity fails this cast. The failure is caught and logged,
			// and no dialog is shown.
			Activity presentActivity = (Activity) callerContext;
			StaticHelper.showMySDKExitConfirmDialog(presentActivity, talraTorExitCallback.getTalraTorCallback());
	    }
	    catch(Exception exception)
	    {
	    	Log.w("MySDK_Billing", "Unable to launch confirm exit dialog. Please make sure parameter 'context' is current Activity.");
	    	ExceptionHandler.HandleException(AbstractMqttBillingWrapper.class.getName(), "exit", exception, true);
	    }
	}

	/** Always reports a failed payment to the callback. */
	@Override
	public void checkUncompletedPayment(PayInfo payInfo, AbstractChinaBillingPayCallback callBack, boolean showRetryDialog)
	{
		// Reports result code 2 with only the pay info set; no billing index or order ID. This
		// does not remove the order from currentIaps or close the connection.
		BillingResult result = new BillingResult();
		result.setPayInfo(payInfo);
        result.setResultCode(BillingResult.BILLING_RESULT_FAILED);

        callBack.launchResultReceived(result);
	}

    abstract String getBillerName();

	MqttCallback getMqttCallback(final PayInfo payInfo, final AbstractChinaBillingPayCallback callBack, final IMyMqttCallback myMqttCallback)
	{
		return new MqttCallback()
		{

	    	public void connectionLost(Throwable cause)
	    	{
	    		Log.i("MySDK_Billing", "Mqtt callback: connectionLost");
	    		
	    		if(cause != null) {
	    			cause.printStackTrace();
	    		} else {
	    			Log.i("MySDK_Billing", "Mqtt callback: Throwable was null.");
	    		}

	    		// Fail the payment only if it is still in progress
	    		if(currentIaps.containsKey(payInfo.getOrderID())) {
	    			paymentFailed(payInfo, callBack, "Mqtt Connection was lost.");
		    	}
	    	}
	
	    	public void messageArrived(String topic, MqttMessage message) throws Exception
	    	{
				myMqttCallback.mqttMessageArrived(topic, message, payInfo, callBack);
	    	}
	
	    	public void deliveryComplete(IMqttDeliveryToken token)
	    	{
	    		Log.i("MySDK_Billing", "Mqtt callback: deliveryComplete");
	    		// Just for logging reasons.
	    		try
	    		{
	    			Log.i("MySDK_Billing", "Mqtt callback, deliveryComplete: IMqttDeliveryToken message is " + token.getMessage());
	    		}
				catch (MqttException e)
				{
					ExceptionHandler.HandleException(AbstractMqttBillingWrapper.class.getName(), "getSubcribtionActionListener", e, true);
					e.printStackTrace();
				}
	    	}
	
	    };
	}

    /*
     * Payment channel specific action listener for the MQTT connection.
     */
    abstract IMqttActionListener getConnectionActionListener(final PayInfo payInfo, final AbstractChinaBillingPayCallback callBack);

	IMqttActionListener getSubcribtionActionListener(final PayInfo payInfo, final AbstractChinaBillingPayCallback callBack, final IMyMqttActionListener myMqttActionListener)
	{
		return new IMqttActionListener()
        {

            public void onSuccess(IMqttToken asyncActionToken)
            {
                Log.i("MySDK_Billing", "Subcribed successfully to topic " + mqttPersonalTopic);
                Log.i("MySDK_Billing", "Going to publish payment initialization message at topic '" + mqttPublishTopic + "'");
                try
                {
                    // Buffer options are set before the channel-specific listener publishes the
                    // initialisation message.
                    connector.setDisconnectedBufferOptions();
    				
    				myMqttActionListener.onSuccess(asyncActionToken, payInfo, callBack);

                }
                catch (MqttException e)
                {
            		ExceptionHandler.HandleException(AbstractMqttBillingWrapper.class.getName(), "getSubcribtionActionListener", e, true);
                    paymentFailed(payInfo, callBack, "MqttException when trying to publish payment initialization message.");
                }
                catch (UnsupportedEncodingException e)
                {
            		ExceptionHandler.HandleException(AbstractMqttBillingWrapper.class.getName(), "getSubcribtionActionListener", e, true);
                    paymentFailed(payInfo, callBack, "UnsupportedEncodingException when trying to publish payment initialization message.");
                }
            }

            public void onFailure(IMqttToken asyncActionToken, Throwable exception)
            {
                if(exception != null) {
        			exception.printStackTrace();
	    		} else {
	    			paymentFailed(payInfo, callBack, "Failed to subscribe to personal topic. " +
	    					"No additional info about Failure (Throwable was null) - Unable to print stack trace.");
	    		}
            }
        };
	}


	/*
	 * Payment channel specific action which is run when subscription to the personal topic succeeded.
	 */
	abstract IMyMqttActionListener getMySubcribtionActionListener();
	
	/*
	 * Payment channel specific handling of arrived MQTT messages.
	 */
	abstract IMyMqttCallback getMyMqttCallback();
	
	/*
	 * Starts timeout countdown.
	 */
	public void startTimeOutCountdown(int timeoutMillis, final PayInfo payInfo, final AbstractChinaBillingPayCallback payCallback, final MqttPaymentStatus originalStatus)
	{
		// Each countdown starts its own Timer thread, and the check runs on that thread. The timer
		// is not cancelled. A late firing is harmless once the order has left currentIaps.
		Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				Log.i("MySDK_Billing", "Timeout for IAP " + payInfo.getOrderID());
				checkMessageStatus(payInfo, payCallback, originalStatus);
			}
		}, timeoutMillis);
	}

	protected void checkMessageStatus(PayInfo payInfo, AbstractChinaBillingPayCallback payCallback, MqttPaymentStatus originalStatus)
	{
		if(!currentIaps.containsKey(payInfo.getOrderID()))
		{
			Log.i("MySDK_Billing", "Checking timeout for IAP " + payInfo.getOrderID() + ", but IAP is already completed.");
			return;
		}

		String paymentFailedMessage = "";

		// Payment fails if status is not set or has not changed since the countdown started
		MqttPaymentStatus currentPaymentStatus = currentIaps.get(payInfo.getOrderID()).getPaymentStatus();
		// A payment fails only if the status is unset or unchanged since the countdown began. Any
		// change means progress, so nothing is done.
		if(currentPaymentStatus == null)
		{
			paymentFailedMessage = "Payment issue!!! Payment status is not set! TalraTor developer: Check payment module implementation!";
		}
		else if(currentPaymentStatus.equals(originalStatus))
		{
			paymentFailedMessage = "Payment timeout! Payment '" + payInfo.getOrderID() + "' status is " +  currentPaymentStatus.name();
		}
		// Else no need to do anything since status has changed.


		if(!paymentFailedMessage.isEmpty())
		{
			paymentFailed(payInfo, payCallback, paymentFailedMessage);
		}

	}
	
	protected void paymentFailed(PayInfo payInfo, AbstractChinaBillingPayCallback payCallback, String errorMessage)
	{
		Log.w("MySDK_Billing", errorMessage);
		
		IAPPaymentStatus iap = currentIaps.get(payInfo.getOrderID());
		
		if(payInfo == null || payCallback == null)
		{
			Log.i("MySDK_Billing", "AbstractMqttBillingWrapper, paymentFailed: payInfo or payCallback was null.");
		}
		else if(iap == null)
		{
			Log.i("MySDK_Billing", "AbstractMqttBillingWrapper, paymentFailed: Iap was null.");
		}
		else if(connector == null)
		{
			Log.i("MySDK_Billing", "AbstractMqttBillingWrapper, paymentFailed: connector was null.");
		}
		else
		{
			
			// Handle situations in which only the vendor confirmation was received before timeout 
			if(iap.getPaymentStatus().equals(MqttPaymentStatus.Paying) && iap.isVendorSDKConfirmed() && !iap.isTalraTorConfirmed())
			{
				checkUncompletedPayment(payInfo, payCallback, true);
				return;
			}
			
			// The order is removed before the connection closes. A connectionLost event triggered
			// by the close then finds no order and does not report a second failure.
			currentIaps.remove(payInfo.getOrderID());
			connector.closeConnection();

			BillingResult result = new BillingResult();
			result.setPayInfo(payInfo);
	        result.setBillingIndex(payInfo.getBillingIndex());
	        result.setOrderId(payInfo.getOrderID());
	        result.setResultCode(BillingResult.BILLING_RESULT_FAILED);
	        result.setDesc(errorMessage);

	        payCallback.launchResultReceived(result);
		}
	}
	
	/*
	 * Check if both confirmations of payment exist. 
	 * If yes, sends PAYMENT SUCCEED
	 * If only the vendor confirmed, starts timeout countdown. 
	 * @param payInfo
	 * @param callBack
	 */
	public void checkConfirmations(PayInfo payInfo, AbstractChinaBillingPayCallback callBack)
    {
    	IAPPaymentStatus currentIap = currentIaps.get(payInfo.getOrderID());
    	
    	if(currentIap != null)
    	{
    		Log.i("MySDK_Billing", "AbstractMqttBillingWrapper, checkConfirmations: TalraTor: " + currentIap.isTalraTorConfirmed() + ", Vendor: " +currentIap.isVendorSDKConfirmed());
	    	if(currentIap.isTalraTorConfirmed() && currentIap.isVendorSDKConfirmed())
	        {
	        	// Removed before closing so that connectionLost and pending timeouts see the order
	        	// as finished.
	        	currentIaps.remove(payInfo.getOrderID()); // Clear list
	        	connector.closeConnection();
	
	        	BillingResult result = new BillingResult();
	            result.setPayInfo(payInfo);
		        result.setBillingIndex(payInfo.getBillingIndex());
		        result.setOrderId(payInfo.getOrderID());
		        result.setResultCode(BillingResult.BILLING_RESULT_SUCCESS);
		        result.setDesc("");
	
		        callBack.launchResultReceived(result);
	        }
	        
	        // Start cancel countdown for possible lack of second confirmation
	        else if(!currentIap.isTalraTorConfirmed() && currentIap.isVendorSDKConfirmed())
	        {
	        	Log.i("MySDK_Billing", "AbstractMqttBillingWrapper, checkConfirmations: " + getBillerName() + " confirmed payment. Start countdown for timeout with TalraTor confirmation.");
	    		// Ten seconds (10 * 1000 ms). If the status is still Paying when it fires,
	    		// paymentFailed passes the order to checkUncompletedPayment, because only the
	    		// vendor has confirmed.
	    		startTimeOutCountdown(10 * 1000, payInfo, callBack, MqttPaymentStatus.Paying);
	        }   
    	}
    	
    }
	
}
