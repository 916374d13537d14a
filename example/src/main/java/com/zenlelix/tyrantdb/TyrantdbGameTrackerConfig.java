/*
 * Holds the game's ad tracker ids and labels as public static fields, which TyrantdbGameTracker
 * reads by reflection, so the class and field names must stay as they are. TrackerTest finds these
 * values in the printed ad calls, for example example-charge-id with example-charge-label on a
 * charge.
 */
package com.zenlelix.tyrantdb;

/**
 * The example game's own ad tracker ids, read by TyrantdbGameTracker by reflection.
 */
public class TyrantdbGameTrackerConfig {
    public static String inmobiID = "example-inmobi-id";
    public static String activateConversionID = "example-activate-id";
    public static String activateLabel = "example-activate-label";
    public static String secondLoginConversionID = "example-second-login-id";
    public static String secondLoginLabel = "example-second-login-label";
    public static String userConversionID = "example-user-id";
    public static String userLabel = "example-user-label";
    public static String chargeConversionID = "example-charge-id";
    public static String chargeLabel = "example-charge-label";
}
