/*
 * Walks the Foursquare check-in flow from the main screen against a local HTTP server. setUp
 * points FoursquareManager.API_URL at the server and seeds a stored location. Each test then opens
 * the check-in dialog, answers the OAuth screens with result intents and follows the venues screen
 * it launches. Sign-in needs two results in order: request code 200 returns the auth code, and 201
 * returns the token, which ends up in ExampleTokenStore; a stored token skips both. Network work
 * finishes off the main thread, so the tests wait through TestSupport.waitFor, which also runs the
 * main looper.
 */
package ait.com.locationfaker;

import static ait.com.locationfaker.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ait.com.foursquare.ExampleTokenStore;
import ait.com.foursquare.FoursquareManager;
import ait.com.foursquare.VenueData;
import ait.stubs.ReplacementServer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.foursquare.android.nativeoauth.FoursquareOAuth;
import com.sun.net.httpserver.HttpServer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FoursquareCheckInTest {

	/**
	 * Started from stubs/places.json on a free port; it records every check-in it receives, which
	 * getCheckins returns.
	 */
	ReplacementServer server;
	MainActivityEdit activity;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		// API_URL is static, so it is reset here for each test; one test repoints it at a server
		// of its own.
		FoursquareManager.API_URL = server.getBaseUrl() + "/v2";
		activity = Robolectric.buildActivity(MainActivityEdit.class).setup().get();
		// Seeds the lat/lng that a fake-location choice stores, before any check-in starts.
		activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putFloat("lat", 21.0287f)
				.putFloat("lng", 105.8524f).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void chooseFoursquare() {
		activity.findViewById(R.id.btnCheckIn).performClick();
		// The check-in button opens a chooser dialog; the Foursquare entry in it starts the flow.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_four_square).performClick();
	}

	/** Answers the sign-in screen started for the request code, as the stand-in's screen would. */
	private void answer(int requestCode, int resultCode, Intent data) {
		// Takes the next pending for-result start, so answers must come in the order the activity
		// issued the requests.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
	}

	private Intent venuesScreen() throws Exception {
		// Started activities hold the sign-in screens too; the venues screen comes last.
		final Intent[] next = new Intent[1];
		waitFor(() -> {
			Intent i = shadowOf(activity).getNextStartedActivity();
			// An intent with no component, or no intent at all, leaves next[0] unchanged, so the
			// wait ends at the first explicit intent.
			next[0] = i != null && i.getComponent() != null ? i : next[0];
			return next[0] != null;
		});
		assertEquals(ListVentureActivity.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	@SuppressWarnings("unchecked")
	@Test
	public void signsInListsNearbyVenuesAndChecksIn() throws Exception {
		chooseFoursquare();
		// The auth code answers request 200; the token request 201 only exists after that, and its
		// answer carries the access token.
		answer(200, Activity.RESULT_OK, new Intent().putExtra(FoursquareOAuth.EXTRA_CODE, "code-1"));
		answer(201, Activity.RESULT_OK, new Intent().putExtra(FoursquareOAuth.EXTRA_ACCESS_TOKEN, "token-1"));
		assertEquals("token-1", new ExampleTokenStore(activity).getToken());

		Intent list = venuesScreen();
		ArrayList<VenueData> venues = (ArrayList<VenueData>) list.getSerializableExtra("data");
		// The server's data yields four venues, and the first has id p1.
		assertEquals(4, venues.size());
		assertEquals("p1", venues.get(0).id);
		// The loading dialog must already be dismissed once the venues screen is launched.
		assertFalse(activity.mLoading.isShowing());

		// The captured intent is fed to a real ListVentureActivity so its list, adapter and clicks
		// can be exercised.
		ListVentureActivity screen = Robolectric.buildActivity(ListVentureActivity.class, list).setup().get();
		ListView rows = (ListView) screen.findViewById(R.id.lvList);
		// The row is built straight from the adapter, with a throwaway FrameLayout as its parent.
		View row = rows.getAdapter().getView(0, null, new FrameLayout(screen));
		ImageView photo = (ImageView) row.findViewById(R.id.imgVenue);
		// The served photo shows through the rounded displayer; a failed load shows the placeholder.
		waitFor(() -> photo.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
		// Tapping the row sends the check-in; the screen finishes only when the check-in succeeds.
		row.findViewById(R.id.ll_parent).performClick();
		waitFor(() -> screen.isFinishing());

		// The server records each check-in as provider:venue-id.
		assertEquals("[foursquare:p1]", server.getCheckins().toString());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(screen.getString(R.string.check_in_successful), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withAStoredTokenVenuesLoadAtOnceAndTheSearchFieldFiltersThem() throws Exception {
		new ExampleTokenStore(activity).setToken("token-2");
		chooseFoursquare();
		// With a token already stored, no sign-in screen is requested.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		ListVentureActivity screen = Robolectric.buildActivity(ListVentureActivity.class, venuesScreen()).setup().get();
		ListView rows = (ListView) screen.findViewById(R.id.lvList);
		((EditText) screen.findViewById(R.id.edtSearch)).setText("nhà");
		// The list filters as the text changes: this text matches one of the four venues, and
		// clearing it brings all four back.
		assertEquals(1, rows.getAdapter().getCount());
		((EditText) screen.findViewById(R.id.edtSearch)).setText("");
		assertEquals(4, rows.getAdapter().getCount());
	}

	@Test
	public void aVenueMissingItsDetailsEndsTheWaitWithAMessage() throws Exception {
		// A separate server answers every path with one venue that has only an id and a name.
		HttpServer bare = TestSupport.serve(exchange -> TestSupport.respond(exchange, 200,
				"{\"response\":{\"groups\":[{\"items\":[{\"venue\":{\"id\":\"v\",\"name\":\"Bare\"}}]}]}}".getBytes("UTF-8")));
		FoursquareManager.API_URL = TestSupport.baseUrl(bare) + "/v2";
		new ExampleTokenStore(activity).setToken("token-4");
		chooseFoursquare();
		// The toast is polled for because it is posted once the background fetch ends.
		waitFor(() -> activity.getString(R.string.no_places_fetched_).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.mLoading.isShowing());
		// Stopped with no delay; the shared server is still stopped in tearDown.
		bare.stop(0);
	}

	@Test
	public void aRefusedCheckInTellsTheUser() throws Exception {
		new ExampleTokenStore(activity).setToken("token-3");
		chooseFoursquare();
		Intent list = venuesScreen();
		ListVentureActivity screen = Robolectric.buildActivity(ListVentureActivity.class, list).setup().get();
		// The token is emptied after the list has loaded, and the tap's check-in is then expected
		// to fail: a fail toast, an open screen and no check-in on the server.
		new ExampleTokenStore(activity).setToken("");
		ListView rows = (ListView) screen.findViewById(R.id.lvList);
		rows.getAdapter().getView(0, null, new FrameLayout(screen)).findViewById(R.id.ll_parent).performClick();

		waitFor(() -> screen.getString(R.string.check_in_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		assertTrue(server.getCheckins().isEmpty());
	}

	@Test
	public void failedSignInsTellTheUserWhy() {
		// Each case pairs the error extra with the expected toast; null stands for a cancelled
		// screen, and an unknown code is shown in brackets inside the message.
		String[][] cases = { { null, activity.getString(R.string.foursquare_canceled) },
				{ "access_denied", activity.getString(R.string.foursquare_denied) },
				{ "server_error", "Foursquare sign-in error [server_error]" } };
		for (String[] c : cases) {
			chooseFoursquare();
			Intent data = c[0] == null ? null : new Intent().putExtra(FoursquareOAuth.EXTRA_ERROR, c[0]);
			// A cancel comes back as RESULT_CANCELED with no data; an error comes back as
			// RESULT_OK carrying EXTRA_ERROR.
			answer(200, c[0] == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			assertFalse(activity.mLoading.isShowing());
		}
		// No failed sign-in went on to request the token screen.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
