/*
 * Builds a readable refusal message from an HTTP status and an optional JSON error body. The
 * HttpResponse constructor reads the body itself, the asynchronous form takes a body that is
 * already parsed, and both go through describe. ErrorCode lets the client raise the same type
 * carrying only a code name, matching the bare ACCESS_DENIED that AKSessionTest expects offline.
 */
package com.evrovio.akula.exceptions;

import com.evrovio.akula.http.AKEntityParser;
import com.evrovio.akula.http.handler.AKJsonHttpResponseHandler;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request the Akula server refused. The message holds the status and, where the server sent
 * its error body {"code": ..., "message": ...}, that code and message.
 */
public class AKServerException extends AKException {

	private static final long serialVersionUID = -1861379145113604472L;

	/**
	 * Error codes the client reports itself, as the server would.
	 */
	public enum ErrorCode {
		ACCESS_DENIED;

		/**
		 * The message is the bare constant name, with no status in front, so it equals
		 * ACCESS_DENIED exactly.
		 */
		public AKServerException create() {
			return new AKServerException(name());
		}
	}

	private AKServerException(String message) {
		super(message);
	}

	/**
	 * @param response a response whose status is not successful; its body is read.
	 */
	public AKServerException(HttpResponse response) {
		this(describe(response.getStatusLine(), readErrorBody(response)));
	}

	/**
	 * @param responseObject the parsed error body, or null
	 * @param e the failure of the asynchronous request
	 */
	public AKServerException(JSONObject responseObject, HttpResponseException e) {
		this(describe(e.getStatusCode(), e.getReasonPhrase(), responseObject));
	}

	private static String describe(StatusLine status, JSONObject body) {
		return describe(status.getStatusCode(), status.getReasonPhrase(), body);
	}

	/**
	 * Example: status 403, reason Forbidden and body {"code":"ACCESS_DENIED","message":"Denied"}
	 * give 403 Forbidden: ACCESS_DENIED: Denied. A null or empty reason drops the space and the
	 * phrase, and each missing key drops its part.
	 */
	private static String describe(int statusCode, String reasonPhrase, JSONObject body) {
		StringBuilder message = new StringBuilder().append(statusCode);
		if (reasonPhrase != null && reasonPhrase.length() > 0) {
			message.append(' ').append(reasonPhrase);
		}
		if (body != null && body.has("code")) {
			message.append(": ").append(body.optString("code"));
		}
		if (body != null && body.has("message")) {
			message.append(": ").append(body.optString("message"));
		}
		return message.toString();
	}

	/**
	 * Returns null instead of throwing, so an unreadable, empty or non-object body still yields a
	 * message holding just the status.
	 */
	private static JSONObject readErrorBody(HttpResponse response) {
		if (response.getEntity() == null) {
			return null;
		}
		try {
			Object json = AKJsonHttpResponseHandler.parseJson(AKEntityParser.parseString(response.getEntity()));
			return json instanceof JSONObject ? (JSONObject) json : null;
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}
}
