package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 exception of the same name.
 */
public class FacebookOperationCanceledException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
