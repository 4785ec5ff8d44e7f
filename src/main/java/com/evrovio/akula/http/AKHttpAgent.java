/*
 * Performs HTTP requests over HttpURLConnection and repackages the status, headers and body as an
 * Apache HttpResponse. Every public method funnels into execute, either directly for the Sync
 * forms or inside a new thread for the others, and subclasses override execute to change the URL.
 * All agents share one static cookie store: each request sends the cookies stored for its URI and
 * each response's headers are stored back, which carries a login session from one call to the
 * next.
 */
package com.evrovio.akula.http;

import com.evrovio.akula.http.handler.AKHttpResponseHandler;
import com.evrovio.akula.util.InternalLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Sends HTTP requests with HttpURLConnection and hands back org.apache.http responses. The ...Sync
 * forms run on the calling thread; the others run on a background thread and report to the
 * handler: handleResponse or handleFailure, then handleDone. A response with any status counts as
 * a response; handlers decide what a failed status means.
 */
public class AKHttpAgent {

	/**
	 * One cookie store for every agent, so the session cookie the server sets at login rides on
	 * every later request, whichever agent sends it.
	 */
	private static final CookieManager COOKIES = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	/**
	 * Only 2xx counts as success: 204 passes while 301 and 404 do not, and a null response or
	 * status line is a failure rather than an exception.
	 */
	public static boolean isSuccessfulHttpResponse(HttpResponse response) {
		if (response == null || response.getStatusLine() == null) {
			return false;
		}
		int statusCode = response.getStatusLine().getStatusCode();
		return statusCode >= 200 && statusCode < 300;
	}

	public HttpResponse getSync(String url) throws IOException {
		return execute("GET", url, null, null);
	}

	public void get(String url, AKHttpResponseHandler handler) {
		executeAsync("GET", url, null, null, handler);
	}

	public HttpResponse postSync(String url, AKHttpRequestData data) throws IOException {
		return execute("POST", url, data, null);
	}

	public void post(String url, AKHttpRequestData data, AKHttpResponseHandler handler) {
		executeAsync("POST", url, data, null, handler);
	}

	public void post(String url, AKHttpRequestData data, Header[] headers, AKHttpResponseHandler handler) {
		executeAsync("POST", url, data, headers, handler);
	}

	public HttpResponse putSync(String url, AKHttpRequestData data) throws IOException {
		return execute("PUT", url, data, null);
	}

	public void put(String url, AKHttpRequestData data, AKHttpResponseHandler handler) {
		executeAsync("PUT", url, data, null, handler);
	}

	public HttpResponse deleteSync(String url) throws IOException {
		return execute("DELETE", url, null, null);
	}

	public void delete(String url, AKHttpResponseHandler handler) {
		executeAsync("DELETE", url, null, null, handler);
	}

	public void delete(String url, AKHttpRequestData data, Header[] headers, AKHttpResponseHandler handler) {
		executeAsync("DELETE", url, data, headers, handler);
	}

	/**
	 * Each call starts its own thread, with no pool or queue, so concurrent calls run in parallel
	 * and can complete in any order.
	 */
	protected void executeAsync(final String method, final String url, final AKHttpRequestData data,
			final Header[] headers, final AKHttpResponseHandler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					handler.handleResponse(execute(method, url, data, headers));
				} catch (Throwable throwable) {
					// Any Throwable, including one thrown by handleResponse itself, is logged and
					// turned into handleFailure, so a handler that fails while processing a
					// response also gets a failure callback.
					InternalLogger.e("Request " + method + " " + url + " failed.", throwable);
					handler.handleFailure(throwable);
				}
				// handleDone follows either branch, on the same request thread.
				handler.handleDone();
			}
		}, "akula-http").start();
	}

	/**
	 * Sends one request and reads the whole answer, whatever its status.
	 */
	protected HttpResponse execute(String method, String url, AKHttpRequestData data, Header[] headers)
			throws IOException {
		InternalLogger.d("Sending " + method + " " + url + ".");
		URI uri = URI.create(url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			// Stored cookies go on as request headers before any caller headers, so callers can
			// add to them but not replace them.
			for (Map.Entry<String, List<String>> cookie : COOKIES.get(uri, new HashMap<String, List<String>>()).entrySet()) {
				for (String value : cookie.getValue()) {
					connection.addRequestProperty(cookie.getKey(), value);
				}
			}
			if (headers != null) {
				for (Header header : headers) {
					connection.addRequestProperty(header.getName(), header.getValue());
				}
			}
			// No body is written when the data or its body is missing, so GET and DELETE without
			// data send nothing.
			HttpEntity body = data == null || data.getBodyData() == null ? null : data.getBodyData().getEntity();
			if (body != null) {
				connection.setDoOutput(true);
				if (body.getContentType() != null) {
					connection.setRequestProperty("Content-Type", body.getContentType().getValue());
				}
				OutputStream out = connection.getOutputStream();
				body.writeTo(out);
				out.close();
			}

			int statusCode = connection.getResponseCode();
			// The headers of every response, failed ones included, are stored, so a Set-Cookie
			// from the server is kept whatever the status.
			COOKIES.put(uri, connection.getHeaderFields());
			// HttpURLConnection throws from getInputStream for a status of 400 or more, so those
			// bodies are read from the error stream, which can be null.
			InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			// A missing stream gives an empty body instead of null, so handlers can always read
			// the entity.
			byte[] content = in == null ? new byte[0] : in.readAllBytes();

			BasicHttpResponse response = new BasicHttpResponse(
					new BasicStatusLine(HttpVersion.HTTP_1_1, statusCode, connection.getResponseMessage()));
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				// HttpURLConnection lists the status line under a null key; it is skipped because
				// the status line is already built.
				if (header.getKey() != null) {
					for (String value : header.getValue()) {
						response.addHeader(header.getKey(), value);
					}
				}
			}
			ByteArrayEntity entity = new ByteArrayEntity(content);
			entity.setContentType(connection.getContentType());
			response.setEntity(entity);
			return response;
		} finally {
			// disconnect runs even when an exception escapes; the body has already been read into
			// memory, which is why the response holds a byte array rather than a stream.
			connection.disconnect();
		}
	}
}
