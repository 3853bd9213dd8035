/*
 * Builds sign-in intents that carry the client id, secret and code as extras, and reads a result
 * intent back as its code or token extra when the result is RESULT_OK; otherwise it gives an
 * exception chosen by the error extra, where no error means the sign-in was cancelled.
 */
package com.foursquare.android.nativeoauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.foursquare.android.nativeoauth.model.AccessTokenResponse;
import com.foursquare.android.nativeoauth.model.AuthCodeResponse;

/**
 * Stand-in for the Foursquare native sign-in (not rebuilt). It builds the intents that start the
 * sign-in screens and reads their results: the extra "code" or "access_token" on success, the
 * extra "error" on failure.
 */
public class FoursquareOAuth {
	public static final String ACTION_CONNECT = "com.foursquare.android.nativeoauth.CONNECT";
	public static final String ACTION_TOKEN_EXCHANGE = "com.foursquare.android.nativeoauth.TOKEN_EXCHANGE";
	public static final String EXTRA_CLIENT_ID = "client_id";
	public static final String EXTRA_CLIENT_SECRET = "client_secret";
	public static final String EXTRA_CODE = "code";
	public static final String EXTRA_ACCESS_TOKEN = "access_token";
	public static final String EXTRA_ERROR = "error";

	public static Intent getConnectIntent(Context context, String clientId) {
		return new Intent(ACTION_CONNECT).putExtra(EXTRA_CLIENT_ID, clientId);
	}

	public static Intent getTokenExchangeIntent(Context context, String clientId, String clientSecret, String code) {
		return new Intent(ACTION_TOKEN_EXCHANGE).putExtra(EXTRA_CLIENT_ID, clientId)
				.putExtra(EXTRA_CLIENT_SECRET, clientSecret).putExtra(EXTRA_CODE, code);
	}

	public static AuthCodeResponse getAuthCodeFromResult(int resultCode, Intent data) {
		String code = read(resultCode, data, EXTRA_CODE);
		return new AuthCodeResponse(code, code == null ? exceptionFor(data) : null);
	}

	public static AccessTokenResponse getTokenFromResult(int resultCode, Intent data) {
		String token = read(resultCode, data, EXTRA_ACCESS_TOKEN);
		return new AccessTokenResponse(token, token == null ? exceptionFor(data) : null);
	}

	private static String read(int resultCode, Intent data, String extra) {
		return resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra(extra) : null;
	}

	private static Exception exceptionFor(Intent data) {
		String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
		if (error == null) {
			return new FoursquareCancelException("Sign-in was cancelled");
		} else if (error.equals("access_denied")) {
			return new FoursquareDenyException("Access was denied");
		} else if (error.equals("invalid_request")) {
			return new FoursquareInvalidRequestException("Invalid request");
		} else if (error.equals("unsupported_version")) {
			return new FoursquareUnsupportedVersionException("Unsupported version");
		}
		return new FoursquareOAuthException(error);
	}
}
