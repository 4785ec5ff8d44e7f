package com.evrovio.akula.model;

import java.util.EventObject;

/**
 * This contains the event data for when a model is added to or removed from a Collection
 * managed by an AKCollectionManager.
 */
public class AKCollectionModifiedEvent extends EventObject
{
	private static final long serialVersionUID = -6703116545743137737L;

	/**
	 * The model that was added or removed. One event type serves both callbacks.
	 */
	private AKModel model;
	
	public AKCollectionModifiedEvent( final Object source, final AKModel model ) {
		
		super( source );
		
		this.model = model;
	}
	
	public AKModel getModel() {
		
		return model;
	}
}
