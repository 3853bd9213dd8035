package com.foursquare.android.nativeoauth;

/**
 * Stand-in for the Foursquare native sign-in exception of the same name.
 */
public class FoursquareUnsupportedVersionException extends Exception {
	private static final long serialVersionUID = 1L;

	public FoursquareUnsupportedVersionException(String message) {
		super(message);
	}
}
