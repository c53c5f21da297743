/*
 * Relays the three application-level events to the SSPSDK singleton, each right after the
 * framework's own handling. A game's Application must extend this class or make the same calls.
 */
package com.valvobex.psdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Base application of the game: relays the application lifecycle to SSPSDK.
 */
public class SSPApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so SSPSDK gets the base context before any other app code.
        SSPSDK.getInstance().onAppAttachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SSPSDK.getInstance().onAppCreate(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SSPSDK.getInstance().onAppConfigurationChanged(newConfig);
    }
}
