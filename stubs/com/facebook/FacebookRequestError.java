package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 request error: the HTTP status and the Graph error's message.
 */
public class FacebookRequestError {
	private final int mStatusCode;
	private final String mErrorMessage;

	public FacebookRequestError(int statusCode, String errorMessage) {
		mStatusCode = statusCode;
		mErrorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "{HttpStatus: " + mStatusCode + ", errorMessage: " + mErrorMessage + "}";
	}
}
