package com.facebook;

import android.os.AsyncTask;

/**
 * Stand-in for the Facebook SDK 3 batch task: sends its requests off the main thread and calls
 * each request's callback on the main thread.
 */
public class RequestAsyncTask extends AsyncTask<Void, Void, Response[]> {
	private final Request[] mRequests;

	public RequestAsyncTask(Request... requests) {
		mRequests = requests;
	}

	@Override
	protected Response[] doInBackground(Void... params) {
		Response[] responses = new Response[mRequests.length];
		for (int i = 0; i < mRequests.length; i++) {
			responses[i] = mRequests[i].executeAndWait();
		}
		return responses;
	}

	@Override
	protected void onPostExecute(Response[] responses) {
		for (int i = 0; i < mRequests.length; i++) {
			if (mRequests[i].getCallback() != null) {
				mRequests[i].getCallback().onCompleted(responses[i]);
			}
		}
	}
}
