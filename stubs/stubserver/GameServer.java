// Stand-in for the game server, which cannot be had: see the class comment below.
package stubserver;

import com.jalsavan.edu.util.ApiCrypter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Stand-in for the game server, which can't be had: a plain HTTP server on 127.0.0.1 port 80
 * that the app reaches through the hosts file stubs/hosts. It answers the connectivity hosts
 * with "1" and http://b.triviaservice.example/e6C/&lt;script&gt;.php (usr, games, chat, profile,
 * fileHandler) with JSON computed by GameState. Queries come encrypted (?p=&lt;hex&gt;, read
 * through the app's own ApiCrypter) or plain.
 */
public final class GameServer {

	private static final String GAME_HOST = "b.triviaservice.example";
	private static GameServer running;

	private final HttpServer http;
	private GameState state = new GameState();

	private GameServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-game-server");
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	/** Starts the server once per class loader (port 80) and returns the running one. */
	public static synchronized GameServer start() {
		if (running == null) {
			try {
				running = new GameServer();
			} catch (IOException e) {
				throw new IllegalStateException("Cannot listen on 127.0.0.1:80", e);
			}
		}
		return running;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.http.stop(0);
			running = null;
		}
	}

	/** Forgets every account, game, chat and picture. */
	public synchronized void reset() {
		state = new GameState();
	}

	/** An e-mail account that has accepted the terms; gender "male" or "female". */
	public synchronized void createUser(String email, String passwordSha1Hex, String username, String gender) {
		if (state.account(username) != null || state.hasEmail(email)) {
			throw new IllegalArgumentException("Taken: " + username + " / " + email);
		}
		state.createAccount(email, passwordSha1Hex, "", username, gender).termsAccepted = true;
	}

	/** Starts a game of username against opponentUsername (username plays first); returns its id. */
	public synchronized int startGame(String username, String opponentUsername) {
		GameState.Account a = state.account(username), b = state.account(opponentUsername);
		if (a == null || b == null || a == b) throw new IllegalArgumentException("Unknown players: " + username + ", " + opponentUsername);
		return state.newGame(a, b).id;
	}

	/** What the server kept as received (reports, suggested questions, messages, refused purchases), oldest first. */
	public synchronized List<Map<String, Object>> received() {
		return new ArrayList<Map<String, Object>>(state.received);
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Stand-in game server on http://127.0.0.1:80/ (hosts: stubs/hosts)");
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			if (path.startsWith("/e6C/img/") && path.endsWith(".png")) {
				send(ex, 200, "image/png", buttonPng(path.hashCode()));
			} else if (path.startsWith("/e6C/") && path.endsWith(".php")) {
				String script = path.substring(5, path.length() - 4);
				Map<String, String> params = params(ex.getRequestURI().getRawQuery());
				byte[] body = ex.getRequestBody().readAllBytes();
				Object reply;
				synchronized (this) {
					reply = params == null ? GameState.fail("The request could not be read.")
							: state.handle(script, params, body, ex.getRequestHeaders().getFirst("Content-Type"));
				}
				if (reply instanceof byte[]) {
					byte[] pic = (byte[]) reply;
					send(ex, 200, pic.length > 0 && pic[0] == (byte) 0x89 ? "image/png" : "image/jpeg", pic);
				} else if (reply == null) {
					send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
				} else {
					send(ex, 200, "application/json; charset=utf-8", ascii(JSONObject.wrap(reply).toString()).getBytes(StandardCharsets.US_ASCII));
				}
			} else if (!host.equals(GAME_HOST) && path.equals("/")) {
				// connectivity.triviaapp.example, checkinternet.triviaservice.example
				send(ex, 200, "text/plain", "1".getBytes(StandardCharsets.US_ASCII));
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** The query's parameters, URL-decoded; an encrypted query (p=hex) is decrypted first. Null if unreadable. */
	private static Map<String, String> params(String rawQuery) {
		Map<String, String> outer = split(rawQuery);
		String hex = outer.remove("p");
		if (hex == null) return outer;
		String query;
		try {
			query = new String(new ApiCrypter().decrypt(hex), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
		Map<String, String> inner = split(query.startsWith("?") ? query.substring(1) : query);
		for (Map.Entry<String, String> e : outer.entrySet()) inner.putIfAbsent(e.getKey(), e.getValue());
		return inner;
	}

	private static Map<String, String> split(String query) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (query == null) return map;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			if (!key.isEmpty()) map.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return map;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** JSON text with every non-ASCII character as a \\uXXXX escape: the app reads replies in the platform charset. */
	private static String ascii(String json) {
		StringBuilder sb = new StringBuilder(json.length());
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			if (c > 0x7e) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/** A plain coloured button picture for the in-app products (linkButtonImg). */
	private static byte[] buttonPng(int seed) throws IOException {
		BufferedImage img = new BufferedImage(240, 80, BufferedImage.TYPE_INT_RGB);
		int color = 0x2060a0 + (Math.abs(seed) % 6) * 0x201000;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				boolean border = x < 4 || y < 4 || x >= img.getWidth() - 4 || y >= img.getHeight() - 4;
				img.setRGB(x, y, border ? 0xffffff : color);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
