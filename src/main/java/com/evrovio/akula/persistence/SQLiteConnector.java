/*
 * Maps AKModel objects to rows of SQLite tables, one table per entity name, through a
 * SQLiteDatabase taken from a shared static ConnectionFactory when the connector is built. Reads
 * select the schema's columns plus AK_LOCAL_PK and turn each cursor row into a new model instance,
 * choosing the cursor getter by field type. Writes go the other way, turning a model into
 * ContentValues, with DATE fields converted to and from text by ISO8601Formatter. Each row is
 * identified by the model's local key: insert writes it into AK_LOCAL_PK, and update, delete and
 * lookup match on it. Tables are made by createSchemaInStore, which adds that key column to the
 * caller's schema, so reads and writes depend on a table created through it.
 */
package com.evrovio.akula.persistence;

import android.content.ContentValues;
import android.database.Cursor;

import com.evrovio.akula.AK;
import com.evrovio.akula.model.AKModel;
import com.evrovio.akula.persistence.schema.AKField;
import com.evrovio.akula.persistence.schema.AKIndex;
import com.evrovio.akula.persistence.schema.AKSchema;
import com.evrovio.akula.persistence.schema.AKSchemaBuilder;
import com.evrovio.akula.util.ISO8601Formatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Provides a SQLite implementation of a data store connector
 */
class SQLiteConnector implements DataStoreConnector {
    /**
     * Column added to every table by generateLocalPKSchema; it holds the model's local key as
     * text.
     */
    static final String LOCAL_PK_COLUMN_NAME = "AK_LOCAL_PK";
    /**
     * The single placeholder is bound to the local key's toString() by update, delete and
     * getObjectByLocalKey.
     */
    static final String LOCAL_KEY_WHERE_CLAUSE = "AK_LOCAL_PK = ?";
    static final String MULTIPLE_OBJECTS_WITH_CLIENT_KEY = "More than one object with local key.";
    static final String KEY_FIELD_MISSING_FROM_INPUT = "Key field %s missing from input.";
    static final String NO_DATASTORE = "No data store exists, cannot open.";
    static final String KEY_CAN_NOT_BE_NULL = "Key must not be null.";
    static final String LOCAL_KEY_CANNOT_BE_NULL = "Local key cannot be null.";

    public static final String DATABASE_NAME = "AkulaPersistentData";
    public static final int DATABASE_VERSION = 1;

    static class ConnectionFactory {
        /**
         * Static, so one stored connection is shared by every factory instance; it is filled only
         * through setConnection.
         */
        private static SQLiteDatabase database;

        /**
         * Returns the stored connection if setConnection gave one; otherwise it builds a new
         * encrypted or standard connection on every call without storing it, so each connector
         * then holds its own.
         */
        public SQLiteDatabase getConnection(String databaseName, int databaseVersion) {
            if (database != null) {
                return database;
            }

            if (AKPersistenceManager.encryptionRequired) {
                return AKEncryptionManager.getSecureConnection(databaseName, databaseVersion);
            }

            return new StandardSQLiteDatabase(databaseName, databaseVersion);
        }

        /**
         * Injects a connection that later getConnection calls return regardless of name and
         * version; passing null restores the building behaviour.
         */
        public void setConnection(SQLiteDatabase connection) {
            database = connection;
        }
    }

    /**
     * Single factory shared by all connectors, so a connection set on it applies to every
     * connector constructed afterwards.
     */
    private static ConnectionFactory connectionFactory = new ConnectionFactory();

    static ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    /**
     * Connection used by all operations below; close sets it to null, after which only isOpen
     * handles that case.
     */
    protected SQLiteDatabase database;

    public SQLiteConnector() {
        this(DATABASE_NAME, DATABASE_VERSION);
    }

    public SQLiteConnector(String databaseName, int databaseVersion) {
        database = connectionFactory.getConnection(databaseName, databaseVersion);
    }

    /**
     * Reads every row of the table, with all clauses null, so the query is an unfiltered select of
     * the schema's columns plus AK_LOCAL_PK.
     */
    public <T extends AKModel> List<T> getObjects(Class<T> objectClass,
                                                  String entityName,
                                                  AKSchema schema)
            throws InstantiationException, IllegalAccessException {
        String[] columns = getColumnNamesArray(schema.getFields());
        String where = null;
        String[] whereArguments = null;
        String groupByClause = null;
        String havingClause = null;
        String orderByClause = null;
        String limitClause = null;

        Cursor cursor = database.query(entityName, columns, where, whereArguments, groupByClause,
                havingClause, orderByClause, limitClause);

        // The cursor is closed in finally so it is released even when building a model throws.
        try {
            return createAndPopulateObjectList(objectClass, cursor, schema.getFields());
        } finally {
            cursor.close();
        }
    }

    /**
     * whereClause uses ? placeholders; whereArguments are turned to strings by getWhereStringArray
     * before binding.
     */
    public <T extends AKModel> List<T> getObjectsByFilter(Class<T> objectClass,
                                                          String entityName,
                                                          AKSchema schema,
                                                          String whereClause,
                                                          Object[] whereArguments)
            throws InstantiationException, IllegalAccessException {
        String[] columns = getColumnNamesArray(schema.getFields());
        String groupByClause = null;
        String havingClause = null;
        String orderByClause = null;
        String limitClause = null;

        Cursor cursor = database.query(entityName, columns, whereClause, getWhereStringArray(whereArguments), groupByClause,
                havingClause, orderByClause, limitClause);

        try {
            return createAndPopulateObjectList(objectClass, cursor, schema.getFields());
        } finally {
            cursor.close();
        }
    }

    /**
     * Writes the schema's fields plus AK_LOCAL_PK; insertOrThrow lets database errors such as a
     * duplicate local key propagate rather than returning a failure code.
     */
    public boolean insert(String entityName,
                          AKSchema schema,
                          AKModel data) {
        long result = database.insertOrThrow(entityName, null, generateContentValuesForUpsert(schema.getFields(), data, true));

        // Any non-negative row id counts as success.
        return (result >= 0);
    }

    public boolean update(String entityName,
                          AKSchema schema,
                          AKModel data) {
        int rowsChanged = updateWithRowCount(entityName, schema, data);

        // False means no row had the model's local key; more than one changed row still returns
        // true.
        return (rowsChanged > 0);
    }

    /**
     * Matches the row by the model's local key, e.g. key 42 gives the argument "42" for
     * AK_LOCAL_PK = ?.
     */
    protected int updateWithRowCount(String entityName, AKSchema schema, AKModel data) {
        String[] whereClauseArgs = new String[] { data.getLocalKey().toString() };
        return updateWithRowCount(entityName, schema, data, LOCAL_KEY_WHERE_CLAUSE, whereClauseArgs);
    }

    protected int updateWithRowCount(String entityName, AKSchema schema, AKModel data, String whereClause, String[] whereArgs) {
        // Built with isInsert false, so AK_LOCAL_PK is not in the values and the row's key column
        // is left unchanged.
        ContentValues values = generateContentValuesForUpsert(schema.getFields(), data, false);

        return database.update(entityName, values, whereClause, whereArgs);
    }

    public boolean delete(String entityName,
                          AKSchema schema,
                          AKModel data) {
        String[] whereClauseArgs = new String[] { data.getLocalKey().toString() };
        // Removes the row whose AK_LOCAL_PK equals the model's local key text.
        return delete(entityName, schema, data, LOCAL_KEY_WHERE_CLAUSE, whereClauseArgs);
    }

    /**
     * Which rows are removed depends only on whereClause and whereArgs; true if at least one row
     * was deleted.
     */
    public boolean delete(String entityName,
                          AKSchema schema,
                          AKModel data,
                          String whereClause,
                          String[] whereArgs) {
        int result = database.delete(entityName, whereClause, whereArgs);

        return (result > 0);
    }

    /**
     * The caller's schema is not used directly: a copy with AK_LOCAL_PK as the key field is
     * created instead.
     */
    public void createSchemaInStore(String entityName, AKSchema schema) {
        AKSchema schemaWithLocalPK = generateLocalPKSchema(schema);
        executeGenerationOfSchemaInStore(entityName, schemaWithLocalPK);
    }

    protected void executeGenerationOfSchemaInStore(String entityName, AKSchema schema) {
        // Table and indexes are created in one transaction; endTransaction in finally ends it even
        // if a statement throws, and it is only marked successful once every statement has run.
        try {
            database.beginTransaction();
            String createStatement = SQLiteQueryBuilder.buildCreateStatement(entityName, schema);
            database.execSQL(createStatement);

            // Index statements run after the table exists, since they refer to it by entityName.
            if (schema.getIndexes().size() > 0) {
                for(AKIndex index : schema.getIndexes()) {
                    String indexStatement = SQLiteQueryBuilder.buildCreateIndexStatement(entityName, index);
                    database.execSQL(indexStatement);
                }
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public boolean isOpen() {
        boolean isOpen = false;
        // A closed connector has a null database, so the check avoids a call on null.
        if (database != null) isOpen = database.isOpen();
        return isOpen;
    }

    public void close() {
        // The connection is dropped afterwards, so any later query or write on this connector
        // fails; a new connector must be created.
        database.close();
        database = null;
    }

    protected <T extends AKModel> List<T> createAndPopulateObjectList(Class<T> objectType, Cursor cursor, List<AKField> fields)
            throws InstantiationException, IllegalAccessException {
        List<T> result = new ArrayList<>();
        // An empty cursor makes moveToFirst false, giving an empty list rather than null.
        if (cursor.moveToFirst()) {
            do {
                T objectToAdd = createAndPopulateObject(objectType, cursor, fields);
                result.add(objectToAdd);
            } while (cursor.moveToNext());
        }

        return result;
    }

    <T extends AKModel> T createAndPopulateObject(Class<T> objectType, Cursor cursor, List<AKField> fields)
            throws InstantiationException, IllegalAccessException {
        return createAndPopulateObject(objectType, cursor, fields, "");
    }

    <T extends AKModel> T createAndPopulateObject(Class<T> objectType, Cursor cursor, List<AKField> fields, String fieldPrefix)
            throws InstantiationException, IllegalAccessException {
        // Needs a public no-argument constructor on objectType; otherwise the reflective
        // exceptions declared here propagate.
        T object = objectType.newInstance();

        for(AKField field : fields) {
            int fieldIndex = cursor.getColumnIndex(fieldPrefix + field.getName());
            Object value = null;

            // SQL NULL leaves value null, and null is still passed to set, so the model field is
            // cleared rather than kept at its default.
            if (!cursor.isNull(fieldIndex)) {
                switch(field.getType()) {
                    case STRING:
                        value = cursor.getString(fieldIndex);
                        break;
                    case INTEGER:
                        value = cursor.getInt(fieldIndex);
                        break;
                    case REAL:
                        value = cursor.getDouble(fieldIndex);
                        break;
                    case BINARY:
                        value = cursor.getBlob(fieldIndex);
                        break;
                    case DATE:
                        // DATE columns hold text and are parsed back into a Date.
                        value = ISO8601Formatter.asDate(cursor.getString(fieldIndex));
                        break;
                }
            }

            object.set(field.getName(), value);
        }

        // The local key is read even though it is not in fields; getColumnNamesArray always adds
        // it to the query's columns.
        int localPKIndex = cursor.getColumnIndex(LOCAL_PK_COLUMN_NAME);
        String localPK = cursor.getString(localPKIndex);
        object.setLocalKey(localPK);

        return object;
    }

    protected ContentValues generateContentValuesForUpsert(List<AKField> list, AKModel data, boolean isInsert) {
        ContentValues values = new ContentValues();

        // Checked for updates too, so no row is ever written without a local key.
        if (data.getLocalKey() == null) {
            throw new AKPersistenceException(LOCAL_KEY_CANNOT_BE_NULL);
        }

        // Only an insert sets the key column; an update leaves it unchanged.
        if (isInsert) {
            values.put(LOCAL_PK_COLUMN_NAME, data.getLocalKey().toString());
        }

        for(AKField field : list) {
            Object dataValue = data.get(field.getName());
            String fieldName = field.getName();
            // Each cast must match the field type, e.g. an INTEGER field holding a Long throws
            // ClassCastException; a null value is stored as SQL NULL for the non-DATE types.
            switch(field.getType()) {
                case STRING:
                    values.put(fieldName, (String) dataValue);
                    break;
                case INTEGER:
                    values.put(fieldName, (Integer) dataValue);
                    break;
                case REAL:
                    values.put(fieldName, (Double) dataValue);
                    break;
                case BINARY:
                    values.put(fieldName, (byte[]) dataValue);
                    break;
                case DATE:
                    // Dates are stored as text, matching the TEXT column type and the parsing in
                    // createAndPopulateObject.
                    values.put(fieldName, ISO8601Formatter.asString((Date) dataValue));
                    break;
            }
        }

        return values;
    }

    /**
     * Column names come in schema order, with AK_LOCAL_PK appended, e.g. fields name and age give
     * [name, age, AK_LOCAL_PK].
     */
    String[] getColumnNamesArray(List<AKField> fields) {
        List<String> columns = new ArrayList<>();
        for(AKField field : fields) {
            columns.add(field.getName());
        }

        // Add the Local PK if it is not already there.
        if (!columns.contains(LOCAL_PK_COLUMN_NAME)) {
            columns.add(LOCAL_PK_COLUMN_NAME);
        }

        return columns.toArray(new String[columns.size()]);
    }

    /**
     * Converts each argument to the text form the database compares against: a Date becomes its
     * ISO8601Formatter string, matching stored DATE columns.
     */
    private String[] getWhereStringArray(Object[] args) {
        String[] whereArgs = new String[args.length];
        for(int i = 0; i < args.length; i++) {
            Object arg = args[i];
            String value = null;
            // A null argument stays null in the output array.
            if (arg != null) {
                if (arg instanceof Date) {
                    value = ISO8601Formatter.asString((Date)arg);
                } else if (arg instanceof byte[]) {
                    // A byte array becomes its Arrays.toString text, e.g. {1, 2} gives "[1, 2]".
                    value = Arrays.toString((byte[])arg);
                } else {
                    value = arg.toString();
                }
            }
            whereArgs[i] = value;
        }

        return whereArgs;
    }

    protected boolean tableExists(String tableName) {
        // Check to see if the entity exists in the schema table.
        String[] columns = { "name" };
        String tableExistsWhereClause = "type=? AND name=?";
        String[] values = { "table", tableName };

        // sqlite_master lists the database's schema objects; filtering on type 'table' keeps an
        // index or view of the same name from counting.
        Cursor cursor = database.query("sqlite_master", columns, tableExistsWhereClause, values, null, null, null, null);
        boolean hasRow = cursor.moveToFirst();
        // Whether a row exists is read before the cursor is closed, so the cursor is not needed
        // afterwards.
        cursor.close();

        return hasRow;
    }

    /**
     * Not supported by SQLite implementation. Returns null.
     * @param objectClass - Class of model object to return.
     * @param entityName - Name of entity to fetch objects from
     * @param schema - Schema of entity to return.
     * @param <T> - Inferred type of the objectClass -- must extend AKModel.
     */
    @Override
    public <T extends AKModel> List<T> getInserts(Class<T> objectClass, String entityName, AKSchema schema) {
        return null;
    }

    /**
     * Not supported by SQLite implementation. Returns null.
     * @param objectClass - Class of model object to return.
     * @param entityName - Name of entity to fetch objects from
     * @param schema - Schema of entity to return.
     * @param <T> - Inferred type of the objectClass -- must extend AKModel.
     */
    @Override
    public <T extends AKModel> List<AKUpdatePair<T>> getUpdates(Class<T> objectClass, String entityName, AKSchema schema) {
        return null;
    }

    /**
     * Not supported by SQLite implementation. Returns null.
     * @param objectClass - Class of model object to return.
     * @param entityName - Name of entity to fetch objects from
     * @param schema - Schema of entity to return.
     * @param <T> - Inferred type of the objectClass -- must extend AKModel.
     */
    @Override
    public <T extends AKModel> List<T> getDeletes(Class<T> objectClass, String entityName, AKSchema schema) {
        return null;
    }

    public <T extends AKModel> T getObjectByLocalKey(Class<T> objectClass,
                                                   final Object key,
                                                   String entityName,
                                                   AKSchema schema)
            throws InstantiationException, IllegalAccessException {
        T model = null;
        // A null key returns null without querying.
        if (key != null) {
            String[] whereArguments = new String[] { key.toString() };
            // The String[] is passed as Object[] and mapped back to strings by
            // getWhereStringArray.
            List<T> results = getObjectsByFilter(objectClass, entityName, schema, LOCAL_KEY_WHERE_CLAUSE, whereArguments);

            // A local key must match at most one row; two or more is reported as an error rather
            // than picking one.
            if (results != null && results.size() > 1) {
                throw new AKPersistenceException(MULTIPLE_OBJECTS_WITH_CLIENT_KEY);
            }

            if (results != null && results.size() == 1) {
                model = results.get(0);
            }
        }

        return model;
    }

    protected AKSchema generateLocalPKSchema(AKSchema schema) {
        AKSchemaBuilder builder = new AKSchemaBuilder();
        // The local key column is added first, as a STRING column passed the KEY flag, so the
        // create statement lists it first.
        AKField localPKField = new AKField(LOCAL_PK_COLUMN_NAME, AKField.FieldType.STRING, AKField.KEY);
        builder.addField(localPKField);

        for(AKField current : schema.getFields()) {
            AKField fieldToAdd;

            // Key and nullable fields are rebuilt from name and type only, so the KEY flag is
            // passed only to AK_LOCAL_PK; other fields get NOT_NULL.
            if (current.isKeyField() || current.isNullable()) {
                fieldToAdd = new AKField(current.getName(), current.getType());
            } else {
                fieldToAdd = new AKField(current.getName(), current.getType(), AKField.NOT_NULL);
            }

            builder.addField(fieldToAdd);
        }

        // A null index list is tolerated here, giving a schema with no indexes.
        if (schema.getIndexes() != null) {
            for(AKIndex current : schema.getIndexes()) {
                builder.addIndex(current);
            }
        }

        return builder.toSchema();
    }

    /**
     * Provides a method to determine synchronously if the database exists.
     * @return - Returns true if the database has been created.
     */
    public static boolean exists() {
        // Uses the default database name that the no-argument constructor also uses.
        return exists(DATABASE_NAME);
    }

    /**
     * Provides a method to determine synchronously if the database exists.
     * @return - Returns true if the database has been created.
     */
    public static boolean exists(String databaseName) {
        // Checks only the database file at the application context's database path; no connection
        // is opened.
        File dbFile = AK.getContext().getDatabasePath(databaseName);

        return dbFile.exists();
    }

}
