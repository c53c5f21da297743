package com.valvobex.utils.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of one HttpTask, delivered on the main thread; onCompleted always comes last.
 */
public abstract class HttpListener {

    /**
     * @param data the answer's "data" object, null when it has none
     */
    public abstract void onResponse(JSONObject data) throws JSONException;

    /**
     * @param code the server's code, or -1 when no answer could be read
     */
    public void onFailed(int code, String msg) {
    }

    /**
     * Default no-op; override only when cancellation needs handling.
     */
    public void onCancelled() {
    }

    /**
     * Default no-op; runs after success, failure or cancellation.
     */
    public void onCompleted() {
    }
}
