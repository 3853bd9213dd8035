/*
 * Keeps one active session in a static field; startLogin stores the asked permissions and request
 * code, which onActivityResult consumes once to open or fail the session, telling each added
 * callback of every state change.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK 3 session (sign-in is not rebuilt). Opening starts a login screen
 * for result; the result handed to onActivityResult opens the session with a token and the asked
 * permissions, or closes it as a failed login.
 */
public class Session {

	/** Action of the intent that starts the stand-in's login screen. */
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	/** Extra of a login result that carries the access token; a fresh one is made without it. */
	public static final String EXTRA_ACCESS_TOKEN = "access_token";

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session sActiveSession;

	private SessionState mState = SessionState.CREATED;
	private String mAccessToken;
	private final List<String> mPermissions = new ArrayList<String>();
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
	private List<String> mPendingPermissions;
	private int mPendingRequestCode = -1;
	private boolean mPendingNewPermissions;

	/**
	 * The context is ignored here, unlike the SDK constructor, which reads the application ID from
	 * it.
	 */
	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	/**
	 * Returns the active session only if already open, unlike the SDK, which opens a session from
	 * a cached token.
	 */
	public static Session openActiveSessionFromCache(Context context) {
		return sActiveSession != null && sActiveSession.isOpened() ? sActiveSession : null;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.addCallback(callback);
		if (allowLoginUI) {
			session.openForRead(new OpenRequest(activity));
		}
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && bundle != null) {
			bundle.putString(EXTRA_ACCESS_TOKEN, session.mAccessToken);
		}
	}

	public SessionState getState() {
		return mState;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(mPermissions);
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		mCallbacks.remove(callback);
	}

	public void openForRead(OpenRequest request) {
		open(request);
	}

	public void openForPublish(OpenRequest request) {
		open(request);
	}

	private void open(OpenRequest request) {
		addCallback(request.mCallback);
		startLogin(request.mActivity, request.mPermissions, request.mRequestCode, false);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		startLogin(request.mActivity, request.mPermissions, request.mRequestCode, true);
	}

	private void startLogin(Activity activity, List<String> permissions, int requestCode, boolean newPermissions) {
		mPendingPermissions = permissions;
		mPendingRequestCode = requestCode;
		mPendingNewPermissions = newPermissions;
		activity.startActivityForResult(new Intent(ACTION_LOGIN), requestCode);
		setState(SessionState.OPENING, null);
	}

	/**
	 * Returns false when no login screen of this session waits for that request code.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (mPendingPermissions == null || requestCode != mPendingRequestCode) {
			return false;
		}
		List<String> asked = mPendingPermissions;
		mPendingPermissions = null;
		if (resultCode == Activity.RESULT_OK) {
			String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
			mAccessToken = token != null ? token : UUID.randomUUID().toString();
			for (String p : asked) {
				if (!mPermissions.contains(p)) {
					mPermissions.add(p);
				}
			}
			setState(mPendingNewPermissions ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED, null);
		} else {
			mAccessToken = null;
			setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("Login was cancelled"));
		}
		return true;
	}

	private void setState(SessionState state, Exception exception) {
		mState = state;
		for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
			callback.call(this, state, exception);
		}
	}

	public static class OpenRequest {
		final Activity mActivity;
		StatusCallback mCallback;
		List<String> mPermissions = new ArrayList<String>();
		int mRequestCode = 64206;

		public OpenRequest(Activity activity) {
			mActivity = activity;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			mPermissions = new ArrayList<String>(permissions);
			return this;
		}

		public OpenRequest setRequestCode(int requestCode) {
			mRequestCode = requestCode;
			return this;
		}

		/**
		 * The behaviour is ignored in this stub, unlike the SDK, which uses it to choose how login
		 * is shown.
		 */
		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final Activity mActivity;
		final List<String> mPermissions;
		int mRequestCode = 64206;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			mActivity = activity;
			mPermissions = new ArrayList<String>(Arrays.asList(permissions));
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			mRequestCode = requestCode;
			return this;
		}
	}
}
