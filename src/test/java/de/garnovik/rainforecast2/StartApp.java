package de.garnovik.rainforecast2;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: the app at a location fix given as -Dlat and -Dlng, against the stand-in
 * server; prints the forecast page and writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = startApp();
        MainFragment page = activity.getMainFragment();
        fix(Double.parseDouble(System.getProperty("lat", "52.52")), Double.parseDouble(System.getProperty("lng", "13.40")));
        waitFor(() -> page.windTV.getText().length() > 0
                && !page.windTV.getText().toString().equals(activity.getString(R.string.waiting_for_data)));
        System.out.println("Place:         " + page.locationNameTV.getText() + " (" + page.getLocation().getCurrentForecast() + ")");
        System.out.println(page.timeTillRainLBL.getText() + ": " + page.timeTillRainTV.getText());
        System.out.println("Probability:   " + page.probabiltyTV.getText());
        System.out.println("Intensity:     " + page.intensityTV.getText());
        System.out.println("Temperature:   " + page.temperatureTV.getText());
        System.out.println("Wind:          " + page.windTV.getText());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:        target/screen.png");
    }
}
