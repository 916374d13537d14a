/*
 * Entry point for the game. init stores the UI callbacks and the debug flag in static fields, then
 * starts the core, so the callbacks are in place before the core's services exist.
 */
package com.taptap.antiaddiction.core;

import android.app.Activity;

import com.taptap.antiaddiction.uiinterface.AntiAddictionPlatformInter;

public class AntiAddictionKit {
    /**
     * Read through isDebug; it stays false until init sets it.
     */
    private static boolean debug = false;

    /**
     * Handed in by the game: shows the count-down and limit tips.
     */
    public static AntiAddictionPlatformInter antiAddictionPlatformInter;

    public static void init(Activity activity, AntiAddictionPlatformInter platformInter, boolean debug) {
        AntiAddictionKit.antiAddictionPlatformInter = platformInter;
        AntiAddictionKit.debug = debug;
        AntiAddictionCore.init(activity);
    }

    public static boolean isDebug() {
        return debug;
    }
}
