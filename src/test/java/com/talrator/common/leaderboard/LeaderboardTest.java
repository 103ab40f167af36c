/*
 * Runs Leaderboard against the local SdkServer: login, loading all boards or one, submitting
 * scores, and the offline and unauthorised paths. Answers collects the codes of one call as "code
 * message" strings, and first() waits for the earliest one by idling the main looper. Data is
 * seeded straight into the server's score map and read back from Leaderboard and its local
 * database. Clearing the active network makes every call answer from the device alone.
 */
package com.talrator.common.leaderboard;

import static com.talrator.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talrator.TestSupport;
import com.talrator.common.Settings;
import com.talrator.standin.SdkServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

	/** The answers that one call gives the game. */
	private static class Answers implements ILeaderboardLoginSessionCallback, ILeaderboardLoadDataCallback,
			ILeaderboardSubmitScoreCallback {
		/**
		 * Filled by the callbacks and read on the test thread after waitFor has idled the looper.
		 */
		final List<String> results = new ArrayList<String>();

		public void onSessionLogin() {}

		public void onLoadLeaderboardData() {}

		public void onScoreSubmit() {}

		public void onSessionLoginResultReceived(int code, String message) {
			results.add(code + " " + message);
		}

		public void onLoadLeaderboardDataResultReceived(int code, String message) {
			results.add(code + " " + message);
		}

		public void onScoreSubmitResultReceived(int code, String message) {
			results.add(code + " " + message);
		}

		/** The first answer, once it has come. */
		String first() throws InterruptedException {
			waitFor(() -> !results.isEmpty());
			return results.get(0);
		}
	}

	private SdkServer server;
	private Activity game;
	private Leaderboard leaderboard;
	/**
	 * The default active network, saved so that online(true) can restore it after it was cleared.
	 */
	private NetworkInfo network;

	@Before
	public void startGame() throws Exception {
		server = TestSupport.server();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		leaderboard = new Leaderboard(game);
		network = game.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
	}

	private void online(boolean online) {
		shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online ? network : null);
	}

	private String login() throws InterruptedException {
		Answers answers = new Answers();
		leaderboard.loginSession(game, answers);
		return answers.first();
	}

	private String load(String board) throws InterruptedException {
		Answers answers = new Answers();
		if (board == null) {
			leaderboard.loadLeaderboardData(game, answers);
		} else {
			leaderboard.loadLeaderboardData(game, board, answers);
		}
		return answers.first();
	}

	private String submit(String board, int score) throws InterruptedException {
		Answers answers = new Answers();
		leaderboard.submitScore(game, board, score, "Me", answers);
		return answers.first();
	}

	private void seed(String board, String player, int score, String name) {
		// A board's map is created on first use; seeding the same player again replaces the entry.
		server.scores.computeIfAbsent(board, k -> new ConcurrentHashMap<String, SdkServer.Entry>()).put(player, new SdkServer.Entry(score, name));
	}

	@Test
	public void loginStartsASessionOnce() throws Exception {
		assertEquals("0 Login success", login());
		// The player id is the installation id, and the server maps the new session to it.
		assertEquals(Settings.Instance.getInstallationID(), leaderboard.getPlayerId());
		assertEquals(leaderboard.getPlayerId(), server.sessions.get(leaderboard.getSessionId()));
		// A second login without a reset answers with code 3.
		assertEquals("3 Already logged in", login());
	}

	@Test
	public void allBoardsComeFromTheServerThenFromTheLocalDatabase() throws Exception {
		seed("level1", "ann", 500, "Ann");
		seed("level2", "bob", 300, "Bob");
		login();
		assertEquals("0 Load success", load(null));
		assertEquals("Ann", leaderboard.getGlobalLeaderboard("level1")[0].getName());
		assertEquals(2, leaderboard.getLeaderboardData(game).getLeaderboards().length);
		assertArrayEquals(new String[] { "level1", "level2" }, leaderboard.getLocalLeaderboardNames());

		seed("level1", "cid", 900, "Cid");
		// The fetch times stored by the first load make the next loads, of all boards or of one,
		// answer from the database, so Cid's 900 is not seen and the top stays 500.
		assertEquals("0 Load success. Loaded from local database.", load(null));
		assertEquals("0 Load success. Loaded from local database.", load("level1"));
		assertEquals(500, leaderboard.getGlobalLeaderboard("level1")[0].getScore());
	}

	@Test
	public void oneBoardComesFromTheServer() throws Exception {
		seed("level1", "ann", 500, "Ann");
		seed("level2", "bob", 300, "Bob");
		// Only level2 is requested from the server, so one board is held afterwards and level1,
		// never fetched, has an empty global list.
		leaderboard.getLeaderboardData(game).setLeaderboard("level2", new LeaderboardData.LeaderboardObj());
		login();
		assertEquals("0 Load success", load("level2"));
		assertEquals(1, leaderboard.getLeaderboardData(game).getLeaderboards().length);
		assertEquals("Bob", leaderboard.getLeaderboardData(game, "level2").getTop10()[0].getName());
		assertEquals(0, leaderboard.getGlobalLeaderboard("level1").length);
	}

	@Test
	public void betterScoreIsSentAndWorseIsRefused() throws Exception {
		seed("level1", "ann", 500, "Ann");
		login();
		assertEquals("0 Score submit success", submit("level1", 800));
		assertEquals(800, server.scores.get("level1").get(leaderboard.getPlayerId()).score);
		// 700 does not beat the stored 800, so code 5 comes back.
		assertEquals("5 Personal record not broken", submit("level1", 700));

		load("level1");
		LeaderboardData.LeaderboardObj board = leaderboard.getLeaderboardData(game, "level1");
		// The player's 800 sits first and is marked current, above Ann's 500, and the player's
		// rank is 1.
		assertTrue(board.getTop10()[0].isCurrentPlayer());
		assertFalse(board.getTop10()[1].isCurrentPlayer());
		assertEquals(1, board.getRank().getRank());
	}

	@Test
	public void scoreWithoutSessionIsRefusedAndNotKept() throws Exception {
		// Without a session the answer is code 4 and the score is not kept, so the same 100 is
		// accepted after login.
		assertEquals("4 Not logged in", submit("level1", 100));
		login();
		assertEquals("0 Score submit success", submit("level1", 100));
	}

	@Test
	public void offlineLoginLoadAndSubmitUseTheDevice() throws Exception {
		online(false);
		assertEquals("0 No internet connection", login());
		// An offline login gives the marker session not_connected instead of failing.
		assertEquals("not_connected", leaderboard.getSessionId());
		assertEquals("0 Load success", load(null));
		assertEquals(0, leaderboard.getLeaderboardData(game).getLeaderboards().length);
		assertEquals("0 No internet connection", submit("level1", 100));
		// The offline score stays on the device: its board shows locally and the server holds no
		// scores.
		assertArrayEquals(new String[] { "level1" }, leaderboard.getLocalLeaderboardNames());
		assertTrue(server.scores.isEmpty());

		online(true);
		Answers answers = new Answers();
		// Loading once back online replaces not_connected with a real session and still answers
		// only once.
		leaderboard.loadLeaderboardData(game, answers);
		assertEquals("0 Load success", answers.first());
		assertNotEquals("not_connected", leaderboard.getSessionId());
		assertEquals(1, answers.results.size());
	}

	@Test
	public void unauthorisedAnswerResetsTheSession() throws Exception {
		login();
		server.sessions.clear();
		// With the server's sessions cleared the call gets 401, which answers code 7 and empties
		// the session id.
		assertEquals("7 Session id not valid", submit("level1", 100));
		assertEquals("", leaderboard.getSessionId());

		login();
		server.sessions.clear();
		assertEquals("7 Session id not valid", load(null));
		assertEquals("", leaderboard.getSessionId());
	}
}
