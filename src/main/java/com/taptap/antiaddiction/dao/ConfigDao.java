/*
 * Singleton that builds, but does not run, the request for a game's common config; the caller
 * either executes the returned Call or enqueues it.
 */
package com.taptap.antiaddiction.dao;

import com.taptap.antiaddiction.entity.CommonConfig;
import com.taptap.antiaddiction.net.AntiAddictionService;
import com.taptap.skynet.Skynet;
import com.taptap.skynet.retrofit2.Call;

public class ConfigDao {
    private static final ConfigDao instance = new ConfigDao();

    public static ConfigDao getInstance() {
        return instance;
    }

    public Call<CommonConfig> fetchCommonConfig(String game) {
        // The service is looked up on each call from Skynet's anti-addiction Retrofit instance.
        return Skynet.getService(Skynet.RETROFIT_FOR_ANTII_ADDICTION, AntiAddictionService.class).fetchCommonConfig(game);
    }
}
