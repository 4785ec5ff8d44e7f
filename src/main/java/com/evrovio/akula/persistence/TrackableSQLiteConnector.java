package com.evrovio.akula.persistence;

import android.content.ContentValues;
import android.database.Cursor;

import com.evrovio.akula.model.AKModel;
import com.evrovio.akula.persistence.schema.AKField;
import com.evrovio.akula.persistence.schema.AKIndex;
import com.evrovio.akula.persistence.schema.AKSchema;
import com.evrovio.akula.persistence.schema.AKSchemaBuilder;
import com.evrovio.akula.util.ISO8601Formatter;
import com.evrovio.akula.util.InternalLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * TrackableStoreConnector - An extension to the SQLiteConnector that offers change tracking in
 * the SQLStore, and specific change tracking methods implemented. The store is identical to the
 * base store with middleware that tracks changes in an identical shadow table and running queries
 * on the tracked changes. This store uses a third table for tracking the tokens used by sync.
 *
 */
class TrackableSQLiteConnector extends SQLiteConnector {
	
	// Static constants
	static final String SKELETON_QUERY_FOR_INSERTS_UPDATES = "select %s" + " from %s" + " as %s" + " join %s" + 
	" as %s" + " on %s.%s = %s.%s" + " where %s.%s = '%s'";
	static final String DUPLICATE_COLUMN_NAME_EXCEPTION = "duplicate column name";
	static final String STATE_COLUMN_NAME = "AK_STATE"; 
	static final String STATE_INDEX_NAME = "AK_STATE_INDEX";
	static final String SHADOW_PREFIX = "SHADOW_";
	static final String STATE_WHERE_CLAUSE = STATE_COLUMN_NAME + " = ?";

	static final String NORMAL_TABLE_ALIAS = "entity";
	static final String SHADOW_ALIAS = "shadow";
	static final String SHADOW_ALIAS_PREFIX = "shadow_"; 

	// Sync fields
	static final String SYNC_TOKEN_TABLE = "AK_EntitySyncData";
	static final String SYNC_TOKEN_PK_COLUMN = "AK_EntityName";
	static final String SYNC_TOKEN_VALUE_COLUMN = "AK_Token";
	static final String CLIENT_SYNC_ID_TABLE = "AK_Client_Sync_ID";
	static final String CLIENT_SYNC_ID_COLUMN = "AK_Client_Sync_ID_Value";
	
	// Default constructor
	public TrackableSQLiteConnector() {};

	// File based constructor
	public TrackableSQLiteConnector(String databaseName, int databaseVersion) {
		super(databaseName, databaseVersion);
	}
	
	/**
	 * Get inserts which have been performed on the system
	 * @param <T> The class type
	 * @param type The class object
	 * @param tableName The name of the table to read data from
	 * @param schema The schema of the table to convert from
	 * @return A list of the models modified
	 */
	@Override
	public <T extends AKModel> List<T> getInserts(Class<T> type, String tableName, 
			AKSchema schema) {
		String insertsQuery = generateGetInsertsQuery(tableName, schema.getFields());
		Cursor cursor = database.rawQuery(insertsQuery, null);
		// Stays null when a model cannot be created by reflection. The cursor is closed either
		// way.
		List<T> results = null;
		try {
			results = createAndPopulateObjectList(type, cursor, 
					schema.getFields());		
		} catch (InstantiationException instantiationEx) {
			InternalLogger.e(
				"InstantiationException occured when trying to populate list of inserts.", 
				instantiationEx);
		} catch (IllegalAccessException illegalAccessEx) {
			InternalLogger.e(
				"IllegalAccessException occured when trying to populate list of inserts.", 
				illegalAccessEx);
		} finally {
			cursor.close();
		}

		return results;
	}

	/**
	 * Generate the query which will be run when running a get inserts query
	 * @param tableName The name of the table to select inserted objects from
	 * @param fields The fields to include in the query
	 * @return The query to run
	 */
	private String generateGetInsertsQuery(String tableName, List<AKField> fields) {
		// For a table Task with columns id and name this gives: select entity.id as id,entity.name
		// as name from Task as entity join SHADOW_Task as shadow on entity.AK_LOCAL_PK =
		// shadow.AK_LOCAL_PK where shadow.AK_STATE = 'ADDED'.
		String query = String.format(SKELETON_QUERY_FOR_INSERTS_UPDATES, 
			generateInsertColumnsToReturnString(fields), tableName, NORMAL_TABLE_ALIAS, SHADOW_PREFIX + tableName, SHADOW_ALIAS,
			NORMAL_TABLE_ALIAS, LOCAL_PK_COLUMN_NAME, SHADOW_ALIAS, LOCAL_PK_COLUMN_NAME, SHADOW_ALIAS, STATE_COLUMN_NAME,
			States.ADDED.toString());
		return query;
	}

	/**
	 * Create the return fields portion of the select statement
	 * @param fields The fields to return
	 * @return The fields string
	 */
	private String generateInsertColumnsToReturnString(List<AKField> fields) {
		String[] fieldsToReturn = getColumnNamesArray(fields);
		StringBuilder result = new StringBuilder();
		
		for (int ii = 0; ii < fieldsToReturn.length; ii++) {
			result.append(NORMAL_TABLE_ALIAS);
			result.append(".");
			result.append(fieldsToReturn[ii]);
			result.append(" as ");
			result.append(fieldsToReturn[ii]);
			result.append(",");
		}
		// This drops the trailing comma. With no columns the builder is empty and nothing is
		// removed.
		if (result.length() > 0) {
			result.deleteCharAt(result.length() - 1);
		}
		return result.toString();
	}

	/**
	 * Get updates which have been performed on the system
	 * @param <T> The class type
	 * @param type The class object
	 * @param tableName The name of the table to read data from
	 * @param schema The schema of the table to convert from
	 * @return A list of the models modified
	 */
	@Override
	public <T extends AKModel> List<AKUpdatePair<T>> getUpdates(Class<T> type, String tableName, 
			AKSchema schema) { 
		String updatesQuery = generateGetUpdatesQuery(tableName, schema.getFields());
		Cursor cursor = database.rawQuery(updatesQuery, null);
		List<AKUpdatePair<T>> results = null;
		try {
			results = createAndPopulateObjectPairList(type, cursor, schema.getFields());				
		} catch (InstantiationException instantiationEx) {
			InternalLogger.e(
				"InstantiationException occured when trying to populate list of inserts.", 
				instantiationEx);
		} catch (IllegalAccessException illegalAccessEx) {
			InternalLogger.e(
				"IllegalAccessException occured when trying to populate list of inserts.", 
				illegalAccessEx);
		} finally {
			cursor.close();
		}

		return results;
	}
	
	/**
	 * Generate the query which will be run when running a get updates query
	 * @param tableName The name of the table to select updated objects from
	 * @param fields The fields to include in the query
	 * @return The query to run
	 */
	private String generateGetUpdatesQuery(String tableName, List<AKField> fields) {
		String query = String.format(SKELETON_QUERY_FOR_INSERTS_UPDATES, 
			generateUpdateColumnsToReturnString(fields), tableName, NORMAL_TABLE_ALIAS, SHADOW_PREFIX + tableName, SHADOW_ALIAS,
			NORMAL_TABLE_ALIAS, LOCAL_PK_COLUMN_NAME, SHADOW_ALIAS, LOCAL_PK_COLUMN_NAME, SHADOW_ALIAS, STATE_COLUMN_NAME,
			States.UPDATED.toString());
		return query;
		
	}
	
	/**
	 * Create the return fields portion of the select statement
	 * @param fields The fields to return
	 * @return The fields string
	 */
	private Object generateUpdateColumnsToReturnString(List<AKField> fields) {
		String[] fieldsToReturn = getColumnNamesArray(fields);
		StringBuilder result = new StringBuilder();
		
		for (int ii = 0; ii < fieldsToReturn.length; ii++) {
			// entity.name as name
			result.append(NORMAL_TABLE_ALIAS);
			result.append(".");
			result.append(fieldsToReturn[ii]);
			result.append(" as ");
			result.append(fieldsToReturn[ii]);
			result.append(",");
		
			// shadow.name as shadow_name
			result.append(SHADOW_ALIAS);
			result.append(".");
			result.append(fieldsToReturn[ii]);
			result.append(" as ");
			result.append(SHADOW_ALIAS_PREFIX);
			result.append(fieldsToReturn[ii]);
			result.append(",");
		}
		if (result.length() > 0) {
			result.deleteCharAt(result.length() - 1);
		}
		return result.toString();		
	}

	/**
	 * Create and populate a list of current/original object pairs
	 * @param <T> The model type
	 * @param objectType The model class
	 * @param cursor The cursor to read from
	 * @param fields The fields to read
	 * @return The list of result rows
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
	 */
	protected <T extends AKModel> List<AKUpdatePair<T>> createAndPopulateObjectPairList(
			Class<T> objectType, Cursor cursor, List<AKField> fields) 
					throws InstantiationException, IllegalAccessException {
		List<AKUpdatePair<T>> result = new ArrayList<AKUpdatePair<T>>();
		if (cursor.moveToFirst()) {
			do {
				T currentObject = createAndPopulateObject(objectType, cursor, fields);
				// The same cursor row is read twice: once with plain column names for the current
				// values, and once with the "shadow_" prefix for the values before the local edit.
				// This depends on the aliases produced by generateUpdateColumnsToReturnString.
				T originalObject = createAndPopulateObject(objectType, cursor, fields, SHADOW_ALIAS_PREFIX);
				result.add(new AKUpdatePair(
						currentObject, originalObject));
			} while (cursor.moveToNext());
		}
		return result;
	}

	/**
	 * Get deletes which have been performed on the system
	 * @param <T> The class type
	 * @param type The class object
	 * @param tableName The name of the table to read data from
	 * @param schema The schema of the table to convert from
	 * @return A list of the models deleted
	 */
	@Override
	public <T extends AKModel> List<T> getDeletes(Class<T> type, String tableName, 
			AKSchema schema) {
		// Deletes are read from the shadow table alone, because the live row no longer exists.
		String[] columns = getColumnNamesArray(generateShadowSchema(schema).getFields());
		Cursor cursor = database.query(
			SHADOW_PREFIX + tableName, columns, STATE_WHERE_CLAUSE, 
			new String[] {States.DELETED.toString()}, null, null, null, null);
		List<T> results = null;
		try {
			results = createAndPopulateObjectList(type, cursor, 
					schema.getFields());
		} catch (InstantiationException instaniationEx) {
			InternalLogger.e(
					"InstantiationException occured when trying to populate list of deletes.", 
					instaniationEx);
		} catch (IllegalAccessException illegalAccessEx) {
			InternalLogger.e(
					"IllegalAccessException occured when trying to populate list of deletes.", 
					illegalAccessEx);
		} finally {
			cursor.close();
		}
		
		return results;
	}

	// Middleware for base implementation
	
	@Override
	public boolean isOpen() {
		return super.isOpen();
	}

	@Override
	public void close() {
		super.close(); 
	}

	/**
	 * Reads are not tracked and pass straight to the base store.
	 */
	@Override	
	public <T extends AKModel> List<T> getObjects(Class<T> objectClass,
			String entity, AKSchema schema) throws InstantiationException,
			IllegalAccessException {
		return super.getObjects(objectClass, entity, schema);
	}

	@Override	
	public <T extends AKModel> T getObjectByLocalKey(Class<T> objectClass,
			Object primaryKey, String entity, AKSchema schema)
			throws InstantiationException, IllegalAccessException {
		return super.getObjectByLocalKey(objectClass, primaryKey, entity, schema);
	}
	
	@Override	
	public <T extends AKModel> List<T> getObjectsByFilter(Class<T> objectClass,
			String entity, AKSchema schema, String whereClause,
			Object[] whereArguments) throws InstantiationException,
			IllegalAccessException {
		return super.getObjectsByFilter(objectClass, entity, schema, whereClause, whereArguments);
	}

	@Override	
	public boolean insert(String entity, AKSchema schema,
			AKModel data) {
		boolean result = false;
		// The live insert and its shadow row commit together. If either fails, both roll back.
		database.beginTransaction();
		try {
			result = super.insert(entity, schema, data);
			if (result) {
				// The shadow row for an insert holds only the local key and state, and its other
				// columns stay null. getInserts reads the values from the live table through the
				// join instead.
				AKBasicModel shadowData = new AKBasicModel();
				shadowData.set(LOCAL_PK_COLUMN_NAME, data.getLocalKey());
				shadowData.set(STATE_COLUMN_NAME, States.ADDED.toString());
				result = super.insert(SHADOW_PREFIX + entity, generateShadowSchema(schema), shadowData);
				if (result) {
					database.setTransactionSuccessful();	
				}
			}
		} finally { 
			database.endTransaction(); 
		}
		return result;
	}
	
	@Override	
	public boolean update(String entity, AKSchema schema,
			AKModel data) {
		database.beginTransaction();
		boolean result = false;
		try {
			result = true;
			String localPK = getLocalPK(data);
			AKBasicModel existingShadowRecord = findExistingShadowRecord(localPK, entity, schema);
			// Only the first local change writes a shadow row, so the shadow keeps the values as
			// they were before any local edit. A record already tracked as ADDED keeps that state,
			// so an insert followed by updates is still reported as a single insert.
			if (existingShadowRecord == null) { 
				result = insertOriginalValuesIntoShadow(entity, schema, data, localPK, States.UPDATED);
			}
			if (result) {
				result = updateByLocalKey(entity, schema, data);
				if (result) {
					database.setTransactionSuccessful();	
				}
			}
		} finally { 
			database.endTransaction(); 
		}
		return result;
	}

	private String getLocalPK(AKModel data) {
		// The local key must be a String. Any other type throws ClassCastException here.
		return (String) data.getLocalKey();
	}

	private boolean insertOriginalValuesIntoShadow(String entity, AKSchema schema, AKModel data, String localPK, States stateToSet) {
		AKBasicModel originalValues = null;
		try {
			// The base lookup reads the stored row before the caller overwrites or deletes it. If
			// the row is not found, this returns false, which makes update and delete abort.
			originalValues = super.getObjectByLocalKey(AKBasicModel.class, data.getLocalKey(), entity, schema);
		} catch (InstantiationException instantiationEx) {
			InternalLogger.e(
				"InstantiationException occured when trying to find original values to insert into shadow table.", 
				instantiationEx);
		} catch (IllegalAccessException illegalAccessEx) {
			InternalLogger.e(
				"IllegalAccessException occured when trying to find original values to insert into shadow table.", 
				illegalAccessEx);
		}
		if (originalValues != null) {
			originalValues.set(LOCAL_PK_COLUMN_NAME, localPK);
			originalValues.set(STATE_COLUMN_NAME, stateToSet.toString());
			return super.insert(
				SHADOW_PREFIX + entity, generateShadowSchema(schema), originalValues);
		} else {
			return false;
		}
	}

	private AKBasicModel findExistingShadowRecord(String localPK, String entitiy, AKSchema schema) {
		AKBasicModel existingShadowRecord = null;
		try {
			// Reflection failures are logged and treated as if no shadow row exists.
			existingShadowRecord = getObjectByLocalKey(AKBasicModel.class, localPK, 
				SHADOW_PREFIX + entitiy, generateShadowSchema(schema));
		} catch (InstantiationException instaniationEx) {
			InternalLogger.e(
				"InstanciationException occured when trying to find existing shadow record.", instaniationEx);
		} catch (IllegalAccessException illegalAccessEx) {
			InternalLogger.e(
				"IllegalAccessException occured when trying to find existing shadow record.", illegalAccessEx);
		}
		return existingShadowRecord;
	}

	@Override	
	public boolean delete(String entity, AKSchema schema,
			AKModel data) {
		boolean result = false;
		database.beginTransaction();
		try {
			String localPK = getLocalPK(data);
			AKBasicModel existingShadowRecord = findExistingShadowRecord(localPK, entity, schema);
			// A shadow in ADDED state means the server never saw the record, so dropping the
			// shadow row leaves nothing to sync. An UPDATED shadow becomes DELETED and keeps its
			// original values. A shadow in any other state leaves result false, so the transaction
			// rolls back and the row stays.
			if (existingShadowRecord != null) {
				String shadowState = (String)existingShadowRecord.get(STATE_COLUMN_NAME);
				if (shadowState.equals(States.ADDED.toString())) {
					result = super.delete(
						SHADOW_PREFIX + entity, generateShadowSchema(schema), existingShadowRecord);
				} else if (shadowState.equals(States.UPDATED.toString())) {
					existingShadowRecord.set(STATE_COLUMN_NAME, States.DELETED.toString());					
					result = super.update(SHADOW_PREFIX + entity, generateShadowSchema(schema), existingShadowRecord);
				}
			} else {
				// With no shadow row, the stored row is copied into the shadow as DELETED. This
				// has to happen before the live row is removed below, because getDeletes can only
				// read values from the shadow table.
				result = insertOriginalValuesIntoShadow(entity, schema, data, localPK, States.DELETED);
			}

			// If no live row matches the local key, the transaction is not marked successful, so
			// the shadow change above is rolled back as well.
			if (result) {
				String[] whereClauseArgs = new String[] {localPK};
				int deleteResult = database.delete(entity, LOCAL_KEY_WHERE_CLAUSE, whereClauseArgs);
				if (deleteResult != 0) {
					database.setTransactionSuccessful();
					result = true;
				} else {
					result = false;
				}
			}

		} finally { 
			database.endTransaction(); 
		}
		return result;
	}

	@Override	
	public void createSchemaInStore(String entity, AKSchema schema) {
		AKSchema schemaWithLocalPK = generateLocalPKSchema(schema);
		AKSchema shadowSchema = generateShadowSchema(schema);
		// The live table gets the local key column, and the shadow table is created next to it
		// under the SHADOW_ prefix.
		executeGenerationOfSchemaInStore(entity, schemaWithLocalPK);
		executeGenerationOfSchemaInStore(SHADOW_PREFIX + entity, shadowSchema);
	}

	/**
	 * Generate the shadow schema based on the schema(table) passed in.
	 * @param schema The schema of the original table
	 * @return The schema of the shadow table
	 */
	private AKSchema generateShadowSchema(AKSchema schema) {
		AKSchemaBuilder builder = new AKSchemaBuilder();
		
		// Add Local PK - String
		AKField localPKField = new AKField(
			LOCAL_PK_COLUMN_NAME, AKField.FieldType.STRING, AKField.KEY);
		builder.addField(localPKField);
		// Add State - String
		AKField stateField = new AKField(
			STATE_COLUMN_NAME, AKField.FieldType.STRING);
		builder.addField(stateField);
		// Add all the other fields
		for (AKField current : schema.getFields()) {
			AKField fieldToAdd = new AKField(current.getName(), current.getType());
			builder.addField(fieldToAdd);
		}
		// Add index on STATE_COLUMN_NAME
		AKIndex stateIndex = new AKIndex(STATE_INDEX_NAME, STATE_COLUMN_NAME);
		builder.addIndex(stateIndex);
		return builder.toSchema();
	} 

	/**
	 * Generate the key where clause arguments from a model and schema
	 * @param schema The schema of the model
	 * @param data The model to translate
	 * @return The array of arguments of the keys
	 */
	private String[] generateKeyWhereArgs(AKSchema schema, AKModel data) {
		// The arguments are positional and follow getKeyFields order, the same order
		// generateKeyWhereClause uses. An INTEGER, REAL or DATE value must be exactly Integer,
		// Double or Date, or the cast throws. A null STRING value becomes the text "null".
		List<AKField> keyFields = schema.getKeyFields();
		List<String> result = new ArrayList<String>();
		for (AKField field : keyFields) {
			Object value = null;
			String fieldName = field.getName(); 
			switch (field.getType()) {
			case STRING:
				value = String.valueOf(data.get(fieldName));
				break;
			case INTEGER:
				value = Integer.toString((Integer)data.get(fieldName));
				break;
			case REAL:
				value = Double.toString((Double)data.get(fieldName));
				break;
			case DATE:
				value = ISO8601Formatter.asString((Date)data.get(fieldName));
				break;
			default:
				break;
			}
			result.add(value.toString());
		}
		return result.toArray(new String[result.size()]);

	}

	/**
	 * Generate the key where clause based on a model schema
	 * @param schema The model schema
	 * @return The where clause string
	 */
	private String generateKeyWhereClause(AKSchema schema) {
		List<AKField> keyFields = schema.getKeyFields();
		StringBuilder whereClause = new StringBuilder();
		
		int ii = 0;
		for (AKField field : keyFields) {
			if (field.isKeyField()) {
				whereClause.append((ii > 0) ? " AND " : "");
				whereClause.append(field.getName());
				whereClause.append(" = ?");
				ii++;
			}
		}
		
		return whereClause.toString();
	}
	
	/**
	 * Applies changes from the server into the database.
	 * 
	 * @param changeSet - the complete set of changes for the datastore
	 * @param tableName - The name of the table to apply changes for
	 * @param schema - the schema of the table passed in
	 */
	public void applyServerChanges(AKServerChangeSet changeSet, String tableName, AKSchema schema) {
		try {
			database.beginTransaction();

			// A full sync replaces all local records
			if (changeSet.getSyncType().equals(AKSyncType.FULL)) {
				if (!deleteAllRecords(tableName))
					throw new AKPersistenceException(AKPersistenceManager.APPLY_SERVER_CHANGES_FAILED);
			}
			
			// For added items, call updateByLocalKey 
			List<AKModel> addedItems = changeSet.getAddResults();
			for (int index = 0; index < addedItems.size(); ++index) {
				AKModel addedItem = addedItems.get(index);
				// Added items are written by local key, with no insert fallback. An item whose
				// local key has no row changes nothing.
				updateByLocalKey(tableName, schema, addedItem);
			}
			
			// For changed items, call update (which will insert if not found)
			List<AKModel> newOrUpdatedItems = changeSet.getChanges();
			// Server changes are matched on the schema's key fields, not the local key. When no
			// row matches, the item is inserted instead, and the insert's result is not checked.
			for (int index = 0; index < newOrUpdatedItems.size(); ++index) {
				AKModel newOrUpdatedItem = newOrUpdatedItems.get(index);
				String whereClause = generateKeyWhereClause(schema);
				String[] whereArgs = generateKeyWhereArgs(schema, newOrUpdatedItem);
				int rowCount = super.updateWithRowCount(tableName, schema, newOrUpdatedItem, whereClause, whereArgs);
				if (rowCount < 1) {
					super.insert(tableName, schema, newOrUpdatedItem);
				}
			}
			
			// For deleted items, call delete.
			List<AKModel> deletedItems = changeSet.getDeletes();
			for (int index = 0; index < deletedItems.size(); ++index) {
				AKModel deletedItem = deletedItems.get(index);
				String whereClause = generateKeyWhereClause(schema);
				String[] whereArgs = generateKeyWhereArgs(schema, deletedItem);
				super.delete(tableName, schema, deletedItem, whereClause, whereArgs);
			}

			// The token is saved inside the same transaction as the data, so a rolled-back sync
			// keeps the previous token.
			setLastSyncToken(changeSet.getLastSyncToken(), tableName);

			// This runs after the server changes are applied, in the same transaction. Every
			// tracked local change for the table is discarded, and if anything above throws, the
			// data, the token and the shadow rows all roll back together.
			clearTrackedChanges(tableName);

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Delete all the records from a table
	 * @param tableName THe name of the table to delete the records from
	 * @return True if it was successful. False otherwise.
	 */
    private boolean deleteAllRecords(String tableName) {
        int deletedRowCount = database.delete(tableName, null, null);

        if (deletedRowCount >= 0 ) {
            return true;
        } else {
            return false;
        }
    }
    
	/**
	 * Updates the item in the database. Uses the local key to perform the update.
	 * 
	 * @param tableName - The name of the table to modify
	 * @param schema - the schema of the table
	 * @param data - the data to update
	 * @return True if the update was successful
	 */
	private boolean updateByLocalKey(String tableName, AKSchema schema,
			AKModel data) {
		ContentValues values = generateContentValuesForUpsert(schema.getFields(),data, false);
		String[] whereClauseArgs = new String[] { data.getLocalKey().toString() };
		// The row count is not checked against zero, so a missing row still returns true.
		int rowsEffected = database.update(tableName, values, LOCAL_KEY_WHERE_CLAUSE, whereClauseArgs);
		return rowsEffected != -1;
	}
		

	/**
	 * Clears the tracked changes table for tracking changes
	 */
	public void clearTrackedChanges(String tableName) {
		database.delete(SHADOW_PREFIX + tableName, null, null);
		
	}
	
	/**
	 * Set the last sync token for a dataset.
	 * @param lastSyncToken
	 * @param entityName
	 */
	private void setLastSyncToken(String lastSyncToken, String entityName) {
    	// Setup SQL used to create token table if needed
    	StringBuilder createTableStatmentBuilder = new StringBuilder();
    	// The token table is created on first use. This makes getLastSyncToken return null until
    	// the first sync has been applied.
    	createTableStatmentBuilder.append("CREATE TABLE IF NOT EXISTS ");
    	createTableStatmentBuilder.append("\"");
    	createTableStatmentBuilder.append(SYNC_TOKEN_TABLE);
    	createTableStatmentBuilder.append("\"");
    	createTableStatmentBuilder.append(" (");
    	createTableStatmentBuilder.append("\"");
    	createTableStatmentBuilder.append(SYNC_TOKEN_PK_COLUMN);
    	createTableStatmentBuilder.append("\"");
    	createTableStatmentBuilder.append(" TEXT PRIMARY KEY NOT NULL , ");
    	createTableStatmentBuilder.append("\"");
    	createTableStatmentBuilder.append(SYNC_TOKEN_VALUE_COLUMN);
    	createTableStatmentBuilder.append("\"");
    	createTableStatmentBuilder.append(" TEXT);");
    	
    	String createSyncTokenTableFullSQL = createTableStatmentBuilder.toString();

    	database.execSQL(createSyncTokenTableFullSQL);
			
    	// if we have an entry in the sync table for that ent, then doesn't insert another one (set the last token value)     	

    	ContentValues values = new ContentValues();
  
    	values.put(SYNC_TOKEN_PK_COLUMN, entityName);
    	values.put(SYNC_TOKEN_VALUE_COLUMN, lastSyncToken);

    	// This is an update followed by an insert, so each entity keeps a single token row.
    	// insertOrThrow throws on failure, which rolls back the enclosing sync.
    	int rowCount = database.update(SYNC_TOKEN_TABLE, values, getLastSyncTokenWhereClause(), getLastSyncTokenWhereClauseArgs(entityName));
		if (rowCount < 1) {
			database.insertOrThrow(SYNC_TOKEN_TABLE, null, values);
		}
	}

	/**
     * Get the last sync token for a dataset
     * @param entityName The name of the entity to read the token for
     * @return String representing last sync token
     */
	public String getLastSyncToken(String entityName)
	{

		// Returns null both before any sync has created the table and when the entity has no token
		// row.
		if (!tableExists(SYNC_TOKEN_TABLE)) {
			return null;
		}
		String[] columns = { SYNC_TOKEN_VALUE_COLUMN };
	    
	    Cursor cursor = database.query(SYNC_TOKEN_TABLE, 
        		columns, 
        		getLastSyncTokenWhereClause(), 
        		getLastSyncTokenWhereClauseArgs(entityName), null, 
        		null, null, null);

	    String result = null;
	    if (cursor.moveToFirst())
	    	result = cursor.getString(0);
	    cursor.close();
	    return result;
	}
	    
    /**
     * This returns the where clause used when getting the last sync token. It will return a string 
     * that goes something like this:
     * 
     * SYNC_TOKEN_PK_COLUMN = ?
     * 
     * You must supply the where clause arguments in the call to database.query
     * @return String representing the where clause
     */
    protected String getLastSyncTokenWhereClause() {
      	return SYNC_TOKEN_PK_COLUMN + " = ?";
    }
    
    /**
     * This returns a String[] that is the correct size to hold the where clause arguments. The value
     * is set to the entity name.  String will have one element.
     * 
     * @param entityName The name of the entity to generate the where clause for.
     * @return The where clause arguments
     */
    protected String[] getLastSyncTokenWhereClauseArgs(String entityName)
    {
        String[] updateSyncTokenWhereClauseArgs = new String[1];
        updateSyncTokenWhereClauseArgs[0] = entityName;
        return updateSyncTokenWhereClauseArgs;
    }

	/**
	 * Revert a list of server errors in the store.
	 * @param reverts The list of records to revert
	 * @param tableName The table that is operated on
	 * @param schema the schema of the table to revert the element for
	 */
	public void revertServerErrors(List<AKRevertRecord> reverts, String tableName, AKSchema schema) {
		
		// Each revert commits in its own transaction. On the first failure, including an
		// unrecognised operation string, the exception leaves earlier records already reverted.
		for (AKRevertRecord current : reverts) {
			boolean revertSuccess = false;
			String operation = current.getOperationAttempted();
			if (operation.equals(AKRevertRecord.ADD_OPERATION)) {
				revertSuccess = revertAdd(current, tableName, schema);
			} else if (operation.equals(AKRevertRecord.UPDATE_OPERATION)) {
				revertSuccess = revertUpdate(current, tableName, schema);
			} else if (operation.equals(AKRevertRecord.DELETE_OPERATION)) {
				revertSuccess = revertDelete(current, tableName, schema);
			}
			if (!revertSuccess) {
				throw new AKPersistenceException(AKPersistenceManager.REVERT_FAILED);
			}
		}
	}

	/**
	 * Function that reverts a record that was deleted on client
	 * @param current the record to revert
	 * @param entityName the entity related to the record
	 * @param schema the schema of the entity related to the record
	 * @return true if successful
	 */
	private boolean revertDelete(AKRevertRecord current, String entityName, AKSchema schema) {
		try {
			boolean result = false;
			database.beginTransaction();
			AKModel originalRecord = current.getOriginal();
			// The original record is re-inserted through the base store, so no new shadow row is
			// written. The DELETED shadow row is then removed.
			result = super.insert(entityName, schema, originalRecord);
			if (result) {
				AKBasicModel existingShadowRecord = findExistingShadowRecord(getLocalPK(originalRecord), entityName, schema);
				if (existingShadowRecord != null) {
					result = super.delete(SHADOW_PREFIX + entityName, generateShadowSchema(schema), existingShadowRecord);
				}
			}
			if (result) {
				database.setTransactionSuccessful();	
			}
			return result;
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Function that reverts a record that was updated on client
	 * @param current the record to revert
	 * @param entityName the entity related to the record
	 * @param schema the schema of the entity related to the record
	 * @return true if successful
	 */
	private boolean revertUpdate(AKRevertRecord current, String entityName, AKSchema schema) {
		try {
			boolean result = false;
			database.beginTransaction();
			AKModel uploadedRecord = current.getSent();
			AKModel originalRecord = current.getOriginal();
			// The original values are written back through the base update, so this step is not
			// tracked again. The UPDATED shadow row is then removed.
			result = super.update(entityName, schema, originalRecord);
			if (result) {
				AKBasicModel existingShadowRecord = findExistingShadowRecord(getLocalPK(uploadedRecord), entityName, schema);
				if (existingShadowRecord != null) {
					result = super.delete(SHADOW_PREFIX + entityName, generateShadowSchema(schema), existingShadowRecord);
				}
			}
			if (result) {
				database.setTransactionSuccessful();	
			}
			return result;
		} finally {
			database.endTransaction();
		}

	}

	/**
	 * Function that handles revert of a record that was added on client
	 * @param current the record to revert
	 * @param entityName the entity related to the record
	 * @param schema the schema of the entity related to the record
	 * @return true if successful
	 */
	private boolean revertAdd(AKRevertRecord current, String entityName, AKSchema schema) {
		try {
			boolean result = false;
			AKModel uploadedRecord = current.getSent();
			database.beginTransaction();
			// The base delete removes the row without writing a DELETED shadow. The ADDED shadow
			// row is then removed as well.
			result = super.delete(entityName, schema, uploadedRecord);
			if (result) {
				AKBasicModel existingShadowRecord = findExistingShadowRecord(getLocalPK(uploadedRecord), entityName, schema);
				if (existingShadowRecord != null) { 
					result = super.delete(SHADOW_PREFIX + entityName, generateShadowSchema(schema), existingShadowRecord);
				}
			}
			if (result) {
				database.setTransactionSuccessful();	
			}
			return result;
		} finally {
			database.endTransaction();
		}
	} 

	/**
	 * The tracked states of a shadow record
	 */
	enum States {
		ADDED,
		UPDATED,
		DELETED
	}
}
