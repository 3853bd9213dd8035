/*
 * Wraps the private "alotaxi" SharedPreferences file with typed getters and setters for the
 * selected city's id and region and for a map padding value. Each setter writes with commit, which
 * returns only once the value is stored, and each getter returns 0 for a key that was never set.
 */
package ait.com.locationfaker;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
	
	public static final String DEFAULT_LANGUAGE_ID = "vi-vn";
	
	SharedPreferences mPrefs;
	Context mContext;
	
	public Prefs(Context context) {
		mPrefs = context.getSharedPreferences("alotaxi", Context.MODE_PRIVATE);
		mContext = context;
	}

	/**
	 * Returns {radius, latitude, longitude} in that order, each 0 until setSelectedCityRegion has
	 * stored a value.
	 */
	public float[] getSelectedCityRegion() {
		float[] ret = new float[] {
				mPrefs.getFloat("selected_city_radius", 0f),
				mPrefs.getFloat("selected_city_lat", 0),
				mPrefs.getFloat("selected_city_long", 0)
		};
		return ret;
	}
	
	/**
	 * Latitude and longitude are narrowed to float, which keeps about seven significant digits,
	 * e.g. 10.776543210 comes back as about 10.776543.
	 */
	public void setSelectedCityRegion(float radius, double latitude, double longtitude) {
		mPrefs.edit().putFloat("selected_city_radius", radius).putFloat("selected_city_lat", (float) latitude).putFloat("selected_city_long", (float) longtitude).commit();
	}
		
	public int getSelectedCityId() {
		return mPrefs.getInt("selected_city_id", 0);
	}
	
	public void setSelectedCityId(int id) {
		mPrefs.edit().putInt("selected_city_id", id).commit();
	}

    public int getPaddingMap() {
        return mPrefs.getInt("padding_map", 0);
    }
    public void setPaddingMap(int id) {
        mPrefs.edit().putInt("padding_map", id).commit();
    }
}
