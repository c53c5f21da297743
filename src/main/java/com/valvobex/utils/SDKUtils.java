/*
 * Gathers the SDK's static helpers. They read manifest meta-data and assets (getDevInfo goes
 * through getAssetsFile, which goes through readText) and use one private preferences file for
 * every getSP/saveSP call. They also make a blocking HTTP call, build drawables in code, read
 * device identifiers, format times, and send intents that open a dialer, chat, browser or another
 * app. Besides the log tag, the only state is the preference file name and a session id made once
 * per process. HTTP and asset reads block the calling thread.
 */
package com.valvobex.utils;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;
import android.util.Base64;
import android.view.WindowManager;

import com.valvobex.center.widget.SSToast;
import com.valvobex.psdk.plugin.PluginFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers of the SDK: device info, preferences, assets, HTTP, drawables and app launching.
 */
public final class SDKUtils {
    private static final String TAG = "SDKUtils";
    /**
     * Every get/save preference helper reads and writes this one file, so renaming it leaves all
     * stored values behind.
     */
    private static final String SP_NAME = "ssp_sdk_sp";
    /**
     * Generated once per process.
     */
    private static final String SESSION = UUID.randomUUID().toString().replace("-", "");

    /**
     * The private constructor keeps the class a holder of static methods only.
     */
    private SDKUtils() {
    }

    /**
     * The application's manifest meta-data, an empty Bundle when there is none.
     */
    public static Bundle getMetaData(Context ctx) {
        try {
            // metaData is null when the manifest declares no meta-data entries, hence the fallback
            // below so callers never get null.
            Bundle metaData = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) return metaData;
        } catch (PackageManager.NameNotFoundException e) {
            SDKLogger.e(TAG, "getMetaData: " + e.getMessage());
        }
        return new Bundle();
    }

    /**
     * The meta-data value as text (numbers are stored as Integer), "" when absent.
     */
    public static String getMetaData(Context ctx, String key) {
        Bundle metaData = getMetaData(ctx);
        // containsKey separates a missing key, which returns "", from a present one. A meta-data
        // value "123" is stored as Integer 123 and comes back as "123".
        return metaData.containsKey(key) ? String.valueOf(metaData.get(key)) : "";
    }

    /**
     * Key/value pairs of the encrypted asset ssp_dev_info.properties, an empty map when it is missing.
     */
    public static ArrayMap<String, String> getDevInfo(Context ctx) {
        ArrayMap<String, String> devInfo = new ArrayMap<>();
        // Null means the asset is missing or couldn't be decrypted; the empty map is returned
        // then.
        String text = getAssetsFile(ctx, PluginFactory.DEV_INFO_PATH, true);
        if (text == null) return devInfo;
        Properties properties = new Properties();
        try {
            // An IOException here is only logged, and whatever was loaded before it is still
            // copied below.
            properties.load(new StringReader(text));
        } catch (IOException e) {
            SDKLogger.e(TAG, "getDevInfo: " + e.getMessage());
        }
        for (String key : properties.stringPropertyNames()) {
            devInfo.put(key, properties.getProperty(key));
        }
        return devInfo;
    }

    /**
     * The asset as UTF-8 text. With decrypt, the asset is Base64 text of DES/ECB/PKCS5Padding data
     * under the key PluginFactory.DES_PASSWORD. Null when the file is missing or can't be read.
     */
    public static String getAssetsFile(Context ctx, String fileName, boolean decrypt) {
        try {
            // readText closes the asset stream after reading it.
            String text = readText(ctx.getAssets().open(fileName));
            if (!decrypt) return text;
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            // Any failure is caught below and turns into null. That covers a missing asset, bad
            // Base64, a wrong key or bad padding.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PluginFactory.DES_PASSWORD.getBytes(StandardCharsets.UTF_8), "DES"));
            return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            SDKLogger.e(TAG, "getAssetsFile " + fileName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        // The bytes are decoded only after the whole stream is read. So a multi-byte UTF-8
        // character split across two 4096-byte reads still decodes correctly.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static SharedPreferences getPreferences(Context ctx) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getSP(Context ctx, String key, String def) {
        return getPreferences(ctx).getString(key, def);
    }

    public static boolean getSP(Context ctx, String key, boolean def) {
        return getPreferences(ctx).getBoolean(key, def);
    }

    /**
     * Writes synchronously (commit), so a value saved just before a crash is kept.
     */
    public static void saveSP(Context ctx, String key, String value) {
        getPreferences(ctx).edit().putString(key, value).commit();
    }

    public static void saveSP(Context ctx, String key, boolean value) {
        // Uses the same synchronous commit as the String overload.
        getPreferences(ctx).edit().putBoolean(key, value).commit();
    }

    public static void saveSP(Context ctx, Map<String, String> values) {
        // All entries go on one editor and are committed together, so the file is written once for
        // the whole map.
        SharedPreferences.Editor editor = getPreferences(ctx).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    /**
     * Sends the request and returns the response body, or null when the HTTP code isn't 200.
     * contentType and body may be null (e.g. for GET).
     */
    public static String httpConnect(String url, String method, String contentType, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            // The limits are 15 s to connect and 15 s per read. A timeout reaches the caller as an
            // IOException (SocketTimeoutException).
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (contentType != null) {
                conn.setRequestProperty("Content-Type", contentType);
            }
            if (body != null) {
                // setDoOutput must be set before getOutputStream is called, which otherwise
                // throws.
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes(StandardCharsets.UTF_8));
                // The body is fully written and the stream closed before getResponseCode, which
                // sends the request and reads the status.
                os.close();
            }
            // Any status other than 200, including other 2xx codes such as 201 or 204, yields null
            // rather than an exception.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                SDKLogger.e(TAG, url + " http code: " + conn.getResponseCode());
                return null;
            }
            return readText(conn.getInputStream());
        } finally {
            // disconnect runs on every path, including the null return and thrown exceptions.
            conn.disconnect();
        }
    }

    public static int dip2px(Context ctx, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values. For
        // example, 3 dp at density 2.625 is 7.875, plus 0.5 gives 8.375, which becomes 8 rather
        // than 7.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static Point getScreenSize(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        // getRealSize includes system decorations such as the navigation bar, unlike getSize.
        wm.getDefaultDisplay().getRealSize(point);
        return point;
    }

    public static Drawable cornerDrawable(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The radius is in pixels and applies to all four corners.
        drawable.setCornerRadius(radius);
        return drawable;
    }

    public static Drawable btnSelector(int normalColor, int pressedColor, int radius) {
        StateListDrawable selector = new StateListDrawable();
        // StateListDrawable uses the first entry that matches, and the empty state set matches
        // everything. So the pressed entry must be added first, or it would never show.
        selector.addState(new int[]{android.R.attr.state_pressed}, cornerDrawable(pressedColor, radius));
        selector.addState(new int[]{}, cornerDrawable(normalColor, radius));
        return selector;
    }

    /**
     * A stable id derived from Build fields only, so it needs no permission.
     */
    public static String getPseudoID(Context ctx) {
        // Each field adds one digit, its length mod 10, after the "35" prefix. A 12-character
        // board name adds 2, so the result is always an 8-digit string.
        String devShort = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.DEVICE.length() % 10
                + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10;
        // Both int hashes are sign-extended into the UUID's two longs. The same Build values give
        // the same id on every call, and devices with identical fields share it.
        return new UUID(devShort.hashCode(), Build.FINGERPRINT.hashCode()).toString();
    }

    /**
     * The device id, "" without READ_PHONE_STATE or on Android 10+ (where apps can't read it);
     * may be null when the phone reports none.
     */
    public static String getIMEI(Context ctx) {
        // The version test comes first, so on Android 10+ the permission isn't checked at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || !checkPermission(ctx, Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // The catch also covers exceptions thrown by getDeviceId itself, such as
            // SecurityException.
            return tm.getDeviceId();
        } catch (Exception e) {
            SDKLogger.e(TAG, "getIMEI: " + e.getMessage());
            return "";
        }
    }

    /**
     * As getIMEI(ctx); with notNull true, "" is returned in place of null.
     */
    public static String getIMEI(Context ctx, boolean notNull) {
        String imei = getIMEI(ctx);
        // With notNull false, a null from getIMEI(ctx) passes through unchanged.
        return notNull && imei == null ? "" : imei;
    }

    public static String getAndroidID(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The Wi-Fi MAC address, "" when it can't be read.
     */
    public static String getMacAddress(Context ctx) {
        try {
            // On Android 6 and later, the system reports a fixed placeholder address here instead
            // of the real one.
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String mac = wm.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            SDKLogger.e(TAG, "getMacAddress: " + e.getMessage());
            return "";
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getRelease() {
        return Build.VERSION.RELEASE;
    }

    public static String getSession() {
        // The value stays the same for the whole process lifetime; a new process gets a new id.
        return SESSION;
    }

    public static String getVersionName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean checkPermission(Context ctx, String permission) {
        // This checks this process's own pid and uid, and unlike checkSelfPermission it works
        // below API 23.
        return ctx.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Text for how long ago the given time (Unix seconds) was; a date beyond 30 days.
     */
    public static String getLastTime(long seconds) {
        // Ninety seconds ago gives diff 90, which gives "1分钟前" by integer division. Exactly 30
        // days (2592000 s) still gives "30天前", and one second more gives a date. A future time
        // gives a negative diff and so "刚刚".
        long diff = System.currentTimeMillis() / 1000 - seconds;
        if (diff < 60) return "刚刚";
        if (diff < 3600) return diff / 60 + "分钟前";
        if (diff < 86400) return diff / 3600 + "小时前";
        if (diff <= 30 * 86400L) return diff / 86400 + "天前";
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(seconds * 1000));
    }

    /**
     * True when the given time (millis) is not on today's local calendar date.
     */
    public static boolean isFirstLoginedInToday(long lastLoginMillis) {
        Calendar last = Calendar.getInstance();
        last.setTimeInMillis(lastLoginMillis);
        Calendar now = Calendar.getInstance();
        // Both year and day-of-year are compared because day numbers repeat every year. A time at
        // 23:59 yesterday returns true, and any time on today's date, even a later one, returns
        // false.
        return last.get(Calendar.YEAR) != now.get(Calendar.YEAR)
                || last.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * True from 22:00 to 08:00 local time, when minors may not play.
     */
    public static boolean isNightTime() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // At 21:59 this returns false, at 22:00 true, at 07:59 true and at 08:00 false.
        return hour >= 22 || hour < 8;
    }

    public static void qqChat(Context ctx, String qq) {
        try {
            // The id is put into the URI as given. When no app handles the scheme, a toast with
            // the ssc_start_qq_error string is shown instead.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qq)));
        } catch (ActivityNotFoundException e) {
            SSToast.showToast(ctx, ResourceHelper.getStringById(ctx, "ssc_start_qq_error"), false, true);
        }
    }

    public static void callUS(Context ctx, String tel) {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in, so it needs no call
            // permission.
            ctx.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
        } catch (ActivityNotFoundException e) {
            SSToast.showToast(ctx, ResourceHelper.getStringById(ctx, "ssc_call_us_error"), false, true);
        }
    }

    public static void startWXClient(Context ctx) {
        // getLaunchIntentForPackage returns null when the package isn't installed or has no
        // launcher activity. That case and a failed start both fall through to the toast.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
        try {
            if (intent != null) {
                ctx.startActivity(intent);
                return;
            }
        } catch (ActivityNotFoundException e) {
            SDKLogger.e(TAG, "startWXClient: " + e.getMessage());
        }
        SSToast.showToast(ctx, ResourceHelper.getStringById(ctx, "ssc_start_wx_error"), false, true);
    }

    public static void openBrowser(Context ctx, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a non-activity context start the browser. Here an
        // ActivityNotFoundException propagates to the caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
