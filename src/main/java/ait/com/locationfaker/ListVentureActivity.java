/*
 * Shows a searchable list of venues passed in through the Intent and checks in at the tapped one.
 * onCreate reads the "lat", "lon" and serializable "data" extras, then binds the list to a
 * VenueAdapter that the search field filters. It also makes one DataLoader for check-ins. A row
 * tap installs a listener on that loader and posts the check-in with the stored coordinates and
 * token. Success, judged by a check-in id in the parsed response, shows a toast, opens the
 * Foursquare app and finishes with RESULT_OK.
 */
package ait.com.locationfaker;

import ait.com.foursquare.DataLoader;
import ait.com.foursquare.ExampleTokenStore;
import ait.com.foursquare.FoursquareManager;
import ait.com.foursquare.VenueAdapter;
import ait.com.foursquare.VenueData;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * Lists the Foursquare venues near the fake location and checks in at the tapped one.
 */
public class ListVentureActivity extends Activity implements VenueAdapter.OnRowClick {

	VenueAdapter mAdapter;
	DataLoader mCheckInLoader;
	double mLat, mLon;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_list);
		// VenueAdapter takes the ImageLoader instance, which must be initialised before a row shows.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		mLat = getIntent().getDoubleExtra("lat", 0);
		mLon = getIntent().getDoubleExtra("lon", 0);
		// A missing extra gives null, so an empty list takes its place and the adapter never gets
		// null.
		ArrayList<VenueData> venues = (ArrayList<VenueData>) getIntent().getSerializableExtra("data");
		mAdapter = new VenueAdapter(this, venues == null ? new ArrayList<VenueData>() : venues);
		mAdapter.setOnRowClick(this);
		((ListView) findViewById(R.id.lvList)).setAdapter(mAdapter);
		((EditText) findViewById(R.id.edtSearch)).addTextChangedListener(new MainActivityEdit.SearchWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				mAdapter.filter(s.toString(), this);
			}
		});
		// The same loader serves every tap, and each tap replaces its listener before starting a
		// load.
		mCheckInLoader = new DataLoader(this);
	}

	@Override
	public void onVenueIdClick(String id, String name) {
		mCheckInLoader.setDataLoaderListener(new DataLoader.DataLoaderListener() {
			@Override
			public void onStart(DataLoader sender) {
			}

			@Override
			public void onCompleted(DataLoader sender, final boolean succeed, final Object result) {
				// The toast, the app switch and finish are posted with runOnUiThread, so they run
				// on the UI thread whichever thread calls onCompleted.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						FoursquareManager.ObjRespCheckIn resp = (FoursquareManager.ObjRespCheckIn) result;
						// The check-in counts only when every level down to the id is present; a
						// reply that parses but lacks the id takes the failure toast.
						if (succeed && resp != null && resp.response != null && resp.response.checkin != null
								&& resp.response.checkin.id != null) {
							Common.showToast(ListVentureActivity.this, getString(R.string.check_in_successful),
									Toast.LENGTH_SHORT);
							Common.gotoApp(ListVentureActivity.this, Constant.FOURSQUARE_PKG);
							setResult(RESULT_OK);
							finish();
						} else {
							Common.showToast(ListVentureActivity.this, getString(R.string.check_in_fail),
									Toast.LENGTH_SHORT);
						}
					}
				});
			}

			@Override
			public void onCompletedString(String result, boolean success) {
			}
		});
		// The false argument turns the response cache off, as the data loader tests show, so a
		// repeated tap is sent again rather than answered from the cache. Params are name-value
		// pairs in order, and "ll" is "lat,lon", for example "21.0,105.8".
		mCheckInLoader.startLoadData(FoursquareManager.ObjRespCheckIn.class, FoursquareManager.API_URL + "/checkins/add",
				false, "venueId", id, "ll", mLat + "," + mLon, "oauth_token", new ExampleTokenStore(this).getToken(),
				"v", FoursquareManager.timeMilisToString(System.currentTimeMillis()));
	}
}
