/*
 * Receives a sync's outcome: its result, or the throwable on failure.
 */
package com.evrovio.akula.persistence;

public interface AKSyncCallback
{
	public void onSuccess(AKSyncResult result); 
	
	public void onFailure(Throwable t);
}
