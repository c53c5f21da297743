/*
 * Runs a heartbeat loop that every 60 to 69 seconds posts game, channel and device identifiers to
 * an update endpoint. Any non-empty "extra" object in the reply is saved to shared preferences and
 * sent back next round as extMap. A reply with code 0 and data.offline 1 posts the server's msg to
 * the handler and ends the loop. The constructor fills the fixed fields of one parameter map once,
 * and each round of run adds its own fields to that same map. interrupt ends the loop, and
 * ErrHandler carries the loop on in a new thread if an unchecked exception escapes.
 */
package com.valvobex.psdk.task;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.plugin.IApplication;
import com.valvobex.psdk.plugin.PluginFactory;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PeriodicThread extends Thread {
  private static final String TAG = PeriodicThread.class.getSimpleName();
  /**
   * Default host or a non-empty DOMAIN; the constructor then replaces its first "rhs" with "xtsb"
   * and appends the update path.
   */
  private String url = "https://rhs.gamehub.example";
  /**
   * When the caller passes a map, that map itself is filled and changed each round; it is not
   * copied.
   */
  private Map<String, Object> params;
  private int serialId = 0;
  /**
   * volatile because interrupt() writes it from another thread while run() reads it.
   */
  private volatile boolean isAlive = true;
  private Handler mHandler;

  public PeriodicThread(Map<String, Object> param, Handler handler) {
    ArrayMap<String, String> info = PluginFactory.getInstance().getDevInfo();
    if (info.containsKey("DOMAIN") && !TextUtils.isEmpty(info.get("DOMAIN")))
      url = info.get("DOMAIN");
    url = url.replaceFirst("rhs", "xtsb") + IApplication.URL_UPDATE_TIME;
    params = param;
    if (params == null) params = new ArrayMap<>();
    params.put("gameId", SSPSDK.getInstance().getGameID());
    params.put("subChannelId", SSPSDK.getInstance().getChannelID());
    params.put("version", SSPSDK.VERSION);
    // Device ID fallback chain: IMEI, then OAID, then a pseudo ID, each used only if the one
    // before it is empty.
    String deviceId = SDKUtils.getIMEI(SSPSDK.getInstance().getContext());
    if (TextUtils.isEmpty(deviceId))
      deviceId = SSPSDK.getInstance().getOAID();
    if (TextUtils.isEmpty(deviceId))
      deviceId = SDKUtils.getPseudoID(SSPSDK.getInstance().getContext());
    params.put("deviceId", deviceId);
    params.put("model", SDKUtils.getModel());
    params.put("release", "AND" + SDKUtils.getRelease());
    mHandler = handler;
    this.setUncaughtExceptionHandler(new ErrHandler());
  }

  @Override
  public void run() {
    while (isAlive) {
      try {
        // Math.random() is in [0, 1), so the cast truncates to 60..69; for example 0.57 gives
        // 65.7, which becomes 65 s.
        int blank = (int) (60 + Math.random() * 10);
        SDKLogger.d(TAG, String.format("PeriodicThread sleep %ss", blank));
        sleep(blank * 1000);
        // Checked again after the sleep, because interrupt() may have cleared the flag while the
        // thread slept.
        if (isAlive) {
          // Counts only the rounds that send a request, and it keeps counting in a restarted
          // thread, which runs this same object.
          serialId++;
          params.put("serialId", serialId);
          params.put("blank", blank);
          params.put("time", System.currentTimeMillis());
          params.put("extMap", SDKUtils.getSP(SSPSDK.getInstance().getContext(), "ssp_extra", ""));
          SDKLogger.d(TAG, "URL: " + url);
          String json = new JSONObject(params).toString();
          SDKLogger.d(TAG, "Request: " + json);
          String result = SDKUtils.httpConnect(url, "POST", "application/json", json);
          if (!TextUtils.isEmpty(result)) {
            SDKLogger.d(TAG, "Response: " + result);
            JSONObject object = new JSONObject(result);
            JSONObject extra = object.optJSONObject("extra");
            // Saved before the code check, so extra is kept even when code is not 0.
            if (extra != null && extra.length() > 0)
              SDKUtils.saveSP(SSPSDK.getInstance().getContext(), "ssp_extra", extra.toString());
            if (object.getInt("code") == 0) {
              String message = object.getString("msg");
              // A missing data object or offline field throws JSONException; that is caught below
              // and the loop goes on.
              JSONObject data = object.getJSONObject("data");
              if (data.getInt("offline") == 1) {// 下线
                Message msg = mHandler.obtainMessage();
                msg.obj = message;
                mHandler.sendMessage(msg);
                // Ends the loop after this round, so the handler gets at most one offline message.
                this.isAlive = false;
              }
            }
          }
        }
      } catch (InterruptedException | IOException | JSONException e) {
        // Network and parse errors are logged and the next round still runs; an interrupt is
        // silent, and the loop then sees isAlive already false.
        if (!(e instanceof InterruptedException)) {
          SDKLogger.d(TAG, "Exception: " + e.getLocalizedMessage());
        }
      }
    }
  }

  @Override
  public void interrupt() {
    // The flag is cleared before the interrupt, so the loop, when it wakes from sleep, finds
    // isAlive false and exits.
    isAlive = false;
    super.interrupt();
    SDKLogger.d(TAG, "PeriodicThread interrupted");
  }

  /**
   * The new thread runs the dead thread's run() on the same PeriodicThread object. It keeps
   * params, serialId and isAlive, so a later interrupt() on the original object still ends the
   * loop at its next flag check.
   */
  static class ErrHandler implements UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread t, Throwable e) {
      e.printStackTrace();
      // A finished thread cannot start again, so its loop goes on in a new one.
      Thread restarted = new Thread(t);
      // The same handler is reused so that each later failure also restarts the loop.
      restarted.setUncaughtExceptionHandler(this);
      restarted.start();
    }
  }
}
