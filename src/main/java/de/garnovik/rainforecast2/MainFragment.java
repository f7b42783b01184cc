/*
 * Shows the forecast for one NamedLocation on the main screen. onCreateView builds the views, then
 * either requests a single location fix or shows the name of the location already held. When a fix
 * arrives, onLocationChanged wraps it in a NamedLocation and setLocation registers this fragment
 * as that location's callback. foreCastAvailable then fills the text and image views, and
 * foreCastNotAvailable shows the status icon. Swipe-to-refresh and onResume call updateForecast,
 * which starts a new query and shows placeholders. onPause detaches from the location and the
 * location manager, and onResume reattaches.
 */
package de.garnovik.rainforecast2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.garnovik.rainforecast2.io.forecast.ForeCast;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Fragment for the main screen
 *
 */


@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class MainFragment extends Fragment
		implements LocationListener, NamedLocation.ForecastStatusCallback {

	// Text Ansicht Feld-Deklarationen
	public TextView timeTillRainTV;
	public TextView timeTillRainLBL;
	public TextView probabilityTV;
	public TextView intensityTV;
	public TextView accumTV;
	public TextView locationNameTV;
	public TextView temperatureTV;
	public TextView windTV;
	/**
	 * Intensity label last chosen in foreCastAvailable from the banded intensity value.
	 */
	public String str_intensity;
	/**
	 * Kind returned by getrainorsnow ("rain", "snow" or empty); it picks the countdown label and
	 * which of the two icons is visible.
	 */
	private String rainorsnow;
	/**
	 * Reason from the last failed query, reset to null on success; it lives on the fragment, so
	 * onCreateView can show the status icon again when the view is rebuilt.
	 */
	private String connectionStatus;
	private AdView mAdView;

	// BildAnsicht Feld-Deklarationen
	private ImageView iv_icon_regen;
	private ImageView iv_icon_snow;

	//Element Deklarationen
	private ImageView statusImageView;
	private ImageView icon_weather;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	//ForeCast Deklarationen
	private NamedLocation mLocation;
	/**
	 * Fetched lazily on the first requestCurrentLocation call and reused after that.
	 */
	private LocationManager mLocationManager;
	/**
	 * Set when a fix is requested and cleared in onPause; onResume reads it to avoid a second
	 * request right after onCreateView has made one.
	 */
	private boolean mLocationRequested;
	private double rainprobability;
	private double rainaccum;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.info_main, container, false);
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	  
		// Layoutelemente verknuepfen
		timeTillRainTV = (TextView) rootView.findViewById(R.id.time_to_rain_tv);
		timeTillRainLBL =(TextView) rootView.findViewById(R.id.time_to_rain_label);
		probabilityTV = (TextView) rootView.findViewById(R.id.rain_probability_tv);
		intensityTV = (TextView) rootView.findViewById(R.id.rain_intensity_tv);
		accumTV = (TextView) rootView.findViewById(R.id.rain_accumulation_tv);
		locationNameTV = (TextView) rootView.findViewById(R.id.location_name_tv);
		temperatureTV = (TextView) rootView.findViewById(R.id.temperature_tv);
		windTV = (TextView) rootView.findViewById(R.id.wind_speed_tv);
		statusImageView = (ImageView) rootView.findViewById(R.id.status_image_view);
		icon_weather = (ImageView) rootView.findViewById(R.id.iv_weather);

		iv_icon_regen = (ImageView) rootView.findViewById(R.id.iv_icon_regen);
		iv_icon_snow = (ImageView) rootView.findViewById(R.id.iv_icon_snow);
		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);

		mAdView = (AdView) rootView.findViewById(R.id.adView);

		// Create an ad request. Check logcat output for the hashed device ID to
		// get test ads on a physical device.
		AdRequest adRequest = new AdRequest.Builder()
		    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		    .addTestDevice("840F46CEF54BC92142F9731915BC6C78")
		    .build();

		// Start loading the ad in the background.
		mAdView.loadAd(adRequest);
		
		// The ad is loaded either way; when MainActivity's purchase flag is set it is hidden, and
		// GONE also removes its layout space.
		if (MainActivity.disableadspurchased  == true) { 
			mAdView.setVisibility(View.GONE);
		}
		
		// On the first creation this is null; after a failed query and a rebuilt view it shows the
		// status icon again.
		if(connectionStatus != null){
			statusImageView.setVisibility(View.VISIBLE);
		}
		
		//selbst nach derzeitigem Ort
		if (mLocation == null) {
			requestCurrentLocation();
		} else{
			locationNameTV.setText(mLocation.getName());
		}
		


		return rootView;
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here because mSwipeRefreshLayout is only assigned in onCreateView; each pull
        // starts a new query.
        mSwipeRefreshLayout.setOnRefreshListener(new OnRefreshListener(){
			@Override
			public void onRefresh(){
				updateForecast();
			}
		});
	}


	public void requestCurrentLocation() {
		
		// The flag is set and the label shows the locating text before any provider answers.
		mLocationRequested = true;
		locationNameTV.setText(getString(R.string.locating));
		Criteria mCriteria = new Criteria();
		mCriteria.setPowerRequirement(Criteria.POWER_LOW);
	    // The old location is detached and dropped, so a late result from it can no longer reach
	    // this fragment and onResume treats the screen as unlocated.
	    if (mLocation != null) {
	    	mLocation.removeCallback(this);
	    }
	    mLocation = null;
	    if (mLocationManager == null) {
	    	mLocationManager = ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));
	    }
	    // enabledOnly is false, so disabled providers matching the low-power criteria are listed
	    // too: each disabled one shows the enable-GPS dialog, and each enabled one is asked for a
	    // single update. Each fix then arrives through onLocationChanged; the null looper means
	    // the calling thread's looper delivers it.
	    for (String provider : mLocationManager.getProviders(mCriteria, false)){
		    	if (!mLocationManager.isProviderEnabled(provider)) {
					EnableGpsDialog enableGpsDialog = new EnableGpsDialog();
					enableGpsDialog.show(getFragmentManager(), "enable_gps_dialog");
		    	} else {
		    		mLocationManager.requestSingleUpdate(provider, this, null);
		    	}
	    }
	}
	
	public void setLocation(NamedLocation location) {
		// Passing the location already held does nothing. Otherwise the old one loses this
		// callback and the new one gains it before any forecast is read.
		if (mLocation != null && mLocation != location) {
			mLocation.removeCallback(this);
		}
	    if (mLocation != location) {
	    	mLocation = location;
		    mLocation.addCallback(this);
		    // The view may not exist yet, so the label is set only when it does.
		    if (locationNameTV != null) {
		    	locationNameTV.setText(mLocation.getName());
		    }
	      // A location with no cached forecast starts a query, and the result arrives later
	      // through foreCastAvailable; a cached one is drawn at once.
	      if (location.getForeCast() == null) {
	    	  updateForecast();
	      } else {
	    	  foreCastAvailable(location);
	      }
	    }
	}

	public void updateForecast(){
   	  	// The query runs even while paused, but the placeholders are written only while the
   	  	// fragment is resumed.
   	  	if (mLocation != null) { 
   	  		mLocation.updateForeCast();
   	  	}
   	  	if(isResumed()){
        	timeTillRainTV.setText(getActivity().getResources().getString(R.string.waiting_for_data));
        	windTV.setText(getActivity().getResources().getString(R.string.waiting_for_data));
        	temperatureTV.setText(getActivity().getResources().getString(R.string.waiting_for_data));
        	intensityTV.setText(getActivity().getResources().getString(R.string.waiting_for_data));
        	probabilityTV.setText(getActivity().getResources().getString(R.string.waiting_for_data_short));
        	accumTV.setText(getActivity().getResources().getString(R.string.waiting_for_data_short));
        	// The spinner stops as soon as the query is started; the placeholder texts mark the
        	// pending data instead.
        	mSwipeRefreshLayout.setRefreshing(false);
		}
   
	}
	
	//abgerufener Ort
	@Override
	public void onLocationChanged(Location location) {
	    // This constructor starts a forecast query itself; setLocation then registers this
	    // fragment so that the result reaches foreCastAvailable.
	    NamedLocation l=new NamedLocation(location, getActivity());
	    l.setName(getString(R.string.current_location));
	    setLocation(l);
	    locationNameTV.setText(mLocation.getName());
	    
	}
	
	@Override
    public void onProviderDisabled(String provider) {
        // Do nothing
    }
    
	@Override
    public void onProviderEnabled(String provider) {
        // Do nothing
    }


	@Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Do nothing
	}

	
	/**
	 * Clears the failure state, then fills every view from the location's cached forecast. For
	 * this, location.getForeCast() must be non-null.
	 */
	@Override
	public void foreCastAvailable(NamedLocation location) {
		connectionStatus = null;
		if (statusImageView != null) {
			statusImageView.setVisibility(View.INVISIBLE);
		}
		

		
		ForeCast fc = location.getForeCast();
		
	  	windTV.setText(fc.getCurrent().getLocalizedWindSpeedString());
	  	temperatureTV.setText(fc.getCurrent().getLocalizedTemperatureString());
		timeTillRainTV.setText(location.timeToNextRain());
		
		// The "##" pattern has no fraction digits and rounds half-even. For example, 0.37 gives
		// 37.0, which is formatted as "37" and passed through Integer, giving "37 %".
		NumberFormat nm = new DecimalFormat("##");
		nm.setMinimumFractionDigits(0);
		rainprobability = location.getPrecipProbability();
		String probability = new Integer(nm.format(rainprobability*100)).toString();

		
		// A probability of zero or less skips the formatted value and shows "0 %" directly.
		if (rainprobability>0){ 
			probabilityTV.setText(probability + " %"); 			
		} else { 
			probabilityTV.setText("0 %"); 
		}

		

		
		// Bands, with lower bounds exclusive: up to 0.017 very light, up to 0.1 light, up to 0.4
		// moderate, above that heavy; zero or less gives "---". For example, 0.05 falls in the
		// light band.
		Double intensity = location.getprecipIntensity();
		
		if (intensity <= 0.017 && intensity > 0.0){
			str_intensity = getActivity().getResources().getString(R.string.very_light_rain);
		}else if (intensity > 0.017 && intensity <= 0.1){
			str_intensity = getActivity().getResources().getString(R.string.light_rain);		
		}else if (intensity > 0.1 && intensity <= 0.4){
			str_intensity = getActivity().getResources().getString(R.string.moderate_rain);		
		}else if (intensity > 0.4){
			str_intensity = getActivity().getResources().getString(R.string.heavy_rain);		
		}else{
			str_intensity = "---";
		}
		
		intensityTV.setText(str_intensity);
		



		
		rainorsnow = location.getrainorsnow();
		
		// An empty kind, or any other value, gets the generic precipitation label with the rain
		// icon.
		if (rainorsnow.equals("rain")){
			timeTillRainLBL.setText(getActivity().getResources().getString(R.string.time_till_rain));
			iv_icon_regen.setVisibility(View.VISIBLE);
			iv_icon_snow.setVisibility(View.INVISIBLE);
		}else if (rainorsnow.equals("snow")){
			timeTillRainLBL.setText(getActivity().getResources().getString(R.string.time_till_snow));
			iv_icon_regen.setVisibility(View.INVISIBLE);
			iv_icon_snow.setVisibility(View.VISIBLE);
		}else{
			timeTillRainLBL.setText(getActivity().getResources().getString(R.string.time_till_precipitation));
			iv_icon_regen.setVisibility(View.VISIBLE);
			iv_icon_snow.setVisibility(View.INVISIBLE);
		}
		

		// Checks run in order and the first match wins, so an icon containing both "rain" and
		// "snow" takes the rain branch. Each branch passes a code from 1 to 5 to
		// MainActivity.setBackground, and an unmatched icon gets code 5 with the slightly cloudy
		// image.
		if (fc.getCurrent().getIcon().equals("cloudy")||fc.getCurrent().getIcon().contains("fog")){
			((MainActivity)getActivity()).setBackground(1);
			icon_weather.setImageResource(R.drawable.icon_cloudy);
			
		}else if (fc.getCurrent().getIcon().equals("partly-cloudy-day")){
			((MainActivity)getActivity()).setBackground(1);
			icon_weather.setImageResource(R.drawable.icon_slightlycloudy);
			
		}else if (fc.getCurrent().getIcon().equals("partly-cloudy-night")){
			((MainActivity)getActivity()).setBackground(1);
			icon_weather.setImageResource(R.drawable.icon_cloudynight);
			
		}else if (fc.getCurrent().getIcon().equals("clear-day")){
			((MainActivity)getActivity()).setBackground(2);
			icon_weather.setImageResource(R.drawable.icon_clear);
			
		}else if (fc.getCurrent().getIcon().equals("clear-night")){
			((MainActivity)getActivity()).setBackground(2);
			icon_weather.setImageResource(R.drawable.icon_clearnight);
			
		}else if (fc.getCurrent().getIcon().contains("rain")){
			((MainActivity)getActivity()).setBackground(3);
			icon_weather.setImageResource(R.drawable.icon_rain);
			
		}else if (fc.getCurrent().getIcon().contains("sleet")||
				fc.getCurrent().getIcon().contains("snow")){
			((MainActivity)getActivity()).setBackground(4);
			icon_weather.setImageResource(R.drawable.icon_snow);
		}else if (fc.getCurrent().getIcon().contains("wind")){
			((MainActivity)getActivity()).setBackground(5);
			icon_weather.setImageResource(R.drawable.icon_wind);
		}else{
			((MainActivity)getActivity()).setBackground(5);
			icon_weather.setImageResource(R.drawable.icon_slightlycloudy);
		}
		

	}

	@Override
	public void onPause(){
		// Detaching here stops forecast callbacks while the fragment is not visible, and
		// removeUpdates cancels any pending single fix.
		if (mLocation != null) {
			mLocation.removeCallback(this);
		}
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
		// Clearing the flag makes onResume request a fix again if no location was kept.
		mLocationRequested = false;
		super.onPause();
	}
	
	@Override
	public void onResume(){
		// With a known location, refresh it and re-listen. Otherwise, start locating again, unless
		// onCreateView has just done so.
		if (mLocation != null) {
			// The query starts before the callback is re-added; a result cannot come back in
			// between, since both calls run on the same thread.
			updateForecast();
	    	mLocation.addCallback(this);
			
	    	super.onResume();
	    } else if (!mLocationRequested) {
			requestCurrentLocation();
		}
		super.onResume();
	}
	

	
	/**
	 * Returns null until a fix or setLocation supplies a location.
	 */
	public NamedLocation getLocation() {
		return mLocation;
	}

	@Override
	public void onDestroy(){
		// Repeats the location-manager cleanup; removing a listener with nothing pending has no
		// effect.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
		super.onDestroy();
	}

	@Override
	public void foreCastNotAvailable(String reason) {
		// Stores the reason so a rebuilt view shows the status icon again. The previously shown
		// values stay on screen.
		connectionStatus = reason;
		if (statusImageView != null) {
			statusImageView.setVisibility(View.VISIBLE);
		}
	}
	

}
