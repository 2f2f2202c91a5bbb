/*
 * Stores game, game-list, topics and statistics JSON in LocalStorage and builds placeholder JSON
 * when nothing is stored. games caches the server's list under prefs_games with a time, and seeds
 * a blank entry for each listed game not yet stored. newGame writes a blank game and removes that
 * time. getGame creates a blank game on a miss, while getGames and getStatistics return built
 * defaults without storing them. In every blank game each of the four rounds holds four 9s, one
 * per unanswered question.
 */
package com.jalsavan.edu;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cache {

	/**
	 * Caches only when success reads as "1"; optString also turns a number 1 into "1". A
	 * JSONException, such as a missing gameId, stops the loops, but entries already cached stay.
	 */
	public static void games(JSONObject jsonData) {
		Map<String, ?> localStorageGames =
				LocalStorage.getAllKeys();

		try {
			if (jsonData.optString("success", "0").equals("1")) {

				JSONArray runningGames = jsonData.optJSONArray("running");
				JSONArray finishedGames = jsonData.optJSONArray("finished");

				// reset message and ad keys before caching
				jsonData.put("showAd", 0);
				jsonData.put("adid", 0);
				jsonData.put("showMsgBox", 0);
				jsonData.put("showMsgReviewBox", 0);
				jsonData.put("msg", "");

				LocalStorage.cacheJSONObject(jsonData, "prefs_games");

				// newGame removes this time when it adds a game.
				LocalStorage.cacheTime("prefs_games_TimeMillis");

				String gameId;
				for (int i = 0; i < runningGames.length(); i++) {
					JSONObject game = runningGames.getJSONObject(i);
					// A placeholder is written only for games not yet stored, so stored games keep
					// their details.
					cacheGamefromGames(game);

					gameId = game.getString("gameId");
					if (localStorageGames.containsKey("prefs_game_" + gameId)) {
						localStorageGames.remove("prefs_game_" + gameId);
					}
				}

				for (int j = 0; j < finishedGames.length(); j++) {
					JSONObject game = finishedGames.getJSONObject(j);
					cacheGamefromGames(game);
					gameId = game.getString("gameId");
					if (localStorageGames.containsKey("prefs_game_" + gameId)) {
						localStorageGames.remove("prefs_game_" + gameId);
					}
				}

			} else {
				L.debug("Cache.games not cached");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds a game with scores 0 and the server's state, opponent and box text. chatMessages is
	 * inserted as raw JSON, so it must already be a JSON value such as a number or an array;
	 * otherwise parsing throws and nothing is cached.
	 */
	private static void cacheGamefromGames(JSONObject jsonData) throws JSONException {
		int gameId = jsonData.getInt("gameId");

		JSONObject gameTemp = LocalStorage.retrieveGame(gameId);
		if (gameTemp == null) {
			String state = jsonData.getString("state");
			String scoreUser = "0";
			String scoreOpponent = "0";
			String avatarIdOpponent = jsonData.getString("avatarIdOpponent");
			String avatarIdUser = LocalStorage.getAvatarId();
			String opponentUsername = jsonData.getString("opponentUsername");
			String isOpponentFriend = "0";
			String stateDetails = "";
			String boxText = jsonData.getString("boxText");
			String chatMessages = jsonData.getString("chatMessages");

			// Each 9 marks an unanswered question in every round; the name and box text go in
			// through JSONObject.quote, so a quote or backslash in them keeps the JSON valid.
			String newJsonData = "{\"game\":{\"whichRoundToPlay\":\"1\","
					+ "\"round1\":{\"opponent\":[9,9,9,9],\"user\":[9,9,9,9],\"categoryId\":\"0\"},"
					+ "\"round4\":{\"opponent\":[9,9,9,9],\"user\":[9,9,9,9],\"categoryId\":\"0\"},"
					+ "\"showResult\":0,\"scoreUser\":\""+ scoreUser +"\","
					+ "\"round2\":{\"opponent\":[9,9,9,9],\"user\":[9,9,9,9],\"categoryId\":\"0\"},"
					+ "\"round3\":{\"opponent\":[9,9,9,9],\"user\":[9,9,9,9],\"categoryId\":\"0\"},"
					+ "\"gameId\":\""+String.valueOf(gameId)+"\",\"state\":\""+state+"\",\"whoWon\":\"\","
					+ "\"stateDetails\":\""+stateDetails+"\",\"boxTextUser\":"+JSONObject.quote(boxText)+","
					+ "\"avatarIdUser\":\""+avatarIdUser+"\",\"scoreOpponent\":\""+scoreOpponent+"\","
					+ "\"avatarIdOpponent\":\""+avatarIdOpponent+"\",\"opponentUsername\":"+JSONObject.quote(opponentUsername)+","
					+ "\"boxTextOpponent\":\"\",\"resultText\":\"\",\"isOpponentFriend\":"+isOpponentFriend+"},"
					+ "\"chatMessages\":"+chatMessages+",\"success\":1,\"msg\":\"\",\"showMsgBox\":0}";

			JSONObject newJsonObject = new JSONObject(newJsonData);
			LocalStorage.cacheGame(gameId, newJsonObject);
		}
	}

	/**
	 * Overwrites any stored entry for the id with a blank game, with the opponent to move,
	 * opponent avatar id 100 and "-" texts. The opponent name is the only caller value, and it is
	 * quoted.
	 */
	public static void newGame(int gameId, String opponentUsername) {
		try {
			String state = "opponent";
			String scoreUser = "0";
			String scoreOpponent = "0";
			String avatarIdOpponent = "100";
			String avatarIdUser = LocalStorage.getAvatarId();
			String isOpponentFriend = "0";
			String stateDetails = "-";
			String boxText = "-";
			String chatMessages = "0";

			String newJsonData = "{\"game\":{\"whichRoundToPlay\":\"1\","
					+ "\"round1\":{\"opponent\":[9,9,9,9],\"user\":[9,9,9,9],\"categoryId\":\"0\"},"
					+ "\"round4\":{\"opponent\":[9,9,9,9],\"user\":[9,9,9,9],\"categoryId\":\"0\"},"
					+ "\"showResult\":0,\"scoreUser\":\""+ scoreUser +"\","
					+ "\"round2\":{\"opponent\":[9,9,9,9],\"user\":[9,9,9,9],\"categoryId\":\"0\"},"
					+ "\"round3\":{\"opponent\":[9,9,9,9],\"user\":[9,9,9,9],\"categoryId\":\"0\"},"
					+ "\"gameId\":\""+String.valueOf(gameId)+"\",\"state\":\""+state+"\",\"whoWon\":\"\","
					+ "\"stateDetails\":\""+stateDetails+"\",\"boxTextUser\":\""+boxText+"\","
					+ "\"avatarIdUser\":\""+avatarIdUser+"\",\"scoreOpponent\":\""+scoreOpponent+"\","
					+ "\"avatarIdOpponent\":\""+avatarIdOpponent+"\",\"opponentUsername\":"+JSONObject.quote(opponentUsername)+","
					+ "\"boxTextOpponent\":\"\",\"resultText\":\"\",\"isOpponentFriend\":"+isOpponentFriend+"},"
					+ "\"chatMessages\":"+chatMessages+",\"success\":1,\"msg\":\"\",\"showMsgBox\":0}";

			JSONObject newJsonObject = new JSONObject(newJsonData);

			// drop the games cache timestamp
			LocalStorage.killTime("prefs_games_TimeMillis");
			LocalStorage.cacheGame(gameId, newJsonObject);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Keys are per game, e.g. game 42 uses prefs_topics42.
	 */
	public static void topics(int gameId, JSONArray jsonData) {
		LocalStorage.cacheJSONArray(jsonData, "prefs_topics" + String.valueOf(gameId));
	}

	public static JSONArray getTopics(int gameId) {
		return LocalStorage.retrieveJSONArray("prefs_topics" + String.valueOf(gameId));
	}


	public static void game(int gameId, JSONObject jsonData) {
		LocalStorage.cacheGame(gameId, jsonData);
	}

	/**
	 * On a miss, newGame stores a blank game with an empty opponent name, and a second read
	 * returns that entry.
	 */
	public static JSONObject getGame(int gameId) {
		JSONObject jObject = LocalStorage.retrieveGame(gameId);
		if (jObject == null) {
			Cache.newGame(gameId, "");
			jObject = LocalStorage.retrieveGame(gameId);
		}
		return jObject;
	}


	/**
	 * When nothing is stored, returns empty running and finished lists marked cacheEmpty 1, with
	 * no message, review box or ad.
	 */
	public static JSONObject getGames() {
		JSONObject jObject = LocalStorage.retrieveJSONObject("prefs_games");
		if (jObject == null) {
			try {
				String jsonData  = "{\"running\":[],\"finished\":[],"
					+ "\"cacheEmpty\":1,"
					+ "\"success\":1,\"msg\":\"\",\"showMsgBox\":0,\"msgReview\":\"\",\"showMsgReviewBox\":0,"
					+ "\"reviewLink\":\"\",\"adData\":\"\",\"showAd\":0,\"adid\":\"0\"}";
				jObject = new JSONObject(jsonData);
			} catch (JSONException e) {
				e.printStackTrace();
				jObject = null;
			}
		}
		return jObject;
	}


	public static void statistics(JSONObject jsonData) {
		LocalStorage.cacheJSONObject(jsonData, "prefs_statistics");
	}


	/**
	 * When nothing is stored, the default has zeroed points and games, three empty best and worst
	 * categories, and one topPlayers row built from the user's own avatar id and name.
	 */
	public static JSONObject getStatistics() {
		JSONObject jObject = LocalStorage.retrieveJSONObject("prefs_statistics");
		if (jObject == null) {
			try {
				String avatarIdUser = LocalStorage.getAvatarId();
				String username = LocalStorage.getUsername();
				// Default statistics for a user with no cached data; the topPlayers entry carries the
				// user's own avatar id and name.
				String jsonData  = "{\"points\":{\"ratingAlltime\":0,\"avg\":0,\"max\":0,\"level\":1,"
					+ "\"levelInteger\":1,\"totalPlayers\":0,\"rankNo\":0},"
					+ "\"games\":{\"total\":0,\"wins\":0,\"draws\":0,\"losses\":0},"
					+ "\"categories\":{\"best\":["
					+ "[\"\",0],[\"\",0],[\"\",0]"
					+ "],"
					+ "\"worst\":["
					+ "[\"\",0],[\"\",0],[\"\",0]"
					+ "]},"
					+ "\"topPlayers\":["
					+ "{\"r\":0,\"a\":"+avatarIdUser+","
					+ "\"u\":"+JSONObject.quote(username)+",\"pts\":0}"
					+ "],"
					+ "\"success\":1,\"msg\":\"\",\"showMsgBox\":0}";
				jObject = new JSONObject(jsonData);
			} catch (JSONException e) {
				e.printStackTrace();
				jObject = null;
			}
		}
		return jObject;
	}

}
