package com.evrovio.akula.persistence;

import com.evrovio.akula.model.AKModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The data received from the server.  Contains the objects that were changed on the server,
 * and the results of the add commands which were sent to it.
 */
public class AKServerChangeSet {

	private final Class<? extends AKModel> type;
		
	private final List<AKModel> addResults;
	private final List<AKModel> changes;
	private final List<AKModel> deletes;
	private final List<AKSyncServerError> errors;
	private final String lastSyncToken;
	private AKSyncType syncType;

	AKServerChangeSet(Class<? extends AKModel> type,
			List<? extends AKModel> addResults,
			List<? extends AKModel> changes,
			List<? extends AKModel> deletes,
			List<AKSyncServerError> errors,
			String lastSyncToken,
			AKSyncType syncType)
	{
		this.type = type;

		// Null lists become empty and non-null ones are copied, so later changes by the caller do
		// not show here. The models themselves are shared.
		if(addResults != null)
		{
			this.addResults = new ArrayList<AKModel>(addResults);
		}
		else
		{
			this.addResults = new ArrayList<AKModel>();
		}

		if(changes != null)
		{
			this.changes = new ArrayList<AKModel>(changes);
		}
		else
		{
			this.changes = new ArrayList<AKModel>();
		}

		if(deletes != null)
		{
			this.deletes = new ArrayList<>(deletes);
		}
		else
		{
			this.deletes = new ArrayList<>();
		}

		if(errors != null)
		{
			this.errors = new ArrayList<AKSyncServerError>(errors);
		}
		else
		{
			this.errors = new ArrayList<AKSyncServerError>();
		}

		this.lastSyncToken = lastSyncToken;
		// Stored as given. A null sync type makes revert building throw on update and delete
		// errors.
		this.syncType = syncType;
	}

	public Class<? extends AKModel> getClassType()
	{
		return type;
	}

	/**
	 * The result of the add commands that are sent to the server.  Check
	 * the local key of each result to find which AKModel that corresponds to.
	 * */
	public List<AKModel> getAddResults()
	{
		// Read-only view; the models inside can still be changed.
		return Collections.unmodifiableList(addResults);
	}

	/**
	 * The changes made on the server that the client must apply.
	 * */
	public List<AKModel> getChanges()
	{
		return Collections.unmodifiableList(changes);
	}

	/**
	 * A set of the deletes made on the server since the last sync.  The client must remove the same entities
	 * from its datastore if they should exist.
	 */
	public List<AKModel> getDeletes()
	{
		return Collections.unmodifiableList(deletes);
	}

	/**
	 * Returns errors for insert, update or delete requests.
	 * */
	public List<AKSyncServerError> getErrors()
	{
		return Collections.unmodifiableList(errors);
	}
	
	public String getLastSyncToken()
	{
		return lastSyncToken;
	}

	public AKSyncType getSyncType()
	{
		return syncType;
	}
}
