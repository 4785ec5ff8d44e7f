package com.evrovio.akula.persistence;

import com.evrovio.akula.model.AKModel;
import com.evrovio.akula.persistence.schema.AKSchema;

import org.json.JSONException;

/**
 * Interface used to communicate between the server and client. Specifies how to serialize requests and deserialize responses.
 */
public interface AKSyncSerializer {
	
	/**
	 * The sync token, the client sync ID and the request type go into the serialized request.
	 */
	public String serializeChangeSet(AKChangeSet<? extends AKModel> changeSet, AKSchema schema, String lastSyncToken, String clientSyncID, AKSyncType syncRequestType) throws JSONException;
	
	/**
	 * Malformed response text surfaces as JSONException.
	 */
	public AKServerChangeSet parseResponse(Class<? extends AKModel> type, AKSchema schema, String response) throws JSONException;

}
