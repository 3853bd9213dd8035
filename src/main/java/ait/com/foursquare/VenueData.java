/*
 * Plain serializable record of one venue (id, name, type, coordinates, address, photo URL), read
 * directly through its public fields.
 */
package ait.com.foursquare;

import java.io.Serializable;

public class VenueData implements Serializable
{
	
	private static final long serialVersionUID = -1238652420241827744L;
	public String id;
	public String name;
	public String type;
	public double lat;
	public double lon;
	public String address;
	public String photoUrl;
}
