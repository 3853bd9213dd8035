package com.foursquare.android.nativeoauth.model;

/**
 * Stand-in for the Foursquare native sign-in's token result: a token, or the exception.
 */
public class AccessTokenResponse {
	private final String mAccessToken;
	private final Exception mException;

	public AccessTokenResponse(String accessToken, Exception exception) {
		mAccessToken = accessToken;
		mException = exception;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public Exception getException() {
		return mException;
	}
}
