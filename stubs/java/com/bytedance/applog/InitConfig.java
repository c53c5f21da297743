/*
 * Stand-in for ByteDance AppLog's InitConfig (com.bytedance.applog): holds the values AppLog.init
 * records.
 */
package com.bytedance.applog;

public class InitConfig {

    final String mAppId;
    final String mChannel;
    int mUriConfig;
    boolean mEnablePlay;
    boolean mAbEnable;
    boolean mAutoStart;
    ILogger mLogger;

    public InitConfig(String appId, String channel) {
        mAppId = appId;
        mChannel = channel;
    }

    /** Server region; only recorded. */
    public void setUriConfig(int uriConfig) {
        mUriConfig = uriConfig;
    }

    public void setEnablePlay(boolean enablePlay) {
        mEnablePlay = enablePlay;
    }

    public void setAbEnable(boolean abEnable) {
        mAbEnable = abEnable;
    }

    /** With true, init counts as started ("started=true" in the init event). */
    public void setAutoStart(boolean autoStart) {
        mAutoStart = autoStart;
    }

    public void setLogger(ILogger logger) {
        mLogger = logger;
    }
}
