/*
 * Carries one property change on a model: the event source, the name of the changed property, and
 * its values before and after. The constructor sets all of these once, and the getters only read
 * them.
 */
package com.evrovio.akula.model;

import java.util.EventObject;

public class AKModelChangedEvent extends EventObject
{
	private static final long serialVersionUID = -2398740777362458792L;

	private String changedProperty;
	private Object oldValue;
	private Object newValue;
	
	public AKModelChangedEvent( final Object source, final String changedProperty, final Object oldValue, final Object newValue ) {
		
		super( source );
		
		this.changedProperty = changedProperty;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}
	
	public String getChangedProperty() {
		return changedProperty;
	}
	
	public Object getOldValue() {
		return oldValue;
	}
	
	public Object getNewValue() {
		return newValue;
	}
}
