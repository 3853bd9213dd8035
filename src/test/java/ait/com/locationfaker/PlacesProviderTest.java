/*
 * Checks PlacesProvider's writes directly in SQLite. row() opens the places table through
 * PlaceDBHelper and reads a row's id, hit count and favourite flag by name, so each assertion sees
 * the stored data rather than the provider's own reads.
 */
package ait.com.locationfaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlacesProviderTest {

	PlacesProvider provider = new PlacesProvider(RuntimeEnvironment.getApplication());

	private int[] row(String name) {
		SQLiteDatabase db = new PlaceDBHelper(RuntimeEnvironment.getApplication(), 1).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT _id, hit_count, is_favorite FROM places WHERE name = ?", new String[] { name });
		try {
			// Returns null when no row has that name; otherwise the array holds id, hit_count and
			// is_favorite, in that order.
			return c.moveToFirst() ? new int[] { c.getInt(0), c.getInt(1), c.getInt(2) } : null;
		} finally {
			c.close();
			db.close();
		}
	}

	@Test
	public void addStoresAPlaceOnceAndHitRaisesItsCountOrAddsIt() {
		assertNotNull(provider.addPlace(new LocationInfo("Lake", 21.0287, 105.8524)));
		// The same coordinates under another name count as the same place: addPlace returns null
		// and no row is added.
		assertNull(provider.addPlace(new LocationInfo("Lake again", 21.0287, 105.8524)));
		assertEquals(1, provider.getPlaces(0).size());
		assertEquals(1, row("Lake")[1]);

		provider.hit(new LocationInfo("Lake", 21.0287, 105.8524));
		assertEquals(2, row("Lake")[1]);

		// Hitting a place that is not stored inserts it with a count of 1.
		provider.hit(new LocationInfo("Theater", 21.0245, 105.8575));
		assertEquals(1, row("Theater")[1]);
		assertEquals(2, provider.getPlaces(0).size());
	}

	@Test
	public void favouriteUnfavouriteAndRemoveChangeTheRow() {
		provider.addPlace(new LocationInfo("Lake", 21.0287, 105.8524));
		provider.addPlace(new LocationInfo("Theater", 21.0245, 105.8575));
		int id = row("Lake")[0];

		provider.favorite(id);
		assertEquals(1, row("Lake")[2]);
		assertEquals(0, row("Theater")[2]);
		provider.unfavorite(id);
		assertEquals(0, row("Lake")[2]);

		provider.removePlace(id);
		assertNull(row("Lake"));
		assertNotNull(row("Theater"));
	}
}
