/*
 * Stores saved places in the SQLite "places" table through PlaceDBHelper, and looks them up by
 * city or by exact latitude and longitude. Each public method opens its own database handle, does
 * its one query or change, and closes the cursor and database in a finally block, so no connection
 * is held between calls. Rows become FavoriteLocation objects through fetchCursor. addPlace takes
 * the city id from Prefs, and hit either raises the hit count of a row at the same coordinates or
 * hands the place to addPlace.
 */
package ait.com.locationfaker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvorix.nativeapplib.data.BaseDataArrayList;

public class PlacesProvider {

    public static final int HIT_COUNT_IS_FAVORITE = 4;

    /**
     * Created with version 1; every method takes a fresh readable or writable database from it and
     * closes that database before returning.
     */
    PlaceDBHelper mHelper;
    /**
     * Kept only so addPlace can build a Prefs and read the selected city.
     */
    Context mContext;

    public PlacesProvider(Context context) {
        mHelper = new PlaceDBHelper(context, 1);
        mContext = context;
    }

    /**
     * Returns every row whose city_id equals cityId, in cursor order. No match gives an empty
     * list; an exception while reading is printed, and the rows read up to that point are
     * returned.
     */
    public BaseDataArrayList<LocationInfo> getPlaces(int cityId) {
        BaseDataArrayList<LocationInfo> ret = new BaseDataArrayList<>();
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM places WHERE city_id=" + cityId, null);
        try {
            // moveToFirst is false on an empty result, which skips the do-while; otherwise the
            // loop would read a row that does not exist.
            if (c.moveToFirst()) {
                do {
                    ret.add(fetchCursor(c));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
            db.close();
        }
        return ret;
    }

    /**
     * The cursor must already sit on a row and include the name, latitude, longtitude and
     * description columns. Columns are looked up by name, so the key "longtitude" must match the
     * table's column exactly.
     */
    private FavoriteLocation fetchCursor(Cursor c) {
        String name = c.getString(c.getColumnIndex("name"));
        double lat = c.getDouble(c.getColumnIndex("latitude"));
        double lng = c.getDouble(c.getColumnIndex("longtitude"));
        String desc = c.getString(c.getColumnIndex("description"));
        FavoriteLocation location = new FavoriteLocation(name, lat, lng);
        location.description = desc;
        return location;
    }

    /**
     * Inserts data as a new row unless some row already has the same latitude and longitude, then
     * reads the new row back by its _id. Returns null for a duplicate or on any exception, and
     * otherwise the stored place as a FavoriteLocation. The row gets the city selected in Prefs, a
     * hit_count of 1 and a fixed uid value.
     */
    public LocationInfo addPlace(LocationInfo data) {
        FavoriteLocation location = null;
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Coordinates are matched by exact equality on their double text in any city, so 10.5 and
        // 10.50000001 count as different places.
        String sql = "SELECT _id FROM places WHERE latitude=" + data.latitude + " AND longtitude=" + data.longtitude;
        Cursor c = db.rawQuery(sql, null);
        try {
            // Only the row count matters here; the cursor is never moved.
            boolean existed = c.getCount() > 0 ? true : false;
            if (existed) {
                // Item already existed
                return null;
            } else {
                // getSelectedCityId gives 0 when no city was ever stored.
                int cityId = new Prefs(mContext).getSelectedCityId();
                ContentValues insertValues = new ContentValues();
                insertValues.put("name", data.name);
                insertValues.put("description", data.description);
                insertValues.put("latitude", data.latitude);
                insertValues.put("longtitude", data.longtitude);
                insertValues.put("city_id", cityId);
                insertValues.put("uid", "1234567890");
                insertValues.put("hit_count", 1);
                // insert returns -1 when the row could not be added. The re-query then finds
                // nothing, reading the empty cursor throws, and the catch returns null.
                long insertId = db.insert("places", null, insertValues);
                // Re-fetch data
                Cursor cursor = db.query("places", PlaceDBHelper.COLUMNS, "_id = " + insertId, null,
                        null, null, null);
                try {
                    // Reading the row back returns what the database actually stored, not the
                    // caller's object.
                    cursor.moveToFirst();
                    location = fetchCursor(cursor);
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The finally still closes the cursor and database after this early return, and after
            // the duplicate return above.
            return null;
        } finally {
            c.close();
            db.close();
        }

        return location;
    }

    /**
     * The id goes in as a bound argument. An unknown id deletes nothing and raises no error.
     */
    public void removePlace(int placeId) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        try {
            db.delete("places", "_id = ?", new String[] { String.valueOf(placeId) });
        } finally {
            db.close();
        }
    }

    public void favorite(int placeId) {
        setFavorite(placeId, 1);
    }

    public void unfavorite(int placeId) {
        setFavorite(placeId, 0);
    }

    /**
     * Writes 1 (favorite) or 0 into is_favorite for the row with placeId. No matching row means
     * nothing changes.
     */
    private void setFavorite(int placeId, int isFavorite) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("is_favorite", isFavorite);
            db.update("places", values, "_id = ?", new String[] { String.valueOf(placeId) });
        } finally {
            db.close();
        }
    }

    /**
     * Update location's hit count, or add new place
     */
    public void hit(LocationInfo data) {
        // Looks the place up by exact coordinates. A match raises the first matching row's
        // hit_count by one, e.g. 3 becomes 4, and no match inserts the place through addPlace with
        // hit_count 1. Exceptions are printed and swallowed.
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String sql = "SELECT _id,hit_count FROM places WHERE latitude=" + data.latitude
                + " AND longtitude=" + data.longtitude;
        Cursor c = db.rawQuery(sql, null);
        try {
            boolean existed = c.getCount() > 0 ? true : false;
            if (existed) {
                // Update existed item
                c.moveToFirst(); // Don't forget this
                int id = c.getInt(c.getColumnIndex("_id"));
                // Increase place hit count
                int hitCount = c.getInt(c.getColumnIndex("hit_count")) + 1;
                ContentValues updateValues = new ContentValues();
                updateValues.put("hit_count", hitCount);
                db.update("places", updateValues, "_id = " + id, null);
            } else {
                // addPlace runs its own duplicate check and insert on its own handle; its return
                // value, null when nothing was inserted, is discarded here.
                addPlace(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
            db.close();
        }
    }

    /**
     * Check if a locationinfo has been already saved to database
     * @param data locationInfo
     */
    public boolean checkExistLocation(LocationInfo data) {
        // Starts false, so an exception during the lookup reports the location as not saved.
        boolean existed = false;
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String sql = "SELECT _id,hit_count FROM places WHERE latitude=" + data.latitude
                + " AND longtitude=" + data.longtitude;
        Cursor c = db.rawQuery(sql, null);
        try {
            // True when at least one row has exactly these coordinates; the city is not
            // considered.
            if (c.getCount() > 0) existed = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
            db.close();
        }
        return existed;
    }
}
