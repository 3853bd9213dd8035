package ait.com.foursquare;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * The library's connection with the call forms DataLoader uses: a plain GET, a form POST of pairs
 * and a POST of a JSON body.
 */
public class ServiceConnection extends com.valvorix.nativeapplib.wservice.ServiceConnection {

	public ServiceConnection(String username, String password) {
		super(username, password);
	}

	public String get(String url) {
		return get(url, null);
	}

	public String post(String url, BasicNameValuePair[] params) {
		return post(url, params == null ? null : Arrays.asList(params));
	}

	public String postJson(String url, String json) throws UnsupportedEncodingException {
		HttpPost request = new HttpPost(url);
		StringEntity entity = new StringEntity(json == null ? "" : json, "UTF-8");
		entity.setContentType("application/json");
		request.setEntity(entity);
		return execute(request);
	}
}
