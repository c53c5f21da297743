/*
 * Posts RSA-encrypted JSON requests to the game server in the background and parses replies with a
 * code/msg/data envelope for a listener. doPost adds game, channel, device and session fields to
 * the caller's map and starts the task. doInBackground picks the host, encrypts, posts and
 * decrypts, and onPostExecute maps the reply to listener callbacks on the UI thread. An "extra"
 * object returned by the server is stored in shared preferences under ssp_extra and sent back as
 * extMap on later requests, while the two init paths clear it. An optional dialog is shown while a
 * request runs.
 */
package com.valvobex.utils.http;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.valvobex.center.controller.UserAction;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.plugin.IApplication;
import com.valvobex.psdk.plugin.IUser;
import com.valvobex.psdk.plugin.PluginFactory;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.RsaUtil;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.SecTool;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpTask extends AsyncTask<String, Void, String> {

    protected static final String TAG = HttpTask.class.getSimpleName();

    protected static final int RESPONSE_STATUS_OK = 0;
    protected static final String RESPONSE_STATUS = "code";

    private static final String RESPONSE_MSG = "msg";
    private static final String RESPONSE_DATA = "data";

    /**
     * Used for device lookups, preferences and string resources both before and after the
     * background step.
     */
    @SuppressLint("StaticFieldLeak")
    private Context mContext;
    private HttpListener mListener;
    /**
     * 0 keeps the configured domain, while 1 and 2 each replace its first "rhs". Type 2 also
     * changes how the body and the reply are handled.
     */
    private int mHostType;
    private Dialog mDialog;

    /**
     * Points at the caller's own map, which doPost fills in place, so the caller sees the added
     * fields.
     */
    protected Map<String, Object> mParams;

    public HttpTask(Context context) {
        mContext = context;
    }

    public void doPost(String path, Map<String, Object> params, HttpListener listener) {
        // Uses host type 0 and no dialog.
        doPost(path, params, listener, 0, null);
    }

    public void doPost(String path, Map<String, Object> params, HttpListener listener, int hostType, Dialog dialog) {

        mListener = listener;
        mHostType = hostType;
        mDialog = dialog;

        mParams = params;
        if (mParams == null) {
            mParams = new ArrayMap<>();
        }

        mParams.put("gameId", SSPSDK.getInstance().getGameID());
        mParams.put("sdkTypeId", SSPSDK.getInstance().getSDKType());

        mParams.put("subChannelId", SSPSDK.getInstance().getChannelID());
        mParams.put("idfa", SDKUtils.getPseudoID(mContext));
        mParams.put("imei", SDKUtils.getIMEI(mContext, true));
        mParams.put("androidId", SDKUtils.getAndroidID(mContext));
        // Falls back to the OAID when no IMEI is available.
        String deviceId = SDKUtils.getIMEI(mContext);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = SSPSDK.getInstance().getOAID();
        }
        mParams.put("deviceId", deviceId);
        mParams.put("macAddress", SDKUtils.getMacAddress(mContext));
        mParams.put("model", SDKUtils.getModel());
        mParams.put("release", "AND" + SDKUtils.getRelease());
        mParams.put("version", SSPSDK.VERSION);
        mParams.put("session", SDKUtils.getSession());

        // Keeps an "extra" entry the caller supplied, even a null one; otherwise it adds an empty
        // string so the key is always present.
        Object extra = mParams.containsKey("extra") ? mParams.get("extra") : "";
        mParams.put("extra", extra);

        // Init requests reset the stored server extra and send an empty extMap. Every other
        // request echoes whatever the last reply stored.
        if (!(path.equals(IApplication.URL_INIT) || path.equals(UserAction.URL_CENTER_INIT))) {
            mParams.put("extMap", SDKUtils.getSP(mContext, "ssp_extra", ""));
        } else {
            SDKUtils.saveSP(mContext, "ssp_extra", "");
            mParams.put("extMap", "");
        }

        // The path is the only argument passed to execute; every other input is read from fields.
        executeOnExecutor(THREAD_POOL_EXECUTOR, path);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mDialog != null) {
            mDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // This default is used unless the plugin dev info has a non-empty DOMAIN entry.
        String domain = "https://rhs.gameservice.example";
        ArrayMap<String, String> devInfo = PluginFactory.getInstance().getDevInfo();
        if (devInfo.containsKey("DOMAIN") && !TextUtils.isEmpty(devInfo.get("DOMAIN"))) {
            domain = devInfo.get("DOMAIN");
        }

        // replaceFirst treats "rhs" as a regex and changes only its first match, so a domain
        // without it is left unchanged.
        if (mHostType == 1) {
            domain = domain.replaceFirst("rhs", "zys");
        }

        if (mHostType == 2) {
            domain = domain.replaceFirst("rhs", "jssb");
        }

        String url = domain + params[0];
        SDKLogger.d(TAG, "URL: " + url);

        // The whole parameter map is serialised, RSA-encrypted and wrapped as the content field of
        // a small JSON object.
        String jsonStr = new JSONObject(mParams).toString();
        SDKLogger.d(TAG, "Request: " + jsonStr);
        String rsaEncryptStr = RsaUtil.rsaEncrypt(jsonStr);
        String content = "{\"content\":\"" + rsaEncryptStr + "\"}";

        // For host type 2 with no user plugin, a sec field computed from the ciphertext is added.
        // If computing it throws, the plain content body is sent.
        if (mHostType == 2 && !PluginFactory.getInstance().isSupportedPlugin(IUser.PLUGIN_TYPE)) {
            try {
                content = "{\"content\":\"" + rsaEncryptStr + "\",\"sec\":\"" + new SecTool().enCode(mContext, rsaEncryptStr) + "\"}";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String response = null;
        try {
            response = SDKUtils.httpConnect(url, "POST", "application/json", content);
            if (response != null) {
                // Host type 2 replies are used as they are. Other replies carry an encrypted
                // content field, and a missing field or a failed decrypt ends in the catch with a
                // null result.
                if (mHostType == 2) {
                    SDKLogger.d(TAG, "Response: " + response);
                } else {
                    response = RsaUtil.rsaDecrypt(new JSONObject(response).getString("content"));
                    SDKLogger.d(TAG, "Response: " + response);
                }
            }

        } catch (Exception e) {
            SDKLogger.d(TAG, "Exception: " + e.getLocalizedMessage());
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        if (mDialog != null) {
            mDialog.dismiss();
        }

        if (mListener != null) {
            if (s != null) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(s);

                    // A non-empty extra is saved before the status is checked, so it is stored
                    // even when the code reports an error.
                    JSONObject extra = jsonObject.optJSONObject("extra");
                    if (extra != null && extra.length() > 0) {
                        SDKUtils.saveSP(mContext, "ssp_extra", extra.toString());
                    }

                    // Code 0 passes data, which is null if absent. Any other code passes code and
                    // msg. A missing code or msg throws and falls through to the -1 failure.
                    if (jsonObject.getInt(RESPONSE_STATUS) == RESPONSE_STATUS_OK) {
                        mListener.onResponse(jsonObject.optJSONObject(RESPONSE_DATA));
                    } else {
                        mListener.onFailed(jsonObject.getInt(RESPONSE_STATUS), jsonObject.getString(RESPONSE_MSG));
                    }
                } catch (JSONException e) {
                    SDKLogger.d(TAG, "Http response body wasn't json format!");
                    mListener.onFailed(-1, ResourceHelper.getStringById(mContext, "ssc_http_error"));
                    e.printStackTrace();
                }
            } else {
                SDKLogger.d(TAG, "Http connect exception or http code wasn't 200!");
                // A null result means the connection failed, the reply was not 200, or decryption
                // failed.
                if (isCancelled()) {
                    mListener.onCancelled();
                } else {
                    mListener.onFailed(-1, ResourceHelper.getStringById(mContext, "ssc_http_error"));
                }
            }

            // Called after every outcome handled in this method.
            mListener.onCompleted();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (mListener != null) {
            mListener.onCancelled();
            mListener = null;
        }
    }
}
