/*
 * Tests AKPersistenceManager.sync for Note models against a running AkulaServer's sync endpoint.
 * Local inserts, updates and deletes are sent, and other clients' changes are merged in. Conflicts
 * come back as revert records, and the local row takes the server's version. otherClient posts raw
 * sync requests through the server agent to act as a second client, and serverRecords reads the
 * server's state with a full sync. Each test begins logged in, unlocked and with Note registered
 * on the endpoint.
 */
package com.evrovio.akula.persistence;

import static com.evrovio.akula.TestSupport.loginBody;
import static org.junit.Assert.*;

import com.evrovio.akula.AK;
import com.evrovio.akula.AKSession;
import com.evrovio.akula.TestSupport;
import com.evrovio.akula.http.AKEntityParser;
import com.evrovio.akula.http.AKHttpRequestData;
import com.evrovio.akula.http.body.StringHttpBody;
import com.evrovio.akula.persistence.schema.AKField;
import com.evrovio.akula.persistence.schema.AKSchemaBuilder;
import com.evrovio.akula.server.AkulaServer;

import java.util.Map;
import java.util.TreeMap;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AKSyncTest {

	private static final String ENDPOINT = "/sync/notes";
	/**
	 * Records travel as arrays in this field order, so index 0 is the id and index 1 is the title
	 * in every record used below.
	 */
	private static final JSONArray FIELDS = new JSONArray(java.util.List.of("id", "title", "score", "created", "photo"));

	private AkulaServer server;
	private AKPersistenceManager manager;
	private AKSyncResult result;
	private Throwable failure;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		AKSession.loginSync(loginBody("alice", "alice-secret"));
		AKPersistenceManager.resetStaticData();
		AKEncryptionManager.resetStaticData();
		AKPersistenceManager.encryptionRequired = true;
		// The store is unlocked before the schema is registered and getInstance is called, because
		// a locked store refuses to open.
		AKEncryptionManager.unlock("pass phrase");
		AKPersistenceManager.initSchema(Note.class, Note.SCHEMA, ENDPOINT);
		manager = AKPersistenceManager.getInstance();
	}

	@After
	public void tearDown() {
		AKPersistenceManager.closeAll();
		server.stop();
	}

	/**
	 * The results are cleared first so the wait ends on this call's answer, whichever callback
	 * delivers it.
	 */
	private void sync(Class<? extends AKBasicModel> type, AKSyncType syncType) throws InterruptedException {
		result = null;
		failure = null;
		manager.sync(type, new AKSyncCallback() {
			public void onSuccess(AKSyncResult syncResult) {
				result = syncResult;
			}

			public void onFailure(Throwable t) {
				failure = t;
			}
		}, syncType);
		TestSupport.await(() -> result != null || failure != null);
	}

	/** Another client, sending its own sync request to the server. */
	private static JSONObject otherClient(JSONObject request) throws Exception {
		AKHttpRequestData data = new AKHttpRequestData();
		// A raw request lists its fields and is posted directly, so the manager's local changes
		// and sync token are not involved.
		data.setBodyData(new StringHttpBody(request.put("fields", FIELDS).toString()));
		return AKEntityParser.parseJSONObject(AK.getServerAgent().postSync(ENDPOINT, data).getEntity());
	}

	/** The server's records, by id, as a full sync gives them. */
	private static Map<Integer, JSONArray> serverRecords() throws Exception {
		// A full sync's "updated" array holds every server record, each keyed here by its id at
		// index 0.
		JSONArray updated = otherClient(new JSONObject().put("syncType", "full")).getJSONArray("updated");
		Map<Integer, JSONArray> records = new TreeMap<Integer, JSONArray>();
		for (int i = 0; i < updated.length(); i++) {
			records.put(updated.getJSONArray(i).getInt(0), updated.getJSONArray(i));
		}
		return records;
	}

	/** The local notes, by id, with their titles. */
	private Map<Integer, Object> localTitles() {
		Map<Integer, Object> titles = new TreeMap<Integer, Object>();
		for (Note note : manager.getObjects(Note.class)) {
			titles.put((Integer) note.get("id"), note.get("title"));
		}
		return titles;
	}

	private Note local(int id) {
		return manager.getObjectsByFilter(Note.class, "id = ?", new Object[] { id }).get(0);
	}

	private static JSONObject serverUpdate(JSONArray original, String title) throws Exception {
		// The record is copied before title index 1 is changed, so original stays untouched; each
		// "updated" entry pairs the new record with the one it replaces.
		JSONArray current = new JSONArray(original.toString()).put(1, title);
		return new JSONObject().put("updated", new JSONArray().put(new JSONArray().put(current).put(original)));
	}

	@Test
	public void localChangesReachTheServerAndOtherClientsChangesArrive() throws Exception {
		manager.add(Note.of(1, "first"));
		manager.add(Note.of(2, "second"));
		// Until a sync, both adds stay pending as local inserts.
		assertEquals(2, manager.getAllLocalChanges(Note.class).getInserts().size());

		sync(Note.class, AKSyncType.INCREMENTAL);

		assertNull(failure);
		assertNull(result.getRevertRecords());
		assertEquals(AKSyncType.INCREMENTAL, result.getResponseSyncType());
		// The token is "2" after two records reach the server.
		assertEquals("2", manager.getLastSyncToken(Note.class));
		assertEquals(0, manager.getAllLocalChanges(Note.class).getInserts().size());
		// Once synced, pending inserts are cleared, and on the server the date is stored as epoch
		// milliseconds and the photo as encoded text.
		assertEquals("[1,\"first\",1.5,1765000000001,\"AQID\"]", serverRecords().get(1).toString());

		otherClient(new JSONObject().put("added", new JSONObject().put("x", new JSONArray("[3,\"third\",3.5,1765000000003,null]"))));
		Note first = local(1);
		first.set("title", "first, edited");
		manager.update(first);
		manager.delete(local(2));
		sync(Note.class, AKSyncType.INCREMENTAL);

		assertNull(failure);
		// One sync sends the local update and delete and receives the other client's record 3.
		assertEquals("{1=first, edited, 3=third}", localTitles().toString());
		assertEquals(3.5, local(3).get("score"));
		assertEquals(new java.util.Date(1765000000003L), local(3).get("created"));
		assertEquals("[1, 3]", serverRecords().keySet().toString());
		assertEquals("first, edited", serverRecords().get(1).getString(1));
		// The token moves from "2" to "5", one step for each of the three changes since the first
		// sync.
		assertEquals("5", manager.getLastSyncToken(Note.class));
		String clientSyncID = manager.getClientSyncID();
		assertNotNull(clientSyncID);
		// The client sync ID is kept by the store, not by the manager, so a fresh getInstance
		// reports the same ID.
		assertEquals(clientSyncID, AKPersistenceManager.getInstance().getClientSyncID());
	}

	@Test
	public void anUpdateConflictComesBackAsARevertAndTheLocalRowTakesTheServersVersion() throws Exception {
		manager.add(Note.of(1, "first"));
		sync(Note.class, AKSyncType.INCREMENTAL);
		// The other client changes record 1 first, so the local update below is made against an
		// outdated version.
		otherClient(serverUpdate(serverRecords().get(1), "server title"));

		Note first = local(1);
		first.set("title", "local title");
		manager.update(first);
		sync(Note.class, AKSyncType.INCREMENTAL);

		assertNull(failure);
		assertEquals(1, result.getRevertRecords().size());
		AKRevertRecord revert = result.getRevertRecords().get(0);
		assertEquals("update", revert.getOperationAttempted());
		assertEquals(AKRevertRecord.AKSyncServerAction.UPDATED, revert.getServerAction());
		assertEquals("local title", revert.getSent().get("title"));
		assertEquals("first", revert.getOriginal().get("title"));
		// The revert keeps the three versions: what was sent, the original it was based on, and
		// what the server holds.
		assertEquals("server title", revert.getReceived().get("title"));
		assertEquals("{1=server title}", localTitles().toString());
		assertEquals("server title", serverRecords().get(1).getString(1));
		// After the revert, the local row takes the server's title and no update stays pending.
		assertTrue(manager.getAllLocalChanges(Note.class).getUpdates().isEmpty());
	}

	@Test
	public void rejectedAddsAndDeletesAreRevertedToTheServersRecords() throws Exception {
		manager.add(Note.of(1, "first"));
		sync(Note.class, AKSyncType.INCREMENTAL);
		// The other client updates record 1 and also adds id 7, so both the local delete of 1 and
		// the local add of 7 clash.
		otherClient(serverUpdate(serverRecords().get(1), "server title")
				.put("added", new JSONObject().put("x", new JSONArray("[7,\"theirs\",null,null,null]"))));

		manager.delete(local(1));
		manager.add(Note.of(7, "mine"));
		sync(Note.class, AKSyncType.INCREMENTAL);

		assertNull(failure);
		Map<String, AKRevertRecord> reverts = new TreeMap<String, AKRevertRecord>();
		for (AKRevertRecord revert : result.getRevertRecords()) {
			reverts.put(revert.getOperationAttempted(), revert);
		}
		assertEquals("[add, delete]", reverts.keySet().toString());
		assertEquals("mine", reverts.get("add").getSent().get("title"));
		assertEquals(AKRevertRecord.AKSyncServerAction.UPDATED, reverts.get("delete").getServerAction());
		// Both attempts are reverted, and local ends with the server's versions of 1 and 7.
		assertEquals("{1=server title, 7=theirs}", localTitles().toString());
		assertEquals("[1, 7]", serverRecords().keySet().toString());
	}

	@Test
	public void aFullSyncReplacesTheLocalRecordsWithTheServers() throws Exception {
		otherClient(new JSONObject().put("added", new JSONObject().put("x", new JSONArray("[3,\"third\",null,null,null]"))));
		manager.add(Note.of(1, "first"));

		sync(Note.class, AKSyncType.FULL);

		assertNull(failure);
		assertEquals(AKSyncType.FULL, result.getRequestSyncType());
		assertEquals(AKSyncType.FULL, result.getResponseSyncType());
		// A full sync still sends the pending local add, so the result holds the local record 1
		// and the server's record 3.
		assertEquals("{1=first, 3=third}", localTitles().toString());
		assertEquals("2", manager.getLastSyncToken(Note.class));
		assertEquals(0, manager.getAllLocalChanges(Note.class).getInserts().size());
	}

	@Test
	public void aDeleteReachesTheServerWhenTheKeyIsADate() throws Exception {
		AKPersistenceManager.initSchema(AKBasicModel.class, new AKSchemaBuilder()
				.addField(new AKField("day", AKField.FieldType.DATE, AKField.KEY)).toSchema(), "/sync/days");
		for (long day = 1; day <= 2; day++) {
			AKBasicModel model = new AKBasicModel();
			model.set("day", new java.util.Date(day));
			manager.add(model);
		}
		sync(AKBasicModel.class, AKSyncType.INCREMENTAL);
		manager.delete(manager.getObjectsByFilter(AKBasicModel.class, "day = ?", new Object[] { new java.util.Date(1) }).get(0));
		sync(AKBasicModel.class, AKSyncType.INCREMENTAL);
		// The full sync brings back only day 2, so the delete of day 1 did reach the server.
		sync(AKBasicModel.class, AKSyncType.FULL);

		assertNull(failure);
		assertEquals(1, manager.getObjects(AKBasicModel.class).size());
		assertEquals(new java.util.Date(2), manager.getObjects(AKBasicModel.class).get(0).get("day"));
	}

	@Test
	public void aSyncThatCannotRunFailsThroughTheCallback() throws Exception {
		// Registered without an endpoint, sync fails through the callback with
		// IllegalStateException rather than throwing.
		AKPersistenceManager.initSchema(AKBasicModel.class, Note.SCHEMA);
		sync(AKBasicModel.class, AKSyncType.INCREMENTAL);
		assertTrue(failure instanceof IllegalStateException);
		assertEquals(AKPersistenceManager.EXCEPTION_MESSAGE_NO_SYNC_URL, failure.getMessage());

		AKSession.getCurrentSession().logoutSync();
		manager.add(Note.of(1, "first"));
		sync(Note.class, AKSyncType.INCREMENTAL);
		// After logout, the server's 401 arrives as an HttpResponseException.
		assertEquals(401, ((HttpResponseException) failure).getStatusCode());
		assertNull(manager.getLastSyncToken(Note.class));
		// A failed sync sets no token and keeps the pending insert for a later try.
		assertEquals(1, manager.getAllLocalChanges(Note.class).getInserts().size());
	}
}
