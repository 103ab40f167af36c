/*
 * Moves a game's leaderboards between a remote server and a local DBboard store through three
 * asynchronous operations: session login, board loading and score submission. All three share one
 * LeaderboardData instance that carries the game id, the installation-based player id, the session
 * id and the boards currently shown. Each operation first calls its callback's start method and
 * then reports one of the result codes below with a message. Loading logs in first and retries
 * when the stored session id is the not_connected marker. Submitting needs a non-empty session id
 * and only reaches the server after the local store accepts the score as better.
 */
package com.talrator.common.leaderboard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.talrator.common.ExceptionHandler;
import com.talrator.common.Log;
import com.talrator.common.MyPhoneInfo;
import com.talrator.common.Settings;

import java.util.Calendar;

public class Leaderboard {

	/**
	 * Result codes handed to the callbacks. SUCCESS_CODE is also reported for offline outcomes,
	 * such as a login or a submit without internet, so callers must read the message to tell those
	 * apart.
	 */
	public static final int SUCCESS_CODE = 0;
	/**
	 * Reported whenever an exception is thrown while preparing or starting a request, not only for
	 * malformed JSON.
	 */
	public static final int ERROR_CODE_INVALID_JSON = 1;
	public static final int ERROR_CODE_INVALID_NAME = 2;
	public static final int ERROR_CODE_ALREADY_LOGGED_IN = 3;
	public static final int ERROR_CODE_NOT_LOGGED_IN = 4;
	public static final int ERROR_CODE_PERSONAL_RECORD_NOT_BROKEN = 5;
	public static final int ERROR_CODE_SERVER_NOT_AVAILABLE = 6;
	public static final int ERROR_CODE_SESSION_ID_NOT_VALID = 7;
	public static final int ERROR_CODE_NO_CONNECTION = 8;

	/**
	 * The most recent Activity passed to any public call. getFetchedDateTime reads
	 * SharedPreferences through it.
	 */
	private Activity activity;

	/**
	 * Shared state for every request: the ids put into each JSON body and the boards last loaded.
	 */
	private LeaderboardData leaderboard = null;
	/**
	 * Session id marker set by loginSession when offline. loadLeaderboardDataActual reads it as a
	 * cue to log in once a connection exists, while submitScore accepts it as a non-empty session
	 * id.
	 */
	private final String NOT_CONNECTED = "not_connected";

	private DBboard local;

	/**
	 * The session id is left null here, so submitScore reports ERROR_CODE_NOT_LOGGED_IN until
	 * loginSession has stored one.
	 */
	public Leaderboard(Activity activity) {
		this.activity = activity;
		this.leaderboard = new LeaderboardData();
		this.local = new DBboard(activity.getApplicationContext());
		this.local.setActivity(activity);

		leaderboard.setGameid(Settings.Instance.getAppID());
		leaderboard.setPlayerid(Settings.Instance.getInstallationID());
	}

	public String getSessionId() {
		if (leaderboard == null)
			return "";

		return leaderboard.getSessionid();
	}

	public String getPlayerId() {
		return leaderboard.getPlayerid();
	}

	public LeaderboardData getLeaderboardData(Activity activity) {
		this.activity = activity;
		return leaderboard;
	}

	/**
	 * Returns null when no boards are loaded or none has this id.
	 */
	public LeaderboardData.LeaderboardObj getLeaderboardData(Activity activity,
			String leaderboardid) {
		this.activity = activity;
		return leaderboard.getLeaderboard(leaderboardid);
	}

	public void loadLeaderboardData(Activity activity, ILeaderboardLoadDataCallback loadDataCallback) {
		this.loadLeaderboardDataActual(activity, null, loadDataCallback);
	}

	public void loadLeaderboardData(Activity activity, String leaderboardid,
			ILeaderboardLoadDataCallback loadDataCallback) {
		this.loadLeaderboardDataActual(activity, leaderboardid, loadDataCallback);
	}

	/**
	 * A null leaderboardid means all boards. The steps run in this order: offline serves the local
	 * copy; online with the offline marker logs in and reruns; otherwise the request body is
	 * built, and a fresh enough local copy is reused before any server fetch is made.
	 */
	private void loadLeaderboardDataActual(Activity activity, final String leaderboardid, final ILeaderboardLoadDataCallback loadDataCallback) {
		this.activity = activity;

		// Fires before any check, and fires again when the method reruns after a login.
		loadDataCallback.onLoadLeaderboardData();

		boolean noConnection = !MyPhoneInfo.hasInternetConnection(activity.getApplicationContext());

		if (noConnection) {
			Log.d("MySDK_Leaderboard", "No network connection, loading data from local database");

			LeaderboardData.LeaderboardObj[] localBoards;

			if (leaderboardid != null) {
				Log.d("MySDK_Leaderboard", "Certain board requested");
				localBoards = local.getGlobalResults(leaderboardid);
			} else {
				Log.d("MySDK_Leaderboard", "All boards requested");
				localBoards = local.getGlobalResults();
			}

			// Even an empty local result counts as success, so callers may get zero boards with
			// SUCCESS_CODE.
			leaderboard.setLeaderboards(localBoards);

			loadDataCallback.onLoadLeaderboardDataResultReceived(SUCCESS_CODE, "Load success");

			return;
		}

		// On a successful login this method reruns with the same arguments, and the request then
		// carries the new session id. On failure the login's code and message go straight to the
		// load callback.
		if (!noConnection && NOT_CONNECTED.equals(getSessionId())) {
			this.loginSession(activity, new ILeaderboardLoginSessionCallback() {

				@Override
				public void onSessionLoginResultReceived(int resultCode, String message) {
					if (resultCode == SUCCESS_CODE) {
						loadLeaderboardDataActual(activity, leaderboardid, loadDataCallback);
					} else {
						loadDataCallback.onLoadLeaderboardDataResultReceived(resultCode, message);
					}
				}

				@Override
				public void onSessionLogin() {
				}
			});
			return;
		}

		Log.i("MySDK_Leaderboard", "We have network connection and ready to fetch leaderboards from server.");

		try {
			DataConn connection = new DataConn() {
				@Override
				protected void onPostExecute(String result) {
					if (result == null) {
						loadDataCallback.onLoadLeaderboardDataResultReceived(
								ERROR_CODE_SERVER_NOT_AVAILABLE, "Server not available");
					} else if (result.equals("SERVER_NOT_AVAILABLE")) {
						loadDataCallback.onLoadLeaderboardDataResultReceived(
								ERROR_CODE_SERVER_NOT_AVAILABLE, "Server not available");
					} else if (result.equals("UNAUTHORIZED_401")) {
						// An empty id is not the marker, so later loads do not log in on their
						// own. loginSession treats the empty id as not logged in and requests a
						// new session.
						leaderboard.setSessionid(""); // Reset session id.
						loadDataCallback.onLoadLeaderboardDataResultReceived(
								ERROR_CODE_SESSION_ID_NOT_VALID, "Session id not valid");
					} else {
						Gson gson = new Gson();
						LeaderboardData data = gson.fromJson(result, LeaderboardData.class);

						LeaderboardData.LeaderboardObj[] boards = data.getLeaderboards();
						// Flags the entries whose player id equals this installation's id,
						// overwriting any server value, so the UI can highlight them.
						for (LeaderboardData.LeaderboardObj board : boards) {
							LeaderboardData.Score[] scores = board.getTop10();
							for (LeaderboardData.Score score : scores) {
								if (score.getPlayerid().equals(leaderboard.getPlayerid())) {
									score.setCurrentPlayer(true);
								} else {
									score.setCurrentPlayer(false);
								}
							}
						}

						Log.i("MySDK_Leaderboard", "Leaderboards loaded. \n" + result);
						// Server boards are written to the store first. The in-memory boards are
						// then reread for all boards, even when a single board was requested, so
						// callers always see the store's view.
						local.insertGlobalResultData(data.getLeaderboards(), leaderboard.getPlayerid());
						leaderboard.setLeaderboards(local.getGlobalResults());
						loadDataCallback.onLoadLeaderboardDataResultReceived(SUCCESS_CODE, "Load success");
					}
				}
			};

			String json;
			LeaderboardData.LeaderboardObj[] localBoards;

			if (leaderboardid != null) {
				Log.d("MySDK_Leaderboard", "Certain board requested");
				// The body is built by concatenation with the ids inserted as they are. Only this
				// branch adds leaderboardid, which limits the request to one board.
				json = "{\"gameid\": \"" + leaderboard.getGameid() + "\", \"playerid\": \""
					+ leaderboard.getPlayerid() + "\", \"sessionid\": \"" + leaderboard.getSessionid()
					+ "\", \"leaderboardid\": \"" + leaderboardid + "\"}";

				localBoards = local.getGlobalResults(leaderboardid);

			} else {
				Log.d("MySDK_Leaderboard", "Certain board requested");
				json = "{\"gameid\": \"" + leaderboard.getGameid() + "\", \"playerid\": \""
					+ leaderboard.getPlayerid() + "\", \"sessionid\": \"" + leaderboard.getSessionid()
					+ "\"}";

				localBoards = local.getGlobalResults();
			}

			// Reuse the local copy if it was fetched less than 150 seconds ago.
			if (localBoards.length > 0) {
				Calendar c = Calendar.getInstance();
				// Seconds since the epoch, matching the unit getFetchedDateTime is compared in.
				long currentTime = c.getTimeInMillis() / 1000;
				long fetchedTime;

				if (leaderboardid != null) {
					fetchedTime = getFetchedDateTime(leaderboardid);
				} else {
					// All boards share the empty suffix, so their timestamp key is
					// "leaderboard_data_fetched_".
					fetchedTime = getFetchedDateTime("");
				}

				Log.i("MySDK_Leaderboard", "Time now " + currentTime);
				Log.i("MySDK_Leaderboard", "Fetched time " + fetchedTime);

				// Example: fetched at 1000 and now 1100 gives 100, which is under 150, so the
				// local copy is used. A missing key reads as 0, so the board counts as stale and
				// is fetched.
				if (currentTime - fetchedTime < 150) {
					Log.i("MySDK_Leaderboard", "Leaderboards recent enough, loading from local.");

					leaderboard.setLeaderboards(localBoards);
					loadDataCallback.onLoadLeaderboardDataResultReceived(SUCCESS_CODE, 
							"Load success. Loaded from local database.");

					return;
				}
			}

			// The reply is handled in onPostExecute above, so the callback result does not come
			// from this call's return.
			connection.execute(new String[] { json, Settings.Instance.getLeaderboardFetchURL(), "true" });
		} catch (Exception e) {
			ExceptionHandler.HandleException(Leaderboard.class.getName(), "loadLeaderboardData", e, true);

			loadDataCallback.onLoadLeaderboardDataResultReceived(ERROR_CODE_INVALID_JSON, "Incorrect JSON");
		}
	}

	public String[] getLocalLeaderboardNames() {
		return local.getLocalLeaderboardNames();
	}

	/**
	 * Returns an empty array when nothing is loaded or the id is unknown, otherwise the board's
	 * stored top10 array.
	 */
	public LeaderboardData.Score[] getGlobalLeaderboard(String leaderboardid) {
		if (leaderboard == null) {
			return new LeaderboardData.Score[0];
		}

		if (leaderboard.getLeaderboard(leaderboardid) == null) {
			return new LeaderboardData.Score[0];
		}

		return leaderboard.getLeaderboard(leaderboardid).getTop10();
	}

	/**
	 * The steps run in this order: store the name, check the session, record locally if the score
	 * is better, stop with success when offline, then send to the server. The name is stored even
	 * when the score is later rejected.
	 */
	public void submitScore(Activity activity, String leaderboardid, int score, 
			String playerName, final ILeaderboardSubmitScoreCallback scoreCallback) {
		this.activity = activity;

		scoreCallback.onScoreSubmit();

		leaderboard.setPlayerName(playerName);

		// The not_connected marker passes this check, so a session from an offline login still
		// reaches the local insert.
		if(getSessionId() == null || getSessionId().isEmpty()) {
			scoreCallback.onScoreSubmitResultReceived(ERROR_CODE_NOT_LOGGED_IN, "Not logged in");
			return;
		}

		// compareLastResult already writes the score to the local store, so an offline submit
		// keeps the score and reports SUCCESS_CODE.
		if (compareLastResult(leaderboardid, score, playerName)) {
			boolean noConnection = !MyPhoneInfo.hasInternetConnection(activity.getApplicationContext());

			if (noConnection) {
				Log.d("MySDK_Leaderboard", "No network connection, saving to local database only");
				scoreCallback.onScoreSubmitResultReceived(SUCCESS_CODE, "No internet connection");
				return;
			}

			try {
				DataConn connection = new DataConn() {
					@Override
					protected void onPostExecute(String result) {
						if (result == null) {
							scoreCallback.onScoreSubmitResultReceived(
									ERROR_CODE_SERVER_NOT_AVAILABLE, "Server not available");
						} else if (result.equals("SERVER_NOT_AVAILABLE")) {
							scoreCallback.onScoreSubmitResultReceived(ERROR_CODE_SERVER_NOT_AVAILABLE, 
									"Server not available");
						} else if (result.equals("UNAUTHORIZED_401")) {
							// Only the session is cleared; the score inserted locally stays.
							leaderboard.setSessionid("");
							scoreCallback.onScoreSubmitResultReceived(ERROR_CODE_SESSION_ID_NOT_VALID, 
									"Session id not valid");
							return;
						} else {
							// The server reply text is not parsed. The boards are reloaded from
							// the local store instead.
							LeaderboardData.LeaderboardObj[] boards = local.getGlobalResults();
							leaderboard.setLeaderboards(boards);
							scoreCallback.onScoreSubmitResultReceived(SUCCESS_CODE, "Score submit success");
						}

					}
				};

				// Sends the store's top result for this player, not the score argument.
				int topResult = local.getTopResult(leaderboardid, leaderboard.getPlayerid());

				// Only the name goes through Gson, which quotes and escapes it. A null name
				// becomes the string "null" through String.valueOf.
				final String json = "{\"gameid\": \"" + leaderboard.getGameid() + "\", \"playerid\": \""
						+ leaderboard.getPlayerid() + "\", \"sessionid\": \"" + leaderboard.getSessionid()
						+ "\", \"leaderboardid\": \"" + leaderboardid + "\", \"score\": \"" 
						+ topResult + "\", \"name\": " + new Gson().toJson(String.valueOf(playerName)) + "}";

				connection.execute(new String[] { json, Settings.Instance.getLeaderboardScoreURL(), "true" });
			} catch (Exception e) {
				ExceptionHandler.HandleException(Leaderboard.class.getName(), "submitScore", e, true);

				scoreCallback.onScoreSubmitResultReceived(ERROR_CODE_INVALID_JSON, "Incorrect JSON");
			}
		} else {
			scoreCallback.onScoreSubmitResultReceived(ERROR_CODE_PERSONAL_RECORD_NOT_BROKEN, 
					"Personal record not broken");
		}
	}

	/**
	 * Returns true only when the store reports a better result for this player. In that case it
	 * also inserts the result, stamped with the current time in seconds.
	 */
	private boolean compareLastResult(String leaderboardid, int score, String playerName) {

		boolean isBetter = local.isBetterResult(leaderboardid, score, getPlayerId());

		if (isBetter) {
			Calendar c = Calendar.getInstance();
			long time = c.getTimeInMillis() / 1000;
			local.insertResult(leaderboardid, getPlayerId(), score, time, playerName);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A null, empty or marker session id leads to a server request; any other id returns
	 * ERROR_CODE_ALREADY_LOGGED_IN without a request.
	 */
	public void loginSession(Activity activity, final ILeaderboardLoginSessionCallback sessionCallback) {
		this.activity = activity;

		sessionCallback.onSessionLogin();

		boolean noConnection = !MyPhoneInfo.hasInternetConnection(activity.getApplicationContext());

		if (noConnection) {
			Log.d("MySDK_Leaderboard", "No network connection");
			// Setting the marker lets a later load log in by itself once a connection exists.
			leaderboard.setSessionid(NOT_CONNECTED);
			sessionCallback.onSessionLoginResultReceived(SUCCESS_CODE, "No internet connection");
			return;
		}

		if (leaderboard.getSessionid() != null && !leaderboard.getSessionid().isEmpty() 
				&& !leaderboard.getSessionid().equals(NOT_CONNECTED)) {
			sessionCallback.onSessionLoginResultReceived(
					ERROR_CODE_ALREADY_LOGGED_IN, "Already logged in");
			return;
		}

		try {
			DataConn connection = new DataConn() {
				@Override
				protected void onPostExecute(String result) {
					Log.i("MySDK_Leaderboard", "Leaderboard Login Session Result is '" + result + "'");

					if (result == null) {
						sessionCallback.onSessionLoginResultReceived(ERROR_CODE_SERVER_NOT_AVAILABLE, 
								"Server not available");
					} else if (result.equals("SERVER_NOT_AVAILABLE")) {
						sessionCallback.onSessionLoginResultReceived(ERROR_CODE_SERVER_NOT_AVAILABLE, 
								"Server not available");
					} else {
						Gson gson = new Gson();
						// Only the sessionid field of the reply is used; any other fields are
						// ignored.
						LeaderboardData data = gson.fromJson(result, LeaderboardData.class);

						Log.i("MySDK_Leaderboard", "Leaderboard sessionID is " + data.getSessionid());
						leaderboard.setSessionid(data.getSessionid());

						sessionCallback.onSessionLoginResultReceived(SUCCESS_CODE, "Login success");
					}
				}
			};

			// Login sends only the game and player ids.
			final String json = "{\"gameid\": \"" + leaderboard.getGameid() + "\", \"playerid\": \""
					+ leaderboard.getPlayerid() + "\"}";

			connection.execute(new String[] { json, Settings.Instance.getLeaderboardSessionURL(), "true" });
		} catch (Exception e) {
			ExceptionHandler.HandleException(Leaderboard.class.getName(), "loginSession", e, true);

			sessionCallback.onSessionLoginResultReceived(ERROR_CODE_INVALID_JSON, "Incorrect JSON");
		}
	}

	/**
	 * Reads from a preferences file named after the app id, with one key per board. Values are
	 * compared against seconds, so they are expected in seconds, and 0 is returned when the key is
	 * absent.
	 */
	private long getFetchedDateTime(String board) {
		Log.i("MySDK_Leaderboard", "On getFetchedDateTime(). Board: " + board);
		SharedPreferences settings = activity.getSharedPreferences("com.talrator."
				+ Settings.Instance.getAppID(), Context.MODE_PRIVATE);
		return settings.getLong("leaderboard_data_fetched_" + board, 0);
	}
}
