package com.valvobex.utils;

import android.content.Context;
import android.os.Build;

import java.util.List;

/**
 * Looks for emulator signs in the device's Build properties.
 */
public class CheckEmulatorUtil {

    /**
     * Outcome of one readSysProperty call.
     */
    public static class CheckResult {
        private final int result;
        private final String value;

        CheckResult(int result, String value) {
            this.result = result;
            this.value = value;
        }

        /**
         * 1 when the device looks like an emulator, 0 otherwise.
         */
        public int getResult() {
            return result;
        }

        /**
         * The values read: model, manufacturer, hardware, product and fingerprint, comma-joined.
         */
        public String getValue() {
            return value;
        }
    }

    /**
     * Adds the name of each property with an emulator sign to hitSerialIds.
     */
    public static CheckResult readSysProperty(Context context, List<String> hitSerialIds) {
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        String hardware = Build.HARDWARE;
        String product = Build.PRODUCT;
        String fingerprint = Build.FINGERPRINT;
        // Counting from the list's current size lets callers pass a list that already holds
        // earlier hits; the result reflects only the names this call adds.
        int before = hitSerialIds.size();
        // Model and manufacturer match by case-sensitive substring; hardware needs an exact value
        // and product an exact value or the "sdk_" prefix.
        if (model.contains("google_sdk") || model.contains("Emulator") || model.contains("Android SDK built for x86")) {
            hitSerialIds.add("model");
        }
        if (manufacturer.contains("Genymotion")) {
            hitSerialIds.add("manufacturer");
        }
        if ("goldfish".equals(hardware) || "ranchu".equals(hardware)) {
            hitSerialIds.add("hardware");
        }
        if ("sdk".equals(product) || "google_sdk".equals(product) || product.startsWith("sdk_")) {
            hitSerialIds.add("product");
        }
        if (fingerprint.contains("generic") || fingerprint.contains("unknown")) {
            hitSerialIds.add("fingerprint");
        }
        // Example: a list of 2 entries that grows to 4 gives 1; one that stays at 2 gives 0.
        int result = hitSerialIds.size() > before ? 1 : 0;
        return new CheckResult(result, model + "," + manufacturer + "," + hardware + "," + product + "," + fingerprint);
    }
}
