/*
 * Drives the set-fake-location flow and its service under Robolectric. Each dialog test builds the
 * main screen, selects a place, taps a duration option and a button, then reads the stored prefs,
 * the started service and the scheduled alarm through shadows. The service tests seed lat/lng into
 * the same "prefs" file and start FakeLocationService directly. The last test hands the scheduled
 * alarm's intent to ScheduleReceiver by hand. The static FakeLocationService.mCancelled flag
 * outlives a single test, so tearDown sets it and destroys any service a test built.
 */
package ait.com.locationfaker;

import static ait.com.locationfaker.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FakeLocationTest {

	/**
	 * A new test instance is made per test, so these are fetched again each time; prefs is the
	 * "prefs" file the dialog writes lat, lng and the minutes into.
	 */
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	/**
	 * Only the service tests assign this; it stays null elsewhere, so tearDown skips destroy.
	 */
	ServiceController<FakeLocationService> service;

	@After
	public void tearDown() {
		// The flag is static, so it is set after every test, whether or not a service was built.
		FakeLocationService.mCancelled = true;
		if (service != null) {
			service.destroy();
		}
	}

	/** Picks a place and chooses the given option in the set-fake-location dialog, then OK. */
	private MainActivityEdit setFakeLocation(LocationInfo place, int option, int button) {
		// setup() takes the activity through create, start and resume, so its views exist before
		// they are looked up.
		MainActivityEdit activity = Robolectric.buildActivity(MainActivityEdit.class).setup().get();
		((LocationPicker) activity.findViewById(R.id.locationPicker)).setSelectedLocation(place, false);
		activity.findViewById(R.id.btnSetFake).performClick();
		// The click only queues the fragment commit; executing pending transactions makes the
		// dialog findable by its tag right away.
		activity.getFragmentManager().executePendingTransactions();
		DialogSetFakeLocation fragment = (DialogSetFakeLocation) activity.getFragmentManager()
				.findFragmentByTag("set_fake_location");
		assertEquals(R.style.Dialog_No_Border, fragment.getTheme());
		View dialog = fragment.getView();
		// option and button are view ids inside the dialog, such as R.id.tv30min and R.id.btnOK.
		dialog.findViewById(option).performClick();
		dialog.findViewById(button).performClick();
		return activity;
	}

	@Test
	public void okStoresThePlaceStartsTheServiceAndSetsTheClearingAlarm() {
		// Taken before the click so the alarm time is bounded on both sides: for 30 minutes it
		// must fall between before + 1,800,000 ms and the current time + 1,800,000 ms.
		long before = System.currentTimeMillis();
		setFakeLocation(new LocationInfo("Lake", 21.0287, 105.8524), R.id.tv30min, R.id.btnOK);

		// The coordinates are stored as floats, so float literals are compared with zero
		// tolerance.
		assertEquals(21.0287f, prefs.getFloat("lat", 0), 0);
		assertEquals(105.8524f, prefs.getFloat("lng", 0), 0);
		assertEquals(30, prefs.getInt(DialogSetFakeLocation.MINUTE_FAKE, 0));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(FakeLocationService.class.getName(), started.getComponent().getClassName());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertTrue(alarm.triggerAtTime >= before + 30 * 60000L && alarm.triggerAtTime <= System.currentTimeMillis() + 30 * 60000L);
		// The alarm's PendingIntent is aimed at ScheduleReceiver, which clears everything when it
		// fires.
		assertEquals(ScheduleReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void unlimitedSetsNoAlarmAndReplacesAnEarlierOne() {
		setFakeLocation(new LocationInfo("Lake", 21.0287, 105.8524), R.id.tv10min, R.id.btnOK);
		// The 10-minute choice leaves one pending alarm; choosing unlimited afterwards must cancel
		// it, not merely schedule nothing new.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		setFakeLocation(new LocationInfo("Lake", 21.0287, 105.8524), R.id.tvUnlimitted, R.id.btnOK);

		// Unlimited is stored as 1000 minutes.
		assertEquals(1000, prefs.getInt(DialogSetFakeLocation.MINUTE_FAKE, 0));
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void withoutASelectedPlaceOrOnCancelNothingIsSet() {
		// With no place selected, OK only shows a toast; the Cancel tap with a place must also
		// store nothing, so the three absence checks cover both cases.
		setFakeLocation(null, R.id.tv20min, R.id.btnOK);
		assertEquals(app.getString(R.string.no_place_selected), ShadowToast.getTextOfLatestToast());
		setFakeLocation(new LocationInfo("Lake", 21.0287, 105.8524), R.id.tv20min, R.id.btnCancel);

		assertFalse(prefs.contains("lat"));
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void serviceFeedsTheStoredLocationInTheForeground() throws Exception {
		// commit() writes synchronously, so the values are in place before the service starts.
		prefs.edit().putFloat("lat", 21.0287f).putFloat("lng", 105.8524f).commit();
		service = Robolectric.buildService(FakeLocationService.class).create().startCommand(0, 1);

		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertNotNull(notification);
		assertEquals(MainActivityEdit.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// settle() runs the looper for about half a second (25 rounds of 20 ms), giving a
		// background stop time to happen before the check that it did not.
		TestSupport.settle();
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void serviceStopsItselfWithoutAStoredLocation() throws Exception {
		service = Robolectric.buildService(FakeLocationService.class).create().startCommand(0, 1);
		// waitFor polls for up to ten seconds, so a stop that is posted back from another thread
		// is still seen.
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void serviceStopsItselfWhenMockLocationsAreNotAllowed() throws Exception {
		prefs.edit().putFloat("lat", 21.0287f).putFloat("lng", 105.8524f).commit();
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// Erroring the mock-location op for this uid and package makes the helper report mock
		// locations as disabled, as the next assertion confirms.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		assertFalse(LocationHelper.isMockLocationEnabled(app));
		service = Robolectric.buildService(FakeLocationService.class).create().startCommand(0, 1);
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void correctCompletesALocationForTheTestProvider() {
		// A freshly built Location has no accuracy, a time of 0 and no elapsed-realtime stamp;
		// correct must fill in all three.
		Location loc = LocationHelper.correct(new Location(LocationManager.GPS_PROVIDER));
		assertTrue(loc.hasAccuracy() && loc.getTime() > 0 && loc.getElapsedRealtimeNanos() > 0);
	}

	@Test
	public void whenTheTimeIsUpTheReceiverClearsEverything() {
		setFakeLocation(new LocationInfo("Lake", 21.0287, 105.8524), R.id.tv10min, R.id.btnOK);
		// The saved intent inside the scheduled PendingIntent is what the alarm would deliver, so
		// passing it to onReceive plays the alarm firing.
		Intent fire = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		new ScheduleReceiver().onReceive(app, fire);

		assertFalse(prefs.contains("lat"));
		assertTrue(FakeLocationService.mCancelled);
		assertEquals(FakeLocationService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The clearing broadcast is the first one this test sends, hence index 0.
		assertEquals("ait.com.locationfaker.actions.FAKE_LOC_CLEARED",
				shadowOf(app).getBroadcastIntents().get(0).getAction());
	}
}
