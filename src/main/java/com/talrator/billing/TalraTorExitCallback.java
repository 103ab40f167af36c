/*
 * Holds one listener for its lifetime; the launch methods call it directly, so a null listener
 * makes them throw NullPointerException.
 */
package com.talrator.billing;

/**
 * Carries the game's exit listener to the channel's exit dialog.
 */
public class TalraTorExitCallback {

	private final ITalraTorExitCallbackListener listener;

	public TalraTorExitCallback(ITalraTorExitCallbackListener listener) {
		this.listener = listener;
	}

	public ITalraTorExitCallbackListener getTalraTorCallback() {
		return listener;
	}

	public void launchOnConfirmExit() {
		listener.onConfirmExit();
	}

	public void launchOnCancelExit() {
		listener.onCancelExit();
	}
}
