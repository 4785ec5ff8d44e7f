package com.evrovio.akula.persistence;

import android.database.Cursor;

import com.evrovio.akula.persistence.schema.AKField;
import com.evrovio.akula.persistence.schema.AKSchema;
import com.evrovio.akula.persistence.schema.AKSchemaBuilder;

import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteException;

/**
 * <p>
 * {@link AKEncryptionManager} manages database encryption keys. The lockbox database is encrypted with
 * the pass phrase; every other database is encrypted with a generated key (GUID) kept in the lockbox.
 * </p><p>
 * Usage: <br />
 * {@link #isLocked()} to discover if the datastores are locked. <br />
 * {@link #unlock(String)} to unlock all datastores. <br />
 * {@link #lock()} to lock all datastores. <br />
 * {@link #changePassPhrase(String, String)} to change the store's pass-phrase. <br />
 * </p>
 */
public class AKEncryptionManager {
    static final String KEY_IN_CORRUPTED_STATE = "Unable to unlock datastore, potential data corruption.";
    static final String DATABASE_REQUIRES_UNLOCKING = "Database must be unlocked before this method can be invoked.";
    static final String NEW_PASS_PHRASE_INVALID = "New key supplied is invalid.";

    static final int LOCKBOX_DATABASE_VERSION = 1;
    static String passPhraseFragment1 = null;
    static String passPhraseFragment2 = null;
    static final String LOCKBOX_DATABASE_NAME = "AkulaLockbox";
    static final String LOCKBOX_TABLE_NAME = "keys";
    static final String DATABASE_COLUMN = "database";
    static final String KEY_COLUMN = "key";
    static final AKSchema LOCKBOX_SCHEMA = generateLockBoxSchema();
    static final String LOCKBOX_WHERE_CLAUSE = DATABASE_COLUMN + " = ?";

    // Set up a PRAGMA query ready to use formatting
    final static String PRAGMA_CHANGE_QUERY = "PRAGMA rekey = '%s'";

    /**
     * Null means getGUID returns a fresh random UUID on every call.
     */
    private static String GUID = null;

    // Factory to retrieve SQLiteConnector, replaceable through setSQLiteConnectorFactory.
    private static SQLiteConnectorFactory connectorFactory = new SQLiteConnectorFactory();

    /**
     * Starts locked; only a completed unlock clears it.
     */
    static boolean isLocked = true;

    /* package */
    static void resetStaticData() {
        isLocked = true;
        GUID = null;
        passPhraseFragment1 = null;
        passPhraseFragment2 = null;
    }

    /**
     * Allows the encryption manager to be unlocked and prepared for basic use.
     * 
     * Fails if the persistent database exists without a lockbox, or if the pass phrase does not open the databases.
     */
    public static void unlock(String key) {
        // Refuses to unlock when an existing store is reported without a lockbox, since every
        // other database's key lives only in the lockbox.
        if (SQLiteConnector.exists() && !SQLiteConnector.exists(LOCKBOX_DATABASE_NAME)) {
            throw new AKEncryptionException(KEY_IN_CORRUPTED_STATE);
        }
        // Throws AKInvalidKeyException for a null or empty pass phrase before any database is
        // opened.
        setPassPhrase(key);
        DataStoreConnector lockBoxConnector = null;
        try {
            // Opening the lockbox with the pass phrase checks that it unlocks
            lockBoxConnector = getLockBoxConnector();

            // Create the lockbox table
            lockBoxConnector.createSchemaInStore(LOCKBOX_TABLE_NAME, LOCKBOX_SCHEMA);

            // Open the original database to confirm that the key is correct
            SQLiteConnector databaseConnector = connectorFactory.getConnector(SQLiteConnector.DATABASE_NAME, SQLiteConnector.DATABASE_VERSION);
            // Only the act of opening matters here, so the connector is closed at once.
            databaseConnector.close();

        } catch (net.sqlcipher.database.SQLiteException ex) {
            throw new AKEncryptionException(KEY_IN_CORRUPTED_STATE);
        } finally {
            if (lockBoxConnector != null) {
                lockBoxConnector.close();
            }
        }

        // Cleared only after every step succeeded; on any exception isLocked stays true, though
        // the pass phrase fragments stay set.
        isLocked = false;
    }

    /**
     * Retrieves the database encryption key from the lockbox, generates a new key if the key is not already in the lockbox.
     * 
     * @param databaseName
     * @return encryption key string
     */
    private static String getEncryptionKeyFromLockbox(String databaseName) {
        DataStoreConnector lockBoxConnector = null;
        try {
            lockBoxConnector = getLockBoxConnector();

            String key = null;
            if (lockBoxConnector != null) {

                // Check is there an existing database key
                key = findExistingDataBaseKey(databaseName, lockBoxConnector);

                // if the key doesn't exist, generate a new one
                if (key == null || key.length() == 0) {
                    key = generateAndInsertDataBaseKeyGUID(databaseName, lockBoxConnector);
                }
            }
            return key;
        } finally {
            if (lockBoxConnector != null) {
                lockBoxConnector.close();
            }
        }

    }
    
    /**
     * Stores the passed-in pass phrase, split into two fragments.
     * 
     * @param key
     */
    static void setPassPhrase(String key) {
        checkPassPhraseValidity(key);
        
        // Example: "secret1" (length 7) gives "sec" and "ret1"; getPassPhrase joins them back. A
        // one-character key gives "" and that character.
        int subStrLength = key.length() / 2;
        passPhraseFragment1 = key.substring(0, subStrLength);
        passPhraseFragment2 = key.substring(subStrLength);
    }
    
    private static void checkPassPhraseValidity(String key) {
        checkPassPhraseValidity(key, false);
    }
    
    /**
     * newKey only selects the exception message; the rule is the same, non-null and non-empty.
     */
    private static void checkPassPhraseValidity(String key, boolean newKey) {
        if (key == null || key.length() <= 0) {
            if (newKey) {
                throw new AKInvalidKeyException(NEW_PASS_PHRASE_INVALID);
            } else {
                throw new AKInvalidKeyException();
            }
        }
    }
    
    private static String getPassPhrase() {
        return passPhraseFragment1 + passPhraseFragment2;
    }

    // /// Private methods ///////////////////////////////////////////////////////////////////////////////

    /**
     * Retrieves a new GUID and inserts it into the key box database as the key of the given database
     * 
     * @param databaseName
     * @param lockBoxConnector
     * @return the inserted key
     */
    private static String generateAndInsertDataBaseKeyGUID(String databaseName, DataStoreConnector lockBoxConnector) {

        String result = getGUID();

        AKBasicModel databaseGeneratedKey = new AKBasicModel();
        databaseGeneratedKey.set(DATABASE_COLUMN, databaseName);
        databaseGeneratedKey.set(KEY_COLUMN, result);

        boolean insertSuccessful = lockBoxConnector.insert(LOCKBOX_TABLE_NAME, LOCKBOX_SCHEMA, databaseGeneratedKey);
        if (!insertSuccessful) {
            throw new AKEncryptionException(KEY_IN_CORRUPTED_STATE);
        }

        return result;
    }
    
    /**
     * Returns the preset GUID, or a new random one if none is set.
     * 
     * @return the GUID
     */
    static String getGUID() {
        // With setGUID the same value comes back on every call; otherwise each call yields a fresh
        // random UUID.
        return GUID == null ? UUID.randomUUID().toString() : GUID;
    }

    /* package */
    static void setGUID(String guid) {
        GUID = guid;
    }

    /**
     * Tries to find the database generated key from the key box
     * 
     * @param databaseName
     * @param lockBoxConnector
     * @return A {@link String} value that represents the key, <br />
     *         Null if the key doesn't exist.
     */
    private static String findExistingDataBaseKey(String databaseName, DataStoreConnector lockBoxConnector) {
        List<AKBasicModel> keys = null;
        try {
            keys = lockBoxConnector.getObjectsByFilter(AKBasicModel.class,
                                                       LOCKBOX_TABLE_NAME,
                                                       LOCKBOX_SCHEMA,
                                                       LOCKBOX_WHERE_CLAUSE,
                                                       new String[] { databaseName });
        } catch (InstantiationException e) {
            throw new AKEncryptionException(KEY_IN_CORRUPTED_STATE);
        } catch (IllegalAccessException e) {
            throw new AKEncryptionException(KEY_IN_CORRUPTED_STATE);
        }

        String key = null;

        // No rows gives null so a key is generated; exactly one row gives its key; more than one
        // means the lockbox is inconsistent.
        if (keys != null && keys.size() == 1) {
            key = (String) keys.get(0).get(KEY_COLUMN);
        } else if (keys != null && keys.size() > 1) {
            throw new AKEncryptionException(KEY_IN_CORRUPTED_STATE);
        }


        return key;

    }

    // //////// Lock box definition ////////////////////////////////////////
    private static AKSchema generateLockBoxSchema() {

        AKSchemaBuilder schemaBuilder = new AKSchemaBuilder();

        AKField database = new AKField(DATABASE_COLUMN, AKField.FieldType.STRING, AKField.KEY);
        AKField key = new AKField(KEY_COLUMN, AKField.FieldType.STRING);

        schemaBuilder.addField(database);
        schemaBuilder.addField(key);
        
        return schemaBuilder.toSchema();

    }

    // //// trigger/set the app in LOCKED state ///
    /**
     * <p>
     * Locks all the databases and marks the app in LOCKED state. No further interaction with any database is allowed before calling
     * {@link #unlock(String)}
     * </p>
     */
    public static void lock() {
        // Databases are closed before the fragments are cleared; isLocked is set last.
        AKPersistenceManager.closeAll();
        
        passPhraseFragment1 = null;
        passPhraseFragment2 = null;
        isLocked = true;
    }
    
    /**
     * Returns true if the encryption manager is locked, returns false otherwise.
     */
    public static boolean isLocked() {
        return isLocked;
    }

    /**
     * Gets the {@link DataStoreConnector} for interacting with the {@link #LOCKBOX_DATABASE_NAME}; all objects of
     * {@link DataStoreConnector} must be closed by the caller.
     * 
     * @return the lockbox connector
     */
    private static SQLiteConnector getLockBoxConnector() {
        SQLiteConnector lockBoxConnector;
        try {
            lockBoxConnector = connectorFactory.getConnector(LOCKBOX_DATABASE_NAME, LOCKBOX_DATABASE_VERSION);
        } catch (net.sqlcipher.database.SQLiteException ex) {
            // A SQLCipher failure opening the lockbox becomes AKInvalidKeyException, which unlock
            // lets through instead of reporting corruption.
            throw new AKInvalidKeyException();
        }
        return lockBoxConnector;
    }


    /**
     * Allows the device passphrase to be changed. This will lock all databases for this service. Databases can be unlocked
     * again using the new passPhrase.
     * 
     * @param originalPassPhrase - a {@link String} object holding the original device specific passphrase.
     * @param newPassPhrase - a {@link String} object holding the new device specific passphrase.
     */
    public static void changePassPhrase(String originalPassPhrase, String newPassPhrase) {

        // close all databases before the lockbox is rekeyed
        lock();
        // The new pass phrase is checked after lock(), so an empty one still leaves the manager
        // locked.
        checkPassPhraseValidity(newPassPhrase, true);
        // The lockbox must be opened with the original pass phrase before it can be rekeyed.
        // Afterwards the manager stays locked, with the fragments still holding the original
        // phrase.
        setPassPhrase(originalPassPhrase);

        SQLiteConnector lockBoxConnector = getLockBoxConnector();

        try {

            // Quotes are doubled so the pass phrase stays inside the SQL string literal
            String builtQuery = String.format(PRAGMA_CHANGE_QUERY, newPassPhrase.replace("'", "''"));
            // Only the lockbox is rekeyed; other databases keep their generated keys, which are
            // stored inside it. The cursor is stepped so that the statement runs, then closed.
            Cursor cursor = lockBoxConnector.database.rawQuery(builtQuery, null);
            cursor.moveToFirst();
            cursor.close();

        } catch (net.sqlcipher.database.SQLiteException ex) {
            throw new AKEncryptionException(KEY_IN_CORRUPTED_STATE);
        } finally {

            lockBoxConnector.close();

        }

    }

    /* package */
    static SQLiteDatabase getSecureConnection(String databaseName, int version) {

        String key = null;
        // Only the lockbox uses the pass phrase directly, matched by exact name.
        if (databaseName.equals(LOCKBOX_DATABASE_NAME)) {

            key = getPassPhrase(); // The lockbox uses the passphrase
        } else {

            key = getEncryptionKeyFromLockbox(databaseName); // all other databases use the encryptionkey from the lockbox

        }

        return new SecureSQLiteDatabase(databaseName, version, key);
    }
    
    /**
     * Factory to retrieve SQLiteConnector.
     *
     */
    static class SQLiteConnectorFactory {
        
        public SQLiteConnector getConnector(String databaseName, int version) {
            return new SQLiteConnector(databaseName, version);
        }
    }
    
    /**
     * Allows the SQLiteConnectorFactory to be replaced.
     * @param factory
     */
    static void setSQLiteConnectorFactory(SQLiteConnectorFactory factory) {
        connectorFactory = factory;
    }
    
}
