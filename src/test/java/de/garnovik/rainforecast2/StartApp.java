/*
 * Runs the app once under Robolectric with native drawing: after a location fix it polls until the
 * main page shows a forecast, optionally repeats that after a place search, prints the page's
 * fields and renders the window to a PNG.
 */
package de.garnovik.rainforecast2;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The README's start: the app at a location fix given as -Dlat and -Dlng, against the stand-in
 * server, and with -Dsearch a city searched and tapped; prints the forecast page and writes
 * target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = startApp();
        MainFragment page = activity.getMainFragment();
        fix(Double.parseDouble(System.getProperty("lat", "52.52")), Double.parseDouble(System.getProperty("lng", "13.40")));
        // The wind field is the readiness signal: the page counts as ready only when that text is
        // non-empty and no longer the waiting text.
        Callable<Boolean> forecastShown = () -> page.windTV.getText().length() > 0
                && !page.windTV.getText().toString().equals(activity.getString(R.string.waiting_for_data));
        waitFor(forecastShown);
        String city = System.getProperty("search");
        if (city != null) { // as a user would: search on the places page, then tap the place found
            ListView list = search(activity, city);
            waitFor(() -> list.getCount() > 0);
            list.performItemClick(null, 0, 0);
            // This is the same check as before, but it may pass at once, since the previous
            // forecast's wind text still satisfies it.
            waitFor(forecastShown);
        }
        System.out.println("Place:         " + page.locationNameTV.getText() + " (" + page.getLocation().getCurrentForecast() + ")");
        System.out.println(page.timeTillRainLBL.getText() + ": " + page.timeTillRainTV.getText());
        System.out.println("Probability:   " + page.probabilityTV.getText());
        System.out.println("Intensity:     " + page.intensityTV.getText());
        System.out.println("Temperature:   " + page.temperatureTV.getText());
        System.out.println("Wind:          " + page.windTV.getText());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out decor view's size; a width or height of 0 makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 60; frame++) { // frames, so that a page scroll can finish
            // Each frame advances main-looper time by 16 ms before drawing over the same bitmap,
            // so 60 frames give about 960 ms and the file keeps the last frame.
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            screen.draw(new Canvas(bitmap));
        }
        // The path is relative to the working directory, and a missing target folder makes the
        // stream fail to open.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:        target/screen.png");
    }
}
