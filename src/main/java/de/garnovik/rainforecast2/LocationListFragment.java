package de.garnovik.rainforecast2;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import de.selrora.android.google.places.AsyncPlacesTextQuery;
import de.selrora.android.google.places.GooglePlaces;
import de.selrora.android.google.places.PlacesSearchResult;

import java.util.ArrayList;

/**
 * Display/Manage a list of locations.
 * 
 */
public class LocationListFragment extends ListFragment implements
		AlternativesSelectorDialog.AlternativesSelectorDialogCallback {
	private SearchView mSearchView; // the search view (where an user can enter
									// a city name)
	private AlternativesSelectorDialog mSelectDialog; // the city select dialog
														// (if multiple results
														// found)
	private String currentSearchString; // the last thing the user searched for
										// (for error outputs)
	private GooglePlaces mGooglePlaces; // the Google Places query controller
										// (this delivers the location
										// services)
	private ArrayList<NamedLocation> multipleSearchResults; // if google places
															// returns multiple
															// matches, they
															// are saved here

	/**
	 * Overwritten onCreateView
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The container is passed only for layout parameters; the fragment framework attaches the
		// view itself.
		View rootView = inflater.inflate(R.layout.location_list_fragment,
				container, false);

		// lock this fragment to portrait orientation
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// reference the search view
		mSearchView = (SearchView) rootView.findViewById(R.id.search_city_view);

		// init the Google Places Controller
		mGooglePlaces = new GooglePlaces(getResources().getString(
				R.string.places_api_key));

		// init the Google query completion callbacks
		mGooglePlaces
				.setQueryCallbacks(new AsyncPlacesTextQuery.placesQueryCallbacks() {

					@Override
					public void queryComplete(
							ArrayList<PlacesSearchResult> results) {
						ArrayList<String> alternatives = new ArrayList<String>();
						// Each completed query replaces the candidates, and alternativeClicked
						// indexes into this list.
						multipleSearchResults = new ArrayList<NamedLocation>();
						for (PlacesSearchResult result : results) {

							for (PlacesSearchResult.ResultLocation resultLocation : result
									.getResults()) {
								Log.d("PlacesSearch Status", result.getStatus());
								Log.d("PlacesSearch Address",
										resultLocation.getAddress());
								Log.d("PlacesSearch Coordinates",
										String.valueOf(resultLocation
												.getGeometry().getLocation().lat)
												+ ","
												+ String.valueOf(resultLocation
														.getGeometry()
														.getLocation().lng));

								NamedLocation namedLocation = new NamedLocation(
										resultLocation, "listfragm_locadd",
										getActivity());

								if (locationFilter(resultLocation)) {
									// if the location passed the filter, keep
									// its name and the location as a candidate
									alternatives.add(namedLocation.getName());
									// The name and the location are added together, so position
									// "which" in the dialog maps to the same entry here.
									multipleSearchResults.add(namedLocation);
								}
							}
						}

						// More than one match opens the chooser, none shows a toast, and exactly
						// one is added directly.
						if (alternatives.size() > 1) {
							// if there are multiple results, create and launch
							// the alternative
							// selector dialog for city selection
							Bundle mBundle = new Bundle();
							// The dialog receives only the display names, under the key
							// "alternatives".
							mBundle.putStringArrayList("alternatives",
									alternatives);
							mSelectDialog.setArguments(mBundle);
							mSelectDialog
									.setCallback(LocationListFragment.this);
							mSelectDialog
									.show(getActivity()
											.getSupportFragmentManager(),
											"location_select_dialog");
						} else if (alternatives.isEmpty()) {
							// there is no location found that fulfills our
							// search criteria. Alert the user.
							Toast.makeText(
									getActivity(),
									"No location \"" + currentSearchString
											+ "\" found!", Toast.LENGTH_SHORT)
									.show();
						} else {
							// if there is one city only matching our criteria,
							// add it to the list of favorite locations
							((MainActivity) getActivity())
									.addFavouriteLocation(multipleSearchResults
											.get(0));
							(((MainActivity) getActivity())
									.getLocationListAdapter())
									.notifyDataSetChanged();
						}
					}
				});

		// This keeps the search field expanded instead of collapsing it to an icon.
		mSearchView.setIconifiedByDefault(false);
		mSearchView
				.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

					@Override
					public boolean onQueryTextSubmit(final String queryText) {
						mGooglePlaces.searchText(queryText, true);
						mSearchView.clearFocus();
						// The query is kept only so the "not found" toast can quote it.
						currentSearchString = queryText;
						// A new dialog is made for every submit, so queryComplete sets arguments
						// on an instance that has not been shown yet.
						mSelectDialog = new AlternativesSelectorDialog();

						// Returning false leaves the SearchView's default submit handling in
						// place.
						return false;
					}

					@Override
					public boolean onQueryTextChange(String newText) {
						return false;
					}
				});

		return rootView;
	}

	/**
	 * Overwritten onResume
	 */
	@Override
	public void onResume() {
		// Long click removes the location from the list
		getListView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> l, View v,
							int position, long id) {
						((MainActivity) getActivity())
								.removeLocation((NamedLocation) l
										.getItemAtPosition(position));
						// Returning true consumes the long press, so the tap handler does not also
						// fire.
						return true;
					}
				});

		// Set click listener (allow tap on the name list to change location)
		getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					// Both handlers assume the host activity is MainActivity.
					public void onItemClick(AdapterView<?> l, View v,
							int position, long id) {
						((MainActivity) getActivity()).getMainFragment()
								.setLocation(
										(NamedLocation) l
												.getItemAtPosition(position));
						((MainActivity) getActivity()).goToMainView();
					}
				});
		// The listeners are set again on every resume, replacing the earlier ones.
		super.onResume();
	}

	/*
	 * Filter the locations returned by google to only contain "cities"
	 */
	private boolean locationFilter(PlacesSearchResult.ResultLocation resultLocation) {
		// A result without types never passes the filter.
		if (resultLocation.getTypes() != null) {
			// if the google place search returned types of locations
			// iterate them and check if one of the names has the word "political" in it
			// that's the criteria for causing a new location to show up in the listview
			for (String s : resultLocation.getTypes()) {
				// This is a substring test, so any type containing "political" qualifies, and the
				// first hit is enough.
				if (s.contains("political"))
					return (true);
			}
		}
		return (false);
	}

	/**
	 * Add the location that was clicked to the list of favorite locations
	 */
	@Override
	public void alternativeClicked(int which) {
		((MainActivity) getActivity())
				.addFavouriteLocation(multipleSearchResults.get(which));
		((MainActivity) getActivity()).getLocationListAdapter()
				.notifyDataSetChanged();
		// Candidates are dropped once one is chosen; the next completed query builds a fresh list.
		multipleSearchResults.clear();
	}
}
