/*
 * Stand-in for the optional InMobi analytics that TyrantdbGameTracker looks up by name. It prints
 * each goal it is told.
 */
package com.inmobi.analytics;

public class InMobiAnalytics {
    public static void reportCustomGoal(String goal) {
        System.out.println("inmobi analytics <- goal " + goal);
    }
}
