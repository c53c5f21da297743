/*
 * A single shared instance that the host game drives from its Application and main Activity
 * callbacks. The Application hooks read debug and plugin settings from manifest metadata, create
 * the proxy IApplication classes named there, and forward attach, create and configuration events
 * to them. onCreate(Activity) works out the game, channel and SDK ids, then initialises the user,
 * pay and ad-tracking facades. Every later Activity callback is relayed to the IActivity objects
 * registered through setActivity. The instance also keeps the game listener the facades report to,
 * and an OAID cached in shared preferences.
 */
package com.valvobex.psdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.bytedance.hume.readapk.HumeSDK;
import com.valvobex.psdk.plugin.IActivity;
import com.valvobex.psdk.plugin.IApplication;
import com.valvobex.psdk.plugin.PluginFactory;
import com.valvobex.utils.CrashHandler;
import com.valvobex.utils.OAIDHelper;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

public class SSPSDK {
    private static final String TAG = SSPSDK.class.getSimpleName();
    private GameListener mListener;
    /**
     * The metadata value under this key is a comma-separated list of class names, each created as
     * a proxy IApplication.
     */
    public static final String PLUGIN_PROXY_APP_NAME = "SSP_PLUGIN_PROXY_APP";
    private static SSPSDK mInstance;
    private Activity mActivity;
    private Application mApplication;
    private Handler mainThreadHandler;
    private List<IActivity> iActivities;
    private List<IApplication> iApplications;
    /**
     * Stays empty below Android Q, and on Q and later until the cached or fetched value arrives.
     */
    private String oaid = "";
    /**
     * These defaults apply until onCreate(Activity) finds overrides in metadata, the channel
     * reader or plugin dev info.
     */
    private int gameId = 20;
    private int channelId = 973272;
    private int sdkId = 1002;
    /**
     * Set only at the end of onAppCreate; after that, both Application hooks return at once.
     */
    private boolean isAppCreated;
    public static final String VERSION = "4.1.7";

    public static synchronized SSPSDK getInstance() {
        if (mInstance == null) {
            mInstance = new SSPSDK();
        }
        return mInstance;
    }

    private SSPSDK() {
        mainThreadHandler = new Handler(Looper.getMainLooper());
        iActivities = new ArrayList<>();
        iApplications = new ArrayList<>();
    }

    public void onAppAttachBaseContext(Context context) {
        if (isAppCreated) return;
        Bundle metaData = SDKUtils.getMetaData(context);

        if (metaData.containsKey("SS_DEBUG")) {
            SDKLogger.setDebug((Boolean) metaData.get("SS_DEBUG"));
        }
        //加载其他sdk信息
        PluginFactory.getInstance().loadPluginInfo(context);
        if (metaData.containsKey(PLUGIN_PROXY_APP_NAME)) {
            // The list is split on commas without trimming. For "a.App,b.App", both classes are
            // tried, and any that fails to load is skipped because newApplicationInstance returns
            // null.
            String[] proxyApps = metaData.getString(PLUGIN_PROXY_APP_NAME).split(",");
            for (String proxy : proxyApps) {
                IApplication iApp = newApplicationInstance(proxy);
                if (iApp != null) {
                    SDKLogger.d(TAG, "add a plugin application: " + proxy);
                    iApplications.add(iApp);
                }
            }
        }

        for (IApplication lis : iApplications) {
            lis.onProxyAttachBaseContext(context);
        }
    }

    public void onAppCreate(Application app) {
        if (isAppCreated) return;
        mApplication = app;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android Q and later the OAID is read from the "ssp_oaid" preference. When that is
            // empty it is fetched asynchronously and saved, so getOAID can return "" until the
            // callback runs, and a null id is stored as "".
            oaid = SDKUtils.getSP(mApplication, "ssp_oaid", "");
            if (TextUtils.isEmpty(oaid)) {
                OAIDHelper.getOAID(mApplication, new OAIDHelper.OAIDCatcher() {
                    @Override
                    public void catchOAID(String id) {
                        oaid = null == id ? "" : id;
                        SDKUtils.saveSP(mApplication, "ssp_oaid", oaid);
                    }
                });
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From Android P each process gets its own WebView data directory, named after the
            // process.
            WebView.setDataDirectorySuffix(Application.getProcessName());
        }
        CrashHandler.getInstance().init(app);
        // Proxy applications receive their create call only after the crash handler is installed.
        for (IApplication iApp : iApplications) {
            iApp.onProxyCreate();
        }
        isAppCreated = true;
    }

    public void onAppConfigurationChanged(Configuration newConfig) {
        for (IApplication lis : iApplications) {
            lis.onProxyConfigurationChanged(newConfig);
        }
    }

    private IApplication newApplicationInstance(String className) {
        if (TextUtils.isEmpty(className)) {
            return null;
        }
        IApplication application = null;
        try {
            Class<?> clazz = Class.forName(className);
            // The class needs a public no-argument constructor. Any failure, such as a missing
            // class or one that is not an IApplication, is logged and turns into a null return.
            application = (IApplication) clazz.newInstance();
        } catch (Exception e) {
            SDKLogger.d(TAG, "newApplicationInstance exception: " + e.getLocalizedMessage());
        }
        return application;
    }


    public Application getApplication() {
        return mApplication;
    }

    public Activity getContext() {
        return mActivity;
    }

    public void setActivity(IActivity iActivity) {
        // Null and already-registered objects, compared with equals, are ignored, so each
        // IActivity gets every relayed callback once.
        if (iActivity != null && !iActivities.contains(iActivity)) {
            SDKLogger.d(TAG, "setActivity: " + iActivity.toString());
            iActivities.add(iActivity);
        }
    }

    public List<IActivity> getActivities() {
        return this.iActivities;
    }

    public void runOnMainThread(Runnable runnable) {
        // The handler is created in the constructor, so the runnable is queued on the main looper.
        if (mainThreadHandler != null) {
            mainThreadHandler.post(runnable);
        } else if (mActivity != null) {
            mActivity.runOnUiThread(runnable);
        }
    }

    public String getOAID() {
        return oaid;
    }

    public int getGameID() {
        return gameId;
    }

    public int getSDKType() {
        return sdkId;
    }

    public int getChannelID() {
        return channelId;
    }

    public void setGameListener(GameListener listener) {
        this.mListener = listener;
    }

    public GameListener getListener() {
        return this.mListener;
    }

    public void onCreate(Activity activity) {
        onCreate(activity, null);
    }

    public void onCreate(Activity activity, GameListener listener) {
        SDKLogger.d(TAG, "onCreate");
        this.mActivity = activity;
        if (listener != null) {
            mListener = listener;
        }
        // Game and channel ids from manifest metadata replace the defaults when present and are
        // parsed as integers.
        if (!TextUtils.isEmpty(SDKUtils.getMetaData(mActivity, "SS_GAME_ID"))) {
            this.gameId = Integer.parseInt(SDKUtils.getMetaData(mActivity, "SS_GAME_ID"));
        }
        if (!TextUtils.isEmpty(SDKUtils.getMetaData(mActivity, "SS_CHANNEL_ID"))) {
            this.channelId = Integer.parseInt(SDKUtils.getMetaData(mActivity, "SS_CHANNEL_ID"));
        }

        String tempSubId = HumeSDK.getChannel(activity);
        SDKLogger.d(TAG, "tikTok ad subChannelId : " + tempSubId);
        // A non-empty channel from HumeSDK overrides the metadata channel when it parses, for
        // example "1234" gives 1234; a non-numeric value is logged and the earlier channelId is
        // kept.
        if (!TextUtils.isEmpty(tempSubId)) {
            try {
                this.channelId = Integer.parseInt(tempSubId);
            } catch (Exception e) {
                SDKLogger.d(TAG, "WARN !!! tikTop ad subChannelId is not Integer!!!");
            }
        }

        // The SDK id is taken from the plugin dev info only when the key exists with a non-empty
        // value.
        if (PluginFactory.getInstance().getDevInfo().containsKey("SDK_ID") && !TextUtils.isEmpty(PluginFactory.getInstance().getDevInfo().get("SDK_ID"))) {
            this.sdkId = Integer.parseInt(PluginFactory.getInstance().getDevInfo().get("SDK_ID"));
        }
        // The facades are initialised only here, after the ids are known, so pay and tracking
        // calls made before onCreate(Activity) find no plugin.
        SSPUser.getInstance().init();
        SSPPay.getInstance().init();
        SSPAdTracking.getInstance().init();

        // Registered IActivity objects get onCreate after the facades are ready, in the order they
        // were added, as with every relayed callback below.
        for (IActivity act : iActivities) {
            act.onCreate();
        }
    }

    public void onStart() {
        SDKLogger.d(TAG, "onStart");
        for (IActivity act : iActivities) {
            act.onStart();
        }
    }

    public void onPause() {
        SDKLogger.d(TAG, "onPause");
        for (IActivity act : iActivities) {
            act.onPause();
        }
    }

    public void onRestart() {
        SDKLogger.d(TAG, "onRestart");
        for (IActivity act : iActivities) {
            act.onRestart();
        }
    }

    public void onResume() {
        SDKLogger.d(TAG, "onResume");
        for (IActivity act : iActivities) {
            act.onResume();
        }
    }

    public void onStop() {
        SDKLogger.d(TAG, "onStop");
        for (IActivity act : iActivities) {
            act.onStop();
        }
    }

    public void onDestroy() {
        SDKLogger.d(TAG, "onDestroy");
        for (IActivity act : iActivities) {
            act.onDestroy();
        }
    }

    public void onNewIntent(Intent newIntent) {
        SDKLogger.d(TAG, "onNewIntent");
        for (IActivity act : iActivities) {
            act.onNewIntent(newIntent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SDKLogger.d(TAG, "onActivityResult");
        for (IActivity act : iActivities) {
            act.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        SDKLogger.d(TAG, "onConfigurationChanged");
        for (IActivity act : iActivities) {
            act.onConfigurationChanged(newConfig);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SDKLogger.d(TAG, "onRequestPermissionsResult");
        for (IActivity act : iActivities) {
            act.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
