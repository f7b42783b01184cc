/*
 * Purchase screen with two buttons, each labelled from a static flag on MainActivity. When its
 * flag is false at click time, a button starts a purchase of its product id through the activity's
 * bp object. It must be hosted by MainActivity, since the click handlers cast to it.
 */
package de.garnovik.rainforecast2;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Fragment for the purchases screen
 *
 */

public class PurchasesFragment extends Fragment {


	/**
	 * Product ids passed to bp.purchase, one per button.
	 */
	private static final String PRODUCT_ID_disableads = "rainpredictor.disableads";
	private static final String PRODUCT_ID_widget = "rainpredictor.widget";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
			{
		View rootView = inflater.inflate(R.layout.purchases_fragment, container, false);
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Button buttonads = (Button) rootView.findViewById(R.id.btn_disableads);
        // The label is chosen once at view creation, while the click handler reads the flag again,
        // so a click made after buying does nothing even if the label is stale.
        if (MainActivity.disableadspurchased  == true) { 
			buttonads.setText(getResources().getText(R.string.alreadybought));
        }
        else {
			buttonads.setText(getResources().getText(R.string.btn_buy));
        }

        buttonads.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View rootView) {
				if (MainActivity.disableadspurchased  == false) { 
					disableAdsButtonClicked(rootView);
				}
			}
		});
		
        Button buttonwidget = (Button) rootView.findViewById(R.id.btn_enablewidget);
        if (MainActivity.widgetpurchased  == true) { 
        	buttonwidget.setText(getResources().getText(R.string.alreadybought));
        }
        else {
        	buttonwidget.setText(getResources().getText(R.string.btn_buy));
        }

        buttonwidget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View rootView) {
				if (MainActivity.widgetpurchased  == false) { 
					enableWidgetButtonClicked(rootView);
				}
			}
		});

		return rootView;
	}
	
	/**
	 * The view argument is not read; the hosting activity is passed to the purchase call.
	 */
	public void disableAdsButtonClicked(View view){
		((MainActivity)getActivity()).bp.purchase(getActivity(), PRODUCT_ID_disableads);
	}
	
	public void enableWidgetButtonClicked(View view){
		((MainActivity)getActivity()).bp.purchase(getActivity(), PRODUCT_ID_widget);
	}

}
