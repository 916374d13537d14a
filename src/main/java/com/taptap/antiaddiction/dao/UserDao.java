/*
 * Persists the user as one Gson JSON string in a private preferences file; commit writes
 * synchronously.
 */
package com.taptap.antiaddiction.dao;

import android.content.Context;

import com.google.gson.Gson;
import com.taptap.antiaddiction.entity.AntiUserInfo;

public class UserDao {
    private static final String PREFERENCES_NAME = "anti_addiction_user";
    private static final String KEY_USER = "user";

    public static void saveUser(Context context, AntiUserInfo user) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_USER, new Gson().toJson(user)).commit();
    }

    public static void clearUserInfo(Context context) {
        // clear() empties the whole file, not only the user key.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
