/*
 * Shared setup for the Robolectric tests. A StandInServer is started before each test and stopped
 * after it, and MainActivity's static purchase flags are reset so no paid state carries over
 * between tests. The helpers start MainActivity with the network provider on, inject location
 * updates through the shadow LocationManager, drive the search box on the places page, and poll
 * the main looper until an asynchronous reply has landed.
 */
package de.garnovik.rainforecast2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.StandInServer;

/** Starts the stand-in server before each test and the app as a user with location on would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandInServer server;
    protected LocationManager locationManager;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0);
        // "location" is the value of Context.LOCATION_SERVICE.
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
    }

    @After
    public void stopServer() {
        server.stop();
        // Static fields outlive the activity, so without this reset one test's purchase would leak
        // into the next.
        MainActivity.disableadspurchased = false;
        MainActivity.widgetpurchased = false;
    }

    protected MainActivity startApp() {
        // The provider is enabled before the activity is built, because the app checks providers
        // during startup. ForecastTest builds without this step to get the location dialog.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // setup drives the activity through create, start and resume, so its views and fragments
        // exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Hands the app a location fix, as the network provider would. */
    protected void fix(double lat, double lng) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The shadow passes this location to the listeners the app registered with the manager.
        shadowOf(locationManager).simulateLocation(location);
    }

    /** Replies come on background threads and are posted to the main looper: run it until done. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Tries at most 200 rounds of 25 ms each, about five seconds, before giving up.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            // idle runs the tasks that background replies posted to the main thread, such as
            // onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last check, so a condition that became true during the final round still passes.
        assertTrue("timed out", condition.call());
    }

    /** As a user would: submits a search on the places page; returns the saved places' list. */
    protected static ListView search(MainActivity activity, String city) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
        ((SearchView) activity.findViewById(R.id.search_city_view)).setQuery(city, true);
        // setQuery with submit set to true fires the query listener. Results arrive later, so
        // callers wait on the returned list.
        return (ListView) activity.findViewById(android.R.id.list);
    }

    protected static int imageOf(ImageView view) {
        // Lets tests compare icons by their resource id rather than by drawable instance.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
