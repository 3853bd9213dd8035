/*
 * Extends Data with a dirtyStatus marker that names the pending change to sync; it starts at NONE.
 */
package ait.com.locationfaker;

public class SyncData extends Data {

	private static final long serialVersionUID = -4066815775809275108L;
	
	static public enum DIRTY {
		NONE, ADD, UPDATE, REFRESH, DELETE
	}
	
	public DIRTY dirtyStatus = DIRTY.NONE;
	
}
