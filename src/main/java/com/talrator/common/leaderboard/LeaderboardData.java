/*
 * Gson-mapped data model for the leaderboard exchange. The outer object holds the game, player and
 * session ids, a player name and an array of boards. Each board has an id, its top scores and a
 * rank entry. Leaderboard keeps one instance as shared state and parses server replies into new
 * instances. Lookups by board id scan the array in order and use the first match.
 */
package com.talrator.common.leaderboard;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class LeaderboardData {

	@SerializedName("gameid")
	private String gameid;

	@SerializedName("playerid")
	private String playerid;
	
	@SerializedName("playerName")
	private String playerName;

	@SerializedName("sessionid")
	private String sessionid;

	@SerializedName("leaderboards")
	private LeaderboardObj[] leaderboards = null;

	public String getGameid() {
		return gameid;
	}

	public void setGameid(String gameid) {
		this.gameid = gameid;
	}

	public String getPlayerid() {
		return playerid;
	}

	public void setPlayerid(String playerid) {
		this.playerid = playerid;
	}
	
	public String getPlayerName() {
		return playerName;
	}

	/**
	 * Always returns 0; the value carries no status.
	 */
	public int setPlayerName(String name) {
		this.playerName = name;
		return 0;
	}
	
	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	/**
	 * Uses equals on each stored id, so matching is case-sensitive and a null argument never
	 * matches. Returns null when no array is set.
	 */
	public LeaderboardObj getLeaderboard(String leaderboardid) {
		if (leaderboards == null)
			return null;

		for (int i = 0; i < leaderboards.length; i++) {
			if (leaderboards[i].getLeaderboardid().equals(leaderboardid)) {
				return leaderboards[i];
			}
		}
		return null;
	}

	/**
	 * Only replaces an existing entry. An unknown id or a missing array is ignored, and nothing is
	 * ever appended.
	 */
	public void setLeaderboard(String leaderboardid, LeaderboardObj leaderboard) {
		if (leaderboards == null)
			return;

		for (int i = 0; i < leaderboards.length; i++) {
			if (leaderboards[i].getLeaderboardid().equals(leaderboardid)) {
				leaderboards[i] = leaderboard;
				return;
			}
		}
	}

	public LeaderboardObj[] getLeaderboards() {
		return leaderboards;
	}

	public void setLeaderboards(LeaderboardObj[] leaderboards) {
		this.leaderboards = leaderboards;
	}

	/**
	 * A player's placing on a board. rank is numeric and rankstr is its text form.
	 */
	public static class Rank {
		@SerializedName("message")
		private String message;

		@SerializedName("rank")
		private int rank;

		@SerializedName("rankstr")
		private String rankstr;

		@SerializedName("score")
		private int score;

		public String getMessage() {
			return message;
		}

		public int getScore() {
			return score;
		}

		public void setScore(int score) {
			this.score = score;
		}

		public int getRank() {
			return rank;
		}

		public void setRank(int rank) {
			this.rank = rank;
		}

		public String getRankstr() {
			return rankstr;
		}

		public void setRankstr(String rankstr) {
			this.rankstr = rankstr;
		}

		/**
		 * Writes rankstr under the "rank" key and leaves strings unquoted, so the output is text
		 * for logs, not parseable JSON.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("{\n");

			sb.append("\t\"message\": ");
			sb.append(message);
			sb.append(",\n");

			sb.append("\t\"rank\": ");
			sb.append(rankstr);
			sb.append(",\n");

			sb.append("\t\"score\": ");
			sb.append(score);
			sb.append("\n");

			sb.append("}");
			return sb.toString();
		}
	}

	public static class Score {

		@SerializedName("playerid")
		private String playerid;

		@SerializedName("position")
		private int position;

		@SerializedName("score")
		private int score;

		/**
		 * Leaderboard sets this on the client after parsing, by comparing player ids.
		 */
		@SerializedName("isCurrentPlayer")
		private boolean isCurrentPlayer;

		@SerializedName("name")
		private String name;

		public Score() {
		}

		public String getPlayerid() {
			return playerid;
		}

		public void setPlayerid(String playerid) {
			this.playerid = playerid;
		}

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		public int getScore() {
			return score;
		}

		public void setScore(int score) {
			this.score = score;
		}

		public boolean isCurrentPlayer() {
			return isCurrentPlayer;
		}

		public void setCurrentPlayer(boolean isCurrentPlayer) {
			this.isCurrentPlayer = isCurrentPlayer;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Like the other toString methods here, the output is log text with unquoted strings.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("{\n");

			sb.append("\t\"playerid\": ");
			sb.append(playerid);
			sb.append(",\n");

			sb.append("\t\"position\": ");
			sb.append(position);
			sb.append(",\n");

			sb.append("\t\"score\": ");
			sb.append(score);
			sb.append(",\n");

			sb.append("\t\"isCurrentPlayer\": ");
			sb.append(isCurrentPlayer);
			sb.append(",\n");

			sb.append("\t\"name\": ");
			sb.append(name);
			sb.append("\n");

			sb.append("}");
			return sb.toString();
		}
	}

	public static class LeaderboardObj {

		@SerializedName("leaderboardid")
		private String leaderboardid;

		@SerializedName("top10")
		private Score[] top10;

		@SerializedName("rank")
		private Rank rank;

		public String getLeaderboardid() {
			return leaderboardid;
		}

		public void setLeaderboardid(String leaderboardid) {
			this.leaderboardid = leaderboardid;
		}

		public Score[] getTop10() {
			return top10;
		}

		/**
		 * Keeps at most the first 10 entries in a copy, so 12 scores become the first 10. Gson
		 * fills fields directly and skips this setter, so parsed boards keep whatever length the
		 * server sent.
		 */
		public void setTop10(Score[] top10) {
			if (top10.length > 10) {
				this.top10 = Arrays.copyOfRange(top10, 0, 10);
			} else {
				this.top10 = Arrays.copyOfRange(top10, 0, top10.length);
			}
		}

		public Rank getRank() {
			return rank;
		}

		public void setRank(Rank rank) {
			this.rank = rank;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("{\n");

			sb.append("\t\"leaderboardid\": ");
			sb.append(leaderboardid);
			sb.append(",\n");

			sb.append("\t\"top10\": ");
			// Arrays.toString prints each entry through Score.toString.
			sb.append(Arrays.toString(top10));
			sb.append(",\n");

			sb.append("\t\"rank\": ");
			sb.append(rank);
			sb.append("\n");

			sb.append("}");
			return sb.toString();
		}
	}

}
