/*
 * Concrete pay callback that hands its listener to the base class and supplies no channel callback
 * object, whatever sign and URL are given.
 */
package com.talrator.billing;

/**
 * The game's billing callback.
 */
public class ChinaBillingPayCallback extends AbstractChinaBillingPayCallback {

	public ChinaBillingPayCallback(IChinaBillingListener listener) {
		super(listener);
	}

	/**
	 * CMCC needs no channel callback object: BillingWrapperCMCC builds its own.
	 */
	@Override
	public Object getCallBack(String aliPaySign, String notifyUrl) {
		return null;
	}
}
