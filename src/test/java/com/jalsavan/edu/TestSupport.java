package com.jalsavan.edu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import stubserver.GameServer;

/**
 * What the tests share: the stand-in game server, a stored login as MainActivity leaves it, and
 * waiting for the app's background calls while the main looper runs.
 */
final class TestSupport {

	static final String PASSWORD = "secret1";

	private TestSupport() {
	}

	/** The running stand-in server, emptied. */
	static GameServer server() {
		GameServer server = GameServer.start();
		// start() is called by every test; reset empties the users and games that earlier tests
		// left.
		server.reset();
		return server;
	}

	/** An account on the server ("username@example.com", PASSWORD), logged in as MainActivity stores it. */
	static void loggedInAs(GameServer server, String username) {
		String email = username + "@example.com";
		server.createUser(email, WebApi.sha1Hash(PASSWORD), username, LocalStorage.USER_GENDER_MALE);
		// Only the SHA-1 hash of the password is stored, as it is sent to the server.
		LocalStorage.setEmailLogin(email, WebApi.sha1Hash(PASSWORD), username, "");
		LocalStorage.setUserLogin(true);
		LocalStorage.setOptInTerms();
	}

	/** A server call as this player, made over HTTP as the player's own app would (a POST of the body when there is one). */
	static JSONObject asPlayer(String username, String password, String query, byte[] body) throws IOException, JSONException {
		// The password goes into the query as its SHA-1 hash, the same form the app stores.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://b.triviaservice.example/e6C/" + query + "&userName="
				+ username + "&userPassword=" + WebApi.sha1Hash(password)).openConnection();
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Runs the main looper and lets background work go on until the condition holds (10 s at most). */
	static void until(BooleanSupplier condition) {
		// 500 rounds of 20 ms sleep give about 10 s of real time, while the looper's clock moves
		// 25 s (500 × 50 ms).
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				// idleFor only moves the looper's clock; the sleep gives background threads real
				// time to answer.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// The condition is checked once more, so one that comes true in the last round still
		// passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Waits for a toast of Tools.toast (or a plain one) and returns its text. */
	static String toast() {
		until(() -> ShadowToast.getLatestToast() != null);
		Toast toast = ShadowToast.getLatestToast();
		// A toast from Tools.toast has its own view with the text in R.id.txt; a plain toast has
		// no such view.
		return toast.getView() != null ? ((TextView) toast.getView().findViewById(R.id.txt)).getText().toString()
				: ShadowToast.getTextOfLatestToast();
	}

	/** Waits for the next activity that the given one starts, and returns its intent. */
	static Intent nextStarted(Activity activity) {
		// peek leaves the intent in place; get then takes it off, so the next call sees the next
		// start.
		until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}
}
