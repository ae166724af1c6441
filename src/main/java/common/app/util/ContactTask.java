package common.app.util;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Heartbeat probe: a GET of the given URL in the background; the callback hears true when the
 * server answered HTTP 200, false on any other answer or none.
 */
public class ContactTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onContactResult(boolean reachable);
    }

    private static final int TIMEOUT_MILLIS = 5000;

    private final Callback callback;

    public ContactTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setUseCaches(false);
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean reachable) {
        if (callback != null) {
            callback.onContactResult(reachable);
        }
    }
}
