/*
 * Static helpers for the keyboard, accent stripping, forward geocoding over HTTP, toasts and
 * launching another installed app. Both geocoding methods build the same request URL from an
 * address and a bounding box and fetch it with HttpRetriever. They turn JSON results into
 * LocationInfo objects whose baseId joins the formatted address with its coordinates. One returns
 * only the first match and throws on failure; the other returns every match and reports failures
 * as null.
 */
package ait.com.locationfaker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.valvorix.nativeapplib.data.BaseDataArrayList;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Normalizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Common {

	/**
	 * Geocoding endpoint. Callers append address, bounds and sensor parameters. Not final, so it
	 * can be pointed at another geocoder at runtime.
	 */
	public static String GOOGLE_GEOCODER = "http://maps.googleapis.com/maps/api/geocode/json" ;
	/**
	 * SHOW_FORCED keeps the keyboard up until it is hidden explicitly, for example by
	 * clearFocusAndHideIME.
	 */
	public static void requestFocusAndShowIME(Context context,View view) {
		view.requestFocus();
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_FORCED);  
	}

	public static void clearFocusAndHideIME(Context context, View view) {
		// Either argument being null makes this a no-op.
		if (context == null || view == null) return;
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		view.clearFocus();
	}

	@SuppressLint("NewApi")
	public static final String removeAccents(String originalString){
		if(originalString==null || originalString.length()==0) return originalString;
		// The stroked D has no Unicode decomposition, so NFKD would leave it untouched; it is
		// mapped by hand first.
		originalString=originalString.replace('Đ', 'D').replace('đ', 'd') ;
		originalString = Normalizer.normalize(originalString, Normalizer.Form.NFKD) ; 
		// After NFKD, an accented letter is its base letter plus combining marks, and this pattern
		// removes the marks. For example "Đá" becomes "Da".
		originalString = originalString.replaceAll("\\p{InCombiningDiacriticalMarks}+", "") ;
		return originalString;
	}
	public static LocationInfo getMostAccurateAddress(Context context, String address, double lowerleft_latitude, double lowerleft_longitude, double upperright_latitude, double upperight_longitude) throws UnsupportedEncodingException, JSONException {
		LocationInfo item = null;
		HttpRetriever agent = new HttpRetriever();
		
		String request = GOOGLE_GEOCODER;
		// The "|" between the two corners is percent-encoded as %7C, and coordinates use Java's
		// default double text. Example: corners (10.7, 106.6) and (10.9, 106.8) give
		// bounds=10.7,106.6%7C10.9,106.8.
		request += "?address=" + URLEncoder.encode(address, "UTF-8")
				+ "&bounds=" + lowerleft_latitude + "," + lowerleft_longitude
				+ URLEncoder.encode("|", "UTF-8") + upperright_latitude + ","
				+ upperight_longitude + "&sensor=true";

		String response = agent.retrieve(request);
		// A null response means the fetch failed; here it surfaces as an unchecked exception,
		// unlike in getAddressUsingAddressName.
		if(response==null) throw new RuntimeException("Cannot connect to Google!");
		JSONObject jsonObject = new JSONObject(response);
		JSONArray arrayOfAddressResults = jsonObject.getJSONArray("results");
		if (arrayOfAddressResults != null && arrayOfAddressResults.length() > 0) {
			// Only the first result is used. Geometry and location are re-parsed from their string
			// form, and lat and lng are parsed as doubles.
			JSONObject addressItem = arrayOfAddressResults.getJSONObject(0);
			JSONObject geometryObj = new JSONObject(addressItem.getString("geometry"));
			JSONObject locationObj = new JSONObject(geometryObj.getString("location"));
			item = new LocationInfo();
			item.name = addressItem.getString("formatted_address");
			item.latitude = Double.parseDouble(locationObj.getString("lat"));
			item.longtitude = Double.parseDouble(locationObj.getString("lng"));
			// Example: name "X", latitude 1.5, longitude 2.0 gives "X(1.5, 2.0)".
			item.baseId=item.name+"("+item.latitude+", "+item.longtitude+")";
		}
		return item;
	}
	
	public static BaseDataArrayList<LocationInfo> getAddressUsingAddressName(Context context, String address, double lowerleft_latitude, double lowerleft_longitude, double upperright_latitude, double upperight_longitude) {
		BaseDataArrayList<LocationInfo> results = new BaseDataArrayList<LocationInfo>();
		HttpRetriever agent = new HttpRetriever();
		String request = GOOGLE_GEOCODER;
		try{
		request += "?address=" + URLEncoder.encode(address, "UTF-8")
				+ "&bounds=" + lowerleft_latitude + "," + lowerleft_longitude
				+ URLEncoder.encode("|", "UTF-8") + upperright_latitude + ","
				+ upperight_longitude + "&sensor=true";
		}
		catch(Exception ex){
			// An encoding failure returns null before any network call.
			return null;
		}
		
		String response = agent.retrieve(request);
		try {
			// A null response skips parsing and returns the empty list, while a response with no
			// results returns null, so callers must handle both.
			if(response!=null){
				JSONObject jsonObject = new JSONObject(response);
				JSONArray arrayOfAddressResults = jsonObject.getJSONArray("results");
				if(arrayOfAddressResults==null || arrayOfAddressResults.length()==0) results=null ;
				else{
					for (int i = 0, n = arrayOfAddressResults.length(); i < n; i++) {
						JSONObject addressItem = arrayOfAddressResults.getJSONObject(i);
						LocationInfo item = new LocationInfo();
						item.name = addressItem.getString("formatted_address");
						JSONObject geometryObj = new JSONObject(addressItem.getString("geometry"));
						JSONObject locationObj = new JSONObject(geometryObj.getString("location"));
						item.latitude = Double.parseDouble(locationObj.getString("lat"));
						item.longtitude = Double.parseDouble(locationObj.getString("lng"));
						item.baseId=item.name+"("+item.latitude+", "+item.longtitude+")";
						results.add(item);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A missing key in any one result discards the whole list.
			return null;
		}
		return results;
	}
	public static void showToast(Context mContext, String msgContent, int duration) {
		Toast.makeText(mContext, msgContent,duration).show();
	}

	public static void gotoApp(Context mContext, String appId) {
		// Starts the package's launch intent only when the package is found; otherwise nothing
		// happens.
		if (appInstalledOrNot(mContext, appId))
		{
			PackageManager pm = mContext.getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(appId);
			if(mContext!=null){
				mContext.startActivity(intent);
			}
		}

	}

	private static boolean appInstalledOrNot(Context mContext, String appId) {
		PackageManager packageManager = mContext.getPackageManager();
		boolean app_installed = false;
		try {
			// getPackageInfo throws NameNotFoundException for an absent package, which is turned
			// into false.
			packageManager.getPackageInfo(appId, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

}
