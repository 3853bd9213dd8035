/*
 * Holds a named place with a description and coordinates, and is serialized to JSON through the
 * JSonField keys on its fields. set fills every field, and the constructors and from build on it.
 * getBaseId, toString and equals give three different identities: the coordinate pair as text, the
 * folded name used for matching, and exact coordinate equality.
 */
package ait.com.locationfaker;

import android.annotation.SuppressLint;

import com.valvorix.nativeapplib.jsonparser.JSonField;
import com.google.android.gms.maps.model.LatLng;

public class LocationInfo extends SyncData {
	private static final long serialVersionUID = 3785170145846786117L;

	@JSonField(name = "name")
	public String name;

	@JSonField(name = "description")
	public String description;

	@JSonField(name = "latitude_position")
	public double latitude;

	@JSonField(name = "longtitude_position")
	public double longtitude;
	
	/**
	 * Stores the point's coordinates and both strings; nothing is checked, so a null name or
	 * description is kept as null.
	 */
	public void set(LatLng loc, String name, String description) {
		this.name = name;
		this.description = description;
		this.latitude = (float) loc.latitude;
		this.longtitude = (float) loc.longitude;
	}
	
	public LocationInfo() { }
	/**
	 * Builds the place through set with an empty description.
	 */
	public LocationInfo(String name, double lat, double lng) {
		set(new LatLng(lat, lng), name, "");
	}
	
	public static LocationInfo from(LatLng loc, String name, String description) {
		LocationInfo l = new LocationInfo();
		l.set(loc, name, description);
		return l;
	}

	@Override
	public String getBaseId() {
		// Joins the two coordinates with a comma, e.g. 10.5 and 106.25 give "10.5,106.25";
		// suggestion lists use this to skip a second entry at the same point.
		return this.latitude + "," + this.longtitude;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		// A null name gives ""; otherwise the name is lower-cased and passed through
		// Common.removeAccents, which is the text the suggestion filter matches against.
		return (this.name == null) ? "" : Common.removeAccents(this.name.toLowerCase());	
	}

	@Override
	public boolean equals(Object o) {
		// Places are equal only when both coordinates match exactly; name and description are
		// ignored.
		if(o instanceof LocationInfo) {
			LocationInfo object = (LocationInfo) o;
			if(object.latitude == this.latitude && object.longtitude == this.longtitude) {
				return true;
			} 
		} 
		return false;
	}
	
}
