/*
 * Stand-in for the optional remarketing tracker that TyrantdbGameTracker looks up by name. It
 * prints each report it is given.
 */
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.Map;

/**
 * Only prints; the real call sends it.
 */
public class AdWordsRemarketingReporter {
    public static void reportWithConversionId(Context context, String conversionId, Map<?, ?> parameters) {
        System.out.println("ad remarketing <- id=" + conversionId + " parameters=" + parameters);
    }
}
