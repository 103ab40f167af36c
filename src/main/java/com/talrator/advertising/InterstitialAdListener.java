/*
 * Callbacks for an ad being prepared, shown, failing, closed or clicked.
 */
package com.talrator.advertising;

public interface InterstitialAdListener {
	void onPrepared();

	void onShown();

	void onError(String errorCode, String errorMessage);

	void onClosed();

	void onClicked();
}
