/*
 * Exercises the main screen's place picker, dialogs and apps popup. setUp starts the local server
 * and points Common.GOOGLE_GEOCODER at its geocode path, and start() builds a new MainActivityEdit
 * for each test and keeps its LocationPicker. Lookups finish in the background and arrive through
 * the main looper, so tests wait with TestSupport.waitFor, then check the picker's selection and
 * the PlacesProvider store. The connection-failure test points the geocoder at a closed port and
 * restores it before retrying.
 */
package ait.com.locationfaker;

import static ait.com.locationfaker.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ait.com.locationfaker.customview.WindowPopup;
import ait.stubs.ReplacementServer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	ReplacementServer server;
	MainActivityEdit activity;
	LocationPicker picker;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		// GOOGLE_GEOCODER is static, so it is reset for each test.
		Common.GOOGLE_GEOCODER = server.getBaseUrl() + "/maps/api/geocode/json";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Called inside each test rather than in setUp, so a test can change network state or the
	 * geocoder URL before the activity is created.
	 */
	private void start() {
		activity = Robolectric.buildActivity(MainActivityEdit.class).setup().get();
		picker = (LocationPicker) activity.findViewById(R.id.locationPicker);
	}

	private String text(Dialog d) {
		// Works only for AlertDialog; the cast fails for any other dialog type.
		return shadowOf((AlertDialog) d).getMessage().toString();
	}

	@Test
	public void typingSuggestsPlacesAndPickingOneStoresIt() throws Exception {
		start();
		picker.txtLocation.setText("cafe");
		// The adapter is fetched once and filled asynchronously; "cafe" yields three suggestions
		// from the server.
		final ListAdapter adapter = picker.txtLocation.getAdapter();
		waitFor(() -> adapter.getCount() == 3);
		int giang = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
			// The position is found by name, since the order of the suggestions is not asserted.
			if (((LocationInfo) adapter.getItem(i)).name.startsWith("Cafe Giảng")) {
				giang = i;
			}
		}
		// The listener is called directly with null parent and view, passing the index as both
		// position and id.
		picker.txtLocation.getOnItemClickListener().onItemClick(null, null, giang, giang);

		// The 1e-9 tolerance requires the latitude to match the server's value almost exactly.
		assertEquals(21.0333, picker.getSelectedLocation().latitude, 1e-9);
		// A new provider reads the same database, which shows that the pick was saved.
		assertTrue(new PlacesProvider(activity).checkExistLocation(picker.getSelectedLocation()));
	}

	@Test
	public void searchActionSelectsTheFirstAddress() throws Exception {
		start();
		picker.setText("eiffel");
		// IME_ACTION_SEARCH starts the address lookup, as the keyboard's search key does.
		picker.txtLocation.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> picker.getSelectedLocation() != null);

		assertTrue(picker.getSelectedLocation().name.startsWith("Eiffel Tower"));
		assertTrue(new PlacesProvider(activity).checkExistLocation(picker.getSelectedLocation()));
	}

	@Test
	public void addressThatResolvesToNothingShowsInvalidAddress() throws Exception {
		start();
		picker.setText("nowhere at all");
		picker.txtLocation.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		// startsWith, because the message may carry more text after the invalid-address string.
		assertTrue(text(ShadowAlertDialog.getLatestAlertDialog()).startsWith(activity.getString(R.string.err_invalid_address)));
		assertNull(picker.getSelectedLocation());
	}

	@Test
	public void failedConnectionShowsRetryThatSearchesAgain() throws Exception {
		String geocoder = Common.GOOGLE_GEOCODER;
		// closedUrl binds a free port and closes it at once, so connecting to it is refused.
		Common.GOOGLE_GEOCODER = TestSupport.closedUrl() + "/maps/api/geocode/json";
		start();
		picker.setText("louvre");
		picker.txtLocation.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.err_no_connection), text(dialog));

		// Restored before Retry is tapped, so the second search reaches the server and resolves.
		Common.GOOGLE_GEOCODER = geocoder;
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> picker.getSelectedLocation() != null);
		assertTrue(picker.getSelectedLocation().name.startsWith("Louvre Museum"));
	}

	@Test
	public void clearIconEmptiesTheFieldAndDropsTheSelection() {
		start();
		picker.setSelectedLocation(new LocationInfo("Somewhere", 1, 2));
		CustomAutoCompleteTextView field = picker.txtLocation;
		long now = SystemClock.uptimeMillis();
		// An ACTION_UP one pixel inside the field's right edge, near the top, lands where the
		// clear icon sits.
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, field.getWidth() - 1, 1, 0));

		assertNull(picker.getSelectedLocation());
		assertEquals("", field.getText().toString());
	}

	@Test
	public void guideShowsTheBundledPage() throws Exception {
		start();
		activity.findViewById(R.id.btnGuide).performClick();
		Dialog guide = ShadowDialog.getLatestDialog();
		assertTrue(guide instanceof GuideDialog && guide.isShowing());
		String url = shadowOf((WebView) guide.findViewById(R.id.guide)).getLastLoadedUrl();
		assertEquals("file:///android_asset/location-faker-guide.htm", url);
		InputStream page = activity.getAssets().open("location-faker-guide.htm");
		// With \A as the delimiter, next() returns the whole stream as one token.
		assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("mock location"));
	}

	@Test
	public void aboutOpensAndItsCloseButtonDismissesIt() {
		start();
		activity.findViewById(R.id.btnAbout).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutUsDialog && about.isShowing());
		about.findViewById(R.id.btnClose).performClick();
		assertFalse(about.isShowing());
	}

	@Test
	public void startingWithoutNetworkOffersToTurnWifiOn() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// No active network and Wi-Fi off are both set before start(), so the dialog appears while
		// the activity is created.
		wifi.setWifiEnabled(false);
		start();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof NoNetworkDialog && dialog.isShowing());
		dialog.findViewById(R.id.btnTurnWifi).performClick();
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void appsMenuListsTheTargetsAndOpensTheTappedOne() {
		start();
		PackageInfo twitter = new PackageInfo();
		twitter.packageName = Constant.TWITTER_PKG;
		// The installed package and its launcher activity give the menu a target that can be
		// resolved and opened.
		shadowOf(activity.getPackageManager()).installPackage(twitter);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = Constant.TWITTER_PKG;
		launcher.activityInfo.name = "Launcher";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Constant.TWITTER_PKG), launcher);

		activity.findViewById(R.id.btnApps).performClick();
		WindowPopup popup = activity.mAppsPopup;
		assertTrue(popup.isShown());
		ViewGroup list = (ViewGroup) popup.getContentView();
		// Eight rows; the Constant._MENU_* indexes locate each app's row.
		assertEquals(8, list.getChildCount());
		assertEquals("Foursquare", ((TextView) list.getChildAt(Constant._MENU_FOUSQUARE)).getText().toString());
		assertEquals("Zalo", ((TextView) list.getChildAt(Constant._MENU_ZALO)).getText().toString());

		list.getChildAt(Constant._MENU_TWITTER).performClick();
		// Tapping a row hides the popup and starts the launcher activity of that package.
		assertFalse(popup.isShown());
		assertEquals(Constant.TWITTER_PKG, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void aPopupWatchingOutsideTouchesHidesOnlyForTapsOutsideItsContent() {
		start();
		// Built with rect (200,300)-(260,340); the raw coordinates below are offset from its
		// left-bottom corner (200, 340).
		WindowPopup popup = new WindowPopup(activity, new Rect(200, 300, 260, 340));
		popup.setmWatchOutsideTouch(true);
		popup.setContentView(new View(activity), 100, 100);
		popup.show();
		// The content's parent is the popup container; it is measured and laid out by hand at 100
		// by 100 so touches have bounds to hit.
		View container = (View) popup.getContentView().getParent();
		container.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		container.layout(0, 0, 100, 100);
		// Local 10 falls inside the 100-pixel content and the popup stays shown; 150 falls outside
		// and hides it.
		for (int local : new int[] { 10, 150 }) {
			MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200 + local, 340 + local, 0);
			// setLocation changes only the local coordinates the container sees, leaving the raw
			// ones as they were.
			down.setLocation(local, local);
			container.dispatchTouchEvent(down);
			assertEquals(local < 100, popup.isShown());
		}
	}
}
