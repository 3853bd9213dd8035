package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 3 Graph request. It does the HTTP for real against
 * GRAPH_BASE_URL, sending the session's access token with the parameters.
 */
public class Request {

	/**
	 * Not final, so tests and tries can point the Graph client at the replacement server.
	 */
	public static String GRAPH_BASE_URL = "https://graph.facebook.com";

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final HttpMethod mMethod;
	private final Callback mCallback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters == null ? new Bundle() : parameters;
		mMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		mCallback = callback;
	}

	public static RequestAsyncTask executeBatchAsync(Request... requests) {
		RequestAsyncTask task = new RequestAsyncTask(requests);
		task.execute();
		return task;
	}

	Callback getCallback() {
		return mCallback;
	}

	/**
	 * Runs on the calling thread.
	 */
	Response executeAndWait() {
		try {
			StringBuilder query = new StringBuilder();
			Bundle params = new Bundle(mParameters);
			if (mSession != null && mSession.getAccessToken() != null) {
				params.putString("access_token", mSession.getAccessToken());
			}
			for (String key : params.keySet()) {
				Object value = params.get(key);
				query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(key, "UTF-8"))
						.append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
			}
			String url = GRAPH_BASE_URL + "/" + mGraphPath;
			if (mMethod == HttpMethod.GET && query.length() > 0) {
				url += "?" + query;
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(mMethod.name());
			if (mMethod != HttpMethod.GET) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(query.toString().getBytes("UTF-8"));
				os.close();
			}
			int status = conn.getResponseCode();
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			String body = read(in);
			conn.disconnect();
			JSONObject json = body.length() > 0 ? new JSONObject(body) : new JSONObject();
			if (status == HttpURLConnection.HTTP_OK && !json.has("error")) {
				return new Response(new GraphObject(json), null);
			}
			JSONObject error = json.optJSONObject("error");
			return new Response(null, new FacebookRequestError(status, error == null ? body : error.optString("message")));
		} catch (Exception e) {
			return new Response(null, new FacebookRequestError(-1, e.toString()));
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
