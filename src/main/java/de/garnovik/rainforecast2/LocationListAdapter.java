/*
 * Shows each saved location as a list row holding only its name, and doubles as the forecast
 * status callback: a forecast that arrives redraws the list, while a failure message is dropped.
 * mLocations is the same list handed to the ArrayAdapter, so edits to it show after
 * notifyDataSetChanged.
 */
package de.garnovik.rainforecast2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A simple adapter class to display the location names
 *
 */

public class LocationListAdapter extends ArrayAdapter<NamedLocation> implements
        NamedLocation.ForecastStatusCallback {
    ArrayList<NamedLocation> mLocations;			// reference to list of saved locations
    private Context context;						// app context

    public LocationListAdapter(Context context, int textViewResourceId,
                               ArrayList<NamedLocation> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        mLocations = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = vi.inflate(R.layout.info_list, null);
        TextView locationNameTV = (TextView) view.findViewById(R.id.location_name_list_tv);
        // Position indexes mLocations directly, matching the superclass's item order because both
        // hold the same list.
        locationNameTV.setText(mLocations.get(position).getName());
        return view;
    }

    @Override
    public void foreCastAvailable(NamedLocation location) {
        // Redraws every row so the list reflects the updated location.
        notifyDataSetChanged();
    }

    @Override
    public void foreCastNotAvailable(String errorString) {
    }

}
