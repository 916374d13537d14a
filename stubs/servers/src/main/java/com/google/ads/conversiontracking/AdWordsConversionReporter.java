/*
 * Stand-in for the optional ad conversion tracker that TyrantdbGameTracker looks up by name. It
 * prints each report it is given.
 */
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsConversionReporter {
    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean repeatable) {
        // Prints only; Google's library sends it to Google.
        System.out.println("ad conversion <- id=" + conversionId + " label=" + label + " value=" + value + " repeatable=" + repeatable);
    }
}
