package com.evrovio.akula.model;

/**
 * Defines a standard interface that registers a callback listener for when models
 * values have changed.
 */
public interface AKModelChangedListener
{
	/**
	 * The event names one property along with its old and new values.
	 */
	public void onModelChanged( AKModelChangedEvent event );
}
