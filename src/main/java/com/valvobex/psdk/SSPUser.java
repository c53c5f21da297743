/*
 * Singleton that connects the game to a user plugin and to the server. init picks the plugin and
 * posts initParams to the init URL, whose answer sets the switch fields and may replace the
 * plugin. login runs the plugin's login, and the plugin calls back doLoginVerify, which posts
 * channel data, stores the returned token and reports to the SDK listener. submitExtraData posts
 * role data with that token and starts or stops a PeriodicThread on dataTypes 2 and 4.
 * setInitParams must come before init, and most other public methods forward to the plugin and do
 * nothing while it is null.
 */
package com.valvobex.psdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.widget.Toast;

import com.valvobex.center.bean.UserBean;
import com.valvobex.center.controller.DBHelper;
import com.valvobex.psdk.bean.RoleInfo;
import com.valvobex.psdk.plugin.IApplication;
import com.valvobex.psdk.plugin.IUser;
import com.valvobex.psdk.plugin.PluginFactory;
import com.valvobex.psdk.plugin.SSCUser;
import com.valvobex.psdk.task.PeriodicThread;
import com.valvobex.psdk.widget.CustomAlertDialog;
import com.valvobex.utils.CrashHandler;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;
import com.valvobex.utils.http.HttpTask;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SSPUser {
    private static final String TAG = SSPUser.class.getSimpleName();

    /**
     * Body of the init POST; if setInitParams was never called, init passes null.
     */
    private Map<String, Object> initParams;
    private IUser userPlugin;
    private PeriodicThread pThread;
    /**
     * Set from "ftoken" in the login verify answer and read by submitExtraData, startPThread and
     * PayAdapter.pay; it is null until a login succeeds or setFToken is called.
     */
    private String token;// authentication

    /**
     * Server "version" value: an odd whole part with a channel plugin switches to SSCUser(1), e.g.
     * 3.0 gives 3 % 2 == 1; it is also sent as "sversion" at login.
     */
    private double isSwitch;
    /**
     * Server "report" value; startPThread only starts the periodic thread when its whole part is
     * odd.
     */
    private double report;
    /**
     * Milliseconds of the last dataType 2 submit, or 0 if none has happened yet.
     */
    private long time;
    // 广告追踪激活开关，奇数为开启
    private double adtActive;
    /**
     * Keeps login from firing activation again after init already fired it.
     */
    private boolean adtActivated = false;// 激活是否已经触发
    private static SSPUser instance;

    /**
     * Lazy creation; synchronized so two first calls can't build two instances.
     */
    public static synchronized SSPUser getInstance() {
        if (null == instance) {
            instance = new SSPUser();
        }
        return instance;
    }

    /**
     * init
     */
    public void init() {
        if (!PluginFactory.getInstance().isSupportedPlugin(IUser.PLUGIN_TYPE)) {
            SDKLogger.d(TAG, "母包: new SSCUser()");
            //母包
            userPlugin = new SSCUser(0);
        } else {
            //渠道包插件
            SDKLogger.d(TAG, "渠道包: (IUser)PluginFactory.getInstance().initPlugin(IUser.PLUGIN_TYPE)");
            userPlugin = (IUser) PluginFactory.getInstance().initPlugin(IUser.PLUGIN_TYPE);
        }
        // The POST is asynchronous, so calls made before the answer use the plugin chosen above;
        // the answer may then replace it with SSCUser(1).
        new HttpTask(SSPSDK.getInstance().getContext()).doPost(IApplication.URL_INIT, initParams, new HttpListener() {
            @Override
            public void onResponse(JSONObject data) throws JSONException {
                // optDouble gives 0 for missing keys, so an absent switch reads as even, which
                // means off.
                isSwitch = data.optDouble("version", 0);
                report = data.optDouble("report", 0);
                double openCrash = data.optDouble("crash", 0);
                // Crash capture turns on for an odd whole part, e.g. 1.0 turns it on and 2.0 turns
                // it off.
                CrashHandler.getInstance().setOpen(((int) openCrash) % 2 == 1);
                if (PluginFactory.getInstance().isSupportedPlugin(IUser.PLUGIN_TYPE)
                        && ((int) isSwitch) % 2 == 1) {
                    // NO_SWITCH keeps the channel plugin and zeroes isSwitch, so login sends
                    // sversion 0 and its save-user branch sees an even value.
                    if (PluginFactory.getInstance().getDevInfo().containsKey("NO_SWITCH")) {
                        isSwitch = 0;
                    } else {
                        SDKLogger.d(TAG, "渠道包switch: new SSCUser()");
                        userPlugin = new SSCUser(1);
                    }
                }
                adtActive = data.optDouble("adtActive", 0);
                // Activation fires here only with READ_PHONE_STATE granted; otherwise login fires
                // it later without checking the permission.
                if (((int) adtActive) % 2 == 1 &&
                        SDKUtils.checkPermission(SSPSDK.getInstance().getContext(), Manifest.permission.READ_PHONE_STATE)) {
                    SSPAdTracking.getInstance().onActive(null);
                    adtActivated = true;
                }
            }
        });
    }

    /**
     * Returns false while no plugin is set, e.g. before init.
     */
    public boolean isSupport(String method) {
        return null != userPlugin && userPlugin.isSupportMethod(method);
    }

    /**
     * agree privacy
     *
     * @param isAgreed agree or not
     */
    public void agreedPrivacy(boolean isAgreed) {
        // Only consent is persisted; false goes to the plugin but leaves an earlier saved true in
        // place.
        if (isAgreed) {
            SDKUtils.saveSP(SSPSDK.getInstance().getContext(), "isAgreedPrivacy", true);
        }
        if (null != userPlugin) {
            userPlugin.agreedPrivacy(isAgreed);
        }
    }

    public void login() {
        // Calling login counts as consent: if none is saved, agreedPrivacy(true) saves it and
        // tells the plugin.
        if (!SDKUtils.getSP(SSPSDK.getInstance().getContext(), "isAgreedPrivacy", false)) {
            agreedPrivacy(true);
        }
        // Fires the activation init skipped; if the init answer hasn't arrived, adtActive is still
        // 0 and nothing fires.
        if (((int) adtActive) % 2 == 1 && !adtActivated) {
            SSPAdTracking.getInstance().onActive(null);
            adtActivated = true;
        }
        if (null != userPlugin) {
            // The plugin calls doLoginVerify with its own channel string once its login finishes.
            userPlugin.login(new IUser.LoginCallBack() {
                @Override
                public void doLoginVerify(String channelInfo) {
                    Map<String, Object> loginMaps = new ArrayMap<>();
                    loginMaps.put("channelInfo", channelInfo);// 渠道自定义字段
                    // An SDK_VERSION entry in the dev info overrides SSPSDK.VERSION.
                    if (PluginFactory.getInstance().getDevInfo().containsKey("SDK_VERSION")) {
                        loginMaps.put("sdkVersion", PluginFactory.getInstance().getDevInfo().get("SDK_VERSION"));
                    } else {
                        loginMaps.put("sdkVersion", SSPSDK.VERSION);// sdk version
                    }
                    loginMaps.put("sversion", isSwitch);
                    new HttpTask(SSPSDK.getInstance().getContext()).doPost(IApplication.URL_LOGIN_VERIFY, loginMaps, new HttpListener() {
                        @Override
                        public void onResponse(JSONObject data) throws JSONException {
                            // getString throws when "ftoken" is absent, so none of the steps below
                            // run for such an answer.
                            token = data.getString("ftoken");
                            if (!TextUtils.isEmpty(token)) {
                                SSPSDK.getInstance().getListener().onLogin(1000, token);
                            } else {
                                SSPSDK.getInstance().getListener().onLogin(1001, "getToken is null!");
                            }
                            // Saves the parent-package account only with a channel plugin, an even
                            // switch and all three keys present.
                            if (PluginFactory.getInstance().isSupportedPlugin(IUser.PLUGIN_TYPE) &&
                                    ((int) isSwitch) % 2 == 0 &&
                                    data.has("suserId") && data.has("stoken") && data.has("sname")) {
                                //渠道包开关关闭时保存母包用户信息
                                UserBean user = new UserBean();
                                user.setUId(data.getLong("suserId"));
                                user.setToken(data.getString("stoken"));
                                user.setUName(data.getString("sname"));
                                user.setThird(true);
                                // Stored in seconds, not milliseconds.
                                user.setLastLoginTime(System.currentTimeMillis() / 1000);
                                user.setUserType(0);
                                // DBHelper is initialised with the context before each save.
                                DBHelper.getInstance().init(SSPSDK.getInstance().getContext());
                                DBHelper.getInstance().saveUser(user);
                            }
                            // A login answer without "suserId" tracks the registration with id 0.
                            adTracking(data.optInt("adtType"), "1", data.optLong("suserId"));
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            // Code 1054 also shows the server message in a dialog with an
                            // "ssc_over" button; every failure reports 1001 to the listener.
                            if (code == 1054) {
                                CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(SSPSDK.getInstance().getContext());
                                builder.setMsg(msg);
                                builder.setPositiveButton(ResourceHelper.getStringById(SSPSDK.getInstance().getContext(), "ssc_over"), null);
                                builder.create().show();
                            }
                            SSPSDK.getInstance().getListener().onLogin(1001, msg);
                        }
                    });
                }
            });
        }
    }

    /**
     * adtType 1 reports a registration with the given type and id, 2 reports activation, and 0, 3
     * or any other value does nothing.
     */
    private void adTracking(int adtType, String type, long id) {
        switch (adtType) {
            case 0:
                break;
            case 1:// register
                Map<String, Object> map = new ArrayMap<>();
                map.put("type", type);// 注册类型 1 游戏注册、2 游戏创角
                map.put("id", id);// 游戏用户id
                SSPAdTracking.getInstance().onRegister(map);
                break;
            case 2:// active
                SSPAdTracking.getInstance().onActive(null);
                break;
            case 3:
                break;
        }
    }

    public String getFToken() {
        return token;
    }

    /**
     * Replaces the token used by later role submits, periodic reports and payments.
     */
    public void setFToken(String token) {
        this.token = token;
    }

    public void switchLogin() {
        if (null != userPlugin) {
            userPlugin.switchLogin();
        }
    }

    @Deprecated
    public void showAccountCenter() {
        if (null != userPlugin) {
            userPlugin.showAccountCenter();
        }
    }

    public void logout() {
        if (null != userPlugin) {
            userPlugin.logout();
        }
    }

    public void submitLoadingResult(int code, String msg) {
        if (null != userPlugin) {
            userPlugin.submitLoadingResult(code, msg);
        }
    }

    public void submitExtraData(final RoleInfo roleInfo) {
        // Both IDs are required; otherwise nothing is posted, the plugin isn't told and no event
        // is tracked.
        if (TextUtils.isEmpty(roleInfo.getServerId()) || TextUtils.isEmpty(roleInfo.getRoleId())) {
            SDKLogger.d(TAG, "submitExtraData serverId or roleId is empty!");
            return;
        }
        SDKLogger.d(TAG, "submitExtraData roleInfo: " + roleInfo.toString());
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("ftoken", token == null ? "" : token);
        // Negative type and levels are sent as 0.
        params.put("dataType", Math.max(roleInfo.getDataType(), 0));
        params.put("serverId", roleInfo.getServerId() == null ? "" : roleInfo.getServerId());
        params.put("serverName", roleInfo.getServerName() == null ? "" : roleInfo.getServerName());
        params.put("roleId", roleInfo.getRoleId() == null ? "" : roleInfo.getRoleId());
        params.put("roleName", roleInfo.getRoleName() == null ? "" : roleInfo.getRoleName());
        params.put("roleLevel", Math.max(roleInfo.getRoleLevel(), 0));
        params.put("vipLevel", Math.max(roleInfo.getVipLevel(), 0));
        // dataType 2 starts timing and dataType 4 sends elapsed seconds, e.g. 2 at 1000000 ms and
        // 4 at 1090500 ms sends 90, since integer division drops the rest.
        if (roleInfo.getDataType() == 2) {
            time = System.currentTimeMillis();
            startPThread(roleInfo);// 版率上报开始
        } else if (roleInfo.getDataType() == 4) {
            // With no earlier dataType 2, time is 0 and so is the value sent.
            params.put("time", time == 0 ? 0 : (System.currentTimeMillis() - time) / 1000);
            stopPThread();// 版率上报结束
        }
        // On an answer carrying adtType, the role creation is tracked with the role ID parsed as a
        // long, or 0 if it isn't numeric.
        new HttpTask(SSPSDK.getInstance().getContext()).doPost(IApplication.URL_ROLE_DATA, params, new HttpListener() {
            @Override
            public void onResponse(JSONObject data) {
                if (null != data && data.has("adtType")) {
                    long roleId = 0L;
                    try {
                        roleId = Long.parseLong(roleInfo.getRoleId());
                    } catch (Exception e) {
                        // ignore
                    }
                    adTracking(data.optInt("adtType"), "2", roleId);
                }
            }
        }, 2, null);
        // The plugin is told right after the POST is started, without waiting for its answer.
        if (null != userPlugin) {
            userPlugin.submitExtraData(roleInfo);
        }
        // The same map, including any "time", goes to the custom event.
        SSPAdTracking.getInstance().onCustomEvent(params);
    }

    /**
     * Periodic task - Start
     */
    @SuppressLint("HandlerLeak")
    private void startPThread(RoleInfo roleInfo) {
        // The test is != 0, so a negative odd value such as -1.0 also starts the thread, while 0.0
        // or 2.0 does not.
        if ((int) report % 2 != 0) {
            // 已有pThread的情况处理
            if (null != pThread && pThread.isAlive()) {
                // The older thread is interrupted before the field is overwritten, so a repeated
                // dataType 2 doesn't leave it running unreferenced.
                pThread.interrupt();
                pThread = null;
            }
            // 版率上报处理
            Map<String, Object> params = new ArrayMap<>();
            params.put("dataType", 1);
            params.put("ftoken", token == null ? "" : token);
            params.put("serverId", roleInfo.getServerId());
            params.put("roleId", roleInfo.getRoleId());
            // The handler runs on the main looper, so the logout and the Toast of the message text
            // happen on the UI thread.
            pThread = new PeriodicThread(params, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    logout();
                    Toast.makeText(SSPSDK.getInstance().getContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
                }
            });
            pThread.start();
        }
    }

    /**
     * Does nothing when no thread was started or it has already ended.
     */
    private void stopPThread() {
        if (null != pThread && pThread.isAlive()) {
            pThread.interrupt();
            pThread = null;
        }
    }
    /* Periodic task - End */

    @Deprecated
    public void realNameRegister() {
        if (null != userPlugin) {
            userPlugin.realNameRegister();
        }
    }

    public void queryAntiAddiction() {
        if (null != userPlugin) {
            userPlugin.queryAntiAddiction();
        }
    }

    @Deprecated
    public void showFloatIcon(boolean visible) {
        if (null != userPlugin) {
            userPlugin.showFloatIcon(visible);
        }
    }

    public boolean hasExitUI() {
        return isSupport("exit");
    }

    public void exit() {
        // Without a plugin, exit is reported to the listener at once with code 1000.
        if (null == userPlugin) {
            SSPSDK.getInstance().getListener().onExit(1000);
        } else {
            userPlugin.exit();
        }
    }

    /**
     * Must be called before init, which posts whatever map is set at that moment.
     */
    public void setInitParams(Map<String, Object> ext) {
        this.initParams = ext;
    }
}
