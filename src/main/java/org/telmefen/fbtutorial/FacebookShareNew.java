/*
 * Wraps the Facebook SDK Session API for one Activity: logging in, searching for nearby places and
 * posting a check-in. LoginFacebook reuses an active or cached session, otherwise opens a new one
 * through login or first checks the stored token with checkValidToken. The login callback is kept
 * in statusCallback and shared with onStart, onStop and checkValidToken. The Context must be an
 * Activity because open requests and onActivityResult cast it, and the host must forward its
 * activity results here so the callback can tell a returned login screen apart. Outcomes go to
 * FacebookEventListener, ResultPostCheckInListener and PostCheckInListener.
 */
package org.telmefen.fbtutorial;

import ait.com.locationfaker.Common;
import ait.com.locationfaker.Constant;
import ait.com.locationfaker.MyLog;
import ait.com.locationfaker.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// this class login and post check in facebook
public class FacebookShareNew {
	/**
	 * Request codes set on the login and new-permission requests, so the host activity can
	 * recognise the results it must forward to onActivityResult.
	 */
	public final static int FACEBOOK_REQUEST_CODE = 4343;
	public final static int FACEBOOK_REQUEST_PERMISSION_CODE = 4344;

	public final static int LOGIN_FOR_READ = 1;
	public final static int LOGIN_FOR_PUBLISH = 2;
	private Context mContext;
	private Session session;
	/**
	 * Set true just before an activity result is forwarded to the session, so a callback that then
	 * sees a non-open session reports one login failure; every callback path clears it again.
	 */
	private boolean comeFromActivityResult ;
	private FacebookEventListener mEventListener;
	private PostCheckInListener mPostCheckInListener ;
	/**
	 * When false, the read request suppresses single sign-on and uses the web login dialog.
	 */
	private boolean isSSO = true;
	private Session.StatusCallback statusCallback;

	public interface FacebookEventListener {
		public void onLogin(boolean isSuccess);
		public void onFacebookAuthorizationException();
	}

	public 	interface ResultPostCheckInListener{
		public void onFinish(boolean isSuccess, ArrayList<ElementData> data);
	}

	public 	interface PostCheckInListener{
		public void onFinish(boolean isSuccess);
	}

	public 	interface checkPermissionListener{
		public void onFinish(boolean hasPermission);
	}

	public void setFacebookEventListener(FacebookEventListener l) {
		mEventListener = l;
	}

	public void setPostCheckInListener(PostCheckInListener mPostCheckInListener) {
		this.mPostCheckInListener = mPostCheckInListener;
	}

	public FacebookShareNew(Context mContext){
		this.mContext = mContext;
		comeFromActivityResult = false;
		isSSO = true;
	}


	/**
	 * Creates a fresh Session, makes it active and registers the stored statusCallback through
	 * onStart, not the callback argument. It proceeds only if the new session is CREATED or
	 * CREATED_TOKEN_LOADED, otherwise it reports failure. Types other than LOGIN_FOR_READ and
	 * LOGIN_FOR_PUBLISH open nothing.
	 */
	public void login( int type, Session.StatusCallback callback,ArrayList<String> permission){
		session = new Session(mContext);
		Session.setActiveSession(session);
		onStart();

		if (!session.getState().equals(SessionState.CREATED) && !session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			mEventListener.onLogin(false);
		}else{

			Session.OpenRequest request = new Session.OpenRequest((Activity) mContext).setCallback(callback).setPermissions(permission);
			request.setRequestCode(FACEBOOK_REQUEST_CODE);
			if (!isSSO) {
				request.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
			}
			// The publish path appends "publish_actions" to the caller's list and opens a second
			// request built from it. The request code and SSO setting apply only to the read
			// request.
			if(type == LOGIN_FOR_PUBLISH){

				permission.add("publish_actions");
				Session.OpenRequest requestPublish = new Session.OpenRequest((Activity)mContext).setCallback(callback).setPermissions(permission);
				session.openForPublish(requestPublish);
			}else{
				if(type == LOGIN_FOR_READ){
					session.openForRead(request);
				}
			}

		}
	}

	/**
	 * Sends a "me/permissions" query with the active session as a cheap token test. Success
	 * reopens the session with the login UI allowed and statusCallback. An error clears the active
	 * session and starts a new read login with no extra permissions.
	 */
	public  void checkValidToken(){
		Bundle params = new Bundle();
		params.putString("access_token", session.getAccessToken());

		Request request = new Request(Session.getActiveSession(), "me/permissions", null, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (response.getError() == null)
				{
					Session.openActiveSession((Activity) mContext, true, statusCallback);
				}
				else{
					Session.setActiveSession(null);
					ArrayList<String> permission = new ArrayList<String>();
					login(LOGIN_FOR_READ, statusCallback, permission);
				}

			}
		});
		Request.executeBatchAsync(request);
	}
	public void onSaveInstanceState(Bundle outState) {
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);

	}

	/**
	 * Checks the active session first, then the cache. An open session reports success at once.
	 * Otherwise the callback built below is stored and used for a new login requesting
	 * "user_friends", or for the token check when a closed session exists.
	 */
	public void LoginFacebook( final boolean needLoadProfile ){

		session = Session.getActiveSession();
		if (session == null) {
			session = Session.openActiveSessionFromCache(mContext);
		}

		if (session != null && session.isOpened()) {
			Log.d("test", "session is opend");
			mEventListener.onLogin(true);
		}
		else
		{
			Session.StatusCallback callback = new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state,Exception exception) {

					// A cancelled login returns silently. Any other exception reports failure,
					// then still falls through to the state check below.
					if(exception!=null)
					{

						comeFromActivityResult = false;
						if (exception instanceof FacebookOperationCanceledException) {
							return;
						} else {
							if (exception instanceof FacebookAuthorizationException) {
								mEventListener.onLogin(false);
							} else {
								mEventListener.onLogin(false);
							}
						}
					}
					// Once the session opens it is made active and LoginFacebook runs again, which
					// now takes the open-session branch and calls onLogin(true).
					if (session.isOpened()) {
						comeFromActivityResult = false;
						Session.setActiveSession(session);
						LoginFacebook(needLoadProfile) ;
					}else{
						if(comeFromActivityResult){
							comeFromActivityResult = false ;
							mEventListener.onLogin(false);
						}
					}
				}
			};
			statusCallback = callback;
			if (session == null) {
				Log.d("test", "session is null");
				ArrayList<String> permission = new ArrayList<String>();
				permission.add("user_friends");
				login(LOGIN_FOR_READ, callback, permission);
			}   // start Facebook Login
			else
			{
				Log.d("test", "session is not null but is not open");
				checkValidToken();
			}
		}
	}


	/**
	 * Requires an active session; registers statusCallback so state changes reach the login logic.
	 * onStop removes the same callback.
	 */
	public void onStart() {
		Session.getActiveSession().addCallback(statusCallback);
	}

	public void onStop() {
		Session.getActiveSession().removeCallback(statusCallback);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		comeFromActivityResult = true;
		session.onActivityResult((Activity) mContext, requestCode, resultCode,
				data);
	}

	/**
	 * Runs a Graph "search" for places within 100 metres of "lat,lon". For example lat "10.5" and
	 * lon "106.7" give center "10.5,106.7". The response's "data" field is parsed by Gson into
	 * ElementData items. An error, a missing graph object or a missing "data" field each give
	 * onFinish(false, null).
	 */
	public void fetchPlaces(String lat, String lon, final ResultPostCheckInListener listener) {

		Bundle params = new Bundle();
		params.putString("type", "place");
		try{
			params.putString("center", lat + "," + lon);
		}catch(Exception ex){
			Common.showToast(mContext,mContext.getString(R.string.no_places_fetched_),Toast.LENGTH_SHORT);
			return;
		}
		params.putString("distance", "100");

		Request mRequest = new Request(Session.getActiveSession(),
				"search", params, HttpMethod.GET, new Request.Callback() {
			public void onCompleted(Response response) {
				if (response.getError() != null) {
					listener.onFinish(false,null);
				}
				else {
					GraphObject object = response.getGraphObject();
					if (object == null) {
						listener.onFinish(false,null);
					}
					else
					{
						JSONObject innerJSONObject = object.getInnerJSONObject();

						String data;
						try
						{
							data = innerJSONObject.getString("data");
						}
						catch (JSONException e)
						{
							listener.onFinish(false,null);
							return;
						}

						Gson mGson = new Gson();
						// The anonymous TypeToken subclass carries the generic List<ElementData>
						// type that Gson needs for the element class.
						ArrayList<ElementData> dataBack = mGson.fromJson(data, new TypeToken<List<ElementData>>(){}.getType());

						listener.onFinish(true,dataBack);
					}
				}
			}
		});
		Request.executeBatchAsync(mRequest);
	}

	/**
	 * Reads "me/permissions" and looks only at the first object of the "data" array. It reports
	 * true only if that object has the key with int value 1; for example {"publish_actions":1}
	 * gives true. Errors, empty arrays and JSON failures all give false.
	 */
	private void checkPermission(final String permission,final checkPermissionListener listener){
		Bundle params = new Bundle();
		params.putString("access_token", session.getAccessToken());
		Request request = new Request(Session.getActiveSession(), "me/permissions", null, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				boolean result = false;
				if (response.getError() == null)
				{
					GraphObject object = response.getGraphObject();
					if (object != null) {
						JSONObject innerJSONObject = object.getInnerJSONObject();
						try {
							String data = innerJSONObject.getString("data");
							if(data !=null){
								JSONArray	json_array = new JSONArray(data);
								if(json_array!=null && json_array.length() >0){
									JSONObject permssion_object = json_array.getJSONObject(0);
									if(permssion_object.has(permission) && permssion_object.getInt(permission)==1 ){
										result = true;
									}
								}
							}
						}catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
				if(listener !=null){
					listener.onFinish(result);
				}
			}
		});
		Request.executeBatchAsync(request);
	}

	/**
	 * Answers from the session's own permission list without a network call; false when there is
	 * no active session.
	 */
	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		return session != null && session.getPermissions().contains("publish_actions");
	}

	/**
	 * Posts at once if the active session already holds "publish_actions". If the session is open
	 * but lacks it, it asks for publish permission and adds a one-shot callback. On the next state
	 * change that callback calls callPulish whatever the state or exception, then removes itself.
	 * callPulish posts only if the session is open. With no active session it only logs.
	 */
	public void postCheckIn(final String placeID, final String message, final JSONObject location) {

		final Session session = Session.getActiveSession();

		if (session != null){
			MyLog.showLog("session not null ");
			if (hasPublishPermission()) {
				MyLog.showLog("session has permisison ");
				callPulish(placeID,message,location);

			} else if (session.isOpened()) {
				Session.NewPermissionsRequest newPermissionsRequest = new Session
						.NewPermissionsRequest((Activity)mContext, "publish_actions")
						.setRequestCode(FACEBOOK_REQUEST_PERMISSION_CODE);



				if(!hasPublishPermission()){
					Toast.makeText(mContext, "not have per", Toast.LENGTH_SHORT).show();
				}

				Session.StatusCallback callback  = new Session.StatusCallback() {
					@Override
					public void call(Session callBsession, SessionState state, Exception exception) {

						MyLog.showLog("cao callback " + state.toString()+"  " + exception);
						callPulish(placeID,message,location);
						session.removeCallback(this);
					}
				};

				MyLog.showLog("session add callback ");
				session.requestNewPublishPermissions(newPermissionsRequest);
				session.addCallback(callback);

			}
		}else{
			MyLog.showLog("session  null ");
		}
	}

	/**
	 * Posts the place id and the coordinates JSON text to "me/feed" when the active session is
	 * open; location must be non-null. On success it shows a toast and opens the Facebook app; on
	 * failure it shows a failure toast. onFinish(true) is called in both cases, so the listener
	 * learns only that the post finished.
	 */
	public void callPulish(String placeID,String message, JSONObject location){
		System.out.println("placeId " + placeID + " json: " + location.toString());
		final Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			Bundle postParams = new Bundle();
			postParams.putString("place", placeID);
			postParams.putString("coordinates", location.toString());

			Request.Callback callback = new Request.Callback() {
				public void onCompleted(Response response) {

					Log.d("checkin", response.toString());
					if (response.getError() == null) {

						Common.showToast(mContext, mContext.getString(R.string.check_in_successful),Toast.LENGTH_SHORT);
						Common.gotoApp(mContext, Constant.FACEBOOK_PKG);
					}  else {

						Common.showToast(mContext,mContext.getString(R.string.check_in_fail),Toast.LENGTH_SHORT);
					}
					mPostCheckInListener.onFinish(true);
				}
			};
			Request request = new Request(session, "me/feed", postParams,
					HttpMethod.POST, callback);
			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}

	}

	/**
	 * Returns true when every element of subset is in superset, so an empty subset always yields
	 * true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}
}
