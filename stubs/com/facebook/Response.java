package com.facebook;

import com.facebook.model.GraphObject;

/**
 * Stand-in for the Facebook SDK 3 Graph response: a Graph object on success, an error otherwise.
 */
public class Response {
	private final GraphObject mGraphObject;
	private final FacebookRequestError mError;

	Response(GraphObject graphObject, FacebookRequestError error) {
		mGraphObject = graphObject;
		mError = error;
	}

	public FacebookRequestError getError() {
		return mError;
	}

	public GraphObject getGraphObject() {
		return mGraphObject;
	}

	@Override
	public String toString() {
		return "{Response: graphObject: " + (mGraphObject == null ? null : mGraphObject.getInnerJSONObject())
				+ ", error: " + mError + "}";
	}
}
