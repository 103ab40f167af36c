/*
 * AbstractBiller implements it to drop or recheck stored payments.
 */
package com.talrator.billing;

/**
 * Receives each billing result of a pay callback.
 */
public interface IChinaBillingListener {
	void onChinaBillingResult(BillingResult result);
}
