package com.evrovio.akula.persistence;

import android.util.Base64;

import com.evrovio.akula.http.handler.AKJsonHttpResponseHandler;
import com.evrovio.akula.model.AKModel;
import com.evrovio.akula.persistence.schema.AKField;
import com.evrovio.akula.persistence.schema.AKSchema;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic implementation of AKSyncSerializer.
 * 
 */
public class AKBasicSyncSerializer implements AKSyncSerializer {

    /**
     * The name of the JSON key used for the last sync token.
     */
    private static final String CHANGESET_KEY_LAST_SYNC_TOKEN = "lastSyncToken";

    /**
     * The name of the JSON key used for the client sync identification field.
     */
    private static final String CHANGESET_KEY_CLIENT_SYNC_ID = "clientSyncID";
    
    /**
     * The name of the JSON key used for the list of fields named in the change set.
     */
    private static final String CHANGESET_KEY_FIELDS = "fields";

    /**
     * The name of the JSON key used for the list of added records.
     */
    private static final String CHANGESET_KEY_ADDED = "added";

    /**
     * The name of the JSON key used for the list of updated records.
     */
    private static final String CHANGESET_KEY_UPDATED = "updated";

    /**
     * The name of the JSON key used for the list of deleted records.
     */
    private static final String CHANGESET_KEY_DELETED = "deleted";

    /**
     * The name of the JSON key used for the list of removed records' keys.
     */
    private static final String CHANGESET_KEY_KEYS = "keys";

    /**
     * The name of the JSON key used for the list of errored sync operations.
     */
    private static final String CHANGESET_KEY_ERRORS = "errors";

    /**
     * The name of the JSON key used for the type of sync being performed.
     */
    static final String CHANGESET_KEY_SYNC_TYPE = "syncType";

    /**
     * The name of the JSON key used for claiming the Operation under which errors occurred.
     */
    private static final String OPERATION_KEY = "operation";

    /**
     * The name of the JSON key used for claiming the LOCAL KEY for the record to which sync errors
     * are attached.
     */
    private static final String LOCAL_ID_KEY = "localKey";

    /**
     * The name of the JSON key used for claiming the SERVER KEY for the record to which sync errors
     * are attached.
     */
    private static final String SERVER_KEY_KEY = "serverKey";

    /**
     * The name of the JSON key used for claiming the message for the record to which sync errors
     * are attached.
     */
    private static final String MESSAGE_KEY = "message";

    /**
     * An error presented when the sync response has an invalid format.
     */
    private static final String EXCEPTION_MESSAGE_INVALID_FORMAT = "The sync response had an invalid format.";

    /**
     * An error presented when the subclass of AKModel fails to be instantiated.
    */
    private static final String EXCEPTION_MESSAGE_NEW_INSTANCE_FAILED = "Failed to create a new instance of the syncable class.";

    /**
     * Instance of AKBasicSyncSerializer.
     */
    private static AKBasicSyncSerializer _sharedBasicSyncSerializer;

    /**
     * Internal method for obtaining the instance that must be used for get method calls.
     * @return the instance of AKBasicSyncSerializer to be used for get method operations.
     */
    static synchronized AKBasicSyncSerializer getSharedBasicSyncSerializer() {
        // Lazily creates one shared instance; the method is synchronized so two threads calling at
        // once cannot each create their own.
        if (AKBasicSyncSerializer._sharedBasicSyncSerializer == null) {
            AKBasicSyncSerializer._sharedBasicSyncSerializer = new AKBasicSyncSerializer();
        }
        return AKBasicSyncSerializer._sharedBasicSyncSerializer;    
    }

    /**
     * Builds one JSON object per request. Optional keys are left out rather than sent empty.
     * "fields" is always written, while "added", "updated" and "deleted" appear only when their
     * lists are non-empty. For a schema with fields id and name and one insert with local key 7,
     * the result is {"fields":["id","name"],"added":{"7":[1,"x"]}}.
     */
    @Override
    public String serializeChangeSet(AKChangeSet<? extends AKModel> changeSet, AKSchema schema, String lastSyncToken, String clientSyncID, AKSyncType syncType) throws JSONException {
        JSONObject request = new JSONObject();
        
        // A null or zero-length token leaves the key out entirely instead of sending "".
        if ((lastSyncToken != null) && (lastSyncToken.length() > 0)) {
            request.put(AKBasicSyncSerializer.CHANGESET_KEY_LAST_SYNC_TOKEN, lastSyncToken);
        }
        
        if ((clientSyncID != null) && (clientSyncID.length() > 0)) {
            request.put(AKBasicSyncSerializer.CHANGESET_KEY_CLIENT_SYNC_ID, clientSyncID);
        }
        
        // NONE is expressed by leaving out "syncType"; parseResponse maps a missing key back to
        // NONE.
        if ((syncType != null) && (!syncType.equals(AKSyncType.NONE))) {
            request.put(AKBasicSyncSerializer.CHANGESET_KEY_SYNC_TYPE, syncType.getValue());
        }
        
        // This list fixes the column order. Every value array under "added" and "updated" is
        // positional, so index i holds schema field i. Reordering schema fields changes what each
        // position means on the wire.
        appendFieldsToJson(request, schema.getFields());
        appendInsertsToJson(request, changeSet.getInserts(), schema.getFields());
        appendUpdatesToJson(request, changeSet.getUpdates(), schema.getFields());
        appendDeletesToJson(request, changeSet.getDeletes(), schema.getKeyFields());

        return request.toString();
    }

    /**
     * Appends the specified field list into the request.
    * @param requestBody The currently building JSON object.
    * @throws JSONException The JSON contruction failed.
    */
    private void appendFieldsToJson(JSONObject requestBody, List<AKField> fields) throws JSONException {
        JSONArray jsonFields = new JSONArray();
        
        for (AKField field : fields) {
            jsonFields.put(field.getName());
        }

        requestBody.put(AKBasicSyncSerializer.CHANGESET_KEY_FIELDS, jsonFields);
    }

    /**
     * Appends adds specified in the change set into the request.
     * @param inserts The list of added records in the change set.
     * @param requestBody The currently building JSON object.
     * @param fields The list of Schema field.
     * @throws JSONException The JSON contruction failed.
    */
    private <T extends AKModel> void appendInsertsToJson(JSONObject requestBody, List<T> inserts, List<AKField> fields) throws JSONException {
        // An empty list leaves out "added" altogether rather than sending an empty object.
        if (inserts.size() > 0) {
            JSONObject jsonAdded = new JSONObject();
            
            for (T addedObj : inserts) {
                JSONArray jsonFieldValues = new JSONArray();
                
                for (AKField field : fields) {
                    jsonFieldValues.put(this.serializeValue(addedObj.get(field.getName()), field.getType()));
                }
                
                // Records are keyed by the local key string. If two inserts share a local key, the
                // later put replaces the earlier one.
                jsonAdded.put(addedObj.getLocalKey().toString(), jsonFieldValues);
            }
            
            requestBody.put(AKBasicSyncSerializer.CHANGESET_KEY_ADDED, jsonAdded);
        }
    }

    /**
     * Appends updates specified in the change set into the request.
     * @param updates The list of updated records in the change set.
     * @param requestBody The currently building JSON object.
     * @param fields The list of Schema field.
     * @throws JSONException The JSON contruction failed.
    */
    private <T extends AKModel> void appendUpdatesToJson(JSONObject requestBody, List<AKUpdatePair<T>> updates, List<AKField> fields) throws JSONException {
        if (updates.size() > 0) {
            JSONArray jsonUpdated = new JSONArray();
            
            for (AKUpdatePair<T> updatedPair : updates) {
                // Each update entry is [currentValues, originalValues], in that order, and both
                // use the field order written under "fields".
                JSONArray jsonOldAndNewValues = new JSONArray();
                
                T currentValuesObj = updatedPair.getCurrentValue();
                JSONArray jsonFieldValues = new JSONArray();
                
                for (AKField field : fields) {
                    jsonFieldValues.put(this.serializeValue(currentValuesObj.get(field.getName()), field.getType()));
                }
                
                jsonOldAndNewValues.put(jsonFieldValues);
                
                // A new array is required here because the previous one is already nested in
                // jsonOldAndNewValues; reusing it would append the original values to the current
                // ones.
                jsonFieldValues = new JSONArray();
                T originalValuesObj = updatedPair.getOriginalValue();
                
                for (AKField field : fields) {
                    jsonFieldValues.put(this.serializeValue(originalValuesObj.get(field.getName()), field.getType()));
                }
                
                jsonOldAndNewValues.put(jsonFieldValues);
                jsonUpdated.put(jsonOldAndNewValues);
            }

            requestBody.put(AKBasicSyncSerializer.CHANGESET_KEY_UPDATED, jsonUpdated);
        }
    }

    /**
     * Appends deletes specified in the change set into the request.
     * @param deletes The list of removed records in the change set.
     * @param requestBody The currently building JSON object.
     * @param keyFields The list of Schema key fields.
     * @throws JSONException The JSON contruction failed.
    */
    private <T extends AKModel> void appendDeletesToJson(JSONObject requestBody, List<T> deletes, List<AKField> keyFields) throws JSONException {
        if (deletes.size() > 0) {
            JSONObject jsonDeleted = new JSONObject();
            
            // With exactly one key field, "keys" is a flat list such as [1,2]. Otherwise "fields"
            // names the key columns and "keys" holds one array per record, for example
            // {"fields":["a","b"],"keys":[[1,2],[3,4]]}. With zero key fields, the else branch
            // writes "fields":[] and an empty array per record.
            if (keyFields.size() == 1) {
                JSONArray jsonFieldValues = new JSONArray();
                String singleKeyField = keyFields.get(0).getName();
                
                for (T deletedObj : deletes) {
                    // Key values go through serializeValue, as in the added and updated records.
                    jsonFieldValues.put(this.serializeValue(deletedObj.get(singleKeyField), keyFields.get(0).getType()));
                }
                
                jsonDeleted.put(AKBasicSyncSerializer.CHANGESET_KEY_KEYS, jsonFieldValues);
            }
            else {
                JSONArray jsonDeletedKeyFields = new JSONArray();
                
                for (AKField field : keyFields) {
                    jsonDeletedKeyFields.put(field.getName());
                }
                
                jsonDeleted.put(AKBasicSyncSerializer.CHANGESET_KEY_FIELDS, jsonDeletedKeyFields);
                
                JSONArray jsonFieldValues = new JSONArray();
                
                for (T deletedObj : deletes) {
                    JSONArray jsonDeletedKeyValues = new JSONArray();
                    
                    for (AKField keyField : keyFields) {
                        jsonDeletedKeyValues.put(this.serializeValue(deletedObj.get(keyField.getName()), keyField.getType()));
                    }
                    
                    jsonFieldValues.put(jsonDeletedKeyValues);
                }
                
                jsonDeleted.put(AKBasicSyncSerializer.CHANGESET_KEY_KEYS, jsonFieldValues);
            }

            requestBody.put(AKBasicSyncSerializer.CHANGESET_KEY_DELETED, jsonDeleted);
        }
    }

    /**
     * Reads the server reply in the reverse order of serializeChangeSet. "fields" is required
     * here, and "added", "updated", "deleted", "errors", "lastSyncToken" and "syncType" are each
     * optional.
     */
    @Override
    public AKServerChangeSet parseResponse(Class<? extends AKModel> classType, AKSchema schema,
            String response) throws JSONException {
        ServerChangeSetBuilder changeSetBuilder = new ServerChangeSetBuilder(classType);
        JSONObject jsonResponse = null;
        
        // Anything that does not parse to a JSON object, such as an array or scalar, is rejected
        // as an invalid format.
        Object parseResult = AKJsonHttpResponseHandler.parseJson(response);

        if (parseResult instanceof JSONObject) {
            jsonResponse = (JSONObject) parseResult;
        }
        else {
            throw new AKPersistenceException(AKBasicSyncSerializer.EXCEPTION_MESSAGE_INVALID_FORMAT);
        }
        
        // Errors are read first, so a malformed "errors" block throws before any token or record
        // is applied to the builder.
        appendErrorsToChangeSetBuilder(changeSetBuilder, jsonResponse, schema);
        
        String lastSyncToken = null;
        
        // A missing token is passed on as null.
        if (jsonResponse.has(AKBasicSyncSerializer.CHANGESET_KEY_LAST_SYNC_TOKEN)) {
            lastSyncToken = jsonResponse.getString(AKBasicSyncSerializer.CHANGESET_KEY_LAST_SYNC_TOKEN);
        }
        
        changeSetBuilder.setLastSyncToken(lastSyncToken);
        
        appendSyncType(changeSetBuilder, jsonResponse);

        List<String> responseFieldList = new ArrayList<String>();
        // getJSONArray throws JSONException when "fields" is absent, so every response must carry
        // it even when it contains no records.
        JSONArray responseFields = jsonResponse.getJSONArray(AKBasicSyncSerializer.CHANGESET_KEY_FIELDS);
        
        for (int responseFieldIndex = 0; responseFieldIndex < responseFields.length(); ++responseFieldIndex) {
            responseFieldList.add(responseFields.getString(responseFieldIndex));
        }
        
        // Adds and updates are read against the response field list, while deletes use the
        // schema's key fields.
        appendAddResultsToChangeSetBuilder(changeSetBuilder, jsonResponse, responseFieldList, schema.getFields(), classType);
        appendUpsertsToChangeSetBuilder(changeSetBuilder, jsonResponse, responseFieldList, schema.getFields(), classType);
        appendDeletesToChangeSetBuilder(changeSetBuilder, jsonResponse, responseFieldList, schema.getKeyFields(), classType);
        
        return changeSetBuilder.toChangeSet();
    }

    /**
     * Appends the sync type from the response to the changeset builder.
     * @param changeSetBuilder the changeset builder being built.
     * @param jsonResponse the response json.
     * @throws JSONException if the building should fail.
     */
    private void appendSyncType(ServerChangeSetBuilder changeSetBuilder, JSONObject jsonResponse) throws JSONException {
        // A missing "syncType" yields NONE, matching how the request leaves out NONE.
        AKSyncType syncType = AKSyncType.NONE;
        
        if (jsonResponse.has(AKBasicSyncSerializer.CHANGESET_KEY_SYNC_TYPE)) {
            String syncTypeValue = jsonResponse.getString(AKBasicSyncSerializer.CHANGESET_KEY_SYNC_TYPE);
            syncType = AKSyncType.fromString(syncTypeValue);
        }
        
        changeSetBuilder.setSyncType(syncType);
    }

    /**
     * Appends errors from the response to the changeset builder.
     * @param changeSetBuilder the changeset builder being built.
     * @param jsonResponse the response json.
     * @param schema the schema to use as a map for the json response.
     * @throws JSONException if the building should fail.
     */
    private void appendErrorsToChangeSetBuilder(ServerChangeSetBuilder changeSetBuilder, JSONObject jsonResponse, AKSchema schema) throws JSONException {

        // A missing "errors" key or an empty errors object adds no errors.
        if (jsonResponse.has(AKBasicSyncSerializer.CHANGESET_KEY_ERRORS)) {
            
            //the errors child json of the response
            JSONObject errorsNode = jsonResponse.getJSONObject(AKBasicSyncSerializer.CHANGESET_KEY_ERRORS);
            
            if (errorsNode.length() > 0) {
                
                // Once the errors object is non-empty, its "fields" and "errors" arrays are both
                // required, while "keys" is optional.
                JSONArray errorFields = errorsNode.getJSONArray(AKBasicSyncSerializer.CHANGESET_KEY_FIELDS);
                JSONArray arrayErrors = errorsNode.getJSONArray(AKBasicSyncSerializer.CHANGESET_KEY_ERRORS);
                JSONArray keysArray = null;
                
                if (errorsNode.has(AKBasicSyncSerializer.CHANGESET_KEY_KEYS)) {
                    keysArray = errorsNode.getJSONArray(AKBasicSyncSerializer.CHANGESET_KEY_KEYS);
                }

                //populate the Errors
                for (int i=0; i<arrayErrors.length(); i++) {
                    // Each error record is positional, and element jj belongs to the name at
                    // errorFields[jj].
                    JSONArray currentErrorRecord = arrayErrors.getJSONArray(i);
                    
                    AKSyncServerError populatedError = getPopulatedError(currentErrorRecord, errorFields, keysArray, schema);
                    changeSetBuilder.addError(populatedError);
                }
            }
        }
    }

    /**
     * Generate and return a populated instance of AKSyncServerError.
     * @param errorRecord The JSON array describing the current erroneous Sync Operation.
     * @param errorFields The fields defined in this set of Errors.
     * @param keysArray The keys mentioned in this set of Errors.
     * @param schema The model schema for this currently building change set.
     * @return a populated AKSyncServerError.
     * @throws JSONException for any problems with the JSON structure provided by the server.
     */
    private AKSyncServerError getPopulatedError (JSONArray errorRecord, JSONArray errorFields, JSONArray keysArray, AKSchema schema) throws JSONException {

        //define all possible values for an AKSyncServerError
        String operation = "";
        // A column that is never listed keeps the "" default, while an explicit JSON null sets
        // null. Callers can therefore tell "not sent" from "sent as null".
        String clientKey = "";
        String message = "";
        // This stays null when no serverKey column is listed.
        Map<String, String> serverKey = null;

        //iterate the fields mentioned for this current Error record.
        for (int jj=0; jj<errorFields.length(); jj++) {

            String fieldName = errorFields.getString(jj);
            // JSONArray.get throws JSONException when the record has fewer elements than
            // errorFields.
            Object currentFieldValue = errorRecord.get(jj);

            //populate each error instance with values specified in their Serialized representation
            if (fieldName.equals(AKBasicSyncSerializer.OPERATION_KEY)) {

                // The value is cast directly, so a non-null value that is not a JSON string throws
                // ClassCastException rather than JSONException.
                operation = ((currentFieldValue != JSONObject.NULL) ? (String) currentFieldValue : null);
            }
            else if (fieldName.equals(AKBasicSyncSerializer.LOCAL_ID_KEY)) {

                clientKey = ((currentFieldValue != JSONObject.NULL) ? (String) currentFieldValue : null);
            }
            else if (fieldName.equals(AKBasicSyncSerializer.SERVER_KEY_KEY)) {

                //has the json array named keys only when we have a more-complicated-than-just-a-single key to describe.
                if (keysArray == null || keysArray.length() < 1) {
                    // Without a "keys" array the server key is a single value stored under the
                    // first schema key field. A null, JSON null or "" value gives an empty map,
                    // not null.
                    serverKey = new HashMap<String, String>();
                    List<AKField> schemaKeys = schema.getKeyFields();
                    
                    boolean valueIsPopulated = (
                            (currentFieldValue != null) &&
                            (currentFieldValue != JSONObject.NULL) &&
                            (!currentFieldValue.equals("")) );
                    
                    if ((schemaKeys != null) &&
                            (schemaKeys.size() > 0) &&
                            (valueIsPopulated))
                    {
                        // toString stores numeric keys as text, so 42 becomes "42".
                        serverKey.put(schemaKeys.get(0).getName(), currentFieldValue.toString());
                    }
                    
                }
                else {
                    // When "keys" is present but this value is not an array, serverKey is left
                    // unchanged.
                    if (currentFieldValue instanceof JSONArray) {

                        serverKey = getMapOfServerKeys((JSONArray) currentFieldValue, keysArray);
                    }
                }
            }
            else if (fieldName.equals(AKBasicSyncSerializer.MESSAGE_KEY)) {

                message = ((currentFieldValue != JSONObject.NULL) ? (String) currentFieldValue : null);
            }
        }

        //create the new AKSyncServerError.
        return new AKSyncServerError(operation, clientKey, serverKey, message);
    }

    /**
     * Generate and return a Map of keys and values for a sync error that uses multiple fields
     * for its primary key. If data is improperly formatted, issues are ignored, so long as data still exists
     * qualifying as values in the json to pair with values in the keys array.
     * @param serverKeyValues The data values provided by the serer response.
     * @param keysArray The keys to be used as the keys in the resulting map.
     * @return The map of keys and values for an sync error.
     * @throws JSONException
     */
    private Map<String, String> getMapOfServerKeys(JSONArray serverKeyValues, JSONArray keysArray) throws JSONException {

        //create a new map to store the keys and values.
        Map<String, String> serverKeyMap = new HashMap<String, String>();

        //iterate the lesser length of the keyValues or the keys array.
        for (int ii=0; (ii<serverKeyValues.length() && ii<keysArray.length()); ii++) {

            //store under the key in keys array, the value in the currentFieldValue key.
            serverKeyMap.put(keysArray.getString(ii), serverKeyValues.getString(ii));
        }

        // Pairs are taken by position up to the shorter array. Keys [a,b,c] with values [1,2] give
        // {a:"1", b:"2"}, and extras on either side are dropped.
        return serverKeyMap;
    }

    /**
     * Appends object additions from the response to the changeset builder.
     * @param changeSetBuilder the changeset builder being built.
     * @param jsonResponse the response json.
     * @param responseFieldList the list of fields for the changes in this response
     * @param fields the field list from the schema.
     * @throws JSONException if the building should fail.
     */
    private void appendAddResultsToChangeSetBuilder(ServerChangeSetBuilder changeSetBuilder,
            JSONObject jsonResponse, List<String> responseFieldList, List<AKField> fields,
            Class<? extends AKModel> syncableType) throws JSONException {

        // This one list is cleared and refilled for each record; createSyncableObjectWithValues
        // reads it immediately and does not keep it.
        List<String> responseFieldValueList = new ArrayList<String>();

        if (jsonResponse.has(AKBasicSyncSerializer.CHANGESET_KEY_ADDED)) {
            
            JSONObject responseAdds = jsonResponse.getJSONObject(AKBasicSyncSerializer.CHANGESET_KEY_ADDED);
            Iterator<?> addedLocalKeys = responseAdds.keys();
            String localKey;
            JSONArray responseFieldValues;
            AKModel objectToAdd;
            
            while (addedLocalKeys.hasNext()) {
                localKey = (String)addedLocalKeys.next();
                responseFieldValues = responseAdds.getJSONArray(localKey);
                responseFieldValueList.clear();
                
                for (int responseFieldValueIndex = 0; responseFieldValueIndex < responseFieldValues.length(); ++responseFieldValueIndex) {
                    // A JSON null becomes a Java null, and castPersistableObjectValue then leaves
                    // that field null.
                    if (responseFieldValues.isNull(responseFieldValueIndex)) {
                        responseFieldValueList.add(null);
                    }
                    else {
                        responseFieldValueList.add(responseFieldValues.getString(responseFieldValueIndex));
                    }
                }
                
                objectToAdd = createSyncableObjectWithValues(syncableType, responseFieldList, responseFieldValueList, fields);
                objectToAdd.setLocalKey(localKey);
                EntityState state = new EntityState();
                // Records returned under "added" are marked as not yet persisted, while those
                // under "updated" and "deleted" are marked as persisted.
                state.setPersisted(false);
                objectToAdd.setMetaData(state);
                changeSetBuilder.addSyncableToAddResults(objectToAdd);
            }
        }
    }

    /**
     * Appends object updates from the response to the changeset builder.
     * @param changeSetBuilder the changeset builder being built.
     * @param jsonResponse the response json.
     * @param responseFieldList the list of fields for the changes in this response
     * @param fields the field list from the schema.
     * @throws JSONException if the building should fail.
     */
    private void appendUpsertsToChangeSetBuilder(ServerChangeSetBuilder changeSetBuilder,
            JSONObject jsonResponse, List<String> responseFieldList, List<AKField> fields,
            Class<? extends AKModel> syncableType) throws JSONException {

        List<String> responseFieldValueList = new ArrayList<String>();

        if (jsonResponse.has(AKBasicSyncSerializer.CHANGESET_KEY_UPDATED)) {
            
            JSONArray responseUpdates = jsonResponse.getJSONArray(AKBasicSyncSerializer.CHANGESET_KEY_UPDATED);
            JSONArray responseFieldValues;
            AKModel objectToUpdate;
            
            for (int responseUpdatesIndex = 0; responseUpdatesIndex < responseUpdates.length(); ++responseUpdatesIndex) {
                // Unlike the request's [current, original] pair, each response update is a single
                // value array in response field order.
                responseFieldValues = responseUpdates.getJSONArray(responseUpdatesIndex);
                responseFieldValueList.clear();
                
                for (int responseFieldValueIndex = 0; responseFieldValueIndex < responseFieldValues.length(); ++responseFieldValueIndex) {
                    if (responseFieldValues.isNull(responseFieldValueIndex)) {
                        responseFieldValueList.add(null);
                    }
                    else {
                        responseFieldValueList.add(responseFieldValues.getString(responseFieldValueIndex));
                    }
                }
                
                objectToUpdate = createSyncableObjectWithValues(syncableType, responseFieldList,
                        responseFieldValueList, fields);
                EntityState state = new EntityState();
                state.setPersisted(true);
                objectToUpdate.setMetaData(state);
                changeSetBuilder.addSyncableToUpsert(objectToUpdate);
            }
        }
    }

    /**
     * Appends object deletions from the response to the changeset builder.
     * @param changeSetBuilder the changeset builder being built.
     * @param responseFieldList the list of fields for the changes in this response
     * @param keyFields the key fields from the schema.
     * @throws JSONException if the building should fail.
     */
    private void appendDeletesToChangeSetBuilder(ServerChangeSetBuilder changeSetBuilder,
            JSONObject jsonResponse, List<String> responseFieldList, List<AKField> keyFields,
            Class<? extends AKModel> syncableType) throws JSONException {
        
        List<String> responseFieldValueList = new ArrayList<String>();

        if (jsonResponse.has(AKBasicSyncSerializer.CHANGESET_KEY_DELETED)) {
            
            JSONObject responseDeletes = jsonResponse.getJSONObject(AKBasicSyncSerializer.CHANGESET_KEY_DELETED);
            
            if (responseDeletes.has(AKBasicSyncSerializer.CHANGESET_KEY_KEYS)) {
                JSONArray deletedKeyValues = responseDeletes.getJSONArray(AKBasicSyncSerializer.CHANGESET_KEY_KEYS);
                
                // The presence of "fields" selects the multi-key form, in which each "keys" entry
                // is an array of values aligned with those names.
                if (responseDeletes.has(AKBasicSyncSerializer.CHANGESET_KEY_FIELDS)) {
                    JSONArray deletedKeyFields = responseDeletes.getJSONArray(AKBasicSyncSerializer.CHANGESET_KEY_FIELDS);
                    List<String> keyList = new ArrayList<String>();
                    
                    for (int deletedKeyFieldIndex = 0; deletedKeyFieldIndex < deletedKeyFields.length(); ++deletedKeyFieldIndex) {
                        keyList.add(deletedKeyFields.getString(deletedKeyFieldIndex));
                    }
                    
                    JSONArray keyValues;
                    AKModel objectToDelete;
                    
                    for (int responseDeletedIndex = 0; responseDeletedIndex < deletedKeyValues.length(); ++responseDeletedIndex) {
                        keyValues = deletedKeyValues.getJSONArray(responseDeletedIndex);
                        responseFieldValueList.clear();
                        
                        for (int responseFieldValueIndex = 0; responseFieldValueIndex < keyValues.length(); ++responseFieldValueIndex) {
                            responseFieldValueList.add(keyValues.getString(responseFieldValueIndex));
                        }
                        
                        // The key names come from the response, so only schema key fields that the
                        // response names are set on the object.
                        objectToDelete = createSyncableObjectWithValues(syncableType, keyList, responseFieldValueList, keyFields);
                        EntityState state = new EntityState();
                        state.setPersisted(true);
                        objectToDelete.setMetaData(state);
                        changeSetBuilder.addSyncableToDelete(objectToDelete);
                    }
                }
                else {
                    // The flat form is only meaningful when the schema has exactly one key field;
                    // any other count is rejected.
                    if (keyFields.size() != 1) {
                        throw new AKPersistenceException(AKBasicSyncSerializer.EXCEPTION_MESSAGE_INVALID_FORMAT);
                    }
                    
                    Object keyValue;
                    AKModel objectToDelete;
                    String keyField = keyFields.get(0).getName();
                    
                    for (int responseDeletedIndex = 0; responseDeletedIndex < deletedKeyValues.length(); ++responseDeletedIndex) {
                        // The raw JSON value is kept here; castPersistableObjectValue converts it
                        // through toString.
                        keyValue = deletedKeyValues.get(responseDeletedIndex);
                        
                        try {
                            objectToDelete = syncableType.newInstance();
                        }
                        catch (InstantiationException e) {
                            throw new AKPersistenceException(AKBasicSyncSerializer.EXCEPTION_MESSAGE_NEW_INSTANCE_FAILED, e);
                        }
                        catch (IllegalAccessException e) {
                            throw new AKPersistenceException(AKBasicSyncSerializer.EXCEPTION_MESSAGE_NEW_INSTANCE_FAILED, e);
                        }
                        
                        // A JSON number converts through its text, so 42 with type INTEGER becomes
                        // Integer 42.
                        Object value = this.castPersistableObjectValue(keyValue, keyFields.get(0).getType());

                        objectToDelete.set(keyField, value);
                        EntityState state = new EntityState();
                        state.setPersisted(true);
                        objectToDelete.setMetaData(state);
                        changeSetBuilder.addSyncableToDelete(objectToDelete);
                    }
                }
            }
        }
    }

    /**
     * Creates a new syncable object using the type and values.
     * @param type The class type of the syncable to create.
     * @param responseFieldList The list of fields in the change set.
     * @param responseFieldValueList The list of values in the change set.
     * @param fields The field list of the schema.
     */
    private AKModel createSyncableObjectWithValues(Class<? extends AKModel> type,
            List<String> responseFieldList, List<String> responseFieldValueList, List<AKField> fields) {
        AKModel object = null;

        try {
            object = type.newInstance();
        }
        catch (InstantiationException e) {
            throw new AKPersistenceException(AKBasicSyncSerializer.EXCEPTION_MESSAGE_NEW_INSTANCE_FAILED, e);
        }
        catch (IllegalAccessException e) {
            throw new AKPersistenceException(AKBasicSyncSerializer.EXCEPTION_MESSAGE_NEW_INSTANCE_FAILED, e);
        }

        int fieldIndex;
        String fieldValue;
        
        for (AKField field : fields) {
            // Schema fields drive the loop. Response columns not in the schema are ignored, and
            // schema fields missing from the response stay unset on the new instance. A value list
            // shorter than the response field list throws IndexOutOfBoundsException.
            fieldIndex = responseFieldList.indexOf(field.getName());
            
            if (fieldIndex > -1) {
                fieldValue = responseFieldValueList.get(fieldIndex);
                Object value = this.castPersistableObjectValue(fieldValue, field.getType());
                object.set(field.getName(), value);
            }
        }
        
        return object;
    }

    /**
     * Casts the value to the specific Java type according to its Type.
     * @param fieldValue The field value.
     * @param fieldType The field Type.
     */
    private Object castPersistableObjectValue(Object fieldValue, AKField.FieldType fieldType) {
        Object value = null;

        // A null or empty input gives null for every type, so an empty STRING comes back as null,
        // not "". The same rule applies in serializeValue.
        if ((fieldValue != null) && (fieldValue.toString().length() > 0)) {
            switch (fieldType) {
                case BINARY:
                    value = this.fromBase64(fieldValue.toString());
                    break;
                case DATE:
                    // Dates travel as epoch milliseconds in decimal text, so "1000" is one second
                    // after the epoch. Non-numeric text throws NumberFormatException.
                    value = new Date(Long.valueOf(fieldValue.toString()));
                    break;
                case REAL:
                    value = Double.valueOf(fieldValue.toString());
                    break;
                case INTEGER:
                    String integerValue = fieldValue.toString();
                    
                    // Boolean text is accepted for INTEGER, so "true" becomes 1 and "false"
                    // becomes 0. Any other text must parse as an int, which means "12.0" throws
                    // NumberFormatException.
                    integerValue = (integerValue.equals("true") ? "1" : integerValue);
                    integerValue = (integerValue.equals("false") ? "0" : integerValue);
                    
                    value = Integer.valueOf(integerValue);
                    break;
                case STRING:
                    // The input object is returned unchanged. On the flat delete path it can be a
                    // non-String JSON value such as an Integer.
                    value = fieldValue;
                    break;
            }
        }

        return value;
    }

    /**
     * Serializes the value according to its Type.
     * @param fieldValue The field value.
     * @param fieldType The field Type.
     */
    private Object serializeValue(Object fieldValue, AKField.FieldType fieldType) {
        Object value = null;

        // Null values, and values whose text is empty, are written as JSON null.
        if ((fieldValue != null) && (fieldValue.toString().length() > 0)) {
            switch (fieldType) {
                case BINARY:
                    // BINARY values must be byte arrays; anything else fails the cast.
                    value = this.toBase64((byte[])fieldValue);
                    break;
                case DATE:
                    // Dates are sent as epoch milliseconds, the same form
                    // castPersistableObjectValue parses on the way back.
                    value = ((Date)fieldValue).getTime();
                    break;
                default:
                    value = fieldValue;
                    break;
            }
        }

        return value;
    }

    /**
     * Encodes a byte array to a base64 string.
     * @param bytes The bytes to be encoded.
     * @return The base64 String.
     */
    static final String toBase64(byte[] bytes)
    {
        String encoded = null;
        
        if (bytes != null) {
            // NO_WRAP keeps line breaks out of the encoded text, and fromBase64 uses the same flag
            // so the two round-trip.
            encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
        
        return encoded;
    }

    /**
     * Decodes a base64 string to its original byte array.
     * @param s The base64 String.
     * @return The original byte array.
     */
    static final byte[] fromBase64(String s)
    {
        if (s == null) {
            return null;
        }
        
        // Android's Base64.decode throws IllegalArgumentException on malformed input such as bad
        // padding.
        return Base64.decode(s, Base64.NO_WRAP);
    }
}
