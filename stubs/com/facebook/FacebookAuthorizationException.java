package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 exception of the same name.
 */
public class FacebookAuthorizationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
