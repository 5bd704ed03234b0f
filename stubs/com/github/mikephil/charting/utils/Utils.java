package com.github.mikephil.charting.utils;

import android.os.Build;

/**
 * STAND-IN for MPAndroidChart's Utils (3.0.x, not served here): the platform's SDK level.
 */
public abstract class Utils {

    public static int getSDKInt() {
        return Build.VERSION.SDK_INT;
    }
}
