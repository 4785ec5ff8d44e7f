/*
 * Tests AKPersistenceManager on its own, in both the encrypted and the plain store. A shared round
 * trip adds, reads, updates, filters and deletes Note models. Further tests check the messages for
 * refused operations, and that clearing persisted data closes managers, deletes the files and
 * notifies listeners. As in the encryption tests, each test resets the static state of both
 * managers and starts locked.
 */
package com.evrovio.akula.persistence;

import static org.junit.Assert.*;

import com.evrovio.akula.AK;
import com.evrovio.akula.persistence.schema.AKSchemaException;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AKPersistenceManagerTest {

	@Before
	public void setUp() {
		AK.init(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1", "akula-test");
		AKPersistenceManager.resetStaticData();
		AKEncryptionManager.resetStaticData();
		AKPersistenceManager.encryptionRequired = true;
	}

	@After
	public void tearDown() {
		AKPersistenceManager.closeAll();
		AKPersistenceManager.encryptionRequired = true;
	}

	/**
	 * Registers the Note schema and then asks for the single instance; in the encrypted case the
	 * caller must unlock first.
	 */
	private static AKPersistenceManager open() {
		AKPersistenceManager.initSchema(Note.class, Note.SCHEMA);
		return AKPersistenceManager.getInstance();
	}

	/**
	 * Note.of gives every note the score, date and photo values asserted below, so the read checks
	 * each field type.
	 */
	private static void assertRoundTrip(AKPersistenceManager manager) {
		Note first = Note.of(1, "first");
		assertTrue(manager.add(first));
		assertTrue(manager.add(Note.of(2, "second")));

		Note read = manager.getObjectByLocalKey(Note.class, first.getLocalKey());
		assertEquals(1, read.get("id"));
		assertEquals("first", read.get("title"));
		assertEquals(1.5, read.get("score"));
		assertEquals(new Date(1765000000001L), read.get("created"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) read.get("photo"));
		// Models read back carry EntityState metadata, which marks them as persisted.
		assertTrue(((EntityState) read.getMetaData()).isPersisted());

		read.set("title", "changed");
		// A null photo clears the stored bytes, as the filtered read below confirms.
		read.set("photo", null);
		assertTrue(manager.update(read));
		// The filter is a SQL condition with a ? placeholder, and the array supplies its arguments
		// in order.
		List<Note> filtered = manager.getObjectsByFilter(Note.class, "title = ?", new Object[] { "changed" });
		assertEquals(1, filtered.size());
		assertNull(filtered.get(0).get("photo"));

		assertTrue(manager.delete(filtered.get(0)));
		assertEquals(1, manager.getObjects(Note.class).size());
		// Looking up a deleted key gives null rather than throwing.
		assertNull(manager.getObjectByLocalKey(Note.class, first.getLocalKey()));
	}

	@Test
	public void modelsOfEveryFieldTypeSurviveARoundTripInTheEncryptedStore() {
		AKEncryptionManager.unlock("pass phrase");
		assertRoundTrip(open());
		// Only the encrypted store creates the lockbox database; the plain store does not.
		assertTrue(SQLiteConnector.exists(AKEncryptionManager.LOCKBOX_DATABASE_NAME));
	}

	@Test
	public void modelsSurviveARoundTripInThePlainStore() {
		AKPersistenceManager.encryptionRequired = false;
		assertRoundTrip(open());
		assertFalse(SQLiteConnector.exists(AKEncryptionManager.LOCKBOX_DATABASE_NAME));
	}

	@Test
	public void theStoreRefusesWhatItCannotDo() {
		try {
			open();
			fail("a locked store opened");
		} catch (AKPersistenceException expected) {
		}
		AKEncryptionManager.unlock("pass phrase");
		AKPersistenceManager manager = open();
		Note note = Note.of(1, "first");
		// update and delete refuse a model that was never added, and add refuses one already
		// stored.
		assertRefused(AKPersistenceManager.UPDATE_OBJECT_IS_NOT_PERSISTED, () -> manager.update(note));
		assertRefused(AKPersistenceManager.DELETE_OBJECT_IS_NOT_PERSISTED, () -> manager.delete(note));
		manager.add(note);
		assertRefused(AKPersistenceManager.ADD_OBJECT_ALREADY_PERSISTED, () -> manager.add(note));
		// A type without a registered schema is refused, and the message names the class's simple
		// name.
		assertRefused("No schema loaded for class type: AKBasicModel.", () -> manager.getObjects(AKBasicModel.class));
		try {
			AKPersistenceManager.initSchema(AKBasicModel.class, new com.evrovio.akula.persistence.schema.AKSchemaBuilder()
					.addField(new com.evrovio.akula.persistence.schema.AKField("name", null)).toSchema(), "/sync/x");
			fail();
		} catch (AKSchemaException e) {
			// A schema with no key field is refused when it is registered.
			assertEquals(AKPersistenceManager.SCHEMA_MUST_HAVE_ONE_KEY_FIELD, e.getMessage());
		}

		manager.close();
		assertFalse(manager.isOpen());
		assertRefused(AKPersistenceManager.INSTANCE_CLOSED, () -> manager.getObjects(Note.class));
		// Closing one manager does not close the store: getInstance returns an open one that still
		// sees the note.
		assertEquals(1, AKPersistenceManager.getInstance().getObjects(Note.class).size());
	}

	private static void assertRefused(String message, Runnable call) {
		try {
			call.run();
			fail("not refused: " + message);
		} catch (AKPersistenceException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void clearingLocalDataDeletesTheFilesAndTellsTheListeners() {
		final List<String> told = new java.util.ArrayList<String>();
		AKPersistenceListener listener = () -> told.add("cleared");
		AKPersistenceListener removed = () -> told.add("removed listener");
		AKPersistenceManager.addPersistenceListener(listener);
		AKPersistenceManager.addPersistenceListener(removed);
		// removePersistenceListener returns true for a listener it had, and that listener is not
		// told of the clear.
		assertTrue(AKPersistenceManager.removePersistenceListener(removed));
		AKEncryptionManager.unlock("pass phrase");
		AKPersistenceManager manager = open();
		manager.add(Note.of(1, "first"));

		AKPersistenceManager.clearPersistedData();

		assertEquals(Arrays.asList("cleared"), told);
		assertFalse(manager.isOpen());
		// Clearing closes open managers and locks the store, then removes both the data file and
		// the lockbox.
		assertTrue(AKEncryptionManager.isLocked());
		assertFalse(SQLiteConnector.exists());
		assertFalse(SQLiteConnector.exists(AKEncryptionManager.LOCKBOX_DATABASE_NAME));
		// Since the lockbox is gone, any phrase unlocks and sets up a new key.
		AKEncryptionManager.unlock("another phrase");
		// Clearing also forgets registered schemas, so Note must be registered again before use.
		assertRefused("No schema loaded for class type: Note.", () -> AKPersistenceManager.getInstance().getObjects(Note.class));
		assertEquals(0, open().getObjects(Note.class).size());
		AKPersistenceManager.clearPersistedData();
		// A second clear adds nothing to the list, so the listener was told only once.
		assertEquals(Arrays.asList("cleared"), told);
	}

	@Test
	public void clearingThePlainStoreClosesItsManagers() {
		AKPersistenceManager.encryptionRequired = false;
		AKPersistenceManager manager = open();
		manager.add(Note.of(1, "first"));

		AKPersistenceManager.clearPersistedData();

		assertFalse(manager.isOpen());
		assertFalse(SQLiteConnector.exists());
		// The plain store is cleared the same way, and reopening it starts empty.
		assertEquals(0, open().getObjects(Note.class).size());
	}
}
