package com.evrovio.akula;

import static com.evrovio.akula.TestSupport.loginBody;
import static org.junit.Assert.*;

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
		AKUser user = AKSession.getCurrentUser();
		assertEquals("u-1001", user.getId());
		assertEquals("local", user.getRealm());
		assertEquals("Alice Martin", user.getInfo("name"));
		assertTrue(user.getPermissions().isPermitted("notes:write"));
		assertEquals(Integer.valueOf(25), session.getAppProperties().getInt("maxItems"));
	}
}
