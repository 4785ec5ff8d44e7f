/*
 * Tests the logged-in user's data: permissions, app properties and stored credentials. It checks
 * how each store is filled from the login, from its cache in AK's preference storage, and from the
 * AkulaServer, in both sync and callback forms. Every test starts with alice logged in against a
 * fresh server. Several checks write to or clear the cache keys directly, so the order of steps
 * inside each test matters.
 */
package com.evrovio.akula;

import static com.evrovio.akula.TestSupport.loginBody;
import static org.junit.Assert.*;

import com.evrovio.akula.TestSupport.Recorder;
import com.evrovio.akula.exceptions.AKServerException;
import com.evrovio.akula.server.AkulaServer;
import com.evrovio.akula.util.ISO8601Formatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Permissions, app properties and credentials of the logged-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest {

	private AkulaServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		// Logging in synchronously here means getCurrentUser and getCurrentSession return alice's
		// data before each test body runs.
		AKSession.loginSync(loginBody("alice", "alice-secret"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void permissionsComeFromLoginTheDiskCacheAndTheServer() throws Exception {
		AKPermissions permissions = AKSession.getCurrentUser().getPermissions();
		assertTrue(permissions.isPermitted("notes:write"));
		// Permission names match case-sensitively: the upper-case form of a granted permission is
		// refused.
		assertFalse(permissions.isPermitted("NOTES:WRITE"));
		// A fresh instance answers without a request, so its initial set comes from stored data
		// left by the login.
		assertTrue(new PermissionsImpl().isPermitted("notes:write"));

		// Overwriting the cache key changes what a new instance sees, which shows that
		// construction reads this key.
		AK.getPreferenceStorage().storeData(PermissionsImpl.PERMISSIONS_CACHE_KEY, new JSONArray().put("stale").toString());
		PermissionsImpl cached = new PermissionsImpl();
		assertTrue(cached.isPermitted("stale"));
		cached.refreshAllSync();
		// A refresh replaces the whole set with the server's list rather than merging with it, so
		// the cached "stale" is gone.
		assertFalse(cached.isPermitted("stale"));
		assertTrue(cached.isPermitted("notes:read"));

		AKPermissions async = new PermissionsImpl();
		Recorder callback = new Recorder();
		async.refreshAll(callback);
		callback.await();
		assertTrue(callback.succeeded);
		assertTrue(async.isPermitted("notes:write"));
	}

	@Test
	public void permissionsWithoutCacheOrSessionAreRefused() throws Exception {
		// Storing null under the key removes the cache, and an instance built without it permits
		// nothing.
		AK.getPreferenceStorage().storeData(PermissionsImpl.PERMISSIONS_CACHE_KEY, null);
		AKPermissions permissions = new PermissionsImpl();
		assertFalse(permissions.isPermitted("notes:read"));

		AKSession.getCurrentSession().logoutSync();
		try {
			permissions.refreshAllSync();
			fail();
		} catch (AKServerException e) {
			// After logout the server answers 401, and the exception message starts with that
			// status code.
			assertTrue(e.getMessage().startsWith("401"));
		}
		Recorder callback = new Recorder();
		permissions.refreshAll(callback);
		callback.await();
		// The async form reports the same refusal through onFailure instead of throwing.
		assertTrue(callback.failure instanceof AKServerException);
	}

	@Test
	public void appPropertiesReadEachType() throws Exception {
		AKAppProperties properties = AKSession.getCurrentSession().getAppProperties();

		assertEquals("Tom & Jerry", properties.getString("welcome"));
		assertEquals(Boolean.TRUE, properties.getBoolean("featureEnabled"));
		assertEquals(Integer.valueOf(25), properties.getInt("maxItems"));
		assertEquals(Long.valueOf(5000000000L), properties.getLong("quota"));
		// getLong also reads a value the server sent as the integer 25.
		assertEquals(Long.valueOf(25), properties.getLong("maxItems"));
		assertEquals(Double.valueOf(0.75), properties.getDouble("ratio"));
		assertEquals(ISO8601Formatter.asDate("2026-12-01T09:00:00.000Z"), properties.getDate("launchDate"));
		// A string value read as a boolean gives FALSE rather than null, while a missing key gives
		// null.
		assertEquals(Boolean.FALSE, properties.getBoolean("welcome"));
		assertNull(properties.get("missing"));
		assertNull(properties.getInt("missing"));
		assertTrue(properties.contains("ratio"));
		assertFalse(properties.contains("missing"));
		List<Object> keys = new ArrayList<Object>();
		for (Iterator<?> it = properties.keys(); it.hasNext();) {
			keys.add(it.next());
		}
		// The server's app properties hold exactly six keys, and the iterator yields each of them
		// once.
		assertEquals(6, keys.size());
	}

	@Test
	public void appPropertiesComeFromTheDiskCacheAndRefreshFromTheServer() throws Exception {
		AppPropertiesImpl cached = new AppPropertiesImpl();
		// A new instance reads the cache written during login, so maxItems is available with no
		// request.
		assertEquals(Integer.valueOf(25), cached.getInt("maxItems"));

		AK.getPreferenceStorage().storeData(AppPropertiesImpl.CACHE_KEY, "not json");
		// Unparsable cached text leaves the instance empty instead of failing, and a sync refresh
		// then fills it.
		AppPropertiesImpl broken = new AppPropertiesImpl();
		assertFalse(broken.contains("maxItems"));
		broken.refreshAllSync();
		assertEquals(Double.valueOf(0.75), broken.getDouble("ratio"));

		// Built from an empty JSONObject, the instance holds nothing until the async refresh
		// completes.
		AppPropertiesImpl async = new AppPropertiesImpl(new org.json.JSONObject());
		Recorder callback = new Recorder();
		async.refreshAll(callback);
		callback.await();
		assertTrue(callback.succeeded);
		assertEquals(Boolean.TRUE, async.getBoolean("featureEnabled"));

		AK.getPreferenceStorage().storeData(AppPropertiesImpl.CACHE_KEY, null);
		assertFalse(new AppPropertiesImpl().contains("maxItems"));
		// With the cache cleared, every new instance starts empty and typed getters return null.
		assertNull(new AppPropertiesImpl().getInt("maxItems"));

		// This refresh refills the cache emptied above, so the session logged in while offline can
		// still read maxItems.
		AKSession.getCurrentSession().getAppProperties().refreshAllSync();
		AKSession.getCurrentSession().logoutSync();
		TestSupport.setOnline(false);
		AKSession.loginSync(loginBody("alice", "alice-secret"));
		assertEquals(Integer.valueOf(25), AKSession.getCurrentSession().getAppProperties().getInt("maxItems"));
		TestSupport.setOnline(true);
		try {
			// Back online, a refresh from the instance made before logout is refused with an
			// AKServerException.
			async.refreshAllSync();
			fail();
		} catch (AKServerException expected) {
		}
	}

	@Test
	public void credentialsAreReadPutAndDeletedOnTheServer() throws Exception {
		AKCredentialsManager credentials = AKSession.getCurrentUser().getCredentialsManager();
		// The credentials manager holds nothing and reports not loaded until its first refresh.
		assertFalse(credentials.isLoaded());
		credentials.refreshAllSync();
		assertTrue(credentials.isLoaded());
		assertEquals("alice@gmail.example", credentials.getPrincipal("google"));

		// The arguments are principal, then the credential's name, then the secret, and lookups
		// use the name.
		credentials.putCredentialSync("alice@work.example", "work mail", "pw");
		assertTrue(credentials.contains("work mail"));
		assertEquals("alice@work.example", credentials.getPrincipal("work mail"));
		// The principal is not a lookup key, so contains on it is false.
		assertFalse(credentials.contains("alice@work.example"));
		// Refreshing from the server keeps the entry, which shows the put reached the server and
		// not only local state.
		credentials.refreshAllSync();
		assertEquals("alice@work.example", credentials.getPrincipal("work mail"));

		credentials.deleteCredentialSync("work mail");
		assertFalse(credentials.contains("work mail"));
		credentials.refreshAllSync();
		assertFalse(credentials.contains("work mail"));
		assertNull(credentials.getPrincipal("work mail"));
		try {
			credentials.deleteCredentialSync("work mail");
			fail();
		} catch (AKServerException e) {
			// Deleting a name the server no longer holds fails, and the message carries the
			// server's NOT_FOUND code.
			assertTrue(e.getMessage(), e.getMessage().contains("NOT_FOUND"));
		}
	}

	@Test
	public void credentialsAsync() throws Exception {
		AKCredentialsManager credentials = new CredentialsManagerImpl();
		Recorder put = new Recorder();
		credentials.putCredential("alice-gh", "github", "pw", put);
		put.await();
		assertTrue(put.succeeded);
		// A successful put updates the local entry even before any refresh.
		assertEquals("alice-gh", credentials.getPrincipal("github"));
		// The put does not mark the manager loaded; only a full refresh does.
		assertFalse(credentials.isLoaded());

		Recorder refresh = new Recorder();
		credentials.refreshAll(refresh);
		refresh.await();
		assertTrue(credentials.isLoaded());
		assertEquals("alice-gh", credentials.getPrincipal("github"));
		assertTrue(credentials.contains("google"));

		Recorder delete = new Recorder();
		credentials.deleteCredential("github", delete);
		delete.await();
		assertTrue(delete.succeeded);
		assertFalse(credentials.contains("github"));

		Recorder again = new Recorder();
		credentials.deleteCredential("github", again);
		again.await();
		// The second delete of the same name reaches onFailure as an AKServerException.
		assertTrue(again.failure instanceof AKServerException);
	}
}
