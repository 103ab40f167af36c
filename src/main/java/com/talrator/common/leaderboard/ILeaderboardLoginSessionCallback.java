/*
 * Callback pair for session login: a start hook and a coded result.
 */
package com.talrator.common.leaderboard;

public interface ILeaderboardLoginSessionCallback {
	void onSessionLogin();

	void onSessionLoginResultReceived(int resultCode, String message);
}
