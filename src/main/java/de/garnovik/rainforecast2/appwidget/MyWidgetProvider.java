/*
 * Drives a home-screen widget that shows the stored location, the time to the next rain, the
 * current temperature and a weather icon. onReceive turns network changes into update broadcasts
 * for this provider's widgets. onUpdate reads the saved location from SharedPreferences, starts a
 * NamedLocation with this object as its callback, and draws placeholder text at once.
 * foreCastAvailable and foreCastNotAvailable later fill the shared string fields and redraw. Those
 * callbacks rely on the context, widget ids and manager that onUpdate stored on the same object,
 * so onUpdate must run first.
 */
package de.garnovik.rainforecast2.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import de.garnovik.rainforecast2.MainActivity;
import de.garnovik.rainforecast2.NamedLocation;
import de.garnovik.rainforecast2.R;

public class MyWidgetProvider extends AppWidgetProvider implements NamedLocation.ForecastStatusCallback {

    /**
     * One RemoteViews is rebuilt on each broadcast and reused for every widget id in
     * updateForecastViews.
     */
    private RemoteViews remoteViews;
    /**
     * Set only in onUpdate; updateForecastViews loops over it, so any redraw before onUpdate has
     * nothing to iterate.
     */
    private int[] appWidgetIds;
    private NamedLocation mLocation;
    private Context context;
    private AppWidgetManager appWidgetManager;
    /**
     * icon holds "refresh", "no_con", "no_rain" or a forecast icon string, and updateForecastViews
     * picks the drawable and its visibility from it.
     */
    private String timeToRain, tempString, icon;
    private String locationName;
    /**
     * Read in onUpdate to decide whether to draw the offline state when there is no network.
     */
    private boolean locationChanged;
    private static final String TAG = "RainPredictorAppWidgetProvider";
    @Override
    public void onEnabled(Context context) {
        timeToRain = "";
        tempString = "";
        icon="";
        super.onEnabled(context);
    }

    /**
     * A connectivity change is turned into an ACTION_APPWIDGET_UPDATE broadcast for every instance
     * of this provider alone, carrying the stored location, so widgets refresh when the network returns.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // The same preferences file is read in onUpdate, so both see the location saved under the
        // keys "location", "lat" and "lng".
        SharedPreferences prefs = context.getSharedPreferences("de.garnovik.rainforecast2", Context.MODE_PRIVATE);
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        // Read before super.onReceive, which dispatches update broadcasts to onUpdate, so onUpdate
        // sees this broadcast's extra.
        locationChanged = intent.getBooleanExtra("new_location", false);
        if (intent.getAction().equals(
                "android.net.conn.CONNECTIVITY_CHANGE")) {
            Intent newintent = new Intent(context, MyWidgetProvider.class);
            newintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // The ids come from this provider's ComponentName, so only this provider's widgets are
            // refreshed.
            newintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    manager.getAppWidgetIds(new ComponentName(context,
                            MyWidgetProvider.class)));
            // Missing preferences give empty strings rather than absent extras.
            newintent.putExtra("location", prefs.getString("location", ""));
            newintent.putExtra("lat", prefs.getString("lat", ""));
            newintent.putExtra("lng", prefs.getString("lng", ""));
            context.sendBroadcast(newintent);
        }

        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences("de.garnovik.rainforecast2", Context.MODE_PRIVATE);
        // Kept in fields because the forecast callbacks arrive later and have no parameters for
        // them.
        this.appWidgetIds = appWidgetIds;
        this.appWidgetManager = appWidgetManager;
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        Log.d(TAG, "recieved update intent " + prefs.getString("location", ""));

        if (isOnline()) {
            // A location is fetched only if one was saved and at least one widget exists;
            // otherwise the default text is shown with empty summary and temperature.
            if  (prefs.contains("location") && appWidgetIds.length > 0) {

                mLocation = new NamedLocation(prefs.getString("location", ""),
                        prefs.getString("lat", ""),
                        prefs.getString("lng", ""), context);

                // Results come back through foreCastAvailable or foreCastNotAvailable on this
                // object.
                mLocation.addCallback(this);

                // Dots stand in until the forecast arrives.
                timeToRain = context.getResources().getString(R.string.dots);
                tempString = context.getResources().getString(R.string.dots);
                locationName = mLocation.getName();
            } else {
                locationName = context.getResources().getString(R.string.default_widget_text);
                timeToRain = "";
                tempString = "";
            }

            // "refresh" hides the icon while the request runs.
            icon = "refresh";

            updateForecastViews();

        } else if (locationChanged){
            icon = "no_con";
            locationName = prefs.getString("location", "");
            timeToRain = context.getResources().getString(R.string.no_con);
            updateForecastViews();
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /* NamedLocation.ForecastStatusCallback implementation */
    @Override
    public void foreCastAvailable(NamedLocation location) {
        Log.d(TAG, "recieved forecast for: " + location.getName());

        locationName = mLocation.getName();
        // Text such as "Now", "No Rain predicted." or a relative time, built by
        // ForeCast.timeToNextRain.
        timeToRain = location.timeToNextRain();
        tempString = location.getForeCast().getCurrent().getLocalizedTemperatureString();
        // A null nextRain means no rain or snow point from now on, so the sun drawable is chosen.
        if (location.getForeCast().nextRain() != null) {
            icon = location.getForeCast().nextRain().getIcon();
        } else {
            icon = "no_rain";
        }
        locationName = location.getName();

        updateForecastViews();
    }

    /** Check if the device can access the internet
     * @return <b>true</b> if the device is online<br>
     * <b>false</b> otherwise
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // A network that is still connecting counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /* Refresh the RemoteViews with new location and forecast data */
    private void updateForecastViews() {
        for (int widgetId : appWidgetIds) {

            // When this static flag is false, the buy_widget strings replace all forecast data.
            if (MainActivity.widgetpurchased) {

                remoteViews.setTextViewText(R.id.location_name_widget_tv, locationName);
                remoteViews.setTextViewText(R.id.summary_widget_tv, timeToRain);

                if (icon != "refresh") {
                    remoteViews.setViewVisibility(R.id.widget_icon, View.VISIBLE);
                } else {
                    remoteViews.setViewVisibility(R.id.widget_icon, View.INVISIBLE);
                }

                // Snow is tested first, so an icon string containing "snow" gets the snow
                // drawable; "no_con" and "no_rain" follow, and any other value, for example
                // "rain", falls to the rain drawable.
                if (icon.contains("snow")) {
                    remoteViews.setImageViewResource(R.id.widget_icon, R.drawable.wdg_snow);
                } else if (icon == "no_con") {
                    remoteViews.setImageViewResource(R.id.widget_icon, R.drawable.no_con);
                } else if (icon == "no_rain") {
                    remoteViews.setImageViewResource(R.id.widget_icon, R.drawable.wdg_sun);
                } else if (icon != "no_rain") {
                    remoteViews.setImageViewResource(R.id.widget_icon, R.drawable.wdg_rain);
                }
                remoteViews.setTextViewText(R.id.temp_widget_tv, tempString);

            } else {
                remoteViews.setTextViewText(R.id.location_name_widget_tv, context.getResources().getString(R.string.buy_widget2));
                remoteViews.setTextViewText(R.id.summary_widget_tv, context.getResources().getString(R.string.buy_widget1));
                remoteViews.setTextViewText(R.id.temp_widget_tv, context.getResources().getString(R.string.buy_widget3));
                remoteViews.setImageViewResource(R.id.widget_icon, R.drawable.wdg_rain);
            }

            // Tapping anywhere on the widget layout opens MainActivity.
            Intent mIntent = new Intent(context, MainActivity.class);
            mIntent.setAction("android.intent.action.MAIN");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

            // Sent per id, each time with the same RemoteViews content.
            appWidgetManager.updateAppWidget(widgetId, remoteViews); // Update
        }
    }

    @Override
    public void foreCastNotAvailable(String reason) {
        // The offline icon is set only while mLocation holds no forecast; otherwise the last
        // values are redrawn as they are.
        if (mLocation.getForeCast() == null) {
            icon="no_con";
        }
        updateForecastViews();
    }
}
