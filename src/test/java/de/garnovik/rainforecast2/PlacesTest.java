/*
 * Runs the place search as a user would and checks what follows. A single city is saved at once,
 * several cities open AlternativesSelectorDialog and the tapped one is saved, and a search without
 * a city shows a toast and saves nothing. The tests also check that tapping a saved place shows
 * its forecast on page 0, that a long press removes it, and that saved places are read back from
 * the preferences after a restart.
 */
package de.garnovik.rainforecast2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PlacesTest extends AppTestBase {

    private MainActivity activity;
    private ListView list;

    private String savedName(int position) {
        // The list rows are the NamedLocation objects held in MainActivity's list.
        return ((NamedLocation) list.getItemAtPosition(position)).getName();
    }

    @Test
    public void searchWithOneCityAddsIt() throws Exception {
        activity = startApp();
        list = search(activity, "Berlin"); // the city and a station: only the city passes
        waitFor(() -> list.getCount() == 1);
        assertEquals("Berlin, Germany", savedName(0));
        search(activity, "Trinidad & Tobago"); // the whole text is sent: not "Trinidad, Cuba" too
        waitFor(() -> list.getCount() == 2);
        // The new place is appended after Berlin, so earlier positions stay the same.
        assertEquals("Trinidad & Tobago", savedName(1));
    }

    @Test
    public void searchWithSeveralCitiesAddsTheChosenOne() throws Exception {
        activity = startApp();
        list = search(activity, "Frankfurt");
        // Waits for the choice dialog rather than the list, because nothing is saved until a
        // choice is made.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The dialog rows are the alternatives in the order given, so position 1 is the second
        // one.
        assertEquals(2, choices.getCount());
        assertEquals("Frankfurt (Oder), Germany", choices.getItemAtPosition(1));
        // The click reaches the dialog's listener, which passes 1 to alternativeClicked.
        choices.performItemClick(null, 1, 1);
        // The place is saved as part of the click, so no waitFor is needed.
        assertEquals(1, list.getCount());
        assertEquals("Frankfurt (Oder), Germany", savedName(0));

        search(activity, "Hamburg"); // the next search makes new candidates
        waitFor(() -> list.getCount() == 2);
        assertEquals("Hamburg, Germany", savedName(1));
    }

    @Test
    public void searchWithNoCityShowsToast() throws Exception {
        activity = startApp();
        list = search(activity, "Hauptbahnhof"); // a station, no city
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast quotes the search text as typed.
        assertEquals("No location \"Hauptbahnhof\" found!", ShadowToast.getTextOfLatestToast());
        search(activity, "Atlantis");
        // Waiting for a count of 2 tells the second toast apart from the first.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("No location \"Atlantis\" found!", ShadowToast.getTextOfLatestToast());
        // Neither search adds a row.
        assertEquals(0, list.getCount());
    }

    @Test
    public void tapShowsTheForecastAndLongPressRemoves() throws Exception {
        activity = startApp();
        list = search(activity, "Munich");
        waitFor(() -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        MainFragment page = activity.getMainFragment();
        // Tapping a place switches the pager back to the forecast page.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Munich, Germany", page.locationNameTV.getText().toString());
        // The snow label shows that Munich's forecast has arrived.
        waitFor(() -> page.timeTillRainLBL.getText().toString().equals("Time till snow"));
        assertEquals("30 \u00BAF", page.temperatureTV.getText().toString());
        list.performItemClick(null, 0, 0); // the place already shown: its forecasts still reach the page
        page.updateForecast();
        waitFor(() -> page.temperatureTV.getText().toString().equals("30 \u00BAF"));

        // The long press is sent straight to the list's listener, which removes the place.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The row is gone at once, with no wait.
        assertEquals(0, list.getCount());
    }

    @Test
    public void savedPlacesComeBackAfterRestart() throws Exception {
        activity = startApp();
        list = search(activity, "Hamburg");
        waitFor(() -> list.getCount() == 1);
        // Finishing the activity makes the next one rely on the preferences alone for its places.
        activity.finish();
        list = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.list);
        assertEquals(1, list.getCount());
        NamedLocation hamburg = (NamedLocation) list.getItemAtPosition(0);
        assertEquals("Hamburg, Germany", hamburg.getName());
        // The coordinates survive the round trip through strings exactly.
        assertEquals(53.551, hamburg.getLatitude(), 1e-9);
        assertTrue(hamburg.getForeCast() == null); // loaded without a query
    }
}
