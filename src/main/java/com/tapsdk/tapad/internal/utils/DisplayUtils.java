package com.tapsdk.tapad.internal.utils;

import android.content.Context;

public class DisplayUtils {

    /**
     * Density-independent pixels to pixels, by the display's density, rounded to the nearest.
     */
    public static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
