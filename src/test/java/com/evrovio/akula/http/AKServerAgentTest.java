/*
 * Tests the app's own requests through AK.getServerAgent against a running AkulaServer as the
 * logged-in alice. It covers the callback forms, which take JSON, text or raw response handlers,
 * and the sync forms, which return the HttpResponse. Handlers append to a shared event list, and
 * awaitDone idles the main Looper until an onDone entry appears. Each test then checks the list's
 * order or contents.
 */
package com.evrovio.akula.http;

import static com.evrovio.akula.TestSupport.loginBody;
import static org.junit.Assert.*;

import android.os.Looper;

import com.evrovio.akula.AK;
import com.evrovio.akula.AKSession;
import com.evrovio.akula.TestSupport;
import com.evrovio.akula.http.body.AKJsonHttpBody;
import com.evrovio.akula.http.handler.AKJsonHttpResponseHandler;
import com.evrovio.akula.http.handler.AKRawHttpResponseHandler;
import com.evrovio.akula.http.handler.AKTextHttpResponseHandler;
import com.evrovio.akula.server.AkulaServer;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's own requests through AK.getServerAgent().
 */
@RunWith(RobolectricTestRunner.class)
public class AKServerAgentTest {

	private AkulaServer server;
	/**
	 * Handler callbacks append here in the order they run, so assertions on the whole list check
	 * the order of callbacks too.
	 */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		AKSession.loginSync(loginBody("alice", "alice-secret"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds the JSON body used both to store a credential and to attempt a login.
	 */
	private static AKHttpRequestData principal(String principal) throws Exception {
		AKHttpRequestData data = new AKHttpRequestData();
		data.setBodyData(new AKJsonHttpBody(new JSONObject().put("principal", principal).put("secret", "pw")));
		return data;
	}

	private void awaitDone() throws InterruptedException {
		TestSupport.await(() -> events.contains("done"));
	}

	@Test
	public void jsonAnswerReachesOnSuccessOnTheCallersThreadThenOnDone() throws Exception {
		AK.getServerAgent().get("/auth/permissions", new AKJsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				// Handler callbacks run on the main Looper's thread, which is why the test must
				// idle that Looper to see them.
				assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
				events.add("success " + response.optJSONArray("permissions").length());
			}

			@Override
			public void onDone() {
				events.add("done");
			}
		});
		awaitDone();
		// onSuccess runs before onDone; 2 is the number of permissions the server lists for alice.
		assertEquals("[success 2, done]", events.toString());
	}

	@Test
	public void refusedRequestReachesOnFailureWithTheStatusAndErrorBody() throws Exception {
		AK.getServerAgent().get("/no/such/path", new AKJsonHttpResponseHandler() {
			@Override
			public void onFailure(Throwable e, JSONObject response) {
				// A refused request arrives as an HttpResponseException carrying the status,
				// together with the error body parsed as JSON.
				events.add("failure " + ((HttpResponseException) e).getStatusCode() + " " + response.optString("code"));
			}

			@Override
			public void onDone() {
				events.add("done");
			}
		});
		awaitDone();
		assertEquals("[failure 404 NOT_FOUND, done]", events.toString());
	}

	@Test
	public void textAndRawHandlersGetTheBodyAndTheResponse() throws Exception {
		// The three requests run at once, and only the raw handler adds "done".
		AK.getServerAgent().put("/auth/credentials/github", principal("alice-gh"), new AKTextHttpResponseHandler() {
			@Override
			public void onSuccess(String response, int status) {
				events.add(status + " " + response);
			}
		});
		AK.getServerAgent().delete("/auth/credentials/nothing", new AKTextHttpResponseHandler() {
			@Override
			public void onFailure(Throwable e, String response) {
				events.add(((HttpResponseException) e).getStatusCode() + " " + response.contains("NOT_FOUND"));
			}
		});
		AK.getServerAgent().post("/auth/sessions", principal("nobody"), new AKRawHttpResponseHandler() {
			@Override
			public void onSuccess(HttpResponse response) {
				// The raw handler receives the 401 login refusal through onSuccess, whereas the
				// text handler above got its 404 through onFailure.
				events.add("raw " + response.getStatusLine().getStatusCode());
			}

			@Override
			public void onDone() {
				events.add("done");
			}
		});
		awaitDone();
		// That is why the test waits again until all four events are in, and checks them with
		// containsAll, since their order is not fixed.
		TestSupport.await(() -> events.size() == 4);
		assertTrue(events.toString(), events.containsAll(List.of("200 {}", "404 true", "raw 401")));
	}

	@Test
	public void syncFormsReturnTheServersResponse() throws Exception {
		AKServerAgent agent = AK.getServerAgent();
		assertEquals(200, agent.putSync("/auth/credentials/github", principal("alice-gh")).getStatusLine().getStatusCode());
		assertTrue(AKEntityParser.parseString(agent.getSync("/auth/credentials").getEntity()).contains("alice-gh"));
		assertEquals(200, agent.deleteSync("/auth/credentials/github").getStatusLine().getStatusCode());
		// Sync forms do not throw on an error status: the second delete simply returns the 404
		// response.
		assertEquals(404, agent.deleteSync("/auth/credentials/github").getStatusLine().getStatusCode());

		AKHttpRequestData login = new AKHttpRequestData();
		login.setBodyData(new AKJsonHttpBody(loginBody("bob", "bob-secret")));
		HttpResponse response = agent.postSync("/auth/sessions", login);
		assertTrue(AKHttpAgent.isSuccessfulHttpResponse(response));
		// Logging in as bob returns his user record, whose id the test reads from the parsed JSON
		// body.
		assertEquals("u-1002", AKEntityParser.parseJSONObject(response.getEntity()).getJSONObject("user").getString("id"));
	}

	@Test
	public void anUnreachableServerReachesOnFailure() throws Exception {
		// With the server stopped, the connection fails, and onFailure receives an IOException
		// instead of an HTTP status.
		server.stop();
		AK.getServerAgent().delete("/auth/sessions", null, null, new AKRawHttpResponseHandler() {
			@Override
			public void onFailure(Throwable throwable) {
				events.add("failure " + (throwable instanceof java.io.IOException));
			}

			@Override
			public void onDone() {
				events.add("done");
			}
		});
		awaitDone();
		assertEquals("[failure true, done]", events.toString());
	}
}
