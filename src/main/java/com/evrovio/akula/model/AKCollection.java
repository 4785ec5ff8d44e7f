package com.evrovio.akula.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * An AKCollection is a special type of java.util.List that can contain
 * objects of an AKModel class type. Some AKCollections are row-based,
 * meaning that the objects contained in them have a one-to-one or
 * one-to-many relationship with an AKCollectionManager (such as those
 * that back to SQL tables).
 *
 * @param <M> AKModel class type that is contained in this AKCollection
 */
public interface AKCollection<M extends AKModel> extends List<M>
{
	/**
	 * Listeners are told of each model added or removed, and of whole-collection resets.
	 */
	public void addCollectionModifiedListener( AKCollectionModifiedListener listener );
	public void removeCollectionModifiedListener( AKCollectionModifiedListener listener );
	public void removeAllCollectionModifiedListeners();
	
	public void addModelChangedListener( AKModelChangedListener listener );
	public void removeModelChangedListener( AKModelChangedListener listener );
	public void removeAllModelChangedListeners();
	
	public M getByLocalKey( Object key );
	public M removeByLocalKey( Object key );
	public int indexOfLocalKey( Object key );
	
	/**
	 * Replaces the contents with c. Listeners receive onCollectionReset with the models held
	 * before the call.
	 */
	public void reset( Collection<? extends M> c );
	
	/**
	 * These are redeclared from List with the same signatures, so implementations keep the
	 * standard List contract.
	 */
	public void add( int index, M model );
	public boolean add( M model );
	public boolean addAll( Collection<? extends M> c );
	public boolean addAll( int index, Collection<? extends M> c );
	public void clear();
	public M remove( int index );
	public boolean remove( Object o );
	public boolean removeAll( Collection<?> c );
	public M set( int index, M model );
	public boolean contains( Object o );
	public boolean containsAll( Collection<?> c );
	public M get( int index );
	public int indexOf( Object o );
	public boolean isEmpty();
	public Iterator<M> iterator();
	public int lastIndexOf( Object o );
	public ListIterator<M> listIterator();
	public ListIterator<M> listIterator( int index );
	public boolean retainAll( Collection<?> c );
	public int size();
	public List<M> subList( int fromIndex, int toIndex );
	public Object[] toArray();
	public <T> T[] toArray( T[] a );
}
