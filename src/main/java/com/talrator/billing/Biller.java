package com.talrator.billing;

import android.app.Activity;
import android.app.Application;

import java.util.UUID;

public class Biller extends AbstractBiller
{
	/*
     * Constructor
     */
    public Biller()
    {
    	super();
    }
    
    /*
     * Constructor
     */
    @Deprecated
    public Biller(Activity activity)
    {
    	super(activity);
    }

    /*
     * Returns a new random order id.
     */
    @Override
    public String getOrderId()
    {
    	// A random UUID gives 32 hex characters once the dashes are removed. Only the first 16 are
    	// kept. One of those is the fixed version digit, so 15 characters are random.
    	String orderID = String.valueOf(UUID.randomUUID()).replaceAll("-", "");

    	// Taking only 16 first chars from orderID.
    	orderID = orderID.substring(0, 16);
    	
        return orderID;
    }

	@Override
	protected void setBillingSDK() {
		this.actualBillingSDK = new BillingWrapperCMCC();
	}

	@Override
    public void initializeChannel(Activity activity)
	{
		/** Billing does not need initialisation */
	}

	/*
	 * Called when Android application is started.
	 */
	@Override
	public void applicationHeater(Application application)
	{
		// Loads the native library when the application starts. If the library is missing, this
		// throws UnsatisfiedLinkError.
		System.loadLibrary("megjb");
	}

	@Override
	public void deinitializeChannel()
	{
		/** Billing does not need deinitialisation */
	}

	@Override
	public void onActivityLifeCycle(int activityLifeCycleEvent)
	{
	}

	@Override
	public boolean exitOnDeinit()
	{
		// Not needed for billing purposes
		return false;
	}

	@Override
	public boolean hasExitDialog()
	{
		return false;
	}

	@Override
	public boolean isInitialized()
	{
		// Always reports not initialised.
		return false;
	}
}
