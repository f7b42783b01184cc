/*
 * Builds a Places text-search URL from a query, the sensor flag and the device's default language,
 * then runs it on a new AsyncPlacesTextQuery given the current callbacks. Call setQueryCallbacks
 * before searchText.
 */
package de.selrora.android.google.places;

import android.net.Uri;

import java.util.Locale;

public class GooglePlaces {

	private String responseFormat = "json";
	/**
	 * The "places.url" system property can replace this base, which must end in "/".
	 */
	private String apiBaseUrl = System.getProperty("places.url", "https://maps.googleapis.com/maps/api/place/");
	private String apiKey;
	private AsyncPlacesTextQuery.placesQueryCallbacks mQueryCallbacks;

	public GooglePlaces(String apiKey) {
		this.apiKey = apiKey;
	}

	public void searchText(String queryString, boolean sensor){
		AsyncPlacesTextQuery asyncPlacesTextQuery = new AsyncPlacesTextQuery(mQueryCallbacks);
		asyncPlacesTextQuery.execute(textSearchUrl(queryString, sensor));
	}

	private String textSearchUrl(String queryString, boolean sensor){
		queryString = parseQueryString(queryString);
		// With query "pizza in Berlin", sensor false and a German locale, this gives
		// ".../textsearch/json?key=...&query=pizza+in+Berlin&sensor=false&language=de".
		return apiBaseUrl + "textsearch/" + responseFormat + "?key=" + apiKey + "&query=" + queryString
						+ "&sensor=" + String.valueOf(sensor) +"&language=" + Locale.getDefault().getLanguage();
	}

	/**
	 * Spaces become "+", as in "pizza+in+Berlin", and other characters that a URL keeps for
	 * itself, such as "&", are percent-encoded. A null query throws here.
	 */
	private String parseQueryString(String queryString) {
		return Uri.encode(queryString, " ").replace( " ", "+" );
	}

	public AsyncPlacesTextQuery.placesQueryCallbacks getQueryCallbacks() {
		return mQueryCallbacks;
	}

	public void setQueryCallbacks(AsyncPlacesTextQuery.placesQueryCallbacks mQueryCallbacks) {
		this.mQueryCallbacks = mQueryCallbacks;
	}
}
