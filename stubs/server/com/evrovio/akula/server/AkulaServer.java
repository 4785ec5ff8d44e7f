/*
 * Stand-in for the Akula server, which cannot be had here (see README). It runs on the JDK's
 * com.sun.net.httpserver, bound to 127.0.0.1, and serves what the client SDK calls: login and
 * logout with a session cookie, properties, permissions, credentials and the sync endpoints. Its
 * users, properties and collections come from stubs/server/akula-server.json; sessions,
 * credentials and records are kept in memory while it runs.
 */
package com.evrovio.akula.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AkulaServer {

	public static final String SEED_FILE = "stubs/server/akula-server.json";
	private static final String COOKIE = "AKSESSION";

	private final HttpServer server;
	private final JSONObject seed;
	/** Session token to the user it belongs to. */
	private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
	private final Map<String, Collection> collections = new HashMap<String, Collection>();

	/**
	 * Starts the server on 127.0.0.1 with the seed file; port 0 takes a free port.
	 */
	public static AkulaServer start(int port) throws IOException, JSONException {
		return new AkulaServer(port, new String(Files.readAllBytes(Paths.get(SEED_FILE)), StandardCharsets.UTF_8));
	}

	private AkulaServer(int port, String seedText) throws IOException, JSONException {
		seed = new JSONObject(seedText);
		JSONObject collectionSeed = seed.getJSONObject("collections");
		for (Iterator<String> paths = collectionSeed.keys(); paths.hasNext();) {
			String path = paths.next();
			collections.put(path, new Collection(collectionSeed.getJSONObject(path).getJSONArray("keys")));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				send(exchange, 400, error("BAD_REQUEST", String.valueOf(e.getMessage())));
			}
		});
		server.start();
	}

	/** The base URL to hand to AK.init. */
	public String getBaseURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

		if (path.equals("/auth/sessions") && method.equals("POST")) {
			login(exchange, new JSONObject(body));
			return;
		}
		String token = sessionToken(exchange);
		if (path.equals("/auth/sessions") && method.equals("DELETE")) {
			sessions.remove(token);
			send(exchange, 200, new JSONObject());
			return;
		}
		JSONObject user = sessions.get(token);
		if (user == null) {
			send(exchange, 401, error("ACCESS_DENIED", "No live session."));
			return;
		}

		JSONObject credentials = user.getJSONObject("credentials");
		String credentialsPrefix = "/auth/credentials/";
		if (path.equals("/properties") && method.equals("GET")) {
			send(exchange, 200, new JSONObject().put("properties", seed.getJSONObject("properties")));
		} else if (path.equals("/auth/permissions") && method.equals("GET")) {
			send(exchange, 200, new JSONObject().put("permissions", user.getJSONArray("permissions")));
		} else if (path.equals("/auth/credentials") && method.equals("GET")) {
			send(exchange, 200, new JSONObject().put("credentials", credentials));
		} else if (path.startsWith(credentialsPrefix) && method.equals("PUT")) {
			credentials.put(path.substring(credentialsPrefix.length()), new JSONObject(body).getString("principal"));
			send(exchange, 200, new JSONObject());
		} else if (path.startsWith(credentialsPrefix) && method.equals("DELETE")) {
			if (credentials.remove(path.substring(credentialsPrefix.length())) == null) {
				send(exchange, 404, error("NOT_FOUND", "No credential for that realm."));
			} else {
				send(exchange, 200, new JSONObject());
			}
		} else if (collections.containsKey(path) && method.equals("POST")) {
			send(exchange, 200, collections.get(path).sync(new JSONObject(body)));
		} else {
			send(exchange, 404, error("NOT_FOUND", method + " " + path + " is not served."));
		}
	}

	private void login(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
		JSONArray users = seed.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (user.getString("realm").equals(body.optString("realm"))
					&& user.getString("principal").equals(body.optString("principal"))
					&& user.getString("secret").equals(body.optString("secret"))) {
				String token = UUID.randomUUID().toString();
				sessions.put(token, user);
				exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
				send(exchange, 200, new JSONObject()
						.put("token", token)
						.put("timeout", seed.getInt("sessionTimeout"))
						.put("user", new JSONObject().put("id", user.get("id")).put("realm", user.get("realm"))
								.put("info", user.getJSONObject("info")))
						.put("properties", seed.getJSONObject("properties"))
						.put("permissions", user.getJSONArray("permissions")));
				return;
			}
		}
		send(exchange, 401, error("ACCESS_DENIED", "Realm, principal or secret do not match."));
	}

	private static String sessionToken(HttpExchange exchange) {
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String cookie : header.split(";")) {
					String[] pair = cookie.trim().split("=", 2);
					if (pair.length == 2 && pair[0].equals(COOKIE)) {
						return pair[1];
					}
				}
			}
		}
		return null;
	}

	private static JSONObject error(String code, String message) {
		Map<String, String> error = new HashMap<String, String>();
		error.put("code", code);
		error.put("message", message);
		return new JSONObject(error);
	}

	private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** A record with the version that last wrote it; a deleted record stays as a tombstone. */
	private static class Record {
		JSONObject values;
		long version;
		boolean deleted;
	}

	/**
	 * One synced collection. Its token is its version counter: each write takes the next version.
	 */
	private static class Collection {
		private final JSONArray keyFields;
		private final Map<String, Record> records = new HashMap<String, Record>();
		private long version;

		Collection(JSONArray keyFields) {
			this.keyFields = keyFields;
		}

		JSONObject sync(JSONObject request) throws JSONException {
			long token = request.optLong("lastSyncToken", 0);
			boolean full = "full".equals(request.optString("syncType"));
			JSONArray fields = request.getJSONArray("fields");
			Set<String> written = new HashSet<String>();
			Set<String> sendBack = new HashSet<String>();
			JSONObject added = new JSONObject();
			JSONArray errors = new JSONArray();

			JSONObject adds = request.has("added") ? request.getJSONObject("added") : new JSONObject();
			for (Iterator<String> localKeys = adds.keys(); localKeys.hasNext();) {
				String localKey = localKeys.next();
				JSONObject values = toRecord(fields, adds.getJSONArray(localKey));
				String key = keyOf(values);
				if (isLive(key)) {
					errors.put(syncError("add", localKey, values, "A record with this key exists."));
				} else {
					write(key, values, false);
					written.add(key);
					added.put(localKey, adds.getJSONArray(localKey));
				}
			}

			JSONArray updates = request.has("updated") ? request.getJSONArray("updated") : new JSONArray();
			for (int i = 0; i < updates.length(); i++) {
				JSONObject current = toRecord(fields, updates.getJSONArray(i).getJSONArray(0));
				JSONObject original = toRecord(fields, updates.getJSONArray(i).getJSONArray(1));
				String key = keyOf(current);
				if (!isLive(key) || !sameValues(records.get(key).values, original, fields)) {
					errors.put(syncError("update", null, current, "The record was changed or removed on the server."));
					sendBack.add(key);
				} else {
					write(key, current, false);
					written.add(key);
				}
			}

			JSONObject deletes = request.has("deleted") ? request.getJSONObject("deleted") : new JSONObject();
			JSONArray deletedKeys = deletes.has("keys") ? deletes.getJSONArray("keys") : new JSONArray();
			for (int i = 0; i < deletedKeys.length(); i++) {
				JSONObject values = deletes.has("fields")
						? toRecord(deletes.getJSONArray("fields"), deletedKeys.getJSONArray(i))
						: new JSONObject().put(keyFields.getString(0), deletedKeys.get(i));
				String key = keyOf(values);
				if (isLive(key) && records.get(key).version > token) {
					errors.put(syncError("delete", null, values, "The record was changed on the server."));
					sendBack.add(key);
				} else if (isLive(key)) {
					write(key, records.get(key).values, true);
					written.add(key);
				}
			}

			JSONArray updated = new JSONArray();
			JSONArray removed = new JSONArray();
			for (Map.Entry<String, Record> entry : records.entrySet()) {
				Record record = entry.getValue();
				boolean changedByOthers = record.version > token && !written.contains(entry.getKey());
				if (!record.deleted && (full || changedByOthers || sendBack.contains(entry.getKey()))) {
					updated.put(valuesOf(record.values, fields));
				} else if (record.deleted && changedByOthers && !full) {
					removed.put(keyFields.length() == 1 ? record.values.get(keyFields.getString(0)) : valuesOf(record.values, keyFields));
				}
			}

			JSONObject response = new JSONObject()
					.put("lastSyncToken", String.valueOf(version))
					.put("syncType", full ? "full" : "incremental")
					.put("fields", fields)
					.put("updated", updated);
			if (!full) {
				response.put("added", added);
				JSONObject deleted = new JSONObject().put("keys", removed);
				response.put("deleted", keyFields.length() == 1 ? deleted : deleted.put("fields", keyFields));
			}
			if (errors.length() > 0) {
				JSONObject errorSet = new JSONObject()
						.put("fields", new JSONArray().put("operation").put("localKey").put("serverKey").put("message"))
						.put("errors", errors);
				response.put("errors", keyFields.length() == 1 ? errorSet : errorSet.put("keys", keyFields));
			}
			return response;
		}

		private boolean isLive(String key) {
			return records.containsKey(key) && !records.get(key).deleted;
		}

		private void write(String key, JSONObject values, boolean deleted) {
			Record record = new Record();
			record.values = values;
			record.version = ++version;
			record.deleted = deleted;
			records.put(key, record);
		}

		private JSONArray syncError(String operation, String localKey, JSONObject values, String message)
				throws JSONException {
			Object serverKey = keyFields.length() == 1 ? values.get(keyFields.getString(0)) : valuesOf(values, keyFields);
			return new JSONArray().put(operation).put(localKey == null ? JSONObject.NULL : localKey)
					.put(serverKey).put(message);
		}

		/** Keys compare as text, so 7 and "7" name the same record. */
		private String keyOf(JSONObject values) throws JSONException {
			JSONArray key = new JSONArray();
			for (int i = 0; i < keyFields.length(); i++) {
				key.put(String.valueOf(values.opt(keyFields.getString(i))));
			}
			return key.toString();
		}

		private static JSONObject toRecord(JSONArray fields, JSONArray values) throws JSONException {
			JSONObject record = new JSONObject();
			for (int i = 0; i < fields.length(); i++) {
				record.put(fields.getString(i), values.opt(i) == null ? JSONObject.NULL : values.opt(i));
			}
			return record;
		}

		private static JSONArray valuesOf(JSONObject record, JSONArray fields) throws JSONException {
			JSONArray values = new JSONArray();
			for (int i = 0; i < fields.length(); i++) {
				values.put(record.has(fields.getString(i)) ? record.get(fields.getString(i)) : JSONObject.NULL);
			}
			return values;
		}

		private static boolean sameValues(JSONObject stored, JSONObject original, JSONArray fields)
				throws JSONException {
			for (int i = 0; i < fields.length(); i++) {
				String field = fields.getString(i);
				if (!String.valueOf(stored.opt(field)).equals(String.valueOf(original.opt(field)))) {
					return false;
				}
			}
			return true;
		}
	}
}
