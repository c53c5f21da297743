/*
 * Implements every IActivity callback as an empty method. A plugin can extend this and override
 * just the lifecycle events it cares about, and any it leaves alone do nothing.
 */
package com.valvobex.psdk.adapter;

import android.content.Intent;
import android.content.res.Configuration;

import com.valvobex.psdk.plugin.IActivity;

/**
 * activity, a subclass overrides only the events it needs
 */
public abstract class ActivityAdapter implements IActivity {

    /**
     * An override need not call super, since every inherited body is empty.
     */
    @Override
    public void onCreate() {
        // 空实现
    }

    @Override
    public void onStart() {
        // 空实现
    }

    @Override
    public void onPause() {
        // 空实现
    }

    @Override
    public void onRestart() {
        // 空实现
    }

    @Override
    public void onResume() {
        // 空实现
    }

    @Override
    public void onStop() {
        // 空实现
    }

    @Override
    public void onDestroy() {
        // 空实现
    }

    @Override
    public void onNewIntent(Intent intent) {
        // 空实现
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 空实现
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // 空实现
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 空实现
    }
}
