/*
 * Minimal HTTP client: post form-encodes the parameters, sends them to baseURL plus the path on a
 * new thread, and parses the answer as JSON. Every call ends in exactly one callback, on that
 * background thread. That is either onGetData with the parsed answer or onException with the last
 * status seen. Callers must therefore move UI work to the UI thread themselves.
 */
package hk.ralteto.schoolinkdev.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.WeakHashMap;

public class APIHttpClient {
    public static String baseURL;

    public interface FutureCallback {
        void onException(int code, Exception e);

        void onGetData(int status, Object res);
    }

    // A form-encoded POST on a new thread; the callback runs there
    public static void post(final String path, final WeakHashMap<String, String> params, final FutureCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays 0 if the request fails before a response code is read.
                int status = 0;
                JsonElement res;
                try {
                    StringBuilder body = new StringBuilder();
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        // Pairs are joined by "&" in the map's iteration order, each key and value
                        // URL-encoded, for example "userID=1".
                        body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                                .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(baseURL + path).openConnection();
                    // Makes the request a POST with a body.
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
                    status = connection.getResponseCode();
                    if (status >= 400) {
                        // Any status of 400 or above goes to onException with that code.
                        throw new IOException("HTTP " + status);
                    }
                    res = JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                } catch (Exception e) {
                    callback.onException(status, e);
                    // Returns so that onGetData is never called after onException.
                    return;
                }
                callback.onGetData(status, res);
            }
        }).start();
    }
}
