/*
 * Opens the "places" SQLite database with one table of named places, their coordinates, hit count,
 * favorite, sync, city and uid values. COLUMNS lists the table's columns in creation order for
 * queries.
 */
package ait.com.locationfaker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class PlaceDBHelper extends SQLiteOpenHelper {
	public static final String[] COLUMNS = {
		"_id",
		"name",
		"latitude",
		"longtitude",
		"description",
		"hit_count",
		"is_favorite",
		"sync",
		"city_id",
		"uid"
	};

	public PlaceDBHelper(Context context, int version) {
		// The caller supplies the schema version; raising it triggers onUpgrade.
		super(context, "places", null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE places "
			+ "(\t\t_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "\t\tname TEXT NOT NULL, "
			+ "\t\tlatitude NUMERIC NOT NULL, "
			+ "\t\tlongtitude NUMERIC NOT NULL, "
			+ "\t\tdescription TEXT, "
			+ "\t\thit_count INTEGER, "
			+ "\t\tis_favorite INTEGER, "
			+ "\t\tsync INTEGER, "
			+ "\t\tcity_id INTEGER,\t\t"
			+ "uid TEXT);";

		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and recreates it empty, so every stored place is
		// lost.
		db.execSQL("DROP TABLE IF EXISTS places");
		this.onCreate(db);
	}
}
