/*
 * Tests AKEncryptionManager's control of the encrypted store. The store opens only while it is
 * unlocked with the right pass phrase, and its key is held in a lockbox database. Each test clears
 * the static state of both managers first, so it begins locked with no schemas and with encryption
 * required. The Note store is used to show that data survives locking, relocking and a change of
 * pass phrase.
 */
package com.evrovio.akula.persistence;

import static org.junit.Assert.*;

import com.evrovio.akula.AK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AKEncryptionManagerTest {

	@Before
	public void setUp() {
		// AK is initialised only for its application context; no server is started in these tests.
		AK.init(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1", "akula-test");
		AKPersistenceManager.resetStaticData();
		AKEncryptionManager.resetStaticData();
		// encryptionRequired is a static switch shared by all tests, so it is set here and reset
		// in tearDown.
		AKPersistenceManager.encryptionRequired = true;
	}

	@After
	public void tearDown() {
		AKPersistenceManager.closeAll();
		AKPersistenceManager.encryptionRequired = true;
	}

	/**
	 * Registers the Note schema before counting, so it can be called after any relock.
	 */
	private static int notes() {
		AKPersistenceManager.initSchema(Note.class, Note.SCHEMA);
		return AKPersistenceManager.getInstance().getObjects(Note.class).size();
	}

	private static void assertInvalidKey(Runnable call) {
		try {
			call.run();
			fail();
		} catch (AKInvalidKeyException expected) {
		}
		// A refused key must leave the manager locked, and every use of this helper checks that.
		assertTrue(AKEncryptionManager.isLocked());
	}

	@Test
	public void theStoreWorksOnlyWhileUnlocked() {
		assertTrue(AKEncryptionManager.isLocked());
		AKEncryptionManager.unlock("pass phrase");
		assertFalse(AKEncryptionManager.isLocked());
		AKPersistenceManager.initSchema(Note.class, Note.SCHEMA);
		AKPersistenceManager manager = AKPersistenceManager.getInstance();
		manager.add(Note.of(1, "first"));

		AKEncryptionManager.lock();

		assertTrue(AKEncryptionManager.isLocked());
		// Locking closes a manager that was already open, not just new ones.
		assertFalse(manager.isOpen());
		try {
			AKPersistenceManager.getInstance();
			fail();
		} catch (AKPersistenceException e) {
			// While locked, getInstance refuses with the DATABASE_REQUIRES_UNLOCKING message.
			assertEquals(AKEncryptionManager.DATABASE_REQUIRES_UNLOCKING, e.getMessage());
		}
		AKEncryptionManager.unlock("pass phrase");
		// The note added before locking is still there after unlocking with the same phrase.
		assertEquals(1, notes());
	}

	@Test
	public void aWrongOrEmptyPassPhraseIsRefused() {
		AKEncryptionManager.unlock("pass phrase");
		AKEncryptionManager.lock();

		assertInvalidKey(() -> AKEncryptionManager.unlock("wrong"));
		assertInvalidKey(() -> AKEncryptionManager.unlock(""));
		// A wrong, empty or null phrase all give AKInvalidKeyException once a key exists.
		assertInvalidKey(() -> AKEncryptionManager.unlock(null));
	}

	@Test
	public void afterAChangeOnlyTheNewPassPhraseUnlocks() {
		AKEncryptionManager.unlock("it's old");
		assertEquals(0, notes());
		AKPersistenceManager.getInstance().add(Note.of(1, "first"));

		// The old phrase is checked first: a wrong one is refused before the new one is looked at.
		assertInvalidKey(() -> AKEncryptionManager.changePassPhrase("wrong", "new"));
		try {
			AKEncryptionManager.changePassPhrase("it's old", "");
			fail();
		} catch (AKInvalidKeyException e) {
			// An empty new phrase is refused with its own message, NEW_PASS_PHRASE_INVALID.
			assertEquals(AKEncryptionManager.NEW_PASS_PHRASE_INVALID, e.getMessage());
		}
		AKEncryptionManager.changePassPhrase("it's old", "it's new");

		// A successful change leaves the store locked, so the new phrase must be used to reopen
		// it.
		assertTrue(AKEncryptionManager.isLocked());
		assertInvalidKey(() -> AKEncryptionManager.unlock("it's old"));
		AKEncryptionManager.unlock("it's new");
		assertEquals(1, notes());
	}

	@Test
	public void eachDatabaseKeepsItsOwnKeyInTheLockbox() {
		AKEncryptionManager.unlock("pass phrase");
		AKEncryptionManager.getSecureConnection("AkulaOther", 1).close();
		// Opening the second database again with the same phrase succeeds, which shows its key was
		// kept in the lockbox and read back.
		AKEncryptionManager.getSecureConnection("AkulaOther", 1).close();
		assertEquals(0, notes());
	}

	@Test
	public void aStoreWithoutItsLockboxIsNotUnlocked() {
		// A store first created without encryption has no lockbox entry to decrypt its key from.
		AKPersistenceManager.encryptionRequired = false;
		notes();
		AKPersistenceManager.closeAll();
		AKPersistenceManager.encryptionRequired = true;

		try {
			AKEncryptionManager.unlock("pass phrase");
			fail();
		} catch (AKEncryptionException e) {
			// Unlocking such a store fails with KEY_IN_CORRUPTED_STATE and leaves it locked.
			assertEquals(AKEncryptionManager.KEY_IN_CORRUPTED_STATE, e.getMessage());
		}
		assertTrue(AKEncryptionManager.isLocked());
	}
}
