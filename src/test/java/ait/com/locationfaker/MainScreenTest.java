package ait.com.locationfaker;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void launcherStartsWithItsViews() {
		MainActivityEdit activity = Robolectric.buildActivity(MainActivityEdit.class).setup().get();
		assertNotNull(activity.findViewById(R.id.txtLocation));
	}
}
