package com.valvobex.utils;

import android.view.View;

/**
 * View geometry helpers.
 */
public class DisplayUtil {

    /**
     * True when the screen point (rawX, rawY) lies inside the view's on-screen bounds.
     */
    public static boolean isTouchPointInView(View view, int rawX, int rawY) {
        if (view == null) return false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        // Right and bottom edges are exclusive: with left 100 and width 50, x from 100 to 149
        // hits. Comparing in screen coordinates lets rawX/rawY come from any window.
        return rawX >= left && rawX < left + view.getWidth() && rawY >= top && rawY < top + view.getHeight();
    }
}
