/*
 * A Location with a display name that owns a forecast client and caches the latest forecast. The
 * constructors without the extra String argument start a query at once, and updateForeCast starts
 * a new one. The client answers through queryComplete or queryFailed, which store the result and
 * notify each registered ForecastStatusCallback. The next-rain getters all read the cached
 * forecast. They return neutral values while it is absent, has no data points, or predicts no
 * rain.
 */
package de.garnovik.rainforecast2;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.format.DateUtils;

import de.garnovik.rainforecast2.io.forecast.AsyncForeCastQuery;
import de.garnovik.rainforecast2.io.forecast.ForeCast;
import de.garnovik.rainforecast2.io.forecast.ForeCastClient;
import de.selrora.android.google.places.PlacesSearchResult;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Ortsdaten Klasse, welche Location erweitert
 *
 */

public class NamedLocation extends Location implements AsyncForeCastQuery.forecastQueryCallback{
	
		/**
		 * Set by the search-result and string constructors and by setName; the Location-copy
		 * constructor leaves it null.
		 */
		private String name;
		/**
		 * Null until the first queryComplete, and replaced on each later one.
		 */
		private ForeCast foreCast;
		private ForeCastClient mForeCastClient;
		/**
		 * A set, so registering the same listener twice still gives one notification per event.
		 */
		private HashSet<ForecastStatusCallback> mCallbacks;
		private Context context;
	
	
	/**
	 * Copies the coordinates from the given fix; the API key comes from string resources.
	 */
	public NamedLocation(Location l, Context context) {
    	super(l);
    	this.context = context;
    	mCallbacks = new HashSet<ForecastStatusCallback>();
    	mForeCastClient = new ForeCastClient(context.getResources().getString(R.string.forecast_api_key)); 
    	mForeCastClient.setForeCastQueryCallback(this);
    	mForeCastClient.getForeCast(this);
    }
	
    public NamedLocation(PlacesSearchResult.ResultLocation resultLocation, Context context) {
    	// A blank base Location is created with the GPS provider name, and its coordinates are
    	// filled in from the search result's geometry.
    	super(new Location(LocationManager.GPS_PROVIDER));
		
    	this.context = context;
    	name = resultLocation.getAddress();
    	setLongitude(resultLocation.getGeometry().getLocation().lng);
    	setLatitude(resultLocation.getGeometry().getLocation().lat);

    	mCallbacks = new HashSet<ForecastStatusCallback>();
    	mForeCastClient = new ForeCastClient(context.getResources().getString(R.string.forecast_api_key)); 
    	mForeCastClient.setForeCastQueryCallback(this);
    	mForeCastClient.getForeCast(this);
    }
    
    /**
     * Built like the previous constructor but starts no query, so the forecast stays null until
     * updateForeCast is called.
     */
    public NamedLocation(PlacesSearchResult.ResultLocation resultLocation, String herkunft, Context context) {
    	super(new Location(LocationManager.GPS_PROVIDER));
    	
    	this.context = context;
    	name = resultLocation.getAddress();
    	setLongitude(resultLocation.getGeometry().getLocation().lng);
    	setLatitude(resultLocation.getGeometry().getLocation().lat);

    	mCallbacks = new HashSet<ForecastStatusCallback>();
    	mForeCastClient = new ForeCastClient(context.getResources().getString(R.string.forecast_api_key)); 
    	mForeCastClient.setForeCastQueryCallback(this);
    }
    
    /**
     * Double.parseDouble throws NumberFormatException for non-numeric text and
     * NullPointerException for null.
     */
    public NamedLocation(String name, String lat, String lng, Context context) {
    	super(new Location(LocationManager.GPS_PROVIDER));
    	this.context = context;
    	this.name = name;
		this.setLongitude(Double.parseDouble(lng));
    	this.setLatitude(Double.parseDouble(lat));

    	mCallbacks = new HashSet<ForecastStatusCallback>();
    	mForeCastClient = new ForeCastClient(context.getResources().getString(R.string.forecast_api_key)); 
    	mForeCastClient.setForeCastQueryCallback(this);
    	mForeCastClient.getForeCast(this);
    }
    
    /**
     * Like the previous constructor, but no query is started here.
     */
    public NamedLocation(String name, String lat, String lng, String herkunft, Context context) {
    	super(new Location(LocationManager.GPS_PROVIDER));
    	this.context = context;
    	this.name = name;
		this.setLongitude(Double.parseDouble(lng));
    	this.setLatitude(Double.parseDouble(lat));

    	mCallbacks = new HashSet<ForecastStatusCallback>();
    	mForeCastClient = new ForeCastClient(context.getResources().getString(R.string.forecast_api_key)); 
    	mForeCastClient.setForeCastQueryCallback(this);
    }
    
    public void setName(String name) {
    	this.name = name;
    }
    
    public String getName() {
    	return name;
    }
    
    public ForeCast getForeCast() {
    	return foreCast;
    }
    
    /**
     * Each call starts a new query through the same client; its result overwrites the cached
     * forecast.
     */
    public void updateForeCast(){
    	mForeCastClient.getForeCast(this);
    }
    
    public void addCallback(ForecastStatusCallback fcscb) {
    	mCallbacks.add(fcscb);
    }
    
	@Override
	public void queryComplete(ArrayList<ForeCast> result) {
		// Expects at least one result. The first becomes the cache before any callback runs, so
		// callbacks can read it through getForeCast.
		foreCast = result.get(0);
	    for (ForecastStatusCallback fcscb : mCallbacks) {
	    	fcscb.foreCastAvailable(this);
	    }
	}
	
    public void removeCallback(ForecastStatusCallback fcscb) {
        while(mCallbacks.remove(fcscb));
    }
    
	/**
	 * Receives query outcomes for a location; registered through addCallback.
	 */
	public interface ForecastStatusCallback {
		public void foreCastAvailable(NamedLocation location);
		public void foreCastNotAvailable(String reason);
	}

	@Override
	public void queryFailed(String reason) {

	    // The cached forecast is kept, and listeners get only the reason.
	    for (ForecastStatusCallback fcscb : mCallbacks) {
	    	fcscb.foreCastNotAvailable(reason);
	    }
		
	}
	
	//Beschreibung des Forecast
	public String getCurrentForecast(){
		
		// The current icon must be one of these ten keys, because the lookup result is unboxed
		// into a string resource id.
		HashMap<String, Integer> weatherDescriptions = new HashMap<String, Integer>();
		weatherDescriptions.put("clear-day", R.string.clear_day);
		weatherDescriptions.put("clear-night", R.string.clear_night);
		weatherDescriptions.put("rain", R.string.rain);
		weatherDescriptions.put("snow", R.string.snow);
		weatherDescriptions.put("sleet", R.string.sleet);
		weatherDescriptions.put("wind", R.string.wind);
		weatherDescriptions.put("fog", R.string.fog);
		weatherDescriptions.put("cloudy", R.string.cloudy);
		weatherDescriptions.put("partly-cloudy-day", R.string.partly_cloudy_day);
		weatherDescriptions.put("partly-cloudy-night", R.string.partly_cloudy_night);
		
		return context.getResources().getString(weatherDescriptions.get(foreCast.getCurrent().getIcon())); 
	}
	
    public String timeToNextRain() {
    	DecimalFormat.getPercentInstance().setMaximumFractionDigits(0);
    	
    	// Checks run in order: no forecast or no data points, then no rain predicted, then rain at
    	// the current data point, compared by identity. Any other case gives a relative span at
    	// minute resolution. The time is in seconds, so it is scaled by 1000; for example, a point
    	// 1200 s ahead gives "in 20 minutes" in English.
    	if (foreCast == null){
    		return context.getResources().getString(R.string.no_data);
    	} else if (foreCast.getAllDataPoints().isEmpty()) {
    		return context.getResources().getString(R.string.no_data);
    	} else if (foreCast.nextRain() == null) {
    		return context.getResources().getString(R.string.no_rain_predicted);
        } else if (foreCast.nextRain() == foreCast.getCurrent()) {
    		return context.getResources().getString(R.string.now);
        } else {
    		if (foreCast.nextRain() != null){
          	  	return (String) DateUtils.getRelativeTimeSpanString(foreCast.nextRain().getTime().longValue() * 1000L,System.currentTimeMillis(),DateUtils.MINUTE_IN_MILLIS);
    		}
    		else {
        		return context.getResources().getString(R.string.no_data);
        }
    }
   }
    
    /**
     * Returns 0.0 when there is no forecast, no data, or no predicted rain, and 1.0 when the rain
     * data point is the current one. Otherwise it returns that upcoming point's probability, for
     * example 0.4.
     */
    public double getPrecipProbability() {

    	double RainPrecipProb = 0.0;
    	if (foreCast == null){
    		RainPrecipProb = 0.0;
    	} else if (foreCast.getAllDataPoints().isEmpty()){
    		RainPrecipProb = 0.0;
    	} else if (foreCast.nextRain() == null){
    		RainPrecipProb = 0.0;
    	}
    
    	else {
            if (foreCast.nextRain() == foreCast.getCurrent()){
    			RainPrecipProb = 1.0;
    		}
    		else {
    			if (foreCast.nextRain() != null){
    				RainPrecipProb = foreCast.nextRain().getPrecipProbability();
    			}
         	}		
    	}	
		return RainPrecipProb;	
	}
    
   /**
    * Returns 0.0 when there is no forecast, no data, or no predicted rain; in both other cases it
    * reads the intensity of the next-rain data point.
    */
   public double getprecipIntensity() {
	    	
	   double Rainprecipintensity = 0.0;
		
	   if (foreCast == null){
		   Rainprecipintensity = 0.0;
	   } else if (foreCast.getAllDataPoints().isEmpty()){
		   Rainprecipintensity = 0.0;
	   } else if (foreCast.nextRain() == null){
		   Rainprecipintensity = 0.0;
	   }
		 
	   else {
		if (foreCast.nextRain() == foreCast.getCurrent()){
			Rainprecipintensity = foreCast.nextRain().getprecipIntensity();
		 }else { 
			if (foreCast.nextRain() != null){
				Rainprecipintensity = foreCast.nextRain().getprecipIntensity(); 
           }
			}
   	 	}
	 
	 	return Rainprecipintensity;
    }
   
   
   /**
    * Returns "rain" if the next-rain icon contains it, checked before "snow". Any other icon, such
    * as "sleet", and every no-data case gives an empty string.
    */
   public String getrainorsnow() {
		String rainorsnow = "";
		if (foreCast == null){
			rainorsnow = "";
		} else if (foreCast.getAllDataPoints().isEmpty()){
			rainorsnow = "";
		} else if (foreCast.nextRain() == null){
			rainorsnow = "";
		} 
		else {
			if (foreCast.nextRain() == foreCast.getCurrent()){
				if (foreCast.nextRain().getIcon().contains("rain")){
					rainorsnow = "rain";
				}else if (foreCast.nextRain().getIcon().contains("snow")){
					rainorsnow = "snow";
				}
				
			} else{
 				if (foreCast.nextRain() != null){
					if (foreCast.nextRain().getIcon().contains("rain")){
						rainorsnow = "rain";
				
					}else if (foreCast.nextRain().getIcon().contains("snow")){
						rainorsnow = "snow";
					}	    	
				}
 		 	}
	 	}
		return rainorsnow;
   		 	
   }
   
}
