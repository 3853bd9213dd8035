package org.telmefen.fbtutorial;

/**
 * A place of the Graph "data" array, as Gson reads it.
 */
public class ElementData {
	private String id;
	private String name;
	private Location location;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Location getLocation() {
		return location;
	}

	public static class Location {
		private String street;
		private String city;
		private String state;

		public String getStreet() {
			return street;
		}

		public String getCity() {
			return city;
		}

		public String getState() {
			return state;
		}
	}
}
