/*
 * Wraps android.util.Log: logd takes the caller's tag, while loge always uses "AntiAddiction".
 */
package com.taptap.antiaddiction.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "AntiAddiction";

    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void loge(String msg) {
        Log.e(TAG, msg);
    }
}
