/*
 * Holds a weather forecast as parsed from JSON: a current point plus minutely, hourly and daily
 * blocks, each with a list of data points. getAllDataPoints flattens these into one list in the
 * order current, minutely, hourly, daily. nextRain scans that list for the first point whose icon
 * mentions rain or snow and is not in the past, and timeToNextRain turns that result into display
 * text. DataPoint also formats temperature and wind speed for the device locale.
 */
package de.garnovik.rainforecast2.io.forecast;

import android.text.format.DateUtils;

import de.garnovik.rainforecast2.HelperFormats;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

/** Object representation of a forecast received from forecast.io service
 */
public class ForeCast {
    /**
     * Gson fills these by field name by default, so the names must match the JSON keys.
     */
    private CurrentDataPoint currently;
    private DailyDataPoints daily;
    private HourlyDataPoints hourly;
    private MinutelyDataPoints minutely;

    public class DataPoint {
        private String summary, icon;
        /**
         * Seconds since the epoch; callers multiply by 1000 before comparing with
         * System.currentTimeMillis.
         */
        private Long time;
        /**
         * Fields absent from the JSON stay at 0.
         */
        private double temperature, windSpeed,
                precipIntensity, precipProbability,
                precipAccumulation;

        public String getSummary() {
            return summary;
        }

        public Long getTime() {
            return time;
        }

        public String getIcon() {
            return icon;
        }

        public double getTemperature() {
            return temperature;
        }

        public double getWindSpeed() {
            return windSpeed;
        }

        public double getPrecipProbability() {
            return precipProbability;
        }

        public double getprecipIntensity() {
            return precipIntensity;
        }

        public String getLocalizedTemperatureString() {
            // Outside the US the value is treated as Fahrenheit and converted to Celsius, so 50
            // becomes (50-32)*5/9 = 10.
            if (Locale.getDefault().getCountry().equals("US")) {
                return HelperFormats.tmpFormat.format(this.getTemperature());
            } else {
                return HelperFormats.tmpFormat.format((this.getTemperature() -32)*5/9);
            }
        }

        /**
         * US locale shows the value unchanged. Elsewhere it is multiplied by 1.609344, so 10
         * becomes 16.09344.
         */
        public String getLocalizedWindSpeedString() {
            if (Locale.getDefault().getCountry().equals("US")) {
                return HelperFormats.speedFormat.format(this.getWindSpeed());
            } else {
                return HelperFormats.speedFormat.format((this.getWindSpeed() * 1.609344));
            }
        }
    }

    /**
     * The block extends DataPoint so it can hold the block's own summary and icon, while data
     * holds the individual points.
     */
    public class MinutelyDataPoints extends DataPoint {
        private ArrayList<MinutelyDataPoint> data;

        public class MinutelyDataPoint extends DataPoint {

        }

        public ArrayList<MinutelyDataPoint> getData() {
            return data;
        }

    }

    public class HourlyDataPoints extends DataPoint {
        private ArrayList<HourlyDataPoint> data;

        public class HourlyDataPoint extends DataPoint {

        }

        public ArrayList<HourlyDataPoint> getData() {
            return data;
        }
    }

    public class DailyDataPoints extends DataPoint {
        private ArrayList<DailyDataPoint> data;

        public class DailyDataPoint extends DataPoint {}


        public ArrayList<DailyDataPoint> getData() {
            return data;
        }

    }

    public class CurrentDataPoint extends DataPoint {

    }

    public DataPoint getCurrent() {
        return this.currently;
    }

    public HourlyDataPoints getHourly() {return this.hourly;}

    public String timeToNextRain() {
        String timeToRain;
        DecimalFormat.getPercentInstance().setMaximumFractionDigits(0);

        // Checks run in order: no points, no rain ahead, rain at the current point, then a
        // relative time.
        if (getAllDataPoints().isEmpty()) {
            timeToRain = "No Data";
        } else if (nextRain() == null) {
            timeToRain = "No Rain predicted.";
        } else if (nextRain() == this.getCurrent()) {
            timeToRain = "Now";
        } else if (nextRain() != null) {
            // For a point 20 minutes ahead this gives text such as "in 20 minutes", at minute
            // resolution.
            timeToRain = (String) DateUtils.getRelativeTimeSpanString(this.nextRain().getTime()*1000, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
        } else {
            timeToRain = "No Data";
        }
        return timeToRain;
    }

    public DataPoint nextRain() {
        DataPoint nextRain = null;
        if (getAllDataPoints().isEmpty()) {

        } else if (this.getCurrent().icon != null && (this.getCurrent().icon.contains("rain") || this.getCurrent().icon.contains("snow"))) {
            nextRain = this.getCurrent();
        } else {

            for (DataPoint point : this.getAllDataPoints()) {
                if (point.icon != null && (point.icon.contains("rain") || point.icon.contains("snow"))) {
                    // Points already past are skipped: time 1000 s is 1,000,000 ms, and against a
                    // now of 1,000,500 ms the difference is negative.
                    if (point.getTime() * 1000 - System.currentTimeMillis() >= 0) {
                        nextRain = point;
                        break;
                    }
                }
            }
        }
        return nextRain;
    }

    public MinutelyDataPoints getMinutely() { return this.minutely;}

    public DailyDataPoints getDaily() { return this.daily;}

    /**
     * Because the list runs from finest to coarsest resolution, nextRain finds the earliest rain
     * in the most detailed block that has it; null blocks are left out.
     */
    public ArrayList<DataPoint> getAllDataPoints() {
        ArrayList<DataPoint> allDPs = new ArrayList<>();
        if (this.currently != null) {
            allDPs.add(currently);
        }
        if (this.minutely != null) {
            allDPs.addAll(minutely.data);
        }
        if (this.hourly != null) {
            allDPs.addAll(hourly.data);
        }
        if (this.daily != null) {
            allDPs.addAll(daily.data);
        }

        return allDPs;
    }
}
