/*
 * Collects a model type's local inserts, update pairs and deletes, then wraps the three lists in
 * an AKChangeSet.
 */
package com.evrovio.akula.persistence;

import com.evrovio.akula.model.AKModel;

import java.util.ArrayList;
import java.util.List;

class ChangeSetBuilder<T extends AKModel> {

	private final List<AKUpdatePair<T>> updates = new ArrayList<AKUpdatePair<T>>();

	private final List<T> adds = new ArrayList<T>();
	private final List<T> deletes = new ArrayList<T>();
	
	public ChangeSetBuilder()
	{
		
	}
	
	public void addSyncableToInsert(T syncable)
	{
		adds.add(syncable);
	}
	
	public void addSyncableToUpdate(T syncable, T originalSyncable)
	{
		// Order matters: current value first, original second; update reverts match on the current
		// value's server key and report the original.
		updates.add(new AKUpdatePair<T>(syncable, originalSyncable));
	}

	public void addSyncableToDelete(T syncable)
	{
		deletes.add(syncable);
	}
	
	public AKChangeSet<T> toChangeSet()
	{
		return new AKChangeSet<T>(adds, updates, deletes);
	}
}
