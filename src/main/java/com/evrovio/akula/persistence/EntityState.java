/*
 * A mutable flag on a model recording whether it has been stored locally; it is false until it is
 * set.
 */
package com.evrovio.akula.persistence;

/**
 * The metadata AKPersistenceManager keeps on a model: whether it is in the local store.
 */
public class EntityState {

	private boolean persisted;

	public boolean isPersisted() {
		return persisted;
	}

	public void setPersisted(boolean persisted) {
		this.persisted = persisted;
	}
}
