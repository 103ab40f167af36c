/*
 * Callbacks for a rewarded video's start, completion with rewards, cancellation and error.
 */
package com.talrator.advertising;

public interface RewardedVideoAdListener {
	void onStarted();

	void onComplete(Reward[] rewards);

	void onCancel();

	void onError(int errorCode, String errorMessage);
}
