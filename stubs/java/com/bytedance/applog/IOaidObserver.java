/*
 * Stand-in for ByteDance AppLog's IOaidObserver (com.bytedance.applog): told the device's OAID.
 */
package com.bytedance.applog;

public interface IOaidObserver {

    void onOaidLoaded(Oaid oaid);

    class Oaid {
        /** The OAID, "" when the device has none. */
        public final String id;

        public Oaid(String id) {
            this.id = id;
        }
    }
}
