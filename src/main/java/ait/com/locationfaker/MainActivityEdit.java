/*
 * The main screen stores a picked place as the fake location and checks in there on Facebook or
 * Foursquare. onSet writes the place and a minute count to the "prefs" preferences and schedules
 * the alarm that clears them. onCLick later reads that same "lat" and "lng", so a check-in needs
 * an earlier set. The Facebook path logs in, fetches nearby places into a filterable dialog and
 * posts the chosen one. The Foursquare path fetches nearby venues with a stored token or starts
 * OAuth, whose results return through onActivityResult. The DataLoaderPool follows the activity's
 * pause, resume and destroy.
 */
package ait.com.locationfaker;

import ait.com.foursquare.DataLoader;
import ait.com.foursquare.DataLoaderPool;
import ait.com.foursquare.FoursquareManager;
import ait.com.locationfaker.customview.SetFakeListenner;
import ait.com.locationfaker.customview.WindowPopup;
import ait.com.locationfaker.menu.MenuItemApp;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.foursquare.android.nativeoauth.FoursquareOAuth;
import com.valvorix.nativeapplib.ui.BaseV4FragmentActivity;
import com.valvorix.nativeapplib.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.telmefen.fbtutorial.ElementData;
import org.telmefen.fbtutorial.FacebookShareNew;
import org.telmefen.fbtutorial.LoadingDialog;
import org.telmefen.fbtutorial.LocationAdapter;

/**
 * The launcher screen: the place search, and the buttons that set the fake location, check in
 * there, and open the apps menu, the guide and the about dialog.
 */
public class MainActivityEdit extends BaseV4FragmentActivity implements View.OnClickListener, SetFakeListenner,
		CheckInDialog.OnClickBtn {

	/**
	 * Request codes for the Foursquare connect and token-exchange screens; onActivityResult routes
	 * each one to mFoursquare.
	 */
	static final int REQUEST_FOURSQUARE_CONNECT = 200;
	public static final int REQUEST_FOURSQUARE_TOKEN = 201;

	LocationPicker mPicker;
	DataLoaderPool mDataLoaderPool;
	FacebookShareNew mFacebook;
	FoursquareManager mFoursquare;
	LoadingDialog mLoading;
	Dialog mPlacesDialog;
	WindowPopup mAppsPopup;
	/**
	 * Set once the places of one Facebook check-in are fetched, so that a later onLogin(true),
	 * which the publish permission brings, fetches and shows them no second time.
	 */
	boolean mFacebookPlacesFetched;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_edit);
		// Loaders handed out by getDataLoader all come from this one pool, which the lifecycle
		// methods below pause, resume and cancel.
		mDataLoaderPool = new DataLoaderPool(this);
		mPicker = (LocationPicker) findViewById(R.id.locationPicker);
		findViewById(R.id.btnSetFake).setOnClickListener(this);
		findViewById(R.id.btnCheckIn).setOnClickListener(this);
		findViewById(R.id.btnApps).setOnClickListener(this);
		findViewById(R.id.btnGuide).setOnClickListener(this);
		findViewById(R.id.btnAbout).setOnClickListener(this);
		// This only warns; the screen still loads without a network.
		if (!Utils.hasNetworkConnection(this)) {
			new NoNetworkDialog(this).show();
		}
	}

	public DataLoader getDataLoader(String key) {
		return mDataLoaderPool.getDataLoader(key);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mDataLoaderPool.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mDataLoaderPool.resume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the pool's loads when the activity goes away; a cancelled DataLoader delivers no
		// result, as cancelledLoadDeliversNoResult checks.
		mDataLoaderPool.cancelAll();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSetFake:
				DialogSetFakeLocation dialog = new DialogSetFakeLocation();
				dialog.setFakeListenner(this);
				// The dialog reports back through onSet or onClose on this activity.
				dialog.show(getFragmentManager(), "set_fake_location");
				break;
			case R.id.btnCheckIn:
				new CheckInDialog(this, this).show();
				break;
			case R.id.btnApps:
				showApps(v);
				break;
			case R.id.btnGuide:
				new GuideDialog(this).show();
				break;
			case R.id.btnAbout:
				new AboutUsDialog(this).show();
				break;
			default:
				break;
		}
	}

	/**
	 * Stores the selected place and the minutes in "prefs", starts the service that feeds it, and
	 * sets the alarm that clears it; 1000 minutes means unlimited and sets none.
	 */
	@Override
	public void onSet(int time) {
		LocationInfo loc = mPicker.getSelectedLocation();
		// If nothing is picked, nothing is stored and neither the service nor the alarm starts.
		if (loc == null) {
			Common.showToast(this, getString(R.string.no_place_selected), Toast.LENGTH_SHORT);
			return;
		}
		// The coordinates are narrowed to float, the type onCLick reads back with getFloat. commit
		// finishes writing before startService is called.
		getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putFloat("lat", (float) loc.latitude)
				.putFloat("lng", (float) loc.longtitude).putInt(DialogSetFakeLocation.MINUTE_FAKE, time).commit();
		startService(new Intent(this, FakeLocationService.class));
		AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The same request code 0, target and FLAG_UPDATE_CURRENT yield the same PendingIntent
		// each time. A new set therefore replaces the earlier alarm, and cancel finds it.
		PendingIntent clear = PendingIntent.getBroadcast(this, 0, new Intent(this, ScheduleReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		if (time == 1000) {
			alarms.cancel(clear);
		} else {
			// Minutes become milliseconds in long arithmetic; for time 30 the alarm fires at now +
			// 1800000 ms.
			alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time * 60000L, clear);
		}
	}

	@Override
	public void onClose() {
	}

	private void showApps(View anchor) {
		int[] pos = new int[2];
		anchor.getLocationOnScreen(pos);
		// The popup gets the button's bounds on screen; a 100x40 button at (20, 500) gives
		// Rect(20, 500, 120, 540).
		mAppsPopup = new WindowPopup(this,
				new Rect(pos[0], pos[1], pos[0] + anchor.getWidth(), pos[1] + anchor.getHeight()));
		String[] names = getResources().getStringArray(R.array.menu_apps);
		int[] positions = { Constant._MENU_FOUSQUARE, Constant._MENU_TWITTER, Constant._MENU_FACEBOOK,
				Constant._MENU_GOOGLEPLUS, Constant._MENU_LINE, Constant._MENU_VIBER, Constant._MENU_WHATSAPP,
				Constant._MENU_ZALO };
		int[] icons = { R.drawable.menu_foursquare, R.drawable.menu_twitter, R.drawable.menu_facebook,
				R.drawable.menu_googleplus, R.drawable.menu_line, R.drawable.menu_viber, R.drawable.menu_whatsapp,
				R.drawable.menu_zalo };
		String[] targets = { Constant.FOURSQUARE_PKG, Constant.TWITTER_PKG, Constant.FACEBOOK_PKG,
				Constant.GOOGLEPLUS_PKG, Constant.LINE_PKG, Constant.VIBER_PKG, Constant.WHATSAPP_PKG, Constant.ZALO_PKG };
		// names follow the _MENU_ positions; items and packages are put in that order.
		MenuItemApp[] items = new MenuItemApp[positions.length];
		String[] packages = new String[positions.length];
		for (int k = 0; k < positions.length; k++) {
			// Source index k fills slot positions[k], so icons and packages are reordered to match
			// names. The positions must be distinct values from 0 to 7, or a slot stays null or
			// the store throws.
			items[positions[k]] = new MenuItemApp(icons[k], names[positions[k]]);
			packages[positions[k]] = targets[k];
		}

		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundResource(R.color.panel);
		for (int i = 0; i < items.length; i++) {
			// Captured for each row, so a click opens that row's own package.
			final String pkg = packages[i];
			TextView row = new TextView(this);
			row.setText(items[i].menuText);
			row.setTextColor(0xffffffff);
			row.setPadding(16, 12, 16, 12);
			row.setCompoundDrawablePadding(12);
			row.setCompoundDrawablesWithIntrinsicBounds(items[i].menuIcon, 0, 0, 0);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Common.gotoApp(MainActivityEdit.this, pkg);
					// The field was set earlier in this same call, before any row existed, so it
					// refers to this popup unless a later showApps has replaced it.
					mAppsPopup.hide();
				}
			});
			list.addView(row);
		}
		mAppsPopup.setContentView(list);
		mAppsPopup.show();
	}

	@Override
	public void onCLick(CheckInDialog.TYPE_SHARE type) {
		SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// "lat" exists only after onSet; without it no login or network call begins.
		if (!prefs.contains("lat")) {
			Common.showToast(this, getString(R.string.no_fake_location), Toast.LENGTH_SHORT);
			return;
		}
		float lat = prefs.getFloat("lat", 0);
		float lng = prefs.getFloat("lng", 0);
		// Every type other than FACEBOOK goes to Foursquare.
		if (type == CheckInDialog.TYPE_SHARE.FACEBOOK) {
			checkInFacebook(lat, lng);
		} else {
			checkInFoursquare(lat, lng);
		}
	}

	private void checkInFacebook(final float lat, final float lng) {
		// Reset for each attempt, so the first successful login of this attempt fetches places.
		mFacebookPlacesFetched = false;
		// A fresh FacebookShareNew for each attempt; onActivityResult forwards Facebook results to
		// whichever one is current.
		mFacebook = new FacebookShareNew(this);
		mFacebook.setFacebookEventListener(new FacebookShareNew.FacebookEventListener() {
			@Override
			public void onLogin(boolean isSuccess) {
				if (!isSuccess) {
					Common.showToast(MainActivityEdit.this, getString(R.string.facebook_login_failed), Toast.LENGTH_SHORT);
				} else if (!mFacebookPlacesFetched) {
					mFacebookPlacesFetched = true;
					mLoading = LoadingDialog.createAndShow(MainActivityEdit.this);
					mFacebook.fetchPlaces(String.valueOf(lat), String.valueOf(lng),
							new FacebookShareNew.ResultPostCheckInListener() {
								@Override
								public void onFinish(boolean isSuccess, ArrayList<ElementData> data) {
									// The loading dialog of this fetch closes on every outcome,
									// including an empty list.
									mLoading.dismiss();
									// Failure, null and an empty list all get the same toast, and
									// no places dialog is built.
									if (!isSuccess || data == null || data.isEmpty()) {
										Common.showToast(MainActivityEdit.this, getString(R.string.no_places_fetched_),
												Toast.LENGTH_SHORT);
									} else {
										showFacebookPlaces(data, lat, lng);
									}
								}
							});
				}
			}

			@Override
			public void onFacebookAuthorizationException() {
				Common.showToast(MainActivityEdit.this, getString(R.string.facebook_login_failed), Toast.LENGTH_SHORT);
			}
		});
		mFacebook.LoginFacebook(false);
	}

	private void showFacebookPlaces(ArrayList<ElementData> places, final float lat, final float lng) {
		mPlacesDialog = new Dialog(this, android.R.style.Theme_NoTitleBar);
		mPlacesDialog.setContentView(R.layout.search_list);
		final LocationAdapter adapter = new LocationAdapter(this, places);
		((ListView) mPlacesDialog.findViewById(R.id.lvList)).setAdapter(adapter);
		((EditText) mPlacesDialog.findViewById(R.id.edtSearch)).addTextChangedListener(new SearchWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// filter receives the watcher itself as its search listener, whose onBeginSearch
				// does nothing here.
				adapter.filter(s.toString(), this);
			}
		});
		adapter.setmClickItem(new LocationAdapter.OnClickItem() {
			@Override
			public void clickItem(String address, String id) {
				// Closing the list first leaves the loading dialog as the only one on screen while
				// the post runs.
				mPlacesDialog.dismiss();
				mLoading = LoadingDialog.createAndShow(MainActivityEdit.this);
				// Set before postCheckIn so it is in place when the post finishes; it only
				// dismisses the loading dialog, and this code shows no toast.
				mFacebook.setPostCheckInListener(new FacebookShareNew.PostCheckInListener() {
					@Override
					public void onFinish(boolean isSuccess) {
						mLoading.dismiss();
					}
				});
				try {
					// The fake coordinates go with the place id as the post's location, under the
					// keys "latitude" and "longitude".
					JSONObject location = new JSONObject().put("latitude", lat).put("longitude", lng);
					mFacebook.postCheckIn(id, getString(R.string.check_in_message), location);
				} catch (JSONException e) {
					// JSONObject.put throws only for a non-finite number. No post starts in that
					// case, so the loading dialog is closed here.
					mLoading.dismiss();
				}
			}
		});
		mPlacesDialog.show();
	}

	private void checkInFoursquare(float lat, float lng) {
		Location location = new Location("fake");
		location.setLatitude(lat);
		location.setLongitude(lng);
		mFoursquare = new FoursquareManager(this, location);
		mLoading = LoadingDialog.createAndShow(this);
		mFoursquare.setPostFQCheckInListener(new FoursquareManager.PostFQCheckInListener() {
			@Override
			public void onFinish() {
				mLoading.dismiss();
			}
		});
		// With a stored token the nearby venues are fetched at once. Otherwise OAuth starts, the
		// loading dialog stays up, and the flow continues in onActivityResult.
		if (mFoursquare.isHasToken()) {
			try {
				mFoursquare.getNearby(location.getLatitude(), location.getLongitude());
			} catch (Exception e) {
				// A throw from getNearby closes the loading dialog, which would otherwise stay
				// open.
				mLoading.dismiss();
			}
		} else {
			startActivityForResult(FoursquareOAuth.getConnectIntent(this, FoursquareManager.CLIENT_ID),
					REQUEST_FOURSQUARE_CONNECT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The null checks drop results that arrive when no check-in of that kind began in this
		// instance.
		if (requestCode == REQUEST_FOURSQUARE_CONNECT && mFoursquare != null) {
			mFoursquare.onCompleteConnect(resultCode, data);
		} else if (requestCode == REQUEST_FOURSQUARE_TOKEN && mFoursquare != null) {
			mFoursquare.onCompleteTokenExchange(resultCode, data);
		} else if ((requestCode == FacebookShareNew.FACEBOOK_REQUEST_CODE
				|| requestCode == FacebookShareNew.FACEBOOK_REQUEST_PERMISSION_CODE) && mFacebook != null) {
			// Both the login code and the publish-permission code go to the current
			// FacebookShareNew.
			mFacebook.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * A search field's watcher that filters a list adapter; an emptied field begins a new search.
	 */
	abstract static class SearchWatcher implements TextWatcher, ait.com.foursquare.VenueAdapter.OnSearchListener {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		/**
		 * Subclasses are left only afterTextChanged, where they pass the text and this watcher to
		 * their adapter's filter.
		 */
		@Override
		public void onBeginSearch() {
		}
	}
}
