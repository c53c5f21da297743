/*
 * No-op base for IUser plugins, so a subclass overrides only what its channel supports. Only login
 * has a body: it stores the callback so the subclass can call doLoginVerify once its channel login
 * finishes.
 */
package com.valvobex.psdk.adapter;

import com.valvobex.psdk.bean.RoleInfo;
import com.valvobex.psdk.plugin.IUser;

/**
 * users
 */
public abstract class UserAdapter implements IUser {

    /**
     * Null until login is called, and replaced by each new login call.
     */
    public LoginCallBack loginCallBack;

    /**
     * 隐私协议
     *
     * @param isAgreed 是否同意
     */
    @Override
    public void agreedPrivacy(boolean isAgreed) {
        // 空实现
    }

    /**
     * login
     */
    @Override
    public void login(LoginCallBack callBack) {
        loginCallBack = callBack;
    }

    @Override
    public void switchLogin() {
        // 空实现
    }

    @Override
    public void showAccountCenter() {
        // 空实现
    }

    @Override
    public void logout() {
        // 空实现
    }

    @Override
    public void submitLoadingResult(int status, String msg) {
        // 空实现
    }

    @Override
    public void submitExtraData(RoleInfo roleInfo) {
        // 空实现
    }

    @Override
    public void realNameRegister() {
        // 空实现
    }

    @Override
    public void queryAntiAddiction() {
        // 空实现
    }

    @Override
    public void showFloatIcon(boolean flag) {
        // 空实现
    }

    @Override
    public void exit() {
        // 空实现
    }
}
