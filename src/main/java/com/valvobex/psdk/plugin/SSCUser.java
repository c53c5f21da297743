/*
 * Bridges the SSCenter account service to the SDK's user plugin interface. The constructor applies
 * the IgnorePrivacy setting and clears recorded activities on re-initialisation. It then registers
 * one SDKListener whose callbacks translate SSCenter results into the game listener's 1000 or 1001
 * codes. Calls such as login, logout and exit are delegated to SSCenter, and their outcomes come
 * back asynchronously through that listener.
 */
package com.valvobex.psdk.plugin;

import android.util.ArrayMap;

import com.valvobex.center.SDKListener;
import com.valvobex.center.SSCenter;
import com.valvobex.center.bean.RoleBean;
import com.valvobex.psdk.SSPAdTracking;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.adapter.UserAdapter;
import com.valvobex.psdk.bean.RoleInfo;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;

import java.util.Arrays;
import java.util.Map;

public class SSCUser extends UserAdapter {

    public SSCUser(final int type) {
        // Boolean.parseBoolean is true only for the text true in any letter case, so a missing or
        // other value leaves the privacy flag untouched.
        boolean ignorePrivacy = Boolean.parseBoolean(
                PluginFactory.getInstance().getDevInfo().get("IgnorePrivacy"));
        if (ignorePrivacy) {
            SDKLogger.d("SSCUser", "ignorePrivacy");
            //忽略隐私协议
            SDKUtils.saveSP(SSPSDK.getInstance().getContext(), "isAgreedPrivacy", true);
        }
        // 重新初始化时清空已记录的Activity
        if (type == 1 && SSPSDK.getInstance().getActivities() != null &&
                SSPSDK.getInstance().getActivities().size() > 0) {
            SSPSDK.getInstance().getActivities().clear();
        }
        SSCenter.getInstance().init(SSPSDK.getInstance().getContext(), new SDKListener() {
            @Override
            public void onInit(int code, String message) {
                // Init results reach the game only when type is 0, so re-initialisation with type
                // 1 is silent; any code other than 1000 becomes 1001.
                if (type == 0) {
                    if (code == 1000) {
                        SSPSDK.getInstance().getListener().onInit(1000);
                    } else {
                        SSPSDK.getInstance().getListener().onInit(1001);
                    }
                }
            }

            @Override
            public void onLogin(int code, String infoData) {
                if (code == 1000) {
                    // On success, infoData goes as the token for server verification through the
                    // inherited loginCallBack, which login hands to super.login before starting
                    // the SSCenter login. An ad-tracking login with method ssc is then recorded.
                    SSCUser.this.loginCallBack.doLoginVerify(infoData);
                    Map<String, Object> map = new ArrayMap<>();
                    map.put("method","ssc");
                    map.put("id",infoData);
                    SSPAdTracking.getInstance().onLogin(map);
                } else {
                    // On failure the game gets 1001 with infoData as the message, and no
                    // verification runs.
                    SSPSDK.getInstance().getListener().onLogin(1001, infoData);
                }
            }

            @Override
            public void onLogout(int code, String infoData) {
                if (code == 1000) {
                    SSPSDK.getInstance().getListener().onLogout(1000);
                } else {
                    SSPSDK.getInstance().getListener().onLogout(1001);
                }
            }

            @Override
            public void onRealName(int code) {
                // The result code is ignored; the game always receives the current user age.
                SSPSDK.getInstance().getListener().onAntiAddiction(SSCenter.getInstance().getUserAge());
            }

            @Override
            public void onExit() {
                SSPSDK.getInstance().getListener().onExit(1000);
            }
        });
    }

    @Override
    public void login(IUser.LoginCallBack callBack) {
        super.login(callBack);
        SSCenter.getInstance().login();
    }

    /**
     * Switching is done as a logout, so its result arrives through onLogout rather than through a
     * login callback.
     */
    @Override
    public void switchLogin() {
        //等价登出
        SSCenter.getInstance().logout();
    }

    @Override
    public void logout() {
        SSCenter.getInstance().logout();
    }

    @Override
    public void queryAntiAddiction() {
        SSPSDK.getInstance().getListener().onAntiAddiction(SSCenter.getInstance().getUserAge());
    }

    @Override
    public void submitLoadingResult(int status, String msg) {
        SSCenter.getInstance().gameInitReport(status, msg);
    }

    @Override
    public void submitExtraData(RoleInfo info) {
        // Copies six role fields into a RoleBean and hands it to SSCenter; nothing is sent to the
        // game listener.
        RoleBean roleBean = new RoleBean();
        roleBean.setDataType(info.getDataType());
        roleBean.setRoleId(info.getRoleId());
        roleBean.setRoleName(info.getRoleName());
        roleBean.setServerId(info.getServerId());
        roleBean.setServerName(info.getServerName());
        roleBean.setRoleLevel(info.getRoleLevel());
        SSCenter.getInstance().setRoleBean(roleBean);
    }

    @Override
    public void exit() {
        SSCenter.getInstance().exit();
    }

    private static final String[] supportedMethods = {"login", "switch", "logout", "query","exit"};

    @Override
    public boolean isSupportMethod(String methodName) {
        // Matching is exact and case-sensitive against the short names, so "switch" returns true
        // while "switchLogin" returns false.
        return Arrays.asList(supportedMethods).contains(methodName);
    }
}
