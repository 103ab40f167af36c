/*
 * Carries the outcome of one billing request from a wrapper back to the pay callback. It holds a
 * result code, the request identifiers, raw SDK data and the originating PayInfo. Setters for
 * SDK-derived fields are protected, so wrappers in this package fill the object before handing it
 * to launchResultReceived. toJSON flattens everything into a JSON-style string for logging.
 */
package com.talrator.billing;

public class BillingResult {
	/**
	 * The CMCC wrapper maps SDK codes onto these values. Codes it does not map are stored
	 * unchanged, so resultCode can fall outside 0–4.
	 */
	public static final int BILLING_RESULT_NONE = 0;
	public static final int BILLING_RESULT_SUCCESS = 1;
	public static final int BILLING_RESULT_FAILED = 2;
	public static final int BILLING_RESULT_CANCELLED = 3;
	public static final int BILLING_RESULT_UNABLE_TO_VALIDATE = 4;

	/**
	 * Stays 0, equal to BILLING_RESULT_NONE, until setResultCode is called.
	 */
	private int resultCode;
	private String billingIndex;
	private String orderId;
	private Object returningObject;
	private int operator;
	private String code;
	private String desc;
	private PayInfo payInfo;

	private boolean goodToDeleteFromSharedPrefs;
	/**
	 * Defaults to false, and nothing in this package sets it.
	 */
	private boolean showRetryDialog;

	 //default. Meaning: delete from shared prefs.
	public BillingResult() {
			goodToDeleteFromSharedPrefs = true;
	}
	
	public int getResultCode() {
		return resultCode;
	}
	public String getBillingIndex() {
		return billingIndex;
	}
	public String getOrderId() {
		return orderId;
	}
	public Object getReturningObject() {
		return returningObject;
	}
	public int getOperator() {
		return operator;
	}
	public String getCode() {
		return code;
	}
	public String getDesc() {
		return desc;
	}

	protected void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
	protected void setBillingIndex(String billingIndex) {
		this.billingIndex = billingIndex;
	}
	protected void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	protected void setReturningObject(Object returningObject) {
		this.returningObject = returningObject;
	}
	protected void setOperator(int operator) {
		this.operator = operator;
	}
	protected void setCode(String code) {
		this.code = code;
	}
	protected void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public String toString() {
		return "BillingResult [resultCode=" + resultCode + ", billingIndex="
				+ billingIndex + ", orderId=" + orderId + ", returningObject="
				+ returningObject + ", operator=" + operator + ", code=" + code
				+ ", desc=" + desc + "]";
	}
	
	/**
	 * Every value, including the ints, is written inside quotes, so resultCode 1 becomes
	 * "resultCode": "1" and a null field becomes "null". payInfo must be set first, or the
	 * getCustomID() call throws a NullPointerException.
	 */
	public String toJSON() {
		return "{" +
				"\"resultCode\": \"" + resultCode + "\"" +
				",\"billingIndex\": \"" + billingIndex + "\"" +
				",\"orderId\": \"" + orderId + "\"" +
				",\"returningObject\": \"" + returningObject + "\"" +
				",\"operator\": \"" + operator + "\"" +
				",\"code\": \"" + code + "\"" +
				",\"customID\": \"" + payInfo.getCustomID() + "\"" +
				",\"extraInfo\": \"" + payInfo.getExtraInfo() + "\"" +
				",\"desc\": \"" + desc + "\"" +
				"}";
	}

	public void setPayInfo(PayInfo payInfo) {
		this.payInfo = payInfo;
	}

	public PayInfo getPayInfo() {
		return payInfo;
	}

	protected boolean isGoodToDeleteFromSharedPrefs() {
		return goodToDeleteFromSharedPrefs;
	}

	protected void setGoodToDeleteFromSharedPrefs(
			boolean goodToDeleteFromSharedPrefs) {
		this.goodToDeleteFromSharedPrefs = goodToDeleteFromSharedPrefs;
	}

	public boolean isShowRetryDialog() {
		return showRetryDialog;
	}

	public void setShowRetryDialog(boolean showRetryDialog) {
		this.showRetryDialog = showRetryDialog;
	}
}
