/*
 * Builds forecast request URLs from a base URL, an API key and "latitude,longitude", and runs each
 * request as a new AsyncForeCastQuery. Each query is given the callback held at the moment it is
 * created, so setForeCastQueryCallback must be called before getForeCast. With coordinates 52.5
 * and 13.4 the URL ends in the key, a slash, then "52.5,13.4".
 */
package de.garnovik.rainforecast2.io.forecast;

import de.garnovik.rainforecast2.NamedLocation;

public class ForeCastClient {
    /**
     * Taken from the system property forecast.url when it is set, otherwise the default base; read
     * once per client.
     */
    private String apiBaseUrl = System.getProperty("forecast.url", "https://api.forecast.io/forecast/");
    private AsyncForeCastQuery.forecastQueryCallback mForeCastQueryCallback;
    private String apiKey;

    public ForeCastClient(String key) {
        this.apiKey = key;
    }

    public void getForeCast(NamedLocation location) {
        // A later setForeCastQueryCallback call does not change the callback of a query already
        // started.
        AsyncForeCastQuery forecastQuery = new AsyncForeCastQuery(mForeCastQueryCallback);
        forecastQuery.execute(queryUrl(location));
    }

    /* Builds the request URL: base URL, API key, then "latitude,longitude" */
    private String queryUrl(NamedLocation location) {
        StringBuilder sb = new StringBuilder();
        sb.append(apiBaseUrl);
        sb.append(apiKey);
        sb.append("/");
        sb.append(String.valueOf(location.getLatitude()));
        sb.append(",");
        sb.append(String.valueOf(location.getLongitude()));
        return sb.toString();
    }

    public AsyncForeCastQuery.forecastQueryCallback getForeCastQueryCallback() {
        return mForeCastQueryCallback;
    }

    public void setForeCastQueryCallback(AsyncForeCastQuery.forecastQueryCallback mForeCastQueryCallback) {
        this.mForeCastQueryCallback = mForeCastQueryCallback;
    }

    public void getForeCast(double lat, double lng) {
        AsyncForeCastQuery forecastQuery = new AsyncForeCastQuery(mForeCastQueryCallback);
        forecastQuery.execute(queryUrl(lat, lng));
    }

    private String queryUrl(double lat, double lng) {
        StringBuilder sb = new StringBuilder();
        sb.append(apiBaseUrl);
        sb.append(apiKey);
        sb.append("/");
        sb.append(lat);
        sb.append(",");
        sb.append(lng);
        return sb.toString();
    }
}
