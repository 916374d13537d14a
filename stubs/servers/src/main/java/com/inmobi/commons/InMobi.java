/*
 * Stand-in for the optional InMobi SDK set-up that TyrantdbGameTracker looks up by name. It prints
 * what it is told.
 */
package com.inmobi.commons;

import android.content.Context;

public class InMobi {
    /**
     * Real InMobi also has NONE and VERBOSE.
     */
    public enum LOG_LEVEL {
        DEBUG
    }

    public static void setLogLevel(LOG_LEVEL level) {
        System.out.println("inmobi <- log level " + level);
    }

    public static void initialize(Context context, String id) {
        System.out.println("inmobi <- initialize " + id);
    }
}
