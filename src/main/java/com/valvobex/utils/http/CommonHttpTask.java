/*
 * Runs one POST or GET on the AsyncTask thread pool and reports the result to a listener on the UI
 * thread. httpPost and httpGet store the listener, then pass method, url, body and content type as
 * the varargs array that doInBackground reads by position. A null response from the background
 * step is reported as failure, and any non-null string as success. The static helpers turn a
 * parameter map into a JSON or URL-encoded form body. As with any AsyncTask, each instance can be
 * executed only once.
 */
package com.valvobex.utils.http;

import android.os.AsyncTask;

import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class CommonHttpTask extends AsyncTask<String, Void, String> {

    private static final String TAG = CommonHttpTask.class.getSimpleName();

    private static final String METHOD_POST = "POST";
    private static final String METHOD_GET = "GET";

    private CommonHttpListener listener;

    public void httpPost(String url, String param, String contentType, CommonHttpListener listener) {
        this.listener = listener;
        executeOnExecutor(THREAD_POOL_EXECUTOR, METHOD_POST, url, param, contentType);
    }

    public void httpGet(String url, CommonHttpListener listener) {
        this.listener = listener;
        executeOnExecutor(THREAD_POOL_EXECUTOR, METHOD_GET, url, null, null);
    }

    @Override
    protected String doInBackground(String... params) {
        // params holds method, url, body and content type in that order, while httpConnect takes
        // url, method, content type and body, hence the reordered indices.
        SDKLogger.d(TAG, params[0] + " URL: " + params[1]);
        String response = null;
        try {
            response = SDKUtils.httpConnect(params[1], params[0], params[3], params[2]);
        } catch (Exception e) {
            SDKLogger.d(TAG, "Exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(String s) {
        if (listener != null) {
            if (s == null) {
                listener.onFail();
            } else {
                listener.onSuccess(s);
            }
        }
    }

    /**
     * A null map gives an empty string, not null.
     */
    public static String map2json(Map<String, Object> params) {
        String json = "";
        if (params != null) {
            SDKLogger.d(TAG, "map2json params: " + params.toString());
            json = new JSONObject(params).toString();
        }
        return json;
    }

    public static String map2form(Map<String, Object> params) {
        String form = "";
        if (params != null) {
            SDKLogger.d(TAG, "map2form params: " + params.toString());
            for (String key : params.keySet()) {
                String value = "";
                // A null value is sent as "key=" with an empty value.
                if (params.get(key) != null) {
                    try {
                        value = URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8");
                    } catch (UnsupportedEncodingException ignored) {
                    }
                }
                form += (key + "=" + value + "&");
            }
            // Each pair was written with a trailing '&', and the last one is cut here. For
            // example, {a=1, b="x y"} gives "a=1&b=x+y" in the map's key order. An empty map
            // leaves form empty, so lastIndexOf returns -1 and nothing is trimmed.
            int indexOfAnd = form.lastIndexOf("&");
            if (indexOfAnd >= 0) {
                form = form.substring(0, indexOfAnd);
            }
        }
        return form;
    }

    public interface CommonHttpListener {
        void onSuccess(String response);

        void onFail();
    }
}
