package com.evrovio.akula;

import static com.evrovio.akula.TestSupport.loginBody;
import static org.junit.Assert.*;

import android.os.Looper;

import com.evrovio.akula.TestSupport.Recorder;
import com.evrovio.akula.exceptions.AKServerException;
import com.evrovio.akula.server.AkulaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AKSessionTest {

	private AkulaServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loginSyncOnlineGivesTheServersSessionAndUser() throws Exception {
		AKSession.loginSync(loginBody("alice", "alice-secret"));

		AKSession session = AKSession.getCurrentSession();
		assertNotNull(session.getSessionId());
		assertEquals(1800, session.getTimeout());
		assertTrue(session.getLastRequestTime() > 0);
		AKUser user = AKSession.getCurrentUser();
		assertEquals("u-1001", user.getId());
		assertEquals("local", user.getRealm());
		assertEquals("Alice Martin", user.getInfo("name"));
		assertNull(user.getInfo("phone"));
		assertTrue(user.getPermissions().isPermitted("notes:write"));
		assertEquals("Tom & Jerry", session.getAppProperties().getString("welcome"));
	}

	@Test
	public void loginAsyncOnlineAnswersOnTheCallersThread() throws Exception {
		Recorder callback = new Recorder();
		AKSession.login(loginBody("bob", "bob-secret"), callback);

		callback.await();
		assertTrue(callback.succeeded);
		// Recorder notes the thread it ran on; matching the main Looper's thread shows the result
		// was posted back through the handler and not delivered on the request thread.
		assertSame(Looper.getMainLooper().getThread(), callback.thread);
		assertEquals("u-1002", AKSession.getCurrentUser().getId());
	}

	@Test
	public void aWrongSecretIsRefusedAndClearsTheCachedUser() throws Exception {
		AKSession.loginSync(loginBody("alice", "alice-secret"));
		try {
			AKSession.loginSync(loginBody("alice", "wrong"));
			fail();
		} catch (AKServerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("ACCESS_DENIED"));
		}
		// A refused login must also remove the cached user stored under UserImpl.KEY, and the
		// offline part below depends on that.
		assertNull(AK.getPreferenceStorage().getData(UserImpl.KEY));

		// the stored hash went with the cached user, so even the right body fails offline
		TestSupport.setOnline(false);
		try {
			AKSession.loginSync(loginBody("alice", "alice-secret"));
			fail();
		} catch (AKServerException expected) {
		}
	}

	@Test
	public void aWrongSecretReachesOnFailureAsync() throws Exception {
		Recorder callback = new Recorder();
		AKSession.login(loginBody("alice", "wrong"), callback);

		callback.await();
		assertFalse(callback.succeeded);
		assertTrue(callback.failure instanceof AKServerException);
		// The server's own error message is checked, showing that the JSON error body reaches
		// AKServerException's text on the asynchronous path too.
		assertTrue(callback.failure.getMessage().contains("Realm, principal or secret do not match."));
	}

	@Test
	public void offlineLoginChecksTheHashOfTheLastOnlineLogin() throws Exception {
		AKSession.loginSync(loginBody("alice", "alice-secret"));
		TestSupport.setOnline(false);
		// Logging out while offline keeps the cached user, so the next login can be checked
		// locally.
		AKSession.getCurrentSession().logoutSync();

		AKSession.loginSync(new org.json.JSONObject("{\"secret\":\"alice-secret\",\"principal\":\"alice\",\"realm\":\"local\"}"));
		// An offline session has no server session id, yet the user, permissions and app
		// properties come back from the cache.
		assertNull(AKSession.getCurrentSession().getSessionId());
		assertEquals("u-1001", AKSession.getCurrentUser().getId());
		assertTrue(AKSession.getCurrentUser().getPermissions().isPermitted("notes:read"));
		assertEquals(Integer.valueOf(25), AKSession.getCurrentSession().getAppProperties().getInt("maxItems"));

		try {
			AKSession.loginSync(loginBody("bob", "bob-secret"));
			fail();
		} catch (AKServerException e) {
			// Bob never logged in online, so no hash exists for him, and the refusal is the bare
			// client-side ACCESS_DENIED with no status in front.
			assertEquals("ACCESS_DENIED", e.getMessage());
		}
		Recorder callback = new Recorder();
		AKSession.login(loginBody("alice", "alice-secret"), callback);
		// Checked without await, because an offline login calls back before login returns.
		assertTrue(callback.succeeded && callback.done);
	}

	@Test
	public void aTokenEncryptedByOneInstanceDecryptsInAnother() throws Exception {
		// Two separate instances are used, so the test fails if decryption depends on state kept
		// by the encrypting instance.
		String encrypted = new SimpleCryptography().encrypt("token", "android-id");
		assertEquals("token", new SimpleCryptography().decrypt(encrypted, "android-id"));
	}

	@Test
	public void logoutSyncEndsTheSessionHereAndOnTheServer() throws Exception {
		AKSession.loginSync(loginBody("alice", "alice-secret"));
		AKSession.getCurrentSession().logoutSync();

		assertNull(AKSession.getCurrentSession());
		assertNull(AK.getPreferenceStorage().getData("session"));
		// After logout the refresh URL answers 401, showing that the server no longer accepts the
		// session.
		assertEquals(401, AK.getServerAgent().getSync(AppPropertiesImpl.REFRESH_URL).getStatusLine().getStatusCode());
	}

	@Test
	public void logoutAsyncEndsTheSessionOnTheServer() throws Exception {
		AKSession.loginSync(loginBody("alice", "alice-secret"));
		assertEquals(200, AK.getServerAgent().getSync(AppPropertiesImpl.REFRESH_URL).getStatusLine().getStatusCode());
		Recorder callback = new Recorder();
		AKSession.getCurrentSession().logout(callback);

		// The local session is gone as soon as logout returns, before the server call completes.
		assertNull(AKSession.getCurrentSession());
		callback.await();
		assertTrue(callback.succeeded);
		assertEquals(401, AK.getServerAgent().getSync(AppPropertiesImpl.REFRESH_URL).getStatusLine().getStatusCode());
	}

	@Test
	public void offlineLogoutSucceedsWithoutTheServer() throws Exception {
		AKSession.loginSync(loginBody("alice", "alice-secret"));
		TestSupport.setOnline(false);
		Recorder callback = new Recorder();
		AKSession.getCurrentSession().logout(callback);

		assertTrue(callback.succeeded && callback.done);
		assertNull(AKSession.getCurrentSession());
		TestSupport.setOnline(true);
		// Back online, the refresh URL still answers 200, so an offline logout leaves the server
		// session alive.
		assertEquals(200, AK.getServerAgent().getSync(AppPropertiesImpl.REFRESH_URL).getStatusLine().getStatusCode());
	}
}
