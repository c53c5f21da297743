package com.valvobex.utils;

import android.content.Context;

/**
 * Looks resources up by name in the app's own package, so the code never refers to R.
 */
public class ResourceHelper {

    /**
     * Returns 0 when no resource of that type and name exists in the app's package.
     */
    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getStringById(Context context, String name) {
        // An unknown name gives id 0, and getString then throws Resources.NotFoundException.
        return context.getResources().getString(getIdByName(context, "string", name));
    }

    public static int getColorById(Context context, String name) {
        // An unknown name fails the same way as in getStringById.
        return context.getResources().getColor(getIdByName(context, "color", name));
    }
}
