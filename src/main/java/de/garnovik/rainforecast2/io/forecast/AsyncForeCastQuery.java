package de.garnovik.rainforecast2.io.forecast;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/** Async Task that performs a ForeCast query against the server and returns a list of
 * {@link ForeCast} objects, if it gets a positive response
 */
public class AsyncForeCastQuery extends AsyncTask<String, Integer, ArrayList<ForeCast>> {

    private forecastQueryCallback mCallbacks;
    /**
     * Holds the last error message from any URI. Any recorded error makes onPostExecute report
     * failure even if other URIs parsed.
     */
    private String exceptionStr;

    public interface forecastQueryCallback {

        /** Called when the query has completed successfully and there is data available.
         * The value contains list of the {@link ForeCast ForeCasts} received by the query.
         * @param result The list of ForeCasts received.
         */
        void queryComplete(ArrayList<ForeCast> result);

        /** Called when the query has failed
         * @param reason The reason the query failed as string.
         */
        void queryFailed(String reason);
    }

    public AsyncForeCastQuery(forecastQueryCallback callbacks) {

        mCallbacks = callbacks;
    }

    @Override
    protected ArrayList<ForeCast> doInBackground(String... params) {
        ArrayList<ForeCast> result = new ArrayList<>();
        HttpResponse response = null;
        Gson gson = new Gson();
        final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");

        for (String uri : params) {
            try {
                response = client.execute(new HttpGet(uri));
            } catch (IOException e) {
                e.printStackTrace();
                exceptionStr = e.getMessage();
            }

            if (response != null && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                exceptionStr = response.getStatusLine().toString();
            } else if (response != null) {
                try {
                    result.add(gson.fromJson(EntityUtils.toString(response.getEntity()), ForeCast.class));
                } catch (JsonSyntaxException e) {
                    exceptionStr = e.getMessage();
                    e.printStackTrace();
                } catch (JsonIOException e) {
                    exceptionStr = e.getMessage();
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    exceptionStr = e.getMessage();
                    e.printStackTrace();
                } catch (IOException e) {
                    exceptionStr = e.getMessage();
                    e.printStackTrace();
                }
            }
        }
        client.close();
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<ForeCast> result) {

        // A recorded error takes precedence over results. Host-resolution messages are replaced
        // with readable text, and an empty result with no error becomes "Unknown Error!".
        if (exceptionStr != null) {

            if (exceptionStr.contains("Unable to resolve host")) {
                exceptionStr = "Unable to connect to forecast service, check your internet connection";
            }

            mCallbacks.queryFailed(exceptionStr);
        } else if (!result.isEmpty()) {
            mCallbacks.queryComplete(result);
        } else {
            mCallbacks.queryFailed("Unknown Error!");
        }
        super.onPostExecute(result);
    }

}
