/*
 * Drives MainActivityEdit's Facebook check-in end to end under Robolectric, against a
 * ReplacementServer that Request.GRAPH_BASE_URL points the Facebook SDK at. Each test stores a
 * fake location, taps Facebook in the check-in dialog, and answers the login screens through the
 * shadow activity. The first login leads to the places fetch and dialog; tapping a place asks for
 * the publish permission before the post. The tests watch the activity's mPlacesDialog and
 * mLoading fields and the latest toast.
 */
package ait.com.locationfaker;

import static ait.com.locationfaker.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ait.stubs.ReplacementServer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.telmefen.fbtutorial.FacebookShareNew;
import org.telmefen.fbtutorial.LoadingDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookCheckInTest {

	ReplacementServer server;
	MainActivityEdit activity;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		// Set before the activity is built, so every Graph request in the test goes to the local
		// server.
		Request.GRAPH_BASE_URL = server.getBaseUrl();
		// Clears any session left by an earlier test, so each test begins with a login.
		Session.setActiveSession(null);
		activity = Robolectric.buildActivity(MainActivityEdit.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Stores the fake location and chooses Facebook in the check-in dialog. */
	private void checkInAt(float lat, float lng) {
		activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putFloat("lat", lat).putFloat("lng", lng)
				.commit();
		// "lat" and "lng" must be in "prefs" before the tap, or onCLick stops at the no-location
		// toast.
		activity.findViewById(R.id.btnCheckIn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_facebook).performClick();
	}

	/** Answers the login screen the session started, as the stand-in's login screen would. */
	private void answerLogin(int requestCode, int resultCode) {
		// Takes the next activity started for a result, checks that it is the session's login with
		// the expected request code, then feeds the result back to onActivityResult.
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Session.ACTION_LOGIN, login.intent.getAction());
		assertEquals(requestCode, login.requestCode);
		shadowOf(activity).receiveResult(login.intent, resultCode, new Intent());
	}

	private ListView placesList() {
		return (ListView) activity.mPlacesDialog.findViewById(R.id.lvList);
	}

	private void tapFirstPlace() {
		// Builds the view for row 0 and clicks its item view, which runs the adapter's click
		// callback.
		placesList().getAdapter().getView(0, null, new FrameLayout(activity)).findViewById(R.id.id_list_item)
				.performClick();
	}

	@Test
	public void checksInAtAPlaceNearTheFakeLocation() throws Exception {
		checkInAt(21.0287f, 105.8524f);
		answerLogin(FacebookShareNew.FACEBOOK_REQUEST_CODE, Activity.RESULT_OK);
		waitFor(() -> activity.mPlacesDialog != null && activity.mPlacesDialog.isShowing());
		// The server's answer for these coordinates holds one place.
		assertEquals(1, placesList().getAdapter().getCount());

		tapFirstPlace();
		final LoadingDialog loading = activity.mLoading;
		assertTrue(loading.isShowing());
		// Tapping a place triggers the publish-permission login; the post runs and the loading
		// dialog closes only after that is answered.
		answerLogin(FacebookShareNew.FACEBOOK_REQUEST_PERMISSION_CODE, Activity.RESULT_OK);
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		waitFor(() -> !loading.isShowing());

		assertEquals("[facebook:p1]", server.getCheckins().toString());
		assertEquals(activity.getString(R.string.check_in_successful), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.mPlacesDialog.isShowing());
		// No second loading dialog was made, because the later successful onLogin did not fetch
		// places again.
		assertTrue(activity.mLoading == loading);
	}

	@Test
	public void searchFieldFiltersThePlaces() throws Exception {
		checkInAt(35.6593f, 139.7005f);
		answerLogin(FacebookShareNew.FACEBOOK_REQUEST_CODE, Activity.RESULT_OK);
		waitFor(() -> activity.mPlacesDialog != null);
		// Two places here; "HACHI" keeps one, and clearing the field brings both back.
		assertEquals(2, placesList().getAdapter().getCount());

		EditText search = (EditText) activity.mPlacesDialog.findViewById(R.id.edtSearch);
		search.setText("HACHI");
		assertEquals(1, placesList().getAdapter().getCount());
		search.setText("");
		assertEquals(2, placesList().getAdapter().getCount());
	}

	@Test
	public void cancelledLoginFetchesNothing() throws Exception {
		checkInAt(21.0287f, 105.8524f);
		answerLogin(FacebookShareNew.FACEBOOK_REQUEST_CODE, Activity.RESULT_CANCELED);
		// Lets pending work finish so the asserts see the end state.
		TestSupport.settle();

		assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());
		// A failed login creates neither dialog, so both fields stay null.
		assertNull(activity.mLoading);
		assertNull(activity.mPlacesDialog);
	}

	@Test
	public void noPlacesNearTellsTheUser() throws Exception {
		// At (0, 0) the server returns no places, so the activity shows a toast and builds no
		// places dialog.
		checkInAt(0f, 0f);
		answerLogin(FacebookShareNew.FACEBOOK_REQUEST_CODE, Activity.RESULT_OK);
		waitFor(() -> activity.getString(R.string.no_places_fetched_).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.mLoading.isShowing());
		assertNull(activity.mPlacesDialog);
	}

	@Test
	public void failedPostTellsTheUser() throws Exception {
		checkInAt(21.0287f, 105.8524f);
		answerLogin(FacebookShareNew.FACEBOOK_REQUEST_CODE, Activity.RESULT_OK);
		waitFor(() -> activity.mPlacesDialog != null);
		// Pointing Graph at a closed URL after the fetch makes only the post fail.
		Request.GRAPH_BASE_URL = TestSupport.closedUrl();
		tapFirstPlace();
		answerLogin(FacebookShareNew.FACEBOOK_REQUEST_PERMISSION_CODE, Activity.RESULT_OK);

		waitFor(() -> activity.getString(R.string.check_in_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.mLoading.isShowing());
		assertTrue(server.getCheckins().isEmpty());
	}

	@Test
	public void withoutAFakeLocationNothingStarts() {
		// No "lat" is stored, so the tap stops at the toast and no login screen starts.
		activity.findViewById(R.id.btnCheckIn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_facebook).performClick();

		assertEquals(activity.getString(R.string.no_fake_location), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void loginTestScreenLogsInAndPrintsTheResult() {
		// A separate login screen: its test button starts a login, and a RESULT_OK answer opens
		// the session and writes the result to the "test" log tag.
		ait.test.MainActivity screen = Robolectric.buildActivity(ait.test.MainActivity.class).setup().get();
		screen.findViewById(R.id.btnTest).performClick();
		ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK, new Intent());

		assertTrue(Session.getActiveSession().isOpened());
		assertEquals("result  true ", ShadowLog.getLogsForTag("test").get(ShadowLog.getLogsForTag("test").size() - 1).msg);
	}
}
