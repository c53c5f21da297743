/*
 * Chooses the web view engine by OS level: API 23 (Android 6.0) and above gets false, older gets
 * true.
 */
package com.jz.jzmy.util;

import android.os.Build;

public class AppUtils {

    public static Boolean isUseX5WebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // android 6.0及以上,使用系统WebView+Android JS桥
            return false;
        }else{
            // Android 6.0以下, 使用tencentX5WebView
            return true;
        }
    }
}
