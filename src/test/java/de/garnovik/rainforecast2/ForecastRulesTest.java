/*
 * Tests the forecast rules without the UI. JSON is built by hand with times relative to now,
 * parsed by Gson into ForeCast and handed to a NamedLocation through queryComplete. The assertions
 * then check which data point counts as the next rain and how ForeCast and NamedLocation word it.
 * Other tests check weather words from a real query, wind units under a German locale, and how
 * ForeCastClient reports a forecast, a refused key and a stopped server through its two callback
 * methods.
 */
package de.garnovik.rainforecast2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import de.garnovik.rainforecast2.io.forecast.AsyncForeCastQuery;
import de.garnovik.rainforecast2.io.forecast.ForeCast;
import de.garnovik.rainforecast2.io.forecast.ForeCastClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

public class ForecastRulesTest extends AppTestBase {

    /**
     * time is the current Unix second plus inSeconds, so a negative value puts the point in the
     * past; e.g. 3600 gives a point one hour ahead.
     */
    private static String point(String icon, long inSeconds, double intensity, double probability) {
        return "{\"icon\":\"" + icon + "\",\"time\":" + (System.currentTimeMillis() / 1000 + inSeconds)
                + ",\"precipIntensity\":" + intensity + ",\"precipProbability\":" + probability + "}";
    }

    /**
     * current becomes the "currently" object, and the hourly points go in order under "hourly" ->
     * "data".
     */
    private static ForeCast forecast(String current, String... hourly) {
        return new Gson().fromJson("{\"currently\":" + current + ",\"hourly\":{\"data\":["
                + String.join(",", hourly) + "]}}", ForeCast.class);
    }

    private static NamedLocation placeWith(ForeCast forecast) {
        // This five-argument constructor is used here. The four-argument one used in
        // weatherWordsComeFromTheCurrentIcon ends with a forecast being fetched, which is why that
        // test waits on getForeCast.
        NamedLocation place = new NamedLocation("Here", "1", "2", "test", RuntimeEnvironment.getApplication());
        // Hands the forecast over as a finished query would, so no network is involved.
        place.queryComplete(new ArrayList<>(Collections.singletonList(forecast)));
        return place;
    }

    @Test
    public void nextRainSkipsPastPointsAndPrefersTheCurrentOne() {
        ForeCast now = forecast(point("snow", 0, 0.2, 0.7), point("rain", 3600, 0.5, 0.9));
        // The current point, with probability 0.7 and intensity 0.2, counts as rain now even
        // though a stronger point follows an hour later.
        assertEquals("Now", now.timeToNextRain());
        NamedLocation place = placeWith(now);
        // The place reports probability 1.0, not the 0.7 in the data, when the rain is now.
        assertEquals(1.0, place.getPrecipProbability(), 0);
        assertEquals(0.2, place.getprecipIntensity(), 0);
        // The "snow" icon of the current point makes the rain-or-snow word "snow".
        assertEquals("snow", place.getrainorsnow());

        // The past point at -3600 with probability 1 is skipped, so the next rain is the later
        // point with intensity 0.05 and probability 0.4.
        ForeCast later = forecast(point("clear-day", 0, 0, 0), point("rain", -3600, 0.9, 1),
                point("rain", 7200 + 60, 0.05, 0.4));
        assertEquals(0.05, later.nextRain().getprecipIntensity(), 0);
        // 7260 seconds ahead reads as "In 2 hours"; the extra minute does not make it 3.
        assertEquals("In 2 hours", later.timeToNextRain());
        place = placeWith(later);
        assertEquals(0.4, place.getPrecipProbability(), 0);
        assertEquals("rain", place.getrainorsnow());

        // The later "sleet" point, with intensity 0.1 and probability 0.5, is not taken as rain,
        // so nextRain is null.
        ForeCast dry = forecast(point("cloudy", 0, 0, 0), point("sleet", 3600, 0.1, 0.5));
        assertNull(dry.nextRain());
        assertEquals("No Rain predicted.", dry.timeToNextRain());
        // The two classes word the same case differently: only ForeCast uses a capital R and a
        // full stop.
        assertEquals("No rain predicted", placeWith(dry).timeToNextRain());
        // A ForeCast with no data at all gives "No Data".
        assertEquals("No Data", new ForeCast().timeToNextRain());
    }

    @Test
    public void weatherWordsComeFromTheCurrentIcon() throws Exception {
        NamedLocation hamburg = new NamedLocation("Hamburg", "53.5", "10.0", RuntimeEnvironment.getApplication());
        // Waits until the reply from StandInServer has been applied to the place.
        waitFor(() -> hamburg.getForeCast() != null);
        assertEquals("Rain", hamburg.getCurrentForecast());
        // The hyphenated icon partly-cloudy-day becomes "Partly cloudy".
        assertEquals("Partly cloudy", placeWith(forecast(point("partly-cloudy-day", 0, 0, 0))).getCurrentForecast());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void outsideTheUsWindIsShownInKilometresPerHour() {
        // A bare current point with windSpeed 10 and nothing else.
        ForeCast.DataPoint now = forecast("{\"windSpeed\":10}").getCurrent();
        // 10 mph times 1.609344 km per mile is 16.09344. The expected value goes through the same
        // formatter, so the German decimal comma matches.
        assertEquals(HelperFormats.speedFormat.format(16.09344), now.getLocalizedWindSpeedString());
    }

    @Test
    public void forecastClientReportsRepliesAndFailures() throws Exception {
        ArrayList<Object> replies = new ArrayList<>();
        AsyncForeCastQuery.forecastQueryCallback callback = new AsyncForeCastQuery.forecastQueryCallback() {
            public void queryComplete(ArrayList<ForeCast> result) {
                // Replies and failure reasons share one list, so its size counts the callbacks in
                // the order they arrive.
                replies.add(result.get(0));
            }

            public void queryFailed(String reason) {
                replies.add(reason);
            }
        };
        ForeCastClient client = new ForeCastClient("key");
        client.setForeCastQueryCallback(callback);
        client.getForeCast(48.1, 11.6);
        waitFor(() -> replies.size() == 1);
        assertEquals("cloudy", ((ForeCast) replies.get(0)).getCurrent().getIcon());
        assertEquals(4, ((ForeCast) replies.get(0)).getAllDataPoints().size());

        ForeCastClient noKey = new ForeCastClient(""); // refused: the reply is no forecast
        noKey.setForeCastQueryCallback(callback);
        noKey.getForeCast(48.1, 11.6);
        waitFor(() -> replies.size() == 2);
        // The refused request ends in queryFailed, which stores a String.
        assertTrue(replies.get(1) instanceof String);

        // With the server stopped, the same client gets a connection error whose reason contains
        // "refused".
        server.stop();
        client.getForeCast(48.1, 11.6);
        waitFor(() -> replies.size() == 3);
        assertTrue(((String) replies.get(2)).contains("refused"));
    }
}
