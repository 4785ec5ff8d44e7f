/*
 * Builds SQL text for creating tables and indexes from schema objects, used by SQLiteConnector
 * inside its schema creation transaction. Names are appended directly, without quoting, so field,
 * index and entity names must already be valid SQLite identifiers.
 */
package com.evrovio.akula.persistence;

import com.evrovio.akula.persistence.schema.AKField;
import com.evrovio.akula.persistence.schema.AKIndex;
import com.evrovio.akula.persistence.schema.AKSchema;

import java.util.Collection;
import java.util.List;

/**
 * Provides utility functions for building complex SQLite queries
 */
class SQLiteQueryBuilder {
    private static final String PRIMARY_KEY = "PRIMARY KEY (";
    private static final String NOT_NULL_CONSTRAINT = " NOT NULL";

    /**
     * Builds a create statement for use with a {@link SQLiteDatabase#execSQL(String statement)} call.
     * @param entityName - The name of the entity to create.
     * @param schema - The schema of the entity to create.
     * @return - Returns a String containing a command using the SQLite SQL syntax that creates
     * the entity using the field information in schema.
     */
    public static String buildCreateStatement(String entityName, AKSchema schema) {
        StringBuilder result = new StringBuilder();

        // IF NOT EXISTS makes running the statement again on an existing table do nothing.
        result.append("CREATE TABLE IF NOT EXISTS ");
        result.append(entityName);
        result.append(" (" + generateFieldListSQL(entityName, schema.getFields()) + ")");

        return result.toString();
    }

    /**
     * Each field becomes a column definition followed by ", ", and key field names are collected
     * separately. For a non-nullable INTEGER key field id and a nullable STRING field title the
     * result is "id INTEGER NOT NULL, title TEXT, PRIMARY KEY (id)".
     */
    private static String generateFieldListSQL(String entityName, Collection<AKField> fields) {
        StringBuilder fieldList = new StringBuilder();
        StringBuilder primaryKeys = new StringBuilder();

        for(AKField field : fields) {
            fieldList.append(generateSingleFieldSQL(field));
            fieldList.append(", ");

            if (field.isKeyField()) {
                primaryKeys.append(field.getName());
                primaryKeys.append(", ");
            }
        }

        // With keys, the trailing ", " of the field list is kept as the separator before the
        // PRIMARY KEY clause and only the key list's trailing ", " is cut; without keys the field
        // list's own trailing ", " is removed.
        if (primaryKeys.length() > 0) {
            primaryKeys.delete(primaryKeys.length() - 2, primaryKeys.length());
            String keyString = primaryKeys.toString();
            fieldList.append(PRIMARY_KEY + keyString + ")");
        } else {
            fieldList.delete(fieldList.length() - 2, fieldList.length());
        }

        return fieldList.toString();
    }

    private static Object generateSingleFieldSQL(AKField field) {
        StringBuilder fieldString = new StringBuilder();

        fieldString.append(field.getName());
        fieldString.append(" ");

        switch(field.getType()) {
            // DATE shares TEXT with STRING because the connector stores dates as formatted
            // strings.
            case STRING:
            case DATE:
                fieldString.append("TEXT");
                break;
            case INTEGER:
                fieldString.append("INTEGER");
                break;
            case REAL:
                fieldString.append("REAL");
                break;
            case BINARY:
                fieldString.append("BLOB");
                break;
        }

        // Only fields reporting not nullable get the constraint.
        if (!field.isNullable()) {
            fieldString.append(NOT_NULL_CONSTRAINT);
        }

        return fieldString.toString();
    }

    public static String buildCreateIndexStatement(String entityName, AKIndex index) {
        StringBuilder result = new StringBuilder();

        // IF NOT EXISTS lets the index statement be repeated safely.
        result.append("CREATE INDEX IF NOT EXISTS ");
        result.append(index.getName());
        result.append(" ON " + entityName);
        result.append(" (" + generateIndexFieldListSql(index.getFields()) + ")");

        return result.toString();
    }

    /**
     * Joins the names with ", ", then cuts the last separator, e.g. [a, b] gives "a, b".
     */
    private static String generateIndexFieldListSql(List<String> fields) {
        StringBuilder fieldList = new StringBuilder();

        for(String field : fields) {
            fieldList.append(field);
            fieldList.append(", ");
        }

        fieldList.delete(fieldList.length() - 2, fieldList.length());

        return fieldList.toString();
    }
}
