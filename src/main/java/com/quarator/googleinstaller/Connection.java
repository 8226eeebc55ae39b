/*
 * Performs one GET and reads the whole body into a JSONObject for getResponse; any query is built
 * through getParameter before the call. The outcome comes back as a NetworkError value rather than
 * an exception. A non-200 status gives SERVER_ERROR, an I/O failure gives NETWORK_ERROR and a body
 * that is not a JSON object gives RESULT_ERROR. mResponse is assigned only on OK, so after a
 * failure it keeps whatever an earlier call stored, or null.
 */
package com.quarator.googleinstaller;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GET request to the list server whose answer is a JSON object.
 */
public class Connection {
    public enum NetworkError {
        OK, NETWORK_ERROR, SERVER_ERROR, RESULT_ERROR
    }

    private String mUrl;
    private Parameter mParameter = new Parameter();
    private JSONObject mResponse;

    public Connection(String url) {
        mUrl = url;
    }

    public static String connect(String base, String name) {
        return base.endsWith("/") ? base + name : base + "/" + name;
    }

    public Parameter getParameter() {
        return mParameter;
    }

    public JSONObject getResponse() {
        return mResponse;
    }

    public NetworkError requestJSON() {
        HttpURLConnection conn = null;
        try {
            String query = mParameter.toString();
            // An empty query leaves the URL without a trailing '?'.
            conn = (HttpURLConnection) new URL(query.length() == 0 ? mUrl : mUrl + "?" + query).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // getResponseCode sends the request. A refused connection or a timeout throws here and
            // ends as NETWORK_ERROR.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return NetworkError.SERVER_ERROR;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            mResponse = new JSONObject(out.toString("UTF-8"));
            return NetworkError.OK;
        } catch (JSONException e) {
            return NetworkError.RESULT_ERROR;
        } catch (IOException e) {
            Log.e("GoogleInstaller", "Request failed - " + e);
            return NetworkError.NETWORK_ERROR;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static class Parameter {
        private StringBuilder mQuery = new StringBuilder();

        public void add(String name, Object value) {
            try {
                // '&' goes before every pair but the first. Values pass through String.valueOf, so
                // null becomes "null", and encoding turns a space into '+'.
                mQuery.append(mQuery.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            } catch (IOException e) {
                // UTF-8 is always supported
            }
        }

        @Override
        public String toString() {
            return mQuery.toString();
        }
    }
}
