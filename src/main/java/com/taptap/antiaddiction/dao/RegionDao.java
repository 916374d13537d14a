/*
 * Derives the region from the device locale's country: "CN" gives 1, and any other value,
 * including an empty country, gives 0.
 */
package com.taptap.antiaddiction.dao;

import android.content.Context;

import java.util.Locale;

public class RegionDao {
    /**
     * 1 为中国大陆，0 为其他地区
     */
    public static int getRegionCode(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return "CN".equals(locale.getCountry()) ? 1 : 0;
    }
}
