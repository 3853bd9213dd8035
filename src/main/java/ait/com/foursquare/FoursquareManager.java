/*
 * Drives the Foursquare native OAuth flow and the nearby-venue search for MainActivityEdit. The
 * auth-code result goes to onCompleteConnect, which starts the token exchange; that result goes to
 * onCompleteTokenExchange, which stores the token and calls getNearby. getNearby sends an explore
 * GET through the activity's DataLoader, parses the venues, and either opens ListVentureActivity
 * or shows a toast. PostFQCheckInListener.onFinish marks the end of each attempt and is called
 * without a null check, so setPostFQCheckInListener must come first.
 */
package ait.com.foursquare;

import ait.com.locationfaker.Common;
import ait.com.locationfaker.Constant;
import ait.com.locationfaker.ListVentureActivity;
import ait.com.locationfaker.MainActivityEdit;
import ait.com.locationfaker.R;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

import com.foursquare.android.nativeoauth.FoursquareCancelException;
import com.foursquare.android.nativeoauth.FoursquareDenyException;
import com.foursquare.android.nativeoauth.FoursquareInvalidRequestException;
import com.foursquare.android.nativeoauth.FoursquareOAuth;
import com.foursquare.android.nativeoauth.FoursquareOAuthException;
import com.foursquare.android.nativeoauth.FoursquareUnsupportedVersionException;
import com.foursquare.android.nativeoauth.model.AccessTokenResponse;
import com.foursquare.android.nativeoauth.model.AuthCodeResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoursquareManager {
	public static String API_URL = "https://api.foursquare.com/v2";
	public static final String CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";

	LocationTwitterAdapter mAdapter;
	Dialog mCheckInDl;

	private ExampleTokenStore mStoreToken;
	private MainActivityEdit mContext;
	/**
	 * Location captured at construction and used as the search point after login.
	 */
	private android.location.Location mCurLocation;
	

	private PostFQCheckInListener mPostCheckInListener;

	public void setPostFQCheckInListener(
			PostFQCheckInListener mPostCheckInListener) {
		this.mPostCheckInListener = mPostCheckInListener;
	}

	public interface PostFQCheckInListener {
		public void onFinish();
	}

	/**
	 * True once any non-empty token has been stored; an empty string means not logged in.
	 */
	public boolean isHasToken() {
		if (mStoreToken.getToken().length() > 0)
			return true;
		else
			return false;
	}

	public FoursquareManager(MainActivityEdit context,
			android.location.Location mLocation) {
		this.mContext = context;
		mCurLocation = mLocation;
		mStoreToken = new ExampleTokenStore(
				mContext.getApplicationContext());
	}

	/**
	 * Handles the auth-code result. On success it starts the token exchange for result.
	 * On failure it notifies the listener and shows a toast for the exception kind.
	 */
	public void onCompleteConnect(int requestCode, Intent data) {
		AuthCodeResponse codeResponse = FoursquareOAuth
				.getAuthCodeFromResult(requestCode, data);
		Exception exception = codeResponse.getException();
		if (exception == null) {
			String code = codeResponse.getCode();
			performTokenExchange(code);
		} else {
			// The error branch ends the attempt before the toast; the success branch leaves it
			// open until the venue search finishes.
			mPostCheckInListener.onFinish();
			if (exception instanceof FoursquareCancelException) {
				Common.showToast(mContext, mContext.getString(R.string.foursquare_canceled), Toast.LENGTH_SHORT);
			} else if (exception instanceof FoursquareDenyException) {
				Common.showToast(mContext, mContext.getString(R.string.foursquare_denied), Toast.LENGTH_SHORT);
			} else if (exception instanceof FoursquareOAuthException) {
				String errorMessage = exception.getMessage();
				String errorCode = ((FoursquareOAuthException) exception)
						.getErrorCode();
				Common.showToast(mContext, errorMessage + " [" + errorCode + "]", Toast.LENGTH_SHORT);
			} else if (exception instanceof FoursquareUnsupportedVersionException) {
				Common.showToast(mContext, "" + exception, Toast.LENGTH_SHORT);
			} else if (exception instanceof FoursquareInvalidRequestException) {
				Common.showToast(mContext, "" + exception, Toast.LENGTH_SHORT);
			} else {
				Common.showToast(mContext, "" + exception, Toast.LENGTH_SHORT);
			}
		}
	}

	public void onCompleteTokenExchange(int resultCode, Intent data) {
		AccessTokenResponse tokenResponse = FoursquareOAuth
				.getTokenFromResult(resultCode, data);
		Exception exception = tokenResponse.getException();
		if (exception == null) {
			String accessToken = tokenResponse.getAccessToken();
			// The token is saved before the search, so isHasToken and later searches see it.
			mStoreToken.setToken(accessToken);
			Common.showToast(mContext, mContext.getString(R.string.login_ok_foursquare), Toast.LENGTH_SHORT);
			try {
				// Any exception from the search is printed and not passed on.
				getNearby(mCurLocation.getLatitude(),
						mCurLocation.getLongitude());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			mPostCheckInListener.onFinish();
			if (exception instanceof FoursquareOAuthException) {
				String errorMessage = exception.getMessage();
				String errorCode = ((FoursquareOAuthException) exception)
						.getErrorCode();
			
				Common.showToast(mContext, errorMessage + " [" + errorCode + "]", Toast.LENGTH_SHORT);
			} else {
				Common.showToast(mContext, "" + exception, Toast.LENGTH_SHORT);			
				}
		}
	}

	/**
	 * The exchange runs as an activity whose result arrives in MainActivityEdit under
	 * REQUEST_FOURSQUARE_TOKEN.
	 */
	private void performTokenExchange(String code) {
		Intent intent = FoursquareOAuth.getTokenExchangeIntent(mContext,
				CLIENT_ID, "YOUR_FOURSQUARE_CLIENT_SECRET", code);
		mContext.startActivityForResult(intent, MainActivityEdit.REQUEST_FOURSQUARE_TOKEN);
	}

	public void getNearby(final double latitude, final double longitude)
			throws Exception {

		// The current date in yyyyMMdd form is sent as the v parameter.
		String dateStr = timeMilisToString(System.currentTimeMillis());
		// For latitude 48.5 and longitude 2.25 this gives "48.5,2.25".
		final String ll = String.valueOf(latitude) + "," + String.valueOf(longitude);

		// The loader is keyed by the explore URL. Repeat calls reuse one loader, a new search
		// supersedes a running one, and each call replaces the listener.
		final DataLoader mLoader = mContext.getDataLoader("https://api.foursquare.com/v2/venues/explore");
		mLoader.setDataLoaderListener(new DataLoader.DataLoaderListener() {

			@Override
			public void onStart(DataLoader sender) {

			}			

			// The GET path delivers only through onCompletedString, so this runs only if this
			// loader delivers a parsed POST result.
			@Override
			public void onCompleted(DataLoader sender, boolean succeed,
					Object result) {
				mPostCheckInListener.onFinish();
				if (result == null) {
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mPostCheckInListener.onFinish();
							Common.showToast(mContext,
									mContext.getString(R.string.no_places_fetched_), Toast.LENGTH_SHORT);			
						}
					});
				}
			}
			@Override
			public void onCompletedString(String result, boolean success) {
				// response received from foursquare
			if (success) {
					final ArrayList<VenueData> listVenueData = new ArrayList<VenueData>();
					try {
						JSONObject json = new JSONObject(result);
						JSONObject response = json.getJSONObject("response");
						JSONArray groups = response.getJSONArray("groups");
						// Only the first group's items are read.
						JSONArray venues = groups.getJSONObject(0).getJSONArray("items");
						for (int j = 0; j < venues.length(); j++) {
							JSONObject jsonObject = venues.getJSONObject(j).getJSONObject("venue");
							VenueData venue = new VenueData();
							venue.name = jsonObject.get("name")
									.toString();
							venue.id = jsonObject.get("id").toString();
							JSONArray category = jsonObject.getJSONArray("categories");
							// A venue missing categories, lat/lng or photos throws. That ends
							// parsing for the whole response, and the no-places message shows.
							venue.type = category.getJSONObject(0).get("name").toString();
							JSONObject location = jsonObject.getJSONObject("location");
							String add = location.optString("address","");
							String city = location.optString("city","");
							String country = location.optString("country","");
							// A separator follows only a non-empty part: address "1 Main St", an
							// empty city and country "US" give "1 Main St, US".
							String separatorAdd =  (add.length() > 0) ? ", " : "";
							String separatorCity =  (city.length() > 0) ? ", " : "";
							venue.lat = location.getDouble("lat");
							venue.lon = location.getDouble("lng");
							venue.address = add + separatorAdd+ city +separatorCity+ country;
							JSONObject photo = jsonObject.getJSONObject("photos");
							JSONArray groupArr = photo.optJSONArray("groups");
							// A venue is added only when it has a first photo; venues without one
							// are skipped silently.
							if(groupArr != null && groupArr.length() > 0){
								JSONObject obj = groupArr.getJSONObject(0);
								JSONArray items = obj.optJSONArray("items");
								if(items != null && items.length() > 0){
									JSONObject photoDetail = items.getJSONObject(0);
									// The size sits between prefix and suffix, so prefix "p/" and
									// suffix "/x.jpg" give "p/160x160/x.jpg".
									venue.photoUrl = photoDetail.getString("prefix")+"160x160"+ photoDetail.getString("suffix");
									listVenueData.add(venue);
								}
							}
						}
						mPostCheckInListener.onFinish();
					if(listVenueData.size() < 1){
						
						mContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Common.showToast(mContext, mContext
										.getString(R.string.no_places_fetched_), Toast.LENGTH_SHORT);
							}
						});
					}else{
						mContext.runOnUiThread(new Runnable() {			
						@Override
						public void run() {
							
								Intent mIntent = new Intent(mContext,ListVentureActivity.class);
								mIntent.putExtra("lat", latitude);
								mIntent.putExtra("lon", longitude);
								// The venue list and the search point go to ListVentureActivity,
								// whose result comes back under Constant.REQ_CODE.
								mIntent.putExtra("data",listVenueData);
								
								mContext.startActivityForResult(mIntent, Constant.REQ_CODE);
								mContext.overridePendingTransition(R.anim.open_next, R.anim.close_main);
		
							}
						});
					}		
					} catch (Exception e) {
						// A parse failure ends the wait like a failed request.
						System.out.println("exception "+e.toString());
						onCompletedString(result, false);
					}
				} else {
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mPostCheckInListener.onFinish();
							Common.showToast(mContext, mContext
									.getString(R.string.no_places_fetched_), Toast.LENGTH_SHORT);
						
						}
					});				
				}
			}
		});
		// The token is sent as the oauth_token query parameter, and venuePhotos=1 asks for the
		// photo data the parser requires.
		mLoader.startLoadDataGet(API_URL + "/venues/explore" + "?ll=" + ll + "&oauth_token=" + mStoreToken.getToken() + "&v=" + dateStr+ "&venuePhotos=1");
	}

	/**
	 * These classes mirror the explore response nesting, from response to groups to items to
	 * venue, with field names matching the JSON keys so Gson can bind them.
	 */
	public static class ObjResp {
		public Response response;
	}

	public static class Response {
		public Group groups;
	}

	public static class Group {
		public ArrayList<ItemsVenue> items;
	}

	public static class ItemsVenue {
		public Venues venue;
	}

	public static class Venues {
		public String id, name;
		public Location location;
	}

	public static class Location {
		public String address;
	}

	/**
	 * Uses the device's default time zone and locale, so the date is local rather than UTC.
	 */
	public static String timeMilisToString(long milis) {
		SimpleDateFormat sd = new SimpleDateFormat("yyyyMMdd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milis);
		return sd.format(calendar.getTime());
	}

	/**
	 * Mirror a check-in response, keeping only the check-in id.
	 */
	public static class ObjRespCheckIn {

		public ResponseCheckIn response;
	}

	public static class ResponseCheckIn {
		public Checkin checkin;
	}

	public static class Checkin {
		public String id;
	}

}
