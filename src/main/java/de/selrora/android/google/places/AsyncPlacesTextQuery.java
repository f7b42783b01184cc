/*
 * Runs one HTTP GET per URI passed to execute on a background thread, parses each body with Gson
 * into a PlacesSearchResult, and delivers the list of usable replies to the callback on the main
 * thread. Replies that are missing or have no results array are dropped, and network or parse
 * failures are logged and skipped. The list can therefore be shorter than the URIs given, or
 * empty, but the callback always receives a list.
 */
package de.selrora.android.google.places;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/** Async Task that performs a Places text search and hands the replies that could be read
 * to its callbacks
 */
public class AsyncPlacesTextQuery extends AsyncTask<String, Integer, ArrayList<PlacesSearchResult>> {

	private placesQueryCallbacks mCallbacks;

	public interface placesQueryCallbacks {
		void queryComplete(ArrayList<PlacesSearchResult> results);
	}

	public AsyncPlacesTextQuery(placesQueryCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	@Override
	protected ArrayList<PlacesSearchResult> doInBackground(String... params) {
		ArrayList<PlacesSearchResult> result = new ArrayList<>();
		Gson gson = new Gson();
		// One client serves every URI in the loop and is closed once the loop ends.
		final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");

		for (String uri : params) {
			try {
				HttpResponse response = client.execute(new HttpGet(uri));
				PlacesSearchResult reply = gson.fromJson(EntityUtils.toString(response.getEntity()),
						PlacesSearchResult.class);
				// Gson returns null for an empty body. A reply without a "results" key leaves
				// results null, so both cases are skipped.
				if (reply != null && reply.getResults() != null) {
					result.add(reply);
				}
			} catch (IOException | JsonParseException e) {
				e.printStackTrace();
			}
		}
		client.close();
		return result;
	}

	@Override
	protected void onPostExecute(ArrayList<PlacesSearchResult> result) {
		// onPostExecute runs on the main thread, so the callback may update views directly.
		mCallbacks.queryComplete(result);
		super.onPostExecute(result);
	}
}
