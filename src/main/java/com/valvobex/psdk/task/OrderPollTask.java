/*
 * Sends one order's payment-status query or payment notice as an RSA-encrypted JSON POST and
 * retries until the server answers with code 0 or the attempts run out. check or notify store the
 * attempt count and delay, build the request map and pass it to the inherited doPost.
 * doInBackground then receives the endpoint path as params[0] and reads frequency and interval in
 * its retry loop, so those two fields must be set before the request runs.
 */
package com.valvobex.psdk.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.valvobex.psdk.SSPUser;
import com.valvobex.psdk.plugin.IApplication;
import com.valvobex.psdk.plugin.PluginFactory;
import com.valvobex.utils.RsaUtil;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;
import com.valvobex.utils.http.HttpTask;

import java.util.Map;

import org.json.JSONObject;

public class OrderPollTask extends HttpTask {
  /**
   * Upper bound on attempts; at 0 or 1 the loop makes exactly one attempt, because ++count is
   * already not below it after the first try.
   */
  private int frequency = 0;
  /**
   * Seconds to wait between attempts; 0 or less retries at once.
   */
  private int interval = 0;

  public OrderPollTask(Context context) {
    super(context);
  }

  public void check(String orderNo, HttpListener listener, int frequency, int interval) {
    this.frequency = frequency;
    this.interval = interval;
    Map<String, Object> params = new ArrayMap<>();
    params.put("ftoken", SSPUser.getInstance().getFToken());
    params.put("orderNo", orderNo);
    doPost(IApplication.URL_PAY_STATUS, params, listener);
  }

  public void notify(String orderNo, String channelInfo, HttpListener listener, int frequency, int interval) {
    this.frequency = frequency;
    this.interval = interval;
    Map<String, Object> params = new ArrayMap<>();
    params.put("ftoken", SSPUser.getInstance().getFToken());
    params.put("orderNo", orderNo);
    params.put("channelInfo", channelInfo);
    doPost(IApplication.URL_PAY_NOTIFY, params, listener);
  }

  @Override
  protected String doInBackground(String... params) {
    // Default host, replaced by a non-empty DOMAIN from device info; the endpoint path is appended
    // to whichever is chosen.
    String url = "https://rhs.gamehub.example";
    ArrayMap<String, String> info = PluginFactory.getInstance().getDevInfo();
    if (info.containsKey("DOMAIN") && !TextUtils.isEmpty(info.get("DOMAIN")))
      url = info.get("DOMAIN");
    url += params[0];
    SDKLogger.d(TAG, "URL: " + url);
    // The whole request map is encrypted as one string and sent as the only field of the outer
    // body, {"content": ...}.
    String json = new JSONObject(mParams).toString();
    SDKLogger.d(TAG, "Request: " + json);
    String content = RsaUtil.rsaEncrypt(json);
    json = "{\"content\":\"" + content + "\"}";
    int count = 0;
    String result = null;
    // Example with frequency 3 and interval 2: try, sleep 2 s, try, sleep 2 s, try, stop. That is
    // at most 3 requests and 4 s of waiting, and a decrypted reply with code 0 returns early.
    do {
      SDKLogger.d(TAG, "RequestCount = " + count);
      try {
        result = SDKUtils.httpConnect(url, "POST", "application/json", json);
        if (result != null) {
          result = RsaUtil.rsaDecrypt(new JSONObject(result).getString("content"));
          SDKLogger.d(TAG, "Response: " + result);
          if (new JSONObject(result).getInt("code") == 0)
            return result;
        }
      } catch (Exception e) {
        SDKLogger.d(TAG, "Exception: " + e.getLocalizedMessage());
        // A reply that cannot be parsed or decrypted, or that lacks "code", counts as no result
        // rather than as the last reply.
        result = null;
      }
      if (++count < frequency) {
        if (frequency - count > 0 && interval > 0) {
          try {
            // An interrupt only cuts the wait short; the next attempt still runs.
            Thread.sleep(interval * 1000);
            SDKLogger.d(TAG, "Sleep: " + interval * 1000);
          } catch (InterruptedException ignored) {
          }
        }
      } else {
        break;
      }
    } while (true);
    // Either the last decrypted reply whose code was not 0, or null if the last attempt failed or
    // got nothing.
    return result;
  }
}
