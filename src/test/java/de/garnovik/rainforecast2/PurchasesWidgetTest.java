/*
 * Checks the purchases page and the home-screen widget. Each test places one MyWidgetProvider
 * widget through the shadow AppWidgetManager and then drives it either through the app or
 * directly. Through the app, tapping a saved place makes goToMainView broadcast an update;
 * directly, the test writes the place preferences and sends update broadcasts itself. The purchase
 * flags are set by hand, since the buy buttons leave them false, and AppTestBase resets them
 * afterwards. The assertions read the widget's texts and icon from its rendered view.
 */
package de.garnovik.rainforecast2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.garnovik.rainforecast2.appwidget.MyWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class PurchasesWidgetTest extends AppTestBase {

    private Application app;
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void addWidget() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // One widget per test; its id is the one that update broadcasts list.
        widgetId = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
    }

    private String widgetText(int id) {
        // Reads the text from the widget's view as it was last updated.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    private int widgetIcon() {
        return imageOf((ImageView) widgets.getViewFor(widgetId).findViewById(R.id.widget_icon));
    }

    /** The place as MainActivity stores it for the widget. */
    private void savePlace(String name, String lat, String lng) {
        // Uses the same file and keys that goToMainView writes. commit writes at once, so the
        // provider sees the new place.
        app.getSharedPreferences("de.garnovik.rainforecast2", Context.MODE_PRIVATE).edit().putString("location", name)
                .putString("lat", lat).putString("lng", lng).commit();
    }

    /** An update as the system sends it. */
    private void update(boolean newLocation) {
        // Sent implicitly by action, as the system sends it, and lists only this widget's id.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId})
                .putExtra("new_location", newLocation));
    }

    @Test
    public void buyButtonsLeaveTheAppUnpaid() {
        MainActivity activity = startApp();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // Each button must read Buy before it is clicked.
        for (int id : new int[]{R.id.btn_disableads, R.id.btn_enablewidget}) {
            Button buy = (Button) activity.findViewById(id);
            assertEquals("Buy", buy.getText().toString());
            buy.performClick();
        }
        // Neither flag becomes true from a click alone.
        assertFalse(MainActivity.disableadspurchased || MainActivity.widgetpurchased);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void boughtItemsReadAlreadyBoughtAndHideTheAd() {
        MainActivity activity = startApp();
        // The flags are set after start, so only views built afterwards can show them.
        MainActivity.disableadspurchased = true;
        MainActivity.widgetpurchased = true;
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(2, false); // the forecast page's view goes, and is built again on return
        // The purchases page's view is built only now, after the flags were set, so it reads them.
        assertEquals("Already bought", ((Button) activity.findViewById(R.id.btn_disableads)).getText().toString());
        assertEquals("Already bought", ((Button) activity.findViewById(R.id.btn_enablewidget)).getText().toString());
        pager.setCurrentItem(0, false);
        // The forecast page's view was rebuilt after the flags changed and hides the ad.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void widgetShowsThePlacePickedInTheAppOnceBought() throws Exception {
        MainActivity activity = startApp();
        ListView list = search(activity, "Hamburg");
        waitFor(() -> list.getCount() == 1);
        // Tapping the saved place runs goToMainView, which saves the place and broadcasts an
        // update to the widget.
        list.performItemClick(null, 0, 0);
        // Without the widget purchase, the widget shows a buy notice instead of the place.
        waitFor(() -> widgetText(R.id.summary_widget_tv).equals("Buy the widget"));
        assertEquals("Rain Forecast", widgetText(R.id.location_name_widget_tv));
        assertEquals("in the app", widgetText(R.id.temp_widget_tv));

        // With the purchase set, an update without the new-place flag fills the widget from the
        // saved place.
        MainActivity.widgetpurchased = true;
        update(false);
        waitFor(() -> widgetText(R.id.summary_widget_tv).equals("Now"));
        assertEquals("Hamburg, Germany", widgetText(R.id.location_name_widget_tv));
        assertEquals("55 \u00BAF", widgetText(R.id.temp_widget_tv));
        // Rain now gives the rain icon.
        assertEquals(R.drawable.wdg_rain, widgetIcon());
    }

    @Test
    public void widgetIconFollowsTheNextRain() throws Exception {
        MainActivity.widgetpurchased = true;
        // The place is written directly; the app is never started in this test.
        savePlace("Munich", "48.1", "11.6");
        update(false);
        waitFor(() -> widgetText(R.id.summary_widget_tv).equals("In 2 hours"));
        // Snow in two hours gives the snow icon.
        assertEquals(R.drawable.wdg_snow, widgetIcon());
        savePlace("Frankfurt", "50.1", "8.7");
        update(false);
        waitFor(() -> widgetText(R.id.summary_widget_tv).equals("No rain predicted"));
        // No rain predicted gives the sun icon.
        assertEquals(R.drawable.wdg_sun, widgetIcon());
    }

    @Test
    public void offlineAfterANewPlaceShowsNoConnection() throws Exception {
        MainActivity.widgetpurchased = true;
        // Leaves the shadow with no active network.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        String before = widgetText(R.id.summary_widget_tv);
        savePlace("Berlin", "52.5", "13.4");
        update(false); // no new place: left as it was
        // Drains the main looper so any pending update would have been applied before the texts
        // are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, widgetText(R.id.summary_widget_tv));
        // With new_location set, the widget switches to the new place and reports the missing
        // connection.
        update(true);
        waitFor(() -> widgetText(R.id.summary_widget_tv).equals("no connection"));
        assertEquals("Berlin", widgetText(R.id.location_name_widget_tv));
        assertEquals(R.drawable.no_con, widgetIcon());
    }

    @Test
    public void connectivityChangeSendsTheUpdateAgain() throws Exception {
        MainActivity.widgetpurchased = true;
        savePlace("Hamburg", "53.5", "10.0");
        // The connectivity broadcast alone, with no update intent, is enough to update the widget.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor(() -> widgetText(R.id.summary_widget_tv).equals("Now"));
        assertEquals("Hamburg", widgetText(R.id.location_name_widget_tv));
        // the update with the place goes to this widget alone
        assertEquals(new ComponentName(app, MyWidgetProvider.class), shadowOf(app).getBroadcastIntents().get(1).getComponent());
    }
}
