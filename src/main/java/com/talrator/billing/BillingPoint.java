/*
 * Holds the configuration of one purchasable item: per-operator billing IDs, price, amount texts,
 * display name, billing type and props type, plus an enabled flag. The getters and setters only
 * store and return values and do no parsing or checks. The four is...ErrorShown methods are
 * one-shot latches, so a caller can log a given problem for this item only once. Within this
 * package, BillingWrapperCMCC keeps these objects in a map keyed by billing index, reads the China
 * Mobile ID and logs toString() before each purchase.
 */
package com.talrator.billing;

public class BillingPoint {
	private String ChinaMobileBillingId;
	private String ChinaUnicomBillingId;
	private String ChinaTelecomBillingId;
	private String BaiduBillingId;
	private String MMBillingId;
	/**
	 * Price and both amounts are kept as raw strings, so formatting and numeric conversion are up
	 * to the caller.
	 */
	private String price;
	private String amount;
	private String amount_string;
	private String normal_discount;
	private String name;
	/**
	 * Defaults apply until a setter overrides them, so an unconfigured point reports billing
	 * "MIGUNATIVE" and props type "NORMAL".
	 */
	private String billing = "MIGUNATIVE";
	private String propsType = "NORMAL";
	
	/**
	 * Defaults to false, so a point is disabled unless setEnabled(true) is called.
	 */
	private boolean enabled;
	//these variables are used to know if messages should be shown in log in console - after first time they won't be logged.
	private boolean getPriceForBillingIndexErrorShown;
	private boolean isBillingIndexEnabledErrorShown;
	private boolean getAmountForBillingIndexErrorShown;
	private boolean getAmountStringForBillingIndexErrorShown;

	public String getPropsType() {
		return propsType;
	}

	public void setPropsType(String propsType) {
		this.propsType = propsType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getChinaMobileBillingId() {
		return ChinaMobileBillingId;
	}

	public void setChinaMobileBillingId(String chinaMobileBillingId) {
		ChinaMobileBillingId = chinaMobileBillingId;
	}

	public String getChinaUnicomBillingId() {
		return ChinaUnicomBillingId;
	}

	public void setMMBillingId(String mMBillingId) {
		MMBillingId = mMBillingId;
	}

	public String getMMBillingId() {
		return MMBillingId;
	}

	public void setChinaUnicomBillingId(String chinaUnicomBillingId) {
		ChinaUnicomBillingId = chinaUnicomBillingId;
	}

	public String getChinaTelecomBillingId() {
		return ChinaTelecomBillingId;
	}

	public void setChinaTelecomBillingId(String chinaTelecomBillingId) {
		ChinaTelecomBillingId = chinaTelecomBillingId;
	}

	public String getBaiduBillingId() {
		return BaiduBillingId;
	}

	public void setBaiduBillingId(String baiduBillingId) {
		BaiduBillingId = baiduBillingId;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getAmount_string() {
		return amount_string;
	}

	public void setAmount_string(String amount_string) {
		this.amount_string = amount_string;
	}

	public String getNormal_discount() {
		return normal_discount;
	}

	public void setNormal_discount(String normal_discount) {
		this.normal_discount = normal_discount;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getBilling() {
		return billing;
	}

	public void setBilling(String billing) {
		this.billing = billing;
	}

	@Override
	public String toString() {
		// Includes the four latch flags, so the output shows which one-time messages have already
		// been consumed.
		return "BillingPoint{" +
				"ChinaMobileBillingId='" + ChinaMobileBillingId + '\'' +
				", ChinaUnicomBillingId='" + ChinaUnicomBillingId + '\'' +
				", ChinaTelecomBillingId='" + ChinaTelecomBillingId + '\'' +
				", BaiduBillingId='" + BaiduBillingId + '\'' +
				", MMBillingId='" + MMBillingId + '\'' +
				", price='" + price + '\'' +
				", amount='" + amount + '\'' +
				", amount_string='" + amount_string + '\'' +
				", normal_discount='" + normal_discount + '\'' +
				", name='" + name + '\'' +
				", billing='" + billing + '\'' +
				", propsType='" + propsType + '\'' +
				", enabled=" + enabled +
				", getPriceForBillingIndexErrorShown=" + getPriceForBillingIndexErrorShown +
				", isBillingIndexEnabledErrorShown=" + isBillingIndexEnabledErrorShown +
				", getAmountForBillingIndexErrorShown=" + getAmountForBillingIndexErrorShown +
				", getAmountStringForBillingIndexErrorShown=" + getAmountStringForBillingIndexErrorShown +
				'}';
	}

	/**
	 * This is a test-and-set, not a plain getter. The first call returns false and sets the flag;
	 * every later call returns true. For example, calls in sequence give false, true, true.
	 * Calling it only to inspect the state uses up the single "not yet shown" answer.
	 */
	public boolean isGetPriceForBillingIndexErrorShown() {
		if(getPriceForBillingIndexErrorShown) {
			return true;
		} else {
			getPriceForBillingIndexErrorShown = true;
			return false;
		}
	}
	
	/**
	 * Same test-and-set latch as above, for the enabled-check message.
	 */
	public boolean isIsBillingIndexEnabledErrorShown() {
		if(isBillingIndexEnabledErrorShown) {
			return true;
		} else {
			isBillingIndexEnabledErrorShown = true;
			return false;
		}
	}
	
	/**
	 * Same test-and-set latch, for the amount lookup message.
	 */
	public boolean isGetAmountForBillingIndexErrorShown() {
		if(getAmountForBillingIndexErrorShown) {
			return true;
		} else {
			getAmountForBillingIndexErrorShown = true;
			return false;
		}
	}
	
	/**
	 * Same test-and-set latch, for the amount-string lookup message.
	 */
	public boolean isGetAmountStringForBillingIndexErrorShown() {
		if(getAmountStringForBillingIndexErrorShown) {
			return true;
		} else {
			getAmountStringForBillingIndexErrorShown = true;
			return false;
		}
	}
}
