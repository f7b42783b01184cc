/*
 * Gson fills these classes by field name from the reply JSON. Each entry of results carries
 * formatted_address, types and geometry.location with lat and lng. Field names must match the JSON
 * keys exactly, because a renamed field is simply left null.
 */
package de.selrora.android.google.places;

import java.util.ArrayList;

/** Object representation of a reply of the Places text search
 */
public class PlacesSearchResult {
	private String status;
	private ArrayList<ResultLocation> results;

	public String getStatus() {
		return status;
	}

	public ArrayList<ResultLocation> getResults() {
		return results;
	}

	public static class ResultLocation {
		private String formatted_address;
		private Geometry geometry;
		private ArrayList<String> types;

		public String getAddress() {
			return formatted_address;
		}

		public Geometry getGeometry() {
			return geometry;
		}

		public ArrayList<String> getTypes() {
			return types;
		}
	}

	public static class Geometry {
		private Location location;

		public Location getLocation() {
			return location;
		}
	}

	public static class Location {
		/**
		 * These stay 0.0 when a key is absent, so a missing coordinate reads the same as a real
		 * zero.
		 */
		public double lat, lng;
	}
}
