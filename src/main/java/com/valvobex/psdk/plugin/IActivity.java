/*
 * Declares eleven lifecycle callbacks whose names match the game activity's events. A plugin
 * implements them directly, or extends ActivityAdapter and overrides only some.
 */
package com.valvobex.psdk.plugin;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Receives the game activity's lifecycle through SSPSDK.
 */
public interface IActivity {
    /**
     * Unlike Activity.onCreate, this takes no Bundle.
     */
    void onCreate();

    void onStart();

    void onPause();

    void onRestart();

    void onResume();

    void onStop();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
