/*
 * Keeps per-user unreported play time and the cached common config in one private preferences
 * file, reached through the Activity held by AntiAddictionCore, so init must have run and that
 * Activity must still be reachable. Play-time saves are synchronized read-append-write cycles,
 * while the config is stored as Gson JSON with a bundled JSON resource as fallback. Tip texts are
 * looked up in the cached config by account type and tip type.
 */
package com.taptap.antiaddiction.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.taptap.antiaddiction.core.AntiAddictionCore;
import com.taptap.antiaddiction.entity.CommonConfig;
import com.taptap.antiaddiction.entity.Tuple;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 防沉迷的本地设置，保存在 SharedPreferences 中
 */
public class AntiAddictionSettings {
    private static final String PREFERENCES_NAME = "anti_addiction_settings";
    private static final String KEY_CONFIG = "common_config";
    private static final String KEY_COUNT_TIME = "count_time_";
    private static final String DEFAULT_CONFIG = "/anti_addiction_default_config.json";

    private static final AntiAddictionSettings instance = new AntiAddictionSettings();

    private final Gson gson = new Gson();

    public static AntiAddictionSettings getInstance() {
        return instance;
    }

    private SharedPreferences getPreferences() {
        // The application context keeps the same preferences file whichever Activity is used.
        return AntiAddictionCore.activityWeakReference.get().getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 未上报的游戏时间，格式 "a,b,c,d;a,b,c,d"，没有时为 ""
     */
    public synchronized String getCountTime(String userId) {
        // The key is the prefix plus userId, so a null userId reads "count_time_null".
        return getPreferences().getString(KEY_COUNT_TIME + userId, "");
    }

    public synchronized void saveCountTime(String userId, long startLocal, long endLocal, long startTime, long endTime) {
        // The read and the write run under one lock on the singleton, so concurrent saves cannot
        // drop each other's segment; getCountTime's lock is reentrant.
        String saved = getCountTime(userId);
        // The order is local start, local end, server start, server end; for example, appending
        // 1,2,3,4 to "5,6,7,8" stores "5,6,7,8;1,2,3,4".
        String time = startLocal + "," + endLocal + "," + startTime + "," + endTime;
        getPreferences().edit().putString(KEY_COUNT_TIME + userId, saved.length() == 0 ? time : saved + ";" + time).commit();
    }

    public synchronized void clearCountTime(String userId) {
        getPreferences().edit().remove(KEY_COUNT_TIME + userId).commit();
    }

    public CommonConfig getCommonConfig() {
        String json = getPreferences().getString(KEY_CONFIG, null);
        // Null when nothing is cached; each call parses a new object, so edits to it are not
        // stored.
        return json == null ? null : gson.fromJson(json, CommonConfig.class);
    }

    /**
     * 为空时保留已缓存的配置
     */
    public void setCommonConfig(CommonConfig config) {
        if (config != null) {
            getPreferences().edit().putString(KEY_CONFIG, gson.toJson(config)).commit();
        }
    }

    public CommonConfig getCommonDefaultConfig() {
        // The leading slash resolves the resource from the classpath root; if the resource is
        // missing, the null stream makes the reader constructor throw NullPointerException.
        try (Reader reader = new InputStreamReader(AntiAddictionSettings.class.getResourceAsStream(DEFAULT_CONFIG), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, CommonConfig.class);
        } catch (java.io.IOException e) {
            // Read failures become unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public boolean needUploadAllData() {
        CommonConfig config = getCommonConfig();
        return config != null && config.uploadAllData;
    }

    /**
     * 某账号类型某提示类型的 (标题, 描述)，没有文案时为空字符串
     */
    public Tuple<String, String> getAntiAddictionFeedBack(int accountType, int type) {
        CommonConfig config = getCommonConfig();
        // Keys are the numbers written as strings; account type 5 with tip type 2 reads
        // tipTexts["5"]["2"].
        Map<String, String[]> texts = config == null || config.tipTexts == null ? null : config.tipTexts.get(String.valueOf(accountType));
        String[] text = texts == null ? null : texts.get(String.valueOf(type));
        // A missing config, map or entry, or an array with fewer than two items, gives two empty
        // strings, never null.
        if (text == null || text.length < 2) {
            return new Tuple<>("", "");
        }
        return new Tuple<>(text[0], text[1]);
    }
}
