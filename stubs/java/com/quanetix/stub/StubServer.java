// Stands in for the app's web server (category sync, app API and licence pages), serving a local data folder.
package com.quanetix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small HTTP server on 127.0.0.1 answering the app's requests from the files of its data folder,
 * read again on every request. Licence answers (preview key, key activation, sign-in) always refuse.
 */
public class StubServer {

	private static final String JSON = "application/json; charset=utf-8";
	private static final String TEXT = "text/plain; charset=utf-8";

	private final File dataDir;
	private final HttpServer server;

	private StubServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on a free port serving dataDir. */
	public static StubServer start(File dataDir) throws IOException {
		return new StubServer(dataDir);
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String key = q.getOrDefault("key", "");
		try {
			if (path.equals("/syncdb/profile") && "cat".equals(q.get("type"))) {
				String id = q.getOrDefault("id", "");
				if (!id.matches("\\d+")) {
					throw new FileNotFoundException(id);
				}
				send(ex, 200, "application/octet-stream", Files.readAllBytes(new File(dataDir, "cats/" + id + ".db").toPath()));
				return;
			}
			String body = switch (path) {
				case "/syncdb/profile" -> key.isEmpty() ? "ERROR no key" : profile();
				case "/app/latest-app-check-api" -> "{\"status\":1,\"has_latest_version\":\""
						+ (compareVersions(q.getOrDefault("v", ""), read("latest-version.txt").trim()) >= 0) + "\"}";
				case "/app/in-app-actions" -> inAppActions(!q.getOrDefault("trial_status", "true").equals("true"));
				case "/app/jop" -> refusal("No preview key is available for inventory " + q.getOrDefault("ivid", "") + ".");
				case "/app/activate-key" -> "<html><body><h3>Activate your key</h3><form onsubmit=\""
						+ "var x=new XMLHttpRequest();x.open('POST','sign-in',false);x.send('key='+encodeURIComponent(this.key.value));"
						+ "UBSignIn.onSignInResult(x.responseText);return false;\"><input name=\"key\"/><input type=\"submit\" value=\"Activate\"/>"
						+ "</form></body></html>";
				case "/app/sign-in" -> refusal("The key could not be activated.");
				case "/app/sync-key-sum" -> key.isEmpty() ? refusal("no key") : "{\"status\":1,\"sum\":\"" + dataSum() + "\"}";
				case "/app/categories", "/app/user-settings", "/app/group-settings", "/app/favorites", "/app/notes" ->
						key.isEmpty() ? refusal("no key") : withStatus(read(path.substring(5) + ".json"));
				default -> throw new FileNotFoundException(path);
			};
			send(ex, 200, path.startsWith("/syncdb") ? TEXT : path.equals("/app/activate-key") ? "text/html; charset=utf-8" : JSON, body);
		} catch (FileNotFoundException | NoSuchFileException e) {
			send(ex, 404, TEXT, "not found");
		} catch (JSONException e) {
			send(ex, 500, TEXT, "bad data file: " + e.getMessage());
		}
	}

	/** "OK", a version line, then one line per category database of the data folder. */
	private String profile() throws IOException {
		TreeMap<Integer, File> cats = new TreeMap<>();
		File[] files = new File(dataDir, "cats").listFiles();
		for (File f : files == null ? new File[0] : files) {
			if (f.getName().matches("\\d+\\.db")) {
				cats.put(Integer.parseInt(f.getName().replace(".db", "")), f);
			}
		}
		StringBuilder sb = new StringBuilder();
		int sum = 0;
		for (Map.Entry<Integer, File> e : cats.entrySet()) {
			int ver = userVersion(e.getValue());
			sum += ver;
			String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(e.getValue().lastModified()));
			sb.append("cat|" + e.getKey() + "|" + ver + "|" + e.getKey() + "|" + date + "|1\n");
		}
		return "OK\nversion|" + sum + "\n" + sb;
	}

	/** PRAGMA user_version: the 4 big-endian bytes at offset 60 of the SQLite header. */
	static int userVersion(File db) throws IOException {
		try (RandomAccessFile f = new RandomAccessFile(db, "r")) {
			f.seek(60);
			return f.readInt();
		}
	}

	/** The actions of the data file; when the app names expired subscriptions, only its expired message. */
	private String inAppActions(boolean expiredNamed) throws IOException, JSONException {
		JSONObject file = new JSONObject(read("in-app-actions.json"));
		JSONArray actions = file.optJSONArray("actions");
		if (expiredNamed) {
			actions = new JSONArray();
			if (file.has("expired")) {
				actions.put(file.get("expired"));
			}
		}
		return new JSONObject().put("status", 1).put("preview_title", file.optString("preview_title"))
				.put("preview_url", file.optString("preview_url"))
				.put("activate_url", getBaseUrl() + "app/activate-key")
				.put("actions", actions == null ? new JSONArray() : actions).toString();
	}

	/** A CRC of the data folder's files: their relative paths and contents. */
	private String dataSum() throws IOException {
		CRC32 crc = new CRC32();
		try (Stream<Path> paths = Files.walk(dataDir.toPath())) {
			for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile).sorted()::iterator) {
				crc.update(dataDir.toPath().relativize(p).toString().getBytes(StandardCharsets.UTF_8));
				crc.update(Files.readAllBytes(p));
			}
		}
		return Long.toString(crc.getValue());
	}

	/** Compares dotted version strings by their numbers, e.g. "1.10" after "1.9". */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Long.compare(number(x, i), number(y, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static long number(String[] parts, int i) {
		String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}

	private static String withStatus(String json) throws JSONException {
		return new JSONObject(json).put("status", 1).toString();
	}

	private static String refusal(String message) {
		return "{\"status\":\"0\",\"message\":\"" + message.replace("\"", "\\\"") + "\"}";
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			q.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if ("POST".equals(ex.getRequestMethod())) {
			ex.getRequestBody().readAllBytes();
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
		ex.close();
	}
}
