/*
 * TalraTorExitCallback calls one of these for each choice.
 */
package com.talrator.billing;

/**
 * The game's answer to the player's choice in an exit dialog.
 */
public interface ITalraTorExitCallbackListener {
	void onConfirmExit();

	void onCancelExit();
}
