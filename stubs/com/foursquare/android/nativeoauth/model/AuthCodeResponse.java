package com.foursquare.android.nativeoauth.model;

/**
 * Stand-in for the Foursquare native sign-in's code result: a code, or the exception.
 */
public class AuthCodeResponse {
	private final String mCode;
	private final Exception mException;

	public AuthCodeResponse(String code, Exception exception) {
		mCode = code;
		mException = exception;
	}

	public String getCode() {
		return mCode;
	}

	public Exception getException() {
		return mException;
	}
}
