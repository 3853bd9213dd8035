/*
 * A map from string keys to data objects that iterates over its values, so a for-each loop yields
 * the objects; getList copies them into a new list.
 */
package com.valvorix.nativeapplib.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class HashmapType<T extends BaseData> extends HashMap<String, T> implements Iterable<T>, Serializable
{
	private static final long serialVersionUID = -2872010095923267458L;

	@Override
	public Iterator<T> iterator() {
		return values().iterator();
	}
	
	public ArrayList<T> getList() {
		return new ArrayList<T>(values());
	}
}
