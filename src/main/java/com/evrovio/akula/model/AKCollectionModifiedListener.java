package com.evrovio.akula.model;

/**
 * Defines a standard interface that registers a callback listener for when models are added
 * or removed from a collection managed by an AKCollectionManager.
 */
public interface AKCollectionModifiedListener
{
	public void onModelAdded( AKCollectionModifiedEvent event );
	public void onModelRemoved( AKCollectionModifiedEvent event );
	/**
	 * Called when reset(Collection) runs. The event carries the models held before the reset.
	 */
	public void onCollectionReset( AKCollectionResetEvent event );
}
