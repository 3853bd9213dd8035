package com.valvorix.nativeapplib.wservice;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Blocking HTTP calls to a web service. Each returns the body of a 200 response, and null for any
 * other status or an IOException. A non-null username adds basic authentication.
 */
public class ServiceConnection {

	private final String mUsername;
	private final String mPassword;

	public ServiceConnection(String username, String password) {
		mUsername = username;
		mPassword = password;
	}

	/**
	 * Sends the params as a form body.
	 */
	public String post(String url, List<BasicNameValuePair> params) {
		HttpPost request = new HttpPost(url);
		try {
			if (params != null) {
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
		} catch (IOException e) {
			return null;
		}
		return execute(request);
	}

	/**
	 * Sends the params as the query, after any the url already has.
	 */
	public String get(String url, List<BasicNameValuePair> params) {
		if (params != null && params.size() > 0) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(params, "UTF-8");
		}
		return execute(new HttpGet(url));
	}

	protected String execute(HttpUriRequest request) {
		String body = null;
		DefaultHttpClient client = new DefaultHttpClient();
		if (mUsername != null && mUsername.length() > 0) {
			client.getCredentialsProvider().setCredentials(new AuthScope(request.getURI().getHost(), request.getURI().getPort()),
					new UsernamePasswordCredentials(mUsername, mPassword));
		}
		try {
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && entity != null) {
				body = EntityUtils.toString(entity, "UTF-8");
			}
		} catch (IOException e) {
			request.abort();
		}
		return body;
	}
}
