package de.garnovik.rainforecast2;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * This is a store for (formatting) functions that are used in multiple places
 *
 */
public class HelperFormats {
    // formatters for wind speed and temperature
    public static DecimalFormat speedFormat = new DecimalFormat("#.# "
            +
            ((Locale.getDefault().getCountry().equals("US")) ? "mp/h" : "km/h"));      // use mph in US
    /**
     * Both unit suffixes are fixed once, from the default locale's country when the class loads.
     * "#.#" keeps at most one decimal, so 21.46 formats as 21.5 plus the suffix.
     */
    public static DecimalFormat tmpFormat = new DecimalFormat("#.# \u00BA"
            +
            ((Locale.getDefault().getCountry().equals("US")) ? "F" : "C"));            // use Fahrenheit in US
}
