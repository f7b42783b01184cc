/*
 * Drives the forecast page end to end. Each test starts MainActivity, sends a location update and
 * waits until the page's temperature text is filled, then checks the texts, icons and background
 * that the StandInServer's reply produces. Further tests cover the dialog shown when no provider
 * is on and pull-to-refresh. The last checks the status image, which appears while the server is
 * down and goes away once a later forecast arrives.
 */
package de.garnovik.rainforecast2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

public class ForecastTest extends AppTestBase {

    private MainActivity activity;
    private MainFragment page;

    /**
     * Each call starts a new activity and replaces both fields, which lets one test check two
     * places in turn.
     */
    private void forecastAt(double lat, double lng) throws Exception {
        activity = startApp();
        page = activity.getMainFragment();
        fix(lat, lng);
        // Waits past both the empty start and the "waiting for data" text, so the values checked
        // afterwards come from the reply.
        waitFor(() -> page.temperatureTV.getText().length() > 0
                && !page.temperatureTV.getText().toString().equals(activity.getString(R.string.waiting_for_data)));
    }

    private int background() {
        // The background is a ColorDrawable because setBackground sets color resources.
        return ((ColorDrawable) page.getView().getBackground()).getColor();
    }

    private boolean shown(int id) {
        return page.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void currentLocationFillsTheForecastPage() throws Exception {
        forecastAt(52.52, 13.40); // Berlin: clear now, light rain in two hours
        assertEquals("Current location", page.locationNameTV.getText().toString());
        assertEquals("In 2 hours", page.timeTillRainTV.getText().toString());
        assertEquals("60 %", page.probabilityTV.getText().toString());
        assertEquals("light", page.intensityTV.getText().toString());
        // Under the default test locale the page shows Fahrenheit and mp/h, while
        // ForecastRulesTest gets km/h under de-DE.
        assertEquals("68 \u00BAF", page.temperatureTV.getText().toString());
        assertEquals("8 mp/h", page.windTV.getText().toString());
        assertEquals("Time till rain", page.timeTillRainLBL.getText().toString());
        // The rain icon, not the snow icon, is shown for the coming rain.
        assertTrue(shown(R.id.iv_icon_regen) && !shown(R.id.iv_icon_snow));
        assertEquals(R.drawable.icon_clear, imageOf((ImageView) page.getView().findViewById(R.id.iv_weather)));
        // bg_clear is the color that setBackground(2) sets.
        assertEquals(activity.getResources().getColor(R.color.bg_clear), background());
    }

    @Test
    public void rainNowAndSnowLaterShowTheirWordsAndIcons() throws Exception {
        forecastAt(53.5, 10.0); // Hamburg: heavy rain now
        assertEquals("Now", page.timeTillRainTV.getText().toString());
        assertEquals("100 %", page.probabilityTV.getText().toString());
        assertEquals("heavy", page.intensityTV.getText().toString());
        assertEquals(R.drawable.icon_rain, imageOf((ImageView) page.getView().findViewById(R.id.iv_weather)));
        // bg_rain is the color that setBackground(3) sets.
        assertEquals(activity.getResources().getColor(R.color.bg_rain), background());

        // A second activity within the same test; page and activity now point to it.
        forecastAt(48.1, 11.6); // Munich: cloudy, very light snow in two hours
        assertEquals("Time till snow", page.timeTillRainLBL.getText().toString());
        assertEquals("very light", page.intensityTV.getText().toString());
        assertTrue(shown(R.id.iv_icon_snow) && !shown(R.id.iv_icon_regen));
        // Cloudy now gives bg_cloudy, set by setBackground(1), even though the label speaks of the
        // snow that comes later.
        assertEquals(activity.getResources().getColor(R.color.bg_cloudy), background());
    }

    @Test
    public void locationOffShowsDialogThatOpensSettings() {
        // Built directly instead of through startApp, so no provider is enabled.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get(); // location off
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // once, though the view and the resume both locate
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the started activity gets recorded.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The settings intent sent by EnableGpsDialog is the next started activity.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void pullToRefreshShowsWaitingThenTheNewForecast() throws Exception {
        forecastAt(52.52, 13.40);
        // the pull's end: SwipeRefreshLayout calls the listener that the page gave it
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The field is private, so reflection is needed to fetch the listener the page registered.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.getView())).onRefresh();
        // The page switches to the waiting text at once, before the new reply arrives.
        assertEquals("waiting for data", page.timeTillRainTV.getText().toString());
        // A text starting with "In " shows that the new reply replaced the waiting text.
        waitFor(() -> page.timeTillRainTV.getText().toString().startsWith("In "));
    }

    @Test
    public void failureShowsStatusImageAndTheNextForecastHidesIt() throws Exception {
        int port = Integer.parseInt(System.getProperty("forecast.url").split("[:/]")[4]);
        activity = startApp();
        page = activity.getMainFragment();
        // The server is stopped before the location update, so the first forecast query fails.
        server.stop();
        fix(52.52, 13.40);
        waitFor(() -> shown(R.id.status_image_view));
        // Restarts on the port the app's URL names, so the next query reaches it.
        server = new standin.StandInServer(port);
        // Requests the forecast again directly instead of through a new location update.
        page.updateForecast();
        waitFor(() -> !shown(R.id.status_image_view));
        assertEquals("68 \u00BAF", page.temperatureTV.getText().toString());
    }
}
