/*
 * Stand-in for the SDK's server (stubs/, not the real server): a small in-memory HTTP server on
 * this machine, at the port that the settings asset's URLs name. It keeps the billing-result and
 * receipt-update posts for the run to read, and serves the leaderboards: sessions, each board's
 * top 10 with the asking player's rank, and every player's best score.
 */
package com.talrator.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SdkServer {

	/** One player's best result on a board. */
	public static class Entry {
		public final int score;
		public final String name;

		public Entry(int score, String name) {
			this.score = score;
			this.name = name;
		}
	}

	private static SdkServer running;

	public final List<String> billingResults = new CopyOnWriteArrayList<String>();
	public final List<String> receiptUpdates = new CopyOnWriteArrayList<String>();
	/** Session id to player id. */
	public final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** Board id to player id to that player's best. */
	public final Map<String, Map<String, Entry>> scores = new ConcurrentHashMap<String, Map<String, Entry>>();

	private final Gson gson = new Gson();

	/**
	 * Starts the server at the port of the given URL of the settings, once per run.
	 */
	public static synchronized SdkServer start(String settingsUrl) throws IOException {
		if (running == null) {
			running = new SdkServer(URI.create(settingsUrl).getPort());
		}
		return running;
	}

	private SdkServer(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Forgets everything that was sent. */
	public void reset() {
		billingResults.clear();
		receiptUpdates.clear();
		sessions.clear();
		scores.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String answer = "{}";
		if (path.equals("/billing/result")) {
			billingResults.add(body);
		} else if (path.equals("/billing/receipt")) {
			receiptUpdates.add(body);
		} else if (path.startsWith("/leaderboard/")) {
			JsonObject request = JsonParser.parseString(body).getAsJsonObject();
			String player = request.get("playerid").getAsString();
			if (path.equals("/leaderboard/session")) {
				String session = UUID.randomUUID().toString();
				sessions.put(session, player);
				answer = "{\"sessionid\": \"" + session + "\"}";
			} else if (!player.equals(sessions.get(request.get("sessionid").getAsString()))) {
				status = 401;
			} else if (path.equals("/leaderboard/score")) {
				keepBest(request, player);
			} else if (path.equals("/leaderboard/fetch")) {
				answer = fetch(request.has("leaderboardid") ? request.get("leaderboardid").getAsString() : null, player);
			} else {
				status = 404;
			}
		} else {
			status = 404;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private void keepBest(JsonObject request, String player) {
		Map<String, Entry> board = scores.computeIfAbsent(request.get("leaderboardid").getAsString(), k -> new ConcurrentHashMap<String, Entry>());
		int score = Integer.parseInt(request.get("score").getAsString());
		Entry best = board.get(player);
		if (best == null || score > best.score) {
			board.put(player, new Entry(score, request.get("name").getAsString()));
		}
	}

	/** The board, or every board when boardId is null, ranked by score. */
	private String fetch(String boardId, String player) {
		List<Object> boards = new ArrayList<Object>();
		for (Map.Entry<String, Map<String, Entry>> board : scores.entrySet()) {
			if (boardId != null && !boardId.equals(board.getKey())) {
				continue;
			}
			List<Map.Entry<String, Entry>> ranked = new ArrayList<Map.Entry<String, Entry>>(board.getValue().entrySet());
			ranked.sort((a, b) -> b.getValue().score - a.getValue().score);
			List<Object> top10 = new ArrayList<Object>();
			Map<String, Object> rank = new LinkedHashMap<String, Object>();
			rank.put("message", "Not ranked");
			rank.put("rank", 0);
			rank.put("rankstr", "-");
			rank.put("score", 0);
			for (int position = 1; position <= ranked.size(); position++) {
				Map.Entry<String, Entry> result = ranked.get(position - 1);
				if (position <= 10) {
					Map<String, Object> score = new LinkedHashMap<String, Object>();
					score.put("playerid", result.getKey());
					score.put("position", position);
					score.put("score", result.getValue().score);
					score.put("name", result.getValue().name);
					top10.add(score);
				}
				if (result.getKey().equals(player)) {
					rank.put("message", "Ranked");
					rank.put("rank", position);
					rank.put("rankstr", String.valueOf(position));
					rank.put("score", result.getValue().score);
				}
			}
			Map<String, Object> json = new LinkedHashMap<String, Object>();
			json.put("leaderboardid", board.getKey());
			json.put("top10", top10);
			json.put("rank", rank);
			boards.add(json);
		}
		return "{\"leaderboards\": " + gson.toJson(boards) + "}";
	}
}
