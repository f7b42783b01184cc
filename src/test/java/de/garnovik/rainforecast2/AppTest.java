/*
 * Checks the state right after start. The action bar exists, the pager has three pages and shows
 * the first one, the place name reads the "locating" text before any location arrives, and the ad
 * is visible because both purchase flags are false.
 */
package de.garnovik.rainforecast2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class AppTest extends AppTestBase {

    @Test
    public void startsWithThreePagesAndTheAd() {
        MainActivity activity = startApp();
        assertNotNull(activity.getSupportActionBar());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.locating),
                ((TextView) activity.findViewById(R.id.location_name_tv)).getText().toString());
        // AppTestBase resets the purchase flags after every test, so the ad is expected here.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }
}
