package com.evrovio.akula.persistence;

import android.util.Pair;

import com.evrovio.akula.model.AKModel;

/**
 * Container class which contains a current and original value for an AKModel which has
 * been changed locally.
 */
public class AKUpdatePair<T extends AKModel> {

	/**
	 * first is the current value and second the original. Update reverts match on the current
	 * value.
	 */
	private Pair<T, T> values;
	
	public AKUpdatePair(T current, T original)
	{
		this.values = new Pair<T, T>(current, original);
	}
	
	public T getCurrentValue()
	{
		return values.first;
	}
	
	public T getOriginalValue()
	{
		return values.second;
	}
}
