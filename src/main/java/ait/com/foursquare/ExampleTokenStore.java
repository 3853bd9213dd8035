/*
 * Keeps the OAuth access token in the private "my_pref" SharedPreferences. getToken returns an
 * empty string until setToken has committed a token.
 */
package ait.com.foursquare;

import android.content.Context;
import android.content.SharedPreferences;

public class ExampleTokenStore {

	private SharedPreferences mShared;
	public SharedPreferences.Editor mEditor;

	private String tokenKey = "token";

	public ExampleTokenStore(Context context) {
		mShared = context.getSharedPreferences("my_pref", 0);
		mEditor = mShared.edit();
	}

	public String getToken() {
		return mShared.getString(tokenKey, "");
	}

	public void setToken(String token) {
		// commit writes synchronously, so the token can be read right away.
		mEditor.putString(tokenKey, token).commit();
	}
}
