package com.evrovio.akula.persistence;

import com.evrovio.akula.AK;
import com.evrovio.akula.http.AKHttpRequestData;
import com.evrovio.akula.http.AKServerAgent;
import com.evrovio.akula.http.body.StringHttpBody;
import com.evrovio.akula.http.handler.AKTextHttpResponseHandler;
import com.evrovio.akula.model.AKModel;
import com.evrovio.akula.persistence.schema.AKField;
import com.evrovio.akula.persistence.schema.AKSchema;
import com.evrovio.akula.persistence.schema.AKSchemaBuilder;
import com.evrovio.akula.persistence.schema.AKSchemaException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Use this class to cause Akula to load its internal database; (to set up Objects get Object, push, etc...).
 * Static initSchema methods instruct Akula what kinds of objects to manage through this class.
 * Usually initSchema (or the overload with a sync endpoint) is run to set up the Object(s) before the client 
 * instantiates their first PersistenceManager object and calls it's methods.
 * However, initSchema can run at any point, but the client must initSchema for an object before 
 * they attempt to call any methods that act on that object - otherwise the call may fail. 
 */
public class AKPersistenceManager {
	
	// error for sync field validation
	static final String SCHEMA_MUST_HAVE_ONE_KEY_FIELD = "Schema must have at least one key field when using sync.";
	
	// error for sync type validation
	static final String SYNC_RESPONSE_INCOMPATIBLE_SYNC_TYPE = "The requested sync type is incompatible with the response sync type.";
	
	// A sync type is required.
	static final String SYNC_TYPE_MUST_BE_SUPPIED = "SyncType must be supplied.";

    // Message used in exception when data can not be serialized to JSON.
    static final String EXCEPTION_MESSAGE_SERIALIZE_JSON_FAILED = "Serialize sync change set to JSON failed.";

    // Error message for SYNC.
    static final String INCONSISTENT_SYNC_STATE = "Server reported error that is inconsistent with the client state.  Server and client are out of sync.";

    // Error message for sync.
    static final String REVERT_FAILED = "Record was not found to revert.";

    // Error message for sync.
    static final String APPLY_SERVER_CHANGES_FAILED = "Applying server changes failed.";
    
    // error for sync.
    static final String OPERATION_UNKNOWN = "Operation for error is unknown.";

	// used in exception when an update fails because the object is not persisted.
    static final String UPDATE_OBJECT_IS_NOT_PERSISTED = "Cannot update. Object is not persisted.";

	// used in exception when null class or schema used on initSchema.
	static final String NULL_CLASS_OR_SCHEMA = "Null class or schema.";

	// used in exception when a delete fails because the object is not persisted.
    static final String DELETE_OBJECT_IS_NOT_PERSISTED = "Cannot delete. Object is not persisted.";
	
	// exception thrown when schema not loaded.
	static final String NO_SCHEMA_LOADED = "No schema loaded for class type: %s.";
	
	// used in exception when a add fails because the object is already persisted.
	static final String ADD_OBJECT_ALREADY_PERSISTED = "Cannot add. Object already persisted.";
	
	// used in exception when the model's constructor is not accessible.
	static final String CONSTRUCTOR_NOT_ACCESSIBLE = "Constructor for class %s is not accessible.";
	
	// used in exception when the model's null constructor could not be invoked.
	static final String CONSTRUCTOR_INVOKE_PROBLEM = "Problem invoking null constructor for class %s.";
	
	// used if and/or finds no Connector for context.
	static final String NO_CONNECTOR_FOR_CONTEXT = "";	
	
	// used when class does not have a sync URL, but sync was called.
	static final String EXCEPTION_MESSAGE_NO_SYNC_URL = "Class was initalized without a sync URL.";

    // used when instance is closed and a method is invoked.
	static final String INSTANCE_CLOSED = "Instance is closed.  Retrieve a new instance before performing the given operation.";
	
	// table that stores shared meta data about the database
	static final String CLIENT_SYNC_ID_TABLE = "AK_Client_Sync_ID";
	
	// column that stores shared meta data about the database
	static final String CLIENT_SYNC_ID_COLUMN = "AK_Client_Sync_ID_Value";
	
	// used to generate name for SQLite journal file
	private static final String JOURNAL_SUFFIX = "-journal";
	
	// used to generate name for SQLite WAL file
    private static final String WAL_SUFFIX = "-wal";
	
	// used to generate name for SQLite SHM file
	private static final String SHM_SUFFIX = "-shm";
	
	// data that must be shared across all instances of PersistenceManager
    private static PersistenceManagerData sharedData = new PersistenceManagerData();
    
    // connectors currently allocated by the PersistenceManager instance.
    private Map<Class<? extends AKModel>, DataStoreConnector> connectors;
    /**
     * Starts true and is only ever set to false by close().
     */
    private boolean isOpen = true;
    
    // static variable set at class loading time depending on whether or not SQLCipher is on the classpath
	static boolean encryptionRequired;
	
	// this block executes at class time and determines if SQLCipher will be used.
	static {
        try {
            // Encryption is decided once, when the class loads, by whether this class is on the
            // classpath. It does not change afterwards.
            Class.forName("net.sqlcipher.database.SQLiteOpenHelper");
            encryptionRequired = true;
        } catch (ClassNotFoundException e) {
        	encryptionRequired = false;
        }		
    }
	
	/**
	 * Returns an instance of PersistenceManager that you may use until it is closed.
	 * Must close instance by calling close().
	 * If using encrypted SQL, the database must be unlocked through AKEncryptionManager
	 * before using this method.
	 */
	public static AKPersistenceManager getInstance() {
		
		// Checked before registration, so a locked encrypted database never produces a registered
		// instance.
		checkIfUnlockRequired();				
		
		AKPersistenceManager newInstance = new AKPersistenceManager();
		// Registration lets closeAll and clearPersistedData close this instance. close() removes
		// it again.
		sharedData.getOpenPersistenceManagers().add(newInstance);
		return newInstance;
	}
	
    /**
     * Initialize Akula with a model type to be used for local object storage.
     * <p>Note:  For objects with local object storage, this must be done for any type that you intend to ever get, push, etc... into persistent storage
     * @param type Type of the model.
     * @param schema {@link AKSchema} which defines the model's schema.
     */
    public static void initSchema(Class<? extends AKModel> type, AKSchema schema) {
    	
    	initSchema(type, schema, null, null);
    }
    
    /**
     * Initialize Akula with a model type to be used for local object storage. Also allows the developer to 
     * set the root sync endpoint URL for synchronization to occur.. 
     * <p>Note:  For objects with local object storage, this must be done for any type that you intend to ever get, push, etc... into local object storage 
     * @param type Type of the model.
     * @param schema {@link AKSchema} which defines the model's schema.
     * @param syncEndpoint Root sync endpoint for synchronization.
     */
    public static void initSchema(Class<? extends AKModel> type, AKSchema schema, String syncEndpoint) {
    	
    	initSchema(type, schema, syncEndpoint, null);
    }
    
    /**
     * Initialize Akula with a model type to be used for local object storage. Also allows the developer to 
     * set the root sync endpoint URL (or location for local sync) for synchronization to occur.. 
     * <p>Note:  For objects with local object storage, this must be done for any type that you intend to ever get, push, etc... into local object storage 
     * @param type Type of the model.
     * @param schema {@link AKSchema} which defines the model's schema.
     * @param syncEndpoint Root sync endpoint for synchronization.
     * @param syncSerializer Serializer used for sync requests and responses.
     */
    public static void initSchema(Class<? extends AKModel> type, AKSchema schema, String syncEndpoint, AKSyncSerializer syncSerializer) {
    	
    	if (type == null || schema == null) {
    		throw new AKPersistenceException(NULL_CLASS_OR_SCHEMA);
    	}
    	
    	// Only null or the empty string mean "no sync" here and at the connector choice below.
    	// sync() also rejects an endpoint that is only whitespace.
    	if (syncEndpoint != null && !syncEndpoint.equals("")) {
    		
    		// Runs before the unlock check and the mapping lookup, so a keyless schema with an
    		// endpoint throws even when the type is already registered.
    		checkIfSchemaHasPrimaryKey(schema);
    	}
    	
    	// Is the database unlocked?
    	checkIfUnlockRequired();    	    	
    	
    	// If the mapping doesn't already exist, do the work
    	EntityInfo ei = null;
    	// The first registration of a type wins. Later calls with a different schema, endpoint or
    	// serializer are ignored without error.
    	if (!getClassMapping().containsKey(type)) {
    		
    		EntityInfo.ConnectorType connectorType;
    		
    		if (syncEndpoint == null || syncEndpoint.length() <= 0) {
    			connectorType = EntityInfo.ConnectorType.SQLITE;
    			
    		} else {
    			connectorType = EntityInfo.ConnectorType.TRACKABLE_SQLITE;
    		}
	    	
    		ei = new EntityInfo(type, schema, connectorType, syncEndpoint, syncSerializer);
    		
    		// The table is created before the mapping is stored. If creation throws, the type
    		// stays unregistered and initSchema can be retried.
    		createSchemaInStore(ei);
    		getClassMapping().put(type, ei);
    	}
    }
    
    // Checks to make sure there is a key field in the schema.  Throws otherwise.
    private static void checkIfSchemaHasPrimaryKey(AKSchema schema) {
    	
    	List<AKField> keys = schema.getKeyFields();
    	if (keys.size() <= 0) {
    		throw new AKSchemaException(SCHEMA_MUST_HAVE_ONE_KEY_FIELD);
    	}
    }
    
    /**
     * Closes all instances of PersistenceManager.  Intended for internal use.
     */
    static synchronized void closeAll() {
    	
    	// Iterates a copy because close() removes each manager from the shared list. Iterating
    	// that list directly would change it mid-loop.
    	List<AKPersistenceManager> managerList = new ArrayList<AKPersistenceManager>(sharedData.getOpenPersistenceManagers());
    	for (Iterator<AKPersistenceManager> it = managerList.iterator(); it.hasNext();) {
    		
    		AKPersistenceManager manager = it.next();
    		manager.close();
    	}
    }
    
    /** Load a single object of the type requested based on the key and send it over if found.
     * @param type Type of the model
     * @param key the Class representation of the key field
     */
    public <T extends AKModel> T getObjectByLocalKey(Class<T> type, Object key) {

    	this.checkIfInstanceClosed();
    	
    	EntityInfo ei = getEntityInfoAndThrowIfNotLoaded(type);
    	DataStoreConnector dsc = getDataConnector(ei);
    	
    	T result = null;
		try {
			
			// A null key or a missing record both lead to the null return below only as far as the
			// connector returns null.
			result = dsc.getObjectByLocalKey(type, key, ei.getEntityName(), ei.getSchema());
		
	    	if (result == null) {
	    		
	    		return null;
	    	}
	    	
	    	// Set persisted.
	    	EntityState metaData = (EntityState)result.getMetaData();
	    	
	    	if (metaData == null) {
	    		
	    		metaData = new EntityState();	    		
	    	}

	    	// Every loaded object is marked persisted, so update and delete accept it and add
	    	// rejects it.
	    	metaData.setPersisted(true);
	    	result.setMetaData(metaData);
	    	
		} catch (InstantiationException e) {
			
			throw new AKPersistenceException(this.generateConstructorInstantiationMessage(type));
			
		} catch (IllegalAccessException e) {
			
			throw new AKPersistenceException(this.generateConstructorAvailabilityMessage(type));
		}
		
    	return result;
    }       
    
    /**
     * Adds a listener to listen to persistence events. 
     * @return Returns true if the listener is successfully added.
     */
    public static boolean addPersistenceListener(AKPersistenceListener listener) {
   		
    	// Listeners live in the shared data, so clearPersistedData discards them after notifying
    	// them.
    	return sharedData.getPersistenceListeners().add(listener);
    }
    
    /**
     * Removes a listener to listen to persistence events.
     * @return Returns true if the listener was removed.
     */
    public static boolean removePersistenceListener(AKPersistenceListener listener) {
    	return sharedData.getPersistenceListeners().remove(listener);
    }
    
    /**
     * Deletes all of the local persisted data and resets Akula's initialized state. 
     */
    public static void clearPersistedData() {
    	
    	// Clear data depending on whether encryption is available.
    	if (encryptionRequired) {
    		
			// Close the lockbox database, if open.
			AKEncryptionManager.lock();
			
			// Delete the journal file(s) manually.
	    	deleteSQLiteFiles(AKEncryptionManager.LOCKBOX_DATABASE_NAME);
	    	
	    	// Delete the lockbox database.
	    	AK.getContext().deleteDatabase(AKEncryptionManager.LOCKBOX_DATABASE_NAME);
	        
    	} else {

        	// Close all persistence managers.
    		closeAll();	
    	}

    	// Delete the journal file(s) manually.
    	deleteSQLiteFiles(SQLiteConnector.DATABASE_NAME);
    	
        // Delete the Akula database and its metadata.
		AK.getContext().deleteDatabase(SQLiteConnector.DATABASE_NAME);    	

    	// Notify listeners that the data has been cleared.
    	notifyPersistenceListeners();
    	
    	// Replacing the shared data drops every class mapping, the open-manager list and all
    	// listeners. initSchema must run again, and listeners must be added again. Listeners are
    	// notified first, while they are still registered.
    	sharedData = new PersistenceManagerData();    	
    }
    
    // Deletes the SQLite journal, WAL and SHM files of the given database.
    private static void deleteSQLiteFiles(String databaseName) {
    	
    	// The path is resolved through the Android Context. The files are built next to the
    	// database file.
    	File databaseFile = AK.getContext().getDatabasePath(databaseName);
    	
    	if (databaseFile == null) {
    		return;
    	}
    	
    	// Journal file
   	 	File fileToDelete = new File(databaseFile.getParent(), databaseName + JOURNAL_SUFFIX);
    	
    	if (fileToDelete != null) {
    		
    		// The delete result is ignored, so missing files are not an error.
    		fileToDelete.delete();
    	}
    	
    	// WAL file
    	fileToDelete = new File(databaseFile.getParent(), databaseName + WAL_SUFFIX);
    	
    	if (fileToDelete != null) {
    		
    		fileToDelete.delete();
    	}
    	
    	// SHM file
    	fileToDelete = new File(databaseFile.getParent(), databaseName + SHM_SUFFIX);
    	
    	if (fileToDelete != null) {
    		
    		fileToDelete.delete();
    	}    	    	   	
    }
    
    private static void notifyPersistenceListeners() {

    	List<AKPersistenceListener> listeners = sharedData.getPersistenceListeners();
    	Object[] listenersCopy;
    	
    	// Callbacks run on a snapshot, so a listener that adds or removes listeners during
    	// onClearPersistedData does not disturb this loop.
    	synchronized (AKPersistenceManager.class) {
    	
    		listenersCopy = listeners.toArray();
    	}
    	
    	for (Object listener : listenersCopy) {
    		
    		((AKPersistenceListener)listener).onClearPersistedData();
    	}
	}

    /**Load a set of objects of the type requested and send them over if found
     * @param type Type of the model
     */
    public <T extends AKModel> List<T> getObjects(Class<T> type) {
    	
    	this.checkIfInstanceClosed();
    	
    	EntityInfo ei = getEntityInfoAndThrowIfNotLoaded(type);
    	DataStoreConnector connector = getDataConnector(ei);
    	
    	List<T> result = null;
		try {
			
			result = connector.getObjects(type,ei.getEntityName(), ei.getSchema());
			
			// Loop through each and set persisted.
			for (Iterator<T> it = result.iterator(); it.hasNext();) {
				
				T t = it.next();
				
				EntityState metaData = (EntityState)t.getMetaData();
		    	
		    	if (metaData == null) {
		    		
		    		metaData = new EntityState();	    		
		    	}

		    	metaData.setPersisted(true);
		    	t.setMetaData(metaData);		
			}
			
		} catch (InstantiationException e) {
			
			throw new AKPersistenceException(this.generateConstructorInstantiationMessage(type));
			
		} catch (IllegalAccessException e) {
			
			throw new AKPersistenceException(this.generateConstructorAvailabilityMessage(type));
		}
		
    	return result;
    }

    /**Load a set of objects of the type requested based on the filter-params and send them over if found
     * @param type Type of the model
     * @param whereClause Where clause to append to the get-items request
     * @param whereArguments Arguments for the where clause
     */
    public <T extends AKModel> List<T> getObjectsByFilter(Class<T> type, String whereClause, Object[] whereArguments) {

    	this.checkIfInstanceClosed();
    	
    	EntityInfo ei = getEntityInfoAndThrowIfNotLoaded(type);
    	DataStoreConnector connector = getDataConnector(ei);
    	
    	List<T> result = null;
		try {
			
			// whereClause and whereArguments are handed to the connector unchanged.
			result = connector.getObjectsByFilter(type,ei.getEntityName(), ei.getSchema(), whereClause, whereArguments);
			
			// Loop through each and set persisted.
			for (Iterator<T> it = result.iterator(); it.hasNext();) {
				
				T t = it.next();
				
				EntityState metaData = (EntityState)t.getMetaData();
		    	
		    	if (metaData == null) {
		    		
		    		metaData = new EntityState();	    		
		    	}

		    	metaData.setPersisted(true);
		    	t.setMetaData(metaData);		
			}
			
		} catch (InstantiationException e) {
			
			throw new AKPersistenceException(this.generateConstructorInstantiationMessage(type));
			
		} catch (IllegalAccessException e) {
			
			throw new AKPersistenceException(this.generateConstructorAvailabilityMessage(type));
		}
		
    	return result;
    }    

    /**Persist an object to the data store.
     * @param data Data model that is stored and retrieved.
     */
    public boolean add(AKModel data) {
    	
    	this.checkIfInstanceClosed();
    	
    	EntityInfo ei = getEntityInfoAndThrowIfNotLoaded(data.getClass());
    	DataStoreConnector connector = getDataConnector(ei);

    	// Make sure this isn't already persisted.
    	EntityState eState = (EntityState) data.getMetaData();
    	
    	// Missing metadata counts as not persisted, so a freshly built model can be added.
    	if (eState != null && eState.isPersisted()) {
    		
	       	throw new AKPersistenceException(ADD_OBJECT_ALREADY_PERSISTED);        		
    	}

    	boolean inserted = connector.insert(ei.getEntityName(), ei.getSchema(), data);
    	
    	// Mark that data is persisted.
    	setPersisted(data, inserted);
    	
    	return inserted;
    }

    /**Persist changes to an object to the data store.
     * @param data Data model that is stored and retrieved.
     */
    public boolean update(AKModel data) {

    	this.checkIfInstanceClosed();
    	
    	EntityInfo ei = getEntityInfoAndThrowIfNotLoaded(data.getClass());
    	DataStoreConnector connector = getDataConnector(ei);

    	// Make sure this is already persisted.
    	EntityState eState = (EntityState) data.getMetaData();
    	
    	// Missing metadata counts as not persisted, so update throws for models never loaded or
    	// added.
    	if (eState != null && eState.isPersisted()) {
    		
    		return connector.update(ei.getEntityName(), ei.getSchema(), data);
    	}
    	
       	throw new AKPersistenceException(UPDATE_OBJECT_IS_NOT_PERSISTED);        		    	
    }

    /**
     * Delete an object from the data store.
     * @param data Data model to delete.
     * @return True if delete was successful.
     */
    public boolean delete(AKModel data) {

    	this.checkIfInstanceClosed();
    	
    	EntityInfo ei = getEntityInfoAndThrowIfNotLoaded(data.getClass());
    	DataStoreConnector connector = getDataConnector(ei);
    	
    	// Make sure this is already persisted.
    	EntityState eState = (EntityState) data.getMetaData();
    	
    	if (eState != null && eState.isPersisted()) {
    		
        	boolean delete = connector.delete(ei.getEntityName(), ei.getSchema(), data);
        	
        	// Mark that data is not persisted.
        	setPersisted(data, !delete);
        	
        	return delete;
    	} else {
    		
        	throw new AKPersistenceException(DELETE_OBJECT_IS_NOT_PERSISTED);        		 
    	}
    }
    
    /**
     * Synchronize local persisted objects with a remote server. The statement results 
     * will be returned in a 'success' callback or the exception will be returned 
     * in the 'failure' callback. The update/delete exception statements are typically 
     * the result of a concurrency problem common to mobile requiring some special handling.
     * An object with a concurrency exception may be in the state 
     * matching the hosting server depending on the server's sync handlers implementation.
     * @param classType Type of the model
     * @param syncClient Is a callback that will be called for success or failure. Return types 
     * and functionality differs and will be called accordingly.
     * @param syncType The type of sync desired.
     */
    public < T extends AKModel > void sync (final Class<T> classType, AKSyncCallback syncClient, AKSyncType syncType) {
    	
    	// sync never throws to its caller. Every error is routed to onFailure, including an
    	// unregistered type, a closed instance (raised through getInserts) and serialization
    	// errors. When syncClient is null the error is dropped.
    	try {
    		
    		EntityInfo entityInfo = getEntityInfoAndThrowIfNotLoaded(classType);
    		
    		String syncEndpoint = entityInfo.getSyncEndpoint();
    		
    		// Blank endpoints are rejected here even though initSchema accepts a whitespace-only
    		// endpoint as a sync endpoint.
    		if (syncEndpoint == null || syncEndpoint.trim().length() == 0) {
    			
    			throw new IllegalStateException(EXCEPTION_MESSAGE_NO_SYNC_URL);
    		}
    		
    		// Get a sync client to serialize/deserialize the data
    		AKSyncSerializer syncSerializer = entityInfo.getSyncSerializer();
    		
    		// A type registered without its own serializer falls back to the shared basic
    		// serializer.
    		if (syncSerializer == null) {
    			
    			// Set to the default serializer from Akula if none found.
    			syncSerializer = AKBasicSyncSerializer.getSharedBasicSyncSerializer();
    		}
    		
    		AKChangeSet<T> changeSet = getAllLocalChanges(classType);			
    		
			// Serialize the change set to send to the server.
			AKSchema schema = entityInfo.getSchema();
			String lastSyncToken = getLastSyncToken(entityInfo.getEntityClass());
			String clientSyncID = getClientSyncID();
    		String formattedChanges = syncSerializer.serializeChangeSet(changeSet, schema, lastSyncToken, clientSyncID, syncType);
    		
    		// Send it over to process.
    		executeSyncRequest(formattedChanges, syncClient, syncEndpoint, syncSerializer, classType, schema, changeSet, syncType);     		
    		
    	} catch (Exception ex) {
    		
    		if (syncClient != null) {
    			
    			syncClient.onFailure(ex);
    		}
    	}
    }
    
    /**
     * Get all local changes.
     * @param type Type of the model.
     * @return Returns a Change Set object.
     */
    public < T extends AKModel > AKChangeSet< T > getAllLocalChanges(Class<T> type) {
    	
		// Runs three separate queries in the order inserts, updates, deletes. Each one checks that
		// the instance is open.
		return new AKChangeSet<T>(this.getInserts(type), this.getUpdates(type), this.getDeletes(type));
    }

	// Get the last sync tokens available.  Intended for internal use.
	public< T extends AKModel > String getLastSyncToken(Class<T> type) {

    	this.checkIfInstanceClosed();
    	
    	String lastSyncToken = null;
    	
    	EntityInfo ei = getEntityInfoAndThrowIfNotLoaded(type);
    	DataStoreConnector connector = getDataConnector(ei);
    	
    	// Only trackable connectors keep sync tokens, so types registered without an endpoint
    	// always get null.
    	if (connector instanceof TrackableSQLiteConnector) {
    		
    		TrackableSQLiteConnector syncConnector = (TrackableSQLiteConnector)connector;
    		
    		lastSyncToken = syncConnector.getLastSyncToken(ei.getEntityName());
    	}
    	
    	return lastSyncToken;
    }
    
    /**
     * Its one string column, the client sync ID, is its key; the stored table copies it as a
     * plain column beside the local key.
     */
    private AKSchema buildClientSyncIDSchema() {
    	
    	AKSchemaBuilder builder = new AKSchemaBuilder();
    	builder.addField(new AKField(CLIENT_SYNC_ID_COLUMN, AKField.FieldType.STRING, AKField.KEY));
    	return builder.toSchema();
    }
    
	public String getClientSyncID() {

    	this.checkIfInstanceClosed();
    	
		String clientSyncID = null;
		
		// Get a connection to the store.
		SQLiteConnector connection = this.getInternalConnector();
		
		try {
			
			// Create the client sync ID table, if it doesn't exist.
			AKSchema schema = buildClientSyncIDSchema();							
			
			connection.createSchemaInStore(CLIENT_SYNC_ID_TABLE, schema);
			
			// See if there is a saved client ID to use.		
			try {
				
				List<AKBasicModel> idRecords = connection.getObjects(AKBasicModel.class, CLIENT_SYNC_ID_TABLE, schema);				
				
				if (idRecords.size() > 0) {
					
					// Only the first row is used. String.valueOf turns a stored null into the text
					// "null", which then counts as an existing ID.
					clientSyncID = String.valueOf(idRecords.get(0).get(CLIENT_SYNC_ID_COLUMN));
				}
				
			} catch (InstantiationException e) {
				
				// Move on.  Problem should never happen.
				e.printStackTrace();
				
			} catch (IllegalAccessException e) {
				
				// Move on.  Problem should never happen.
				e.printStackTrace();
			}				
			
			// The ID is created once and stored, so later calls return the same value for this
			// database until clearPersistedData deletes it.
			if (clientSyncID == null) {
				
				// There was no ID yet, so set one up.
				clientSyncID = UUID.randomUUID().toString();			
				
				AKBasicModel values = new AKBasicModel();
				values.set(CLIENT_SYNC_ID_COLUMN,clientSyncID);
				
				connection.insert(CLIENT_SYNC_ID_TABLE, schema, values);
			}
			
		} finally {
			
			// IMPORTANT: Must close the DB.
			connection.close();
		}
		
		return clientSyncID;
	}
	
	/**
	 * Returns a new connector on every call. getClientSyncID closes it in its finally block.
	 */
	protected SQLiteConnector getInternalConnector() {
		
		return new SQLiteConnector();
	}
	
	/*
	 * Performs the actual sync requests and executes callbacks.  Intended for internal use.
	 */
	< T extends AKModel > void executeSyncRequest(String body, final AKSyncCallback syncClient, String syncEndpoint, 
			final AKSyncSerializer syncSerializer, final Class<T> type, final AKSchema schema, 
			final AKChangeSet<T> requestChangeSet, final AKSyncType syncRequestType) {
		
		StringHttpBody bodyData = new StringHttpBody(body);
		
		AKHttpRequestData requestData = new AKHttpRequestData();
		requestData.setBodyData(bodyData);
		
		// Create response handler.
		AKTextHttpResponseHandler responseHandler = new AKTextHttpResponseHandler() {

			@Override
			public void onSuccess(String text) {
				
				try {
										
					// Parse the response.
					AKServerChangeSet serverChangeSet = syncSerializer.parseResponse(type, schema, text);
					// Stays null when the server reports no errors, and that null is passed into
					// AKSyncResult.
					List<AKRevertRecord> reverts = null;
					
					// This callback runs later than sync(). If this instance has been closed in
					// the meantime, this throws and the failure goes to onFailure. A type is only
					// synced when it has an endpoint, and initSchema registers such types as
					// TRACKABLE_SQLITE.
					TrackableSQLiteConnector trackingConnector = getTrackableConnector(type);
					EntityInfo entityInfo = getEntityInfoAndThrowIfNotLoaded(type);
					
					// Reverting rejected records and applying server changes share one
					// transaction, so both are committed or neither is. A validation failure in
					// applyServerChanges also rolls back the reverts.
					try {
						
						// Start the transaction.
						trackingConnector.database.beginTransaction();
						
						// Check for errors.
						if (serverChangeSet.getErrors().size() > 0) {
							
							// Built only when the server reports errors. It pairs them with the
							// records sent in this request.
							reverts = AKRevertRecord.buildRevertSet(serverChangeSet, requestChangeSet, schema);
							
							// Revert tracking for errors for rollback.
							revertServerErrors(reverts, trackingConnector, entityInfo);
						} 
						
						// Apply server change and add tracking.
						applyServerChanges(serverChangeSet, syncRequestType, trackingConnector, entityInfo);
						
						// Commit the transaction.
						trackingConnector.database.setTransactionSuccessful();
						
					} finally {
						
						// Commits if marked successful, otherwise rolls back.
			    		trackingConnector.database.endTransaction();
					}
					
					// The callback runs only after endTransaction, so the local store already
					// holds the result. If onSuccess itself throws, the outer catch also calls
					// onFailure for the same response.
					if (syncClient != null) {
						
						syncClient.onSuccess(new AKSyncResult(reverts, syncRequestType, serverChangeSet.getSyncType()));
					}					
					
				} catch (Exception ex) {
					
					if (syncClient != null) {
						
						syncClient.onFailure(ex);
					}					
				}
			}
			
			@Override
			public void onFailure(Throwable e) {

				// Notify the caller of the failure.
				if (syncClient != null) {
					
					syncClient.onFailure(e);
				}					
			}
		};
		
		// A new agent is created for every sync request. The package-private factory allows
		// substitution.
		AKServerAgent serverAgent = this.getServerAgent();
		
		serverAgent.post(syncEndpoint, requestData, null, responseHandler);
	}
	
	/*
	 * Creates the server agent used for sync. Intended for internal use.
	 */
	AKServerAgent getServerAgent() {
		
		return new AKServerAgent();
		
	}
	
	void applyServerChanges(AKServerChangeSet serverChangeSet, AKSyncType syncType, TrackableSQLiteConnector trackingConnector, EntityInfo entityInfo) {
		
    	// Validate that the response type is compatible with the requested type.
		validateApplyServerChanges(serverChangeSet, syncType);
		
		// Go to the connector.
		if (trackingConnector != null) {
	    	
			trackingConnector.applyServerChanges(serverChangeSet, entityInfo.getEntityName(), entityInfo.getSchema());
		}		
	}
	

	/*
	 * Validates that the server response matches what is expected,
	 * to ensure we don't call the connector with conflicts from client and server sync types.
	 * Validates sync type.
	 */
	void validateApplyServerChanges (AKServerChangeSet serverChangeSet, AKSyncType syncType) {
		
		AKSyncType serverSyncType = serverChangeSet.getSyncType();
		
		// Rules for a server response: the sync type must be present and not NONE. A FULL response
		// must carry no add results and no deletes. A FULL request only accepts a FULL response,
		// while a FULL response is accepted for any request type.
		if (serverSyncType == null || serverSyncType.equals(AKSyncType.NONE)) {
			
			// Sync type for this response must be supplied.
			throw new AKPersistenceException(SYNC_RESPONSE_INCOMPATIBLE_SYNC_TYPE);				
		}
		
		if (serverSyncType.equals(AKSyncType.FULL)) {
			
			// Validate the data from the server. It should not be set if this is a FULL Type.
			if ((serverChangeSet.getAddResults() != null && serverChangeSet.getAddResults().size() > 0) || (serverChangeSet.getDeletes() != null && serverChangeSet.getDeletes().size() > 0)) {

				throw new AKPersistenceException(SYNC_RESPONSE_INCOMPATIBLE_SYNC_TYPE);				
			}
		}
		
		if (!serverSyncType.equals(AKSyncType.FULL)) {
			
			if (syncType.equals(AKSyncType.FULL)) {
				
				// Request for full and server response does not match. Client could not have records to support it.  Server and client are not compatible.
				throw new AKPersistenceException(SYNC_RESPONSE_INCOMPATIBLE_SYNC_TYPE);			
			}
		}
	}
	
	/* 
	 * Reverts server failures to client state to rollback after rejected server changes.
	 * Does nothing if trackingConnector is null.
	 */
	void revertServerErrors(List<AKRevertRecord> reverts, TrackableSQLiteConnector trackingConnector, EntityInfo entityInfo) {
		
		// A null connector makes this a no-op.
		if (trackingConnector != null) {
			
			trackingConnector.revertServerErrors(reverts, entityInfo.getEntityName(), entityInfo.getSchema());
		}	
	}
	
	TrackableSQLiteConnector getTrackableConnector(Class<? extends AKModel> classType) {
		
    	this.checkIfInstanceClosed();
    	
	   	// Get a connection to the data sync connector.
    	EntityInfo ei = getEntityInfoAndThrowIfNotLoaded(classType);
    	DataStoreConnector connector = getDataConnector(ei);
    	
    	TrackableSQLiteConnector trackingConnector = null;
    	
    	// Returns null for types whose connector is not trackable.
    	if (connector instanceof TrackableSQLiteConnector) {
    		
    		trackingConnector = (TrackableSQLiteConnector)connector;
    	}

    	return trackingConnector;
	}	
	
    private <T extends AKModel> List<T> getInserts(Class<T> type) {

    	this.checkIfInstanceClosed();
		
    	EntityInfo ei = getEntityInfoAndThrowIfNotLoaded(type);
    	DataStoreConnector connector = getDataConnector(ei);

    	return connector.getInserts(type, ei.getEntityName(), ei.getSchema());

    }
    
    private <T extends AKModel> List<AKUpdatePair<T>> getUpdates(Class<T> type) {

    	this.checkIfInstanceClosed();
		
    	EntityInfo ei = getEntityInfoAndThrowIfNotLoaded(type);
    	DataStoreConnector connector = getDataConnector(ei);

    	return connector.getUpdates(type, ei.getEntityName(), ei.getSchema());

    }
    
    private <T extends AKModel> List<T> getDeletes(Class<T> type) {

    	this.checkIfInstanceClosed();
		
    	EntityInfo ei = getEntityInfoAndThrowIfNotLoaded(type);
    	DataStoreConnector connector = getDataConnector(ei);

    	return connector.getDeletes(type, ei.getEntityName(), ei.getSchema());
    }
    
    /*
     * Intended for internal use only.
     */
    static void resetStaticData() {
    	
    	sharedData = new PersistenceManagerData();
    }
    
    /*
     * Intended for internal use only.
     */
    static Map<Class<? extends AKModel>, EntityInfo> getClassMapping() {
    	
    	return sharedData.getClassMapping();
    }     
    
    /**
     * Connectors are cached per model class and per manager instance, created on first use, and
     * closed only by close().
     */
    private DataStoreConnector getDataConnector(EntityInfo entityInfo) {
    	
    	Class<? extends AKModel> entityClass = entityInfo.getEntityClass();
    	DataStoreConnector connector = connectors.get(entityClass);
    	
    	// If the provider returned null, nothing usable is cached, and the next call tries to
    	// create a connector again.
    	if (connector == null) {
    		
    		connector = ConnectorProvider.createConnector(entityInfo.getConnectorType());
    		connectors.put(entityClass, connector);
    	} 
    	
    	return connector;
    }
    
    /**
     * Uses a short-lived connector that is closed right after the table is created. It does not
     * touch any manager's connector cache.
     */
    private static void createSchemaInStore(EntityInfo ei) {

    	// Used to create the SQLite database and tables.
    	DataStoreConnector connector = ConnectorProvider.createConnector(ei.getConnectorType());
    	connector.createSchemaInStore(ei.getEntityName(), ei.getSchema());
    	
    	// Close the connector.
    	connector.close();
    }
    
	private String generateConstructorAvailabilityMessage(Class<? extends AKModel> type) {
		return String.format(CONSTRUCTOR_NOT_ACCESSIBLE, type.getSimpleName());
	}
	
	private String generateConstructorInstantiationMessage(Class<? extends AKModel> type) {
		return String.format(CONSTRUCTOR_INVOKE_PROBLEM, type.getSimpleName());
	}	

	/**
	 * Creates and attaches metadata when the model has none, so the flag is always recorded.
	 */
	private void setPersisted(AKModel data, boolean isPersisted)
	{
		
		EntityState eState = (EntityState) data.getMetaData();
		
		if (eState == null) {
			
			eState = new EntityState();
			data.setMetaData(eState);
		}
		
		eState.setPersisted(isPersisted);
	}
	
	// Retrieves the entity information for the given class type.  Throws an exception if not found.
	EntityInfo getEntityInfoAndThrowIfNotLoaded(Class<? extends AKModel> type) {
		
		EntityInfo ei = null;
		
		// An unregistered type always throws, so callers never receive a null EntityInfo.
		if((ei = getClassMapping().get(type)) == null){
			
			throwNoSchemaLoadedForData(type);
		}
		
		return ei;	
	}

	// Throws an exception when there is no schema loaded for the type.
	private void throwNoSchemaLoadedForData(Class<? extends AKModel> type) {
		
		// A null type still produces a readable message instead of a NullPointerException.
		String className = type != null ? type.getSimpleName() : "NULL";
		
		throw new AKPersistenceException(String.format(NO_SCHEMA_LOADED, className));
	}
	
	static class ConnectorProvider {
		
		private static DataStoreConnector sConnector;
		
		private ConnectorProvider() {}
		
		public static DataStoreConnector createConnector(EntityInfo.ConnectorType ct){
			// Once a connector has been set through setStaticConnector, that one object is
			// returned for every connector type, every model class and every manager instance, and
			// ct is ignored. Passing null clears it and restores per-type creation.
			if (sConnector != null) {
				return sConnector;
			}
			// A null ct reaches this switch only when no static connector is set, and switching on
			// a null enum throws NullPointerException.
			switch(ct) {
				case TRACKABLE_SQLITE:
					return new TrackableSQLiteConnector();
				case SQLITE:
					return new SQLiteConnector();
				default:
					break;
			}
			
			// Any connector type without a case yields null, and callers receive it as they would
			// a real connector.
			return null;
		}
		
		public static void setStaticConnector(DataStoreConnector connector) {
			
			sConnector = connector;
		}
	}

	/**
	 * Closes this instance of PersistenceManager.
	 */
	public void close() {
		
		// Closing twice is a no-op. There is no way to reopen an instance, so callers use
		// getInstance again.
		if (isOpen()) {

			// Remove from the list of open PersistenceManager instances.
			sharedData.getOpenPersistenceManagers().remove(this);
			
			// Close the connectors currently being used by the PersistenceManager instance.
			for (Iterator<Class<? extends AKModel>> it = connectors.keySet().iterator(); it.hasNext();) {
				
				Class<? extends AKModel> type = it.next();
				connectors.get(type).close();
			}			
			
			// Mark the instance as closed.
			isOpen = false;
		}
	}
	
	/**
	 * Returns true if instance is still open.
	 */
	public boolean isOpen() {
		
		return isOpen;
	}
	
	private AKPersistenceManager() {
		
		connectors = new HashMap<Class<? extends AKModel>, DataStoreConnector>();
	}
	
	private static void checkIfUnlockRequired() {
		
		// Only applies when SQLCipher was found at class load. Without it, the lock state is never
		// consulted.
		if (encryptionRequired && AKEncryptionManager.isLocked()) {
			
			throw new AKPersistenceException(AKEncryptionManager.DATABASE_REQUIRES_UNLOCKING);
		}		
	}
	
	// Throws if the instance is closed.
	private void checkIfInstanceClosed() {
		
		if (!isOpen()) {
			
			throw new AKPersistenceException(INSTANCE_CLOSED);
		}
	}
}
