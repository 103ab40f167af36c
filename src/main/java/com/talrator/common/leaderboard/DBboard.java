/*
 * Keeps leaderboard state in a local SQLite database with three tables. results holds every score
 * the player posted, boards holds one rank row per board, and top10 holds each board's ranked
 * entries. insertGlobalResultData replaces a board's rows in boards and top10 together and stamps
 * fetch times into shared preferences, so setActivity must be called before it. The readers
 * rebuild LeaderboardObj values by pairing each boards row with its top10 rows, and the score
 * checks take the player's maximum from results.
 */
package com.talrator.common.leaderboard;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrator.common.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The local leaderboard database: the player's own results, and the boards last fetched from the
 * server (top 10 and the player's rank).
 */
class DBboard extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "mysdk_leaderboard.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Set only through setActivity; insertGlobalResultData opens the app's shared preferences
	 * through it.
	 */
	private Activity activity;

	DBboard(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// results has no key, so each insertResult adds a row and the best score is found with MAX
		// rather than by overwriting.
		db.execSQL("CREATE TABLE results (leaderboardid TEXT, playerid TEXT, score INTEGER, time INTEGER, name TEXT)");
		// leaderboardid is the primary key, one rank row per board, which is why
		// insertGlobalResultData deletes before it inserts.
		db.execSQL("CREATE TABLE boards (leaderboardid TEXT PRIMARY KEY, rank INTEGER, rankstr TEXT, score INTEGER)");
		db.execSQL("CREATE TABLE top10 (leaderboardid TEXT, position INTEGER, playerid TEXT, score INTEGER, name TEXT, currentplayer INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	void setActivity(Activity activity) {
		this.activity = activity;
	}

	LeaderboardData.LeaderboardObj[] getGlobalResults() {
		return readBoards("SELECT leaderboardid, rank, rankstr, score FROM boards ORDER BY leaderboardid", new String[0]);
	}

	LeaderboardData.LeaderboardObj[] getGlobalResults(String leaderboardid) {
		return readBoards("SELECT leaderboardid, rank, rankstr, score FROM boards WHERE leaderboardid = ?", new String[] { leaderboardid });
	}

	/**
	 * For each boards row a second query on the same database reads that board's top10 rows; no
	 * matching rows give an empty array, never null.
	 */
	private LeaderboardData.LeaderboardObj[] readBoards(String sql, String[] args) {
		SQLiteDatabase db = getReadableDatabase();
		List<LeaderboardData.LeaderboardObj> boards = new ArrayList<LeaderboardData.LeaderboardObj>();
		try (Cursor cursor = db.rawQuery(sql, args)) {
			while (cursor.moveToNext()) {
				LeaderboardData.LeaderboardObj board = new LeaderboardData.LeaderboardObj();
				board.setLeaderboardid(cursor.getString(0));
				LeaderboardData.Rank rank = new LeaderboardData.Rank();
				rank.setRank(cursor.getInt(1));
				rank.setRankstr(cursor.getString(2));
				rank.setScore(cursor.getInt(3));
				board.setRank(rank);
				board.setTop10(readTop10(db, board.getLeaderboardid()));
				boards.add(board);
			}
		}
		return boards.toArray(new LeaderboardData.LeaderboardObj[0]);
	}

	private LeaderboardData.Score[] readTop10(SQLiteDatabase db, String leaderboardid) {
		List<LeaderboardData.Score> scores = new ArrayList<LeaderboardData.Score>();
		try (Cursor cursor = db.rawQuery("SELECT playerid, position, score, name, currentplayer FROM top10 WHERE leaderboardid = ? ORDER BY position",
				new String[] { leaderboardid })) {
			while (cursor.moveToNext()) {
				LeaderboardData.Score score = new LeaderboardData.Score();
				score.setPlayerid(cursor.getString(0));
				score.setPosition(cursor.getInt(1));
				score.setScore(cursor.getInt(2));
				score.setName(cursor.getString(3));
				// Stored as 1 or 0 by insertGlobalResultData.
				score.setCurrentPlayer(cursor.getInt(4) == 1);
				scores.add(score);
			}
		}
		return scores.toArray(new LeaderboardData.Score[0]);
	}

	/**
	 * Replaces the stored boards with the fetched ones and records when each, and the whole set,
	 * was fetched (seconds), where Leaderboard reads it.
	 */
	void insertGlobalResultData(LeaderboardData.LeaderboardObj[] boards, String playerid) {
		// Seconds since the epoch; one value stamps every board of this call and the whole set.
		long now = System.currentTimeMillis() / 1000;
		SharedPreferences.Editor fetched = activity.getSharedPreferences("com.talrator." + Settings.Instance.getAppID(), Context.MODE_PRIVATE).edit();
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (LeaderboardData.LeaderboardObj board : boards) {
				String[] id = new String[] { board.getLeaderboardid() };
				// Deleting first leaves exactly one boards row and drops stale top10 rows; without
				// it the primary key would make the insert of an already stored board fail.
				db.delete("boards", "leaderboardid = ?", id);
				db.delete("top10", "leaderboardid = ?", id);
				ContentValues values = new ContentValues();
				values.put("leaderboardid", board.getLeaderboardid());
				// With no rank the row keeps only its id, and rank, rankstr and score stay NULL.
				if (board.getRank() != null) {
					values.put("rank", board.getRank().getRank());
					values.put("rankstr", board.getRank().getRankstr());
					values.put("score", board.getRank().getScore());
				}
				db.insert("boards", null, values);
				for (LeaderboardData.Score score : board.getTop10()) {
					ContentValues row = new ContentValues();
					row.put("leaderboardid", board.getLeaderboardid());
					row.put("position", score.getPosition());
					row.put("playerid", score.getPlayerid());
					row.put("score", score.getScore());
					row.put("name", score.getName());
					// The entry whose player id equals the given one is marked current; playerid
					// must not be null.
					row.put("currentplayer", playerid.equals(score.getPlayerid()) ? 1 : 0);
					db.insert("top10", null, row);
				}
				// One key per board, e.g. leaderboard_data_fetched_level1 for board level1.
				fetched.putLong("leaderboard_data_fetched_" + board.getLeaderboardid(), now);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Reached only when the loop threw nothing, so the times are written after the boards were
		// committed; an empty array still stamps the whole-set key.
		fetched.putLong("leaderboard_data_fetched_", now).commit();
	}

	/**
	 * The boards that are stored: fetched ones and those with the player's own results.
	 */
	String[] getLocalLeaderboardNames() {
		List<String> names = new ArrayList<String>();
		// UNION drops duplicate ids, so a board that was both fetched and played appears once,
		// sorted by id.
		try (Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT leaderboardid FROM boards UNION SELECT leaderboardid FROM results ORDER BY leaderboardid", new String[0])) {
			while (cursor.moveToNext()) {
				names.add(cursor.getString(0));
			}
		}
		return names.toArray(new String[0]);
	}

	/**
	 * The player's best score on the board, 0 without one.
	 */
	int getTopResult(String leaderboardid, String playerid) {
		Integer best = getBestScore(leaderboardid, playerid);
		return best == null ? 0 : best;
	}

	/**
	 * True when the player has no result on the board yet or the score beats the best one.
	 */
	boolean isBetterResult(String leaderboardid, int score, String playerid) {
		Integer best = getBestScore(leaderboardid, playerid);
		// A tie is not better: with best 500, a score of 500 gives false and 501 gives true.
		return best == null || score > best;
	}

	private Integer getBestScore(String leaderboardid, String playerid) {
		try (Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT MAX(score) FROM results WHERE leaderboardid = ? AND playerid = ?", new String[] { leaderboardid, playerid })) {
			// MAX over no rows still returns one row holding NULL, which becomes null here rather
			// than 0.
			return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) : null;
		}
	}

	void insertResult(String leaderboardid, String playerid, int score, long time, String name) {
		ContentValues values = new ContentValues();
		values.put("leaderboardid", leaderboardid);
		values.put("playerid", playerid);
		values.put("score", score);
		values.put("time", time);
		values.put("name", name);
		// Appends a row every time, whatever the score; getBestScore's MAX picks out the best.
		getWritableDatabase().insert("results", null, values);
	}
}
