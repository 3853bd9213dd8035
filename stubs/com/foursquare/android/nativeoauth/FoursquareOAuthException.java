package com.foursquare.android.nativeoauth;

/**
 * Stand-in for the Foursquare native sign-in error that carries the sign-in screen's error code.
 */
public class FoursquareOAuthException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String mErrorCode;

	public FoursquareOAuthException(String errorCode) {
		super("Foursquare sign-in error");
		mErrorCode = errorCode;
	}

	public String getErrorCode() {
		return mErrorCode;
	}
}
