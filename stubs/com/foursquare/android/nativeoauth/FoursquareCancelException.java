package com.foursquare.android.nativeoauth;

/**
 * Stand-in for the Foursquare native sign-in exception of the same name.
 */
public class FoursquareCancelException extends Exception {
	private static final long serialVersionUID = 1L;

	public FoursquareCancelException(String message) {
		super(message);
	}
}
