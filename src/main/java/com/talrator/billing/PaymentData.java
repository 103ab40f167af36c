/*
 * Immutable and without accessors, so its fields leave only through reflection, as Gson reads them
 * with the field names as JSON keys.
 */
package com.talrator.billing;

/**
 * The payment initialisation message that an MQTT billing channel publishes.
 */
class PaymentData {
	private final String biller;
	private final String playerID;
	private final String orderID;
	private final String userID;
	private final String billingIndex;
	/**
	 * The price in fens, hundredths of a yuan, as a whole number: 6 yuan is 600.
	 */
	private final int priceInFens;
	private final String timeStamp;
	private final String appID;
	private final String vendorID;
	private final String installationID;
	private final String channelID;
	private final String source;
	private final String customID;
	private final String extraInfo;

	/**
	 * Every value is stored as given, with no checks; a null stays null.
	 */
	PaymentData(String biller, String playerID, String orderID, String userID, String billingIndex,
			int priceInFens, String timeStamp, String appID, String vendorID, String installationID,
			String channelID, String source, String customID, String extraInfo) {
		this.biller = biller;
		this.playerID = playerID;
		this.orderID = orderID;
		this.userID = userID;
		this.billingIndex = billingIndex;
		this.priceInFens = priceInFens;
		this.timeStamp = timeStamp;
		this.appID = appID;
		this.vendorID = vendorID;
		this.installationID = installationID;
		this.channelID = channelID;
		this.source = source;
		this.customID = customID;
		this.extraInfo = extraInfo;
	}
}
