/*
 * Wraps each user-center server call in the same way: build an ArrayMap of request fields, most
 * including the activeTime value kept in shared preferences, and post it to a relative path
 * through a new HttpTask. The listener receives the response or an error code, which callers
 * compare with the CODE_ constants. token, query, smsLogin, login, visitorLogin, bind and idVerify
 * pass a new BaseDialog to doPost, while the other calls pass null. report posts only before login
 * when no earlier user was stored.
 */
package com.valvobex.center.controller;

import android.content.Context;
import android.util.ArrayMap;

import com.valvobex.center.SSCenter;
import com.valvobex.center.bean.UserBean;
import com.valvobex.center.widget.BaseDialog;
import com.valvobex.utils.CheckEmulatorUtil;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;
import com.valvobex.utils.http.HttpTask;

import java.util.ArrayList;
import java.util.List;

public class UserAction {
    private static final String URL_CENTER_IDCARD = "/user/s/u/idVerify";
    private static final String URL_CENTER_BIND = "/user/s/u/bindPhone";
    private static final String URL_CENTER_VCODE = "/user/s/u/sendVCode";
    private static final String URL_CENTER_TLOGIN = "/user/s/u/thirdTokenLogin";
    private static final String URL_CENTER_LOGIN = "/user/s/u/login";
    private static final String URL_CENTER_PLOGIN = "/user/s/u/vcodeLogin";
    private static final String URL_CENTER_TOKEN = "/user/s/u/tokenLogin";
    private static final String URL_CENTER_ISREGISTERED = "/user/s/u/isRegistered";
    private static final String URL_CENTER_REPORT = "/user/report/behavior";
    private static final String URL_CENTER_HAS_REWARDS = "/red-envelope/sdk/redEnvelope/tips";
    private static final String URL_VISITOR_LOGIN = "/user/s/u/touristLogin";
    public static final String URL_CENTER_INIT = "/user/s/init";
    public static final String URL_PROTOCOL = "https://sdk-web.example/web/agreement.html";
    public static final String URL_ANTI_RULES = "https://sdk-h5.example/otherAgreement";

    /**
     * Callers compare these with the err passed to HttpListener.onFailed; ThirdLoginController
     * reopens MainLoginDialog on CODE_TOKEN_ERROR and changes its toast flag on CODE_ANTI_LOGIN.
     */
    public static final int CODE_TOKEN_ERROR = 2006;
    public static final int CODE_ANTI_LOGIN = 2117;
    public static final int CODE_ANTI_VERIFY = 2118;

    /**
     * Assigned only here, when the class initializes, so report sees the last-login user as stored
     * at that moment.
     */
    private static UserBean lastLoginedUser = DBHelper.getInstance().getLastLoginUser();

    /**
     * serialIds is passed in empty and read afterwards, so the check fills it; it is then
     * converted to an array for the request.
     */
    public static void init(Context context, HttpListener listener) {
        List<String> serialIds = new ArrayList<>();
        CheckEmulatorUtil.CheckResult checkResult = CheckEmulatorUtil.readSysProperty(context, serialIds);
        String[] serialArr = serialIds.toArray(new String[serialIds.size()]);
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("emulator", checkResult.getResult());
        params.put("hardwareHitSerialId", serialArr);
        params.put("hardwareInfo", checkResult.getValue());
        params.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        HttpTask client = new HttpTask(context);
        client.doPost(URL_CENTER_INIT, params, listener, 1, null);
    }

    /**
     * Logs in with a previously issued token, such as a stored visitor's; ThirdLoginController
     * reacts to CODE_TOKEN_ERROR from this call.
     */
    public static void token(Context context, String token, HttpListener listener) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("token", token);
        params.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        HttpTask client = new HttpTask(context);
        client.doPost(URL_CENTER_TOKEN, params, listener, 1, new BaseDialog(context, false));
    }

    /**
     * Sends area code, phone and verification code to the registration check, without activeTime.
     */
    public static void query(Context context, int areaCode, String phone, String vcode, HttpListener listener) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("areaCode", areaCode);
        params.put("phone", phone);
        params.put("vcode", vcode);
        HttpTask client = new HttpTask(context);
        client.doPost(URL_CENTER_ISREGISTERED, params, listener, 1, new BaseDialog(context, false));
    }

    public static void smsLogin(Context context, int areaCode, String phone, String vcode, HttpListener listener) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        params.put("areaCode", areaCode);
        params.put("phone", phone);
        params.put("vcode", vcode);
        HttpTask client = new HttpTask(context);
        client.doPost(URL_CENTER_PLOGIN, params, listener, 1, new BaseDialog(context, false));
    }

    public static void login(Context context, String uname, String pwd, HttpListener listener) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        params.put("uname", uname);
        params.put("password", pwd);
        HttpTask client = new HttpTask(context);
        client.doPost(URL_CENTER_LOGIN, params, listener, 1, new BaseDialog(context, false));
    }

    /**
     * type tells the server which kind of third-party token is sent; ThirdLoginController passes 1
     * for one-tap phone login.
     */
    public static void thirdLogin(Context context, int type, String token, HttpListener listener) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        params.put("type", type);
        params.put("token", token);
        HttpTask client = new HttpTask(context);
        client.doPost(URL_CENTER_TLOGIN, params, listener, 1, null);
    }

    public static void visitorLogin(Context context, HttpListener listener) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        HttpTask client = new HttpTask(context);
        client.doPost(URL_VISITOR_LOGIN, params, listener, 1, new BaseDialog(context, false));
    }

    public static void sendVCode(Context context, int type, int areaCode, String phone, HttpListener listener) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        params.put("type", type);
        params.put("areaCode", areaCode);
        params.put("phone", phone);
        HttpTask client = new HttpTask(context);
        client.doPost(URL_CENTER_VCODE, params, listener, 1, null);
    }

    /**
     * bind, idVerify and queryFloat send the user's token instead of activeTime.
     */
    public static void bind(Context context, String token, int areaCode, String phone, String vcode, HttpListener listener) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("token", token);
        params.put("areaCode", areaCode);
        params.put("phone", phone);
        params.put("vcode", vcode);
        HttpTask client = new HttpTask(context);
        client.doPost(URL_CENTER_BIND, params, listener, 1, new BaseDialog(context, false));
    }

    public static void idVerify(Context context, String token, String realName, String idCard, HttpListener listener) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("token", token);
        params.put("realName", realName);
        params.put("idCard", idCard);
        HttpTask client = new HttpTask(context);
        client.doPost(URL_CENTER_IDCARD, params, listener, 1, new BaseDialog(context, false));
    }

    /**
     * Posts only while SSCenter's status is ordered before Logined and no last-login user was
     * stored at class load. For example, a failed one-tap attempt with no stored user posts
     * dataType 3 with its message, but once a last-login user is stored nothing is sent. A null
     * listener means the response is ignored.
     */
    public static void report(Context context, int dataType, int status, String message) {
        if (SSCenter.getInstance().getStatus().ordinal() < SSCenter.Status.Logined.ordinal() && lastLoginedUser == null) {
            ArrayMap<String, Object> params = new ArrayMap<>();
            params.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
            params.put("dataType", dataType);
            params.put("status", status);
            params.put("message", message);
            HttpTask client = new HttpTask(context);
            client.doPost(URL_CENTER_REPORT, params, null, 1, null);
        }
    }

    /**
     * Sends server and role ids with the token to the redEnvelope tips path, with no dialog.
     */
    public static void queryFloat(Context context, String token, String serverId, String roleId, HttpListener listener) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("token", token);
        params.put("serverId", serverId);
        params.put("roleId", roleId);
        HttpTask client = new HttpTask(context);
        client.doPost(URL_CENTER_HAS_REWARDS, params, listener, 1, null);
    }
}
