package com.valvobex.psdk.plugin;

import com.valvobex.psdk.bean.RoleInfo;

/**
 * Contract for the user plugin. PLUGIN_TYPE is the integer key PluginFactory reads from the second
 * attribute of a plugin tag, so changing it breaks lookup of the configured class.
 */
public interface IUser extends IPlugin {
    /**
     * 登陆成功后的接口回调
     */
    interface LoginCallBack {
        /**
         * 二次认证回调参数
         */
        void doLoginVerify(String token);
    }

    /**
     * 插件类型, 不可改动
     */
    int PLUGIN_TYPE = 1;

    /**
     * 登陆
     */
    void login(LoginCallBack callBack);

    /**
     * 切号
     */
    void switchLogin();

    /**
     * 同意协议后调用
     */
    void agreedPrivacy(boolean isAgree);

    /**
     * 注销
     */
    void logout();

    /**
     * 显示浮标
     *
     * @param isShow true 显示 false 隐藏
     */
    void showFloatIcon(boolean isShow);

    /**
     * 退出
     */
    void exit();

    /**
     * 显示用户中心
     */
    void showAccountCenter();

    /**
     * 防沉迷查询
     */
    void queryAntiAddiction();

    /**
     * 实名认证
     */
    void realNameRegister();

    /**
     * 提交游戏资源加载完成结果,用于统计闪屏时长
     *
     * @param status 成功或失败枚举
     * @param msg    额外信息 , 失败情况下会填充
     */
    void submitLoadingResult(int status, String msg);

    /**
     * 提交拓展数据,如: 角色等级升级
     */
    void submitExtraData(RoleInfo roleInfo);
}
