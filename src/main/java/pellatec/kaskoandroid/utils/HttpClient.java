/*
 * Sends one blocking request per call, on the calling thread. post sends the JSON body as a UTF-8
 * POST and get sends a GET. Both read the whole response as UTF-8 and parse it as a JSON object,
 * returning null after logging any I/O or parse failure.
 */
package pellatec.kaskoandroid.utils;

import android.util.Log;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Synchronous JSON over HTTP to the middleware. Each call gives the response's JSON object, or
 * null when the request fails or the response is no JSON object.
 */
public class HttpClient {

    private static final String TAG = "HttpClient";

    public static JSONObject post(String url, JSONObject body) {
        return request(url, body);
    }

    public static JSONObject get(String url) {
        return request(url, null);
    }

    private static JSONObject request(String url, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", "application/json");
            // A null body leaves the method at GET, the HttpURLConnection default, so post with a
            // null body also sends a GET.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // From status 400 up, the error stream is read instead, so a JSON error body still
            // comes back as an object. Callers must check its contents, not just test for null.
            String response = IOUtils.toString(status < 400 ? connection.getInputStream() : connection.getErrorStream(), "UTF-8");
            return new JSONObject(response);
        } catch (IOException e) {
            Log.e(TAG, "Request to " + url + " failed", e);
        } catch (JSONException e) {
            Log.e(TAG, "No JSON object from " + url, e);
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
