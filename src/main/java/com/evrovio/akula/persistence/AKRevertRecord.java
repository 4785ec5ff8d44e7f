package com.evrovio.akula.persistence;

import com.evrovio.akula.model.AKModel;
import com.evrovio.akula.persistence.schema.AKField;
import com.evrovio.akula.persistence.schema.AKSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains the objects which failed to sync to the server.  Contains information about
 * the last known server state for the objects which failed to update.
 */
public class AKRevertRecord
{
	/**
	 * Values matched against AKSyncServerError.getOperation() in buildRevertSet. Matching is exact
	 * and case-sensitive, and any other value makes buildRevertSet throw.
	 */
	static final String ADD_OPERATION = "add";
	static final String UPDATE_OPERATION = "update";
	static final String DELETE_OPERATION = "delete";
	
	public enum AKSyncServerAction 
	{
		/**
		 * No change to the object was made on the server.
		 */
		NONE, 
		
		/**
		 * The object was updated on the server.
		 */
		UPDATED, 
		
		/**
		 * The object was deleted on the server.
		 */
		DELETED,    
		
		/**
		 * The sync server completed a full sync instead of an incremental sync
		 */
		FULL_SYNC  
	}

	private String operationAttempted;
	private String errorMessage;
	
	private AKModel sent;
	private AKModel original;
	private AKModel received;
	
	private AKSyncServerAction serverAction;

	public AKRevertRecord(String operationAttempted,
    		     String errorMessage,
    		     		  AKModel sent,
    		     		  AKModel original,
			     		  AKModel received,
			     		  AKSyncServerAction serverAction)
	{
		this.operationAttempted = operationAttempted; 
		this.errorMessage = errorMessage;
		this.sent = sent;
		this.original = original;
		this.received = received;
		this.serverAction = serverAction;
	}

	public String getOperationAttempted()
	{
		return operationAttempted;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public AKModel getSent()
	{
		return sent;
	}

	public AKModel getOriginal()
	{
		return original;
	}

	public AKModel getReceived()
	{
		return received;
	}

	public AKSyncServerAction getServerAction()
	{
		return serverAction;
	}
	
	/**
	 * Builds one record per server error, in the order the errors arrive. No errors gives an empty
	 * list. Any error that does not line up with the request or response throws
	 * AKInconsistentSyncStateException, so the result never holds a null record.
	 */
	static <T extends AKModel> List<AKRevertRecord> buildRevertSet(AKServerChangeSet serverChangeSet,
    		AKChangeSet<T> requestChangeSet,
    		AKSchema schema)
	{
    	
		List<AKRevertRecord> result = new ArrayList<AKRevertRecord>();
    	List<AKSyncServerError> errors = serverChangeSet.getErrors();

    	for(AKSyncServerError current : errors)
    	{
    		String action = current.getOperation();

			AKRevertRecord recordToAdd = null;

    		// A null operation on the error throws NullPointerException here.
    		if(action.equals(AKRevertRecord.ADD_OPERATION))
			{
				recordToAdd = buildAddRevert(current, requestChangeSet.getInserts(), serverChangeSet);
			}
			else if(action.equals(AKRevertRecord.UPDATE_OPERATION))
			{
				recordToAdd = buildUpdateRevert(current, requestChangeSet.getUpdates(), serverChangeSet, schema, serverChangeSet.getSyncType());
			}
			else if(action.equals(AKRevertRecord.DELETE_OPERATION))
			{
				// Delete errors are looked up in the request's deletes, which are plain models
				// rather than update pairs.
				recordToAdd = buildDeleteRevert(current, requestChangeSet.getDeletes(), serverChangeSet, schema, serverChangeSet.getSyncType());
			}
			else
			{
				throw new AKInconsistentSyncStateException(AKPersistenceManager.OPERATION_UNKNOWN);
			}

			result.add(recordToAdd);
    	}
    	return result;
	}

	/**
	 * Checks if the add reported in the error has a match in the insert set.  If it finds one
	 * it creates a add revert record.
	 * */
	private static <T extends AKModel> AKRevertRecord buildAddRevert(AKSyncServerError error, List<T> inserts, AKServerChangeSet serverChangeSet)
	{
		// An add error is valid only if its local key names one of our inserts. It is also invalid
		// if the same local key came back as a successful add, so one object cannot be both added
		// and rejected.
		//make sure we created the data
		AKModel uploadData = findModelMatchWithLocalKey(inserts, error);

		if(uploadData == null)
		{
			throw new AKInconsistentSyncStateException(AKPersistenceManager.INCONSISTENT_SYNC_STATE);
		}

		//error check.  Verify we didn't already add okay for this anywhere in the change set.
		AKModel addData = findModelMatchWithLocalKey(serverChangeSet.getAddResults(), error);

		if(addData != null)
		{
			throw new AKInconsistentSyncStateException(AKPersistenceManager.INCONSISTENT_SYNC_STATE);
		}

		// An add revert has only the sent model. It has no original or server copy, and the action
		// is always NONE.
		return new AKRevertRecord(error.getOperation(),
				error.getMessage(),
				uploadData,
				null,
				null,
				AKSyncServerAction.NONE);

	}

	/**
	 * Compares the error's local key with the string form of each model's local key and returns
	 * the first match, or null. A null local key on either side throws NullPointerException.
	 */
	private static <T extends AKModel> T findModelMatchWithLocalKey(List<T> collectionToSearch, AKSyncServerError error)
	{
		for(T current : collectionToSearch)
		{
			String localKey = current.getLocalKey().toString();

			if(error.getLocalKey().equals(localKey))
			{
				return current;
			}
		}

		return null;
	}

	private static <T extends AKModel> T findModelMatchWithServerKey(List<T> collectionToSearch,
			Object errorServerKey,
			List<AKField> serverKeys)
	{
		for(T current : collectionToSearch)
		{
			if(modelServerKeyMatches(current, errorServerKey, serverKeys))
			{
				return current;
			}
		}

		return null;
	}

	/**
	 * There are 3 cases with deletes:
	 * 1) The object is actually updated on the server.
	 * 2) The object is deleted on the server.
	 * 3) Nothing is modified on the server.
	 * */
	private static <T extends AKModel> AKRevertRecord buildDeleteRevert(AKSyncServerError error, 
			List<T> requestDeletes,
			AKServerChangeSet serverChanges,
			AKSchema schema, AKSyncType responseSyncType)
	{
		// After this method, received is the server update, or null if the server deleted the
		// object, or the original if the server changed nothing. Sent is always null.
		AKModel originalData = null;
		AKModel serverData = null;

		AKSyncServerAction foundActionType = AKSyncServerAction.NONE;

		List<AKField> serverKeys = schema.getKeyFields();

		//get the server key for the delete that failed
		Object errorServerKey = error.getServerKey();

		//find the object that we tried to delete
		originalData = findModelMatchWithServerKey(requestDeletes, errorServerKey, serverKeys);

		if(originalData == null)
		{
			throw new AKInconsistentSyncStateException(AKPersistenceManager.INCONSISTENT_SYNC_STATE);
		}

		//find if we got an update for the failed delete
		AKModel updateData = findModelMatchWithServerKey(serverChanges.getChanges(), errorServerKey, serverKeys);

		if(updateData != null)
		{
			serverData = updateData;
			foundActionType = AKSyncServerAction.UPDATED;
		}

		//find if we got a delete for the failed delete
		AKModel deleteData = findModelMatchWithServerKey(serverChanges.getDeletes(), errorServerKey, serverKeys);

		if(deleteData != null)
		{
			foundActionType = AKSyncServerAction.DELETED;
			serverData = null;
		}

		// FULL overrides the action but keeps the server data found above. Because the action is
		// no longer NONE, received is null unless an update was found.
		if(responseSyncType.equals(AKSyncType.FULL))
		{
			foundActionType = AKSyncServerAction.FULL_SYNC;
		}

		//if nothing was found call the original the server data
		if(foundActionType.equals(AKSyncServerAction.NONE))
		{
			serverData = originalData;
		}

		return new AKRevertRecord(error.getOperation(), 
				error.getMessage(), 
				null, 
				originalData, serverData, 
				foundActionType);
	}

	static private <T extends AKModel> AKRevertRecord buildUpdateRevert(AKSyncServerError error, 
							List<AKUpdatePair<T>> requestUpdates,
							AKServerChangeSet serverChanges,
							AKSchema schema,
							AKSyncType responseSyncType)
	{
		AKModel uploadData = null;
		AKModel originalData = null;
		AKModel serverData = null;

		AKSyncServerAction foundActionType = AKSyncServerAction.NONE;

		// Matching uses the edited (current) value's key fields, not the original's.
		List<AKField> serverKeys = schema.getKeyFields();

		//get the server key for the update that failed
		Object errorServerKey = error.getServerKey();

		//find the object that we tried to update
		for(AKUpdatePair<T> current : requestUpdates)
		{
			if(modelServerKeyMatches(current.getCurrentValue(), errorServerKey, serverKeys))
			{
				uploadData = current.getCurrentValue();
				originalData = current.getOriginalValue();
				break;
			}
		}

		if(uploadData == null)
		{
			throw new AKInconsistentSyncStateException(AKPersistenceManager.INCONSISTENT_SYNC_STATE);
		}

		//find if we got an update for the failed update
		serverData = findModelMatchWithServerKey(serverChanges.getChanges(), errorServerKey, serverKeys);

		if(serverData != null)
		{
			foundActionType = AKSyncServerAction.UPDATED;
		}

		//find if we got a delete for the failed update
		AKModel deletedData = findModelMatchWithServerKey(serverChanges.getDeletes(), errorServerKey, serverKeys);

		if(deletedData != null)
		{
			serverData = null;
			foundActionType = AKSyncServerAction.DELETED;
		}

		//if we didn't get a change or a delete, call the original the server data, because this is the data that exists
		//on the server
		if(foundActionType.equals(AKSyncServerAction.NONE) && !responseSyncType.equals(AKSyncType.FULL))
		{
			serverData = originalData;
		}

		if(responseSyncType.equals(AKSyncType.FULL))
		{
			foundActionType = AKSyncServerAction.FULL_SYNC;
		}

		return new AKRevertRecord(error.getOperation(), 
				error.getMessage(), 
				uploadData, 
				originalData, 
				serverData, 
				foundActionType);
	}

	/**
	 * Builds a map from each schema key field to the model's value as a string, keeping nulls, and
	 * compares it to the error's key with Map.equals. For example, with key field id and a model
	 * value of integer 42, the map {id="42"} matches only {id="42"}. A null error key never
	 * matches.
	 */
	private static boolean modelServerKeyMatches(AKModel modelToMatch, Object serverKey, List<AKField> serverKeys)
	{
		Map<String, String> currentServerKey = new HashMap<String, String>();

		for(AKField currentField : serverKeys)
		{
			String currentFieldName = currentField.getName();
			Object matchValue = modelToMatch.get(currentFieldName);
			String matchStringValue = ((matchValue != null) ? matchValue.toString() : null);
			currentServerKey.put(currentFieldName, matchStringValue);
		}

		return currentServerKey.equals(serverKey);
	}
}
