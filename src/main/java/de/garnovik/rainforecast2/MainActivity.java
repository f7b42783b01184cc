/*
 * Hosts the app's three pages in a ViewPager and owns the saved places, which it shares with the
 * places page through one LocationListAdapter. It also copies the billing client's purchase state
 * into two static flags that other classes read. Saved places persist as a JSON array of [name,
 * lat, lng] string triples under the "locations" preference, and every public add or remove
 * rewrites the whole array. goToMainView also stores the shown place under separate keys and
 * broadcasts a widget update, so the widget follows the place viewed last. onCreate must run
 * before any other method, since it creates prefs, the adapter and the fragments.
 */
package de.garnovik.rainforecast2;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.gson.Gson;

import de.garnovik.rainforecast2.appwidget.MyWidgetProvider;

import java.util.ArrayList;

/**
 * Main screen: three swipeable pages (forecast, saved places, purchases), the saved places
 * and the billing client
 *
 */
public class MainActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

	// purchase flags, read from the billing client
	public static boolean disableadspurchased = false;
	public static boolean widgetpurchased = false;

	private static final String PRODUCT_ID_disableads = "rainpredictor.disableads";
	private static final String PRODUCT_ID_widget = "rainpredictor.widget";
	// backgrounds of the forecast page, for setBackground(1..5)
	private static final int[] BACKGROUNDS = {R.color.bg_cloudy, R.color.bg_clear,
			R.color.bg_rain, R.color.bg_snow, R.color.bg_other};

	/**
	 * Created in onCreate and released in onDestroy; all four billing callbacks below come from
	 * it.
	 */
	public BillingProcessor bp;
	private SharedPreferences prefs;
	private ViewPager mViewPager;
	private MainFragment mainFragment;
	/**
	 * The same list object the adapter displays, so a change here shows in the list once the
	 * adapter is notified.
	 */
	private ArrayList<NamedLocation> mLocations;
	private LocationListAdapter mLocationListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		prefs = getSharedPreferences("de.garnovik.rainforecast2", MODE_PRIVATE);
		// no licence key is built in: the store checks the purchases
		bp = new BillingProcessor(this, null, this);

		// saved places, loaded without starting a forecast query
		mLocations = new ArrayList<NamedLocation>();
		// The adapter must exist before the saved places are loaded, because addLocation registers
		// it on each place.
		mLocationListAdapter = new LocationListAdapter(this, R.layout.info_list, mLocations);
		// A missing preference falls back to "[]" and gives zero rows. Each row is read as name,
		// latitude, longitude, e.g. ["Hamburg, Germany", "53.551", "10.0"].
		String[][] saved = new Gson().fromJson(prefs.getString("locations", "[]"), String[][].class);
		for (String[] l : saved) {
			// Goes through the private addLocation, not addFavouriteLocation, so loading does not
			// write the preferences back.
			addLocation(new NamedLocation(l[0], l[1], l[2], "prefs", this));
		}

		mainFragment = new MainFragment();
		LocationListFragment locationListFragment = new LocationListFragment();
		locationListFragment.setListAdapter(mLocationListAdapter);
		// The adapter captures this array, so getItem always returns these same instances.
		// Position 0 is mainFragment, which goToMainView and setBackground rely on.
		final Fragment[] pages = {mainFragment, locationListFragment, new PurchasesFragment()};

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return pages[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}
		});
	}

	private void addLocation(NamedLocation location) {
		// The adapter listens to the place so that its updates can refresh the list row;
		// removeLocation unregisters this same adapter.
		location.addCallback(mLocationListAdapter);
		mLocations.add(location);
	}

	public void addFavouriteLocation(NamedLocation location) {
		addLocation(location);
		saveLocations();
	}

	public void removeLocation(NamedLocation location) {
		location.removeCallback(mLocationListAdapter);
		// ArrayList.remove drops only the first matching entry, so with a duplicate one copy
		// stays.
		mLocations.remove(location);
		saveLocations();
		// Notifies the adapter so the list view redraws without the removed row.
		mLocationListAdapter.notifyDataSetChanged();
	}

	private void saveLocations() {
		ArrayList<String[]> saved = new ArrayList<String[]>();
		// List order is kept, so the places come back in the same order after a restart.
		for (NamedLocation l : mLocations) {
			saved.add(new String[]{l.getName(), String.valueOf(l.getLatitude()),
					String.valueOf(l.getLongitude())});
		}
		// apply updates the in-memory preferences at once and writes to disk in the background.
		prefs.edit().putString("locations", new Gson().toJson(saved)).apply();
	}

	public LocationListAdapter getLocationListAdapter() {
		return mLocationListAdapter;
	}

	public MainFragment getMainFragment() {
		return mainFragment;
	}

	/**
	 * Shows the forecast page. The place it shows is handed on to the widget.
	 */
	public void goToMainView() {
		// Page 0 is the forecast page, as fixed by the pages array in onCreate.
		mViewPager.setCurrentItem(0);
		NamedLocation location = mainFragment.getLocation();
		// These single-place keys are separate from the "locations" list. The coordinates are
		// stored as strings.
		prefs.edit().putString("location", location.getName())
				.putString("lat", String.valueOf(location.getLatitude()))
				.putString("lng", String.valueOf(location.getLongitude())).apply();

		Intent intent = new Intent(this, MyWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// Only the ids of this provider's placed widgets are sent; with none placed the array is
		// empty.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(this)
				.getAppWidgetIds(new ComponentName(this, MyWidgetProvider.class)));
		// PurchasesWidgetTest shows how the provider treats this flag. When offline, an update
		// with it set shows "no connection" for the new place, while an update without it leaves
		// the widget as it was.
		intent.putExtra("new_location", true);
		sendBroadcast(intent);
	}

	public void setBackground(int weather) {
		// weather is one-based: 1 gives bg_cloudy, 2 bg_clear, 3 bg_rain, 4 bg_snow and 5
		// bg_other. The fragment's view must already exist.
		mainFragment.getView().setBackgroundResource(BACKGROUNDS[weather - 1]);
	}

	private void readPurchases() {
		// Overwrites both flags from the client on every call, so after any of the three callbacks
		// below they match what the client reports at that moment.
		disableadspurchased = bp.isPurchased(PRODUCT_ID_disableads);
		widgetpurchased = bp.isPurchased(PRODUCT_ID_widget);
	}

	@Override
	public void onBillingInitialized() {
		readPurchases();
	}

	@Override
	public void onProductPurchased(String productId, TransactionDetails details) {
		readPurchases();
	}

	@Override
	public void onPurchaseHistoryRestored() {
		readPurchases();
	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing client consumes the results of its own purchase flow; any other result goes
		// to the default handling.
		if (!bp.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// The billing connection is released before the activity is torn down.
		bp.release();
		super.onDestroy();
	}
}
