package com.evrovio.akula.model;

import java.util.EventObject;
import java.util.List;

/**
 * The AKCollectionResetEvent is fired when the reset( Collection<AKModel> )
 * method is called on an AKCollection.
 * 
 */
public class AKCollectionResetEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Stored as passed, not copied, so a caller that later mutates this list changes what
	 * listeners see.
	 */
	private List<AKModel> oldModels;
	
	public AKCollectionResetEvent( final Object source, final List<AKModel> oldModels ) {
		
		super( source );
		
		this.oldModels = oldModels;
	}

	public List<AKModel> getOldModels() {
		return oldModels;
	}
	
}
