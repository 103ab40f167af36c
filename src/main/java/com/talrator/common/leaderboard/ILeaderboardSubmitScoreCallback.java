/*
 * Callback pair for score submission: a start hook and a coded result.
 */
package com.talrator.common.leaderboard;

public interface ILeaderboardSubmitScoreCallback {
	void onScoreSubmit();

	void onScoreSubmitResultReceived(int resultCode, String message);
}
