package com.evrovio.akula.persistence;

import com.evrovio.akula.model.AKModel;
import com.evrovio.akula.persistence.schema.AKSchema;

import org.json.JSONException;

/**
 * Interface used to communicate between the server and client. Specifies how to serialize requests and deserialize responses.
 */
public interface AKSyncSerializer {
	
	/**
	 * dmm is passed through unchanged. The sync token and request type go into the serialized
	 * request.
	 */
	public String serializeChangeSet(AKChangeSet<? extends AKModel> changeSet, AKSchema schema, String lastSyncToken, String dmm, AKSyncType syncRequestType) throws JSONException;
	
	/**
	 * Malformed response text surfaces as JSONException.
	 */
	public AKServerChangeSet parseResponse(Class<? extends AKModel> type, AKSchema schema, String response) throws JSONException;

}
