/*
 * Callback pair for loading leaderboard data: a start hook and a coded result.
 */
package com.talrator.common.leaderboard;

public interface ILeaderboardLoadDataCallback {
	void onLoadLeaderboardData();

	void onLoadLeaderboardDataResultReceived(int resultCode, String message);
}
