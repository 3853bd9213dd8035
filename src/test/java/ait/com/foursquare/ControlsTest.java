/*
 * Robolectric tests of two list controls. The first checks that CustomListView intercepts only
 * mostly vertical drags. The second checks that LocationTwitterAdapter binds a venue's address
 * into its row and reports the tapped venue's name and id.
 */
package ait.com.foursquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ait.com.locationfaker.R;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sothree.slidinguppanel.CustomListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sends a down at (100, 100), then a move by (dx, dy) 10 ms later, and returns whether the
	 * move was intercepted; the result of the down is ignored.
	 */
	private boolean intercepts(CustomListView list, float dx, float dy) {
		list.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		return list.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
	}

	@Test
	public void closedPanelListInterceptsMostlyVerticalScrollsOnly() {
		CustomListView list = new CustomListView(app);
		// A drag of 10 right and 80 down is mostly vertical, so it is taken.
		assertTrue(intercepts(list, 10, 80));
		// A new list is used so that no touch state from the first drag carries over.
		assertFalse(intercepts(new CustomListView(app), 80, 10));
	}

	@Test
	public void twitterAdapterListsVenuesAndReportsTheTappedOne() {
		FoursquareManager.Venues venue = new FoursquareManager.Venues();
		venue.id = "p1";
		venue.name = "Lake";
		venue.location = new FoursquareManager.Location();
		venue.location.address = "Main St";
		LocationTwitterAdapter adapter = new LocationTwitterAdapter(app, new ArrayList<>(Arrays.asList(venue)));
		final String[] tapped = new String[1];
		// The callback records "name/id", so a tap on row 0 should give "Lake/p1".
		adapter.setmClickItem((name, id) -> tapped[0] = name + "/" + id);

		View row = adapter.getView(0, null, new FrameLayout(app));
		assertEquals("Main St", ((TextView) row.findViewById(R.id.txt_addr)).getText().toString());
		row.findViewById(R.id.id_list_item).performClick();
		assertEquals("Lake/p1", tapped[0]);
	}
}
