/*
 * Stand-in for ByteDance HumeSDK (com.bytedance.hume.readapk): this build has no packer channel
 * written into its APK, so there is no channel to read and getChannel always returns "".
 */
package com.bytedance.hume.readapk;

import android.content.Context;

public class HumeSDK {

    /** The packer channel of the installed APK; "" since this build carries none. */
    public static String getChannel(Context context) {
        return "";
    }
}
