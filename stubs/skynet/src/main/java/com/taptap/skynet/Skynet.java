/*
 * Stand-in for the outside network library com.taptap.skynet, which can't be had: it hands out
 * Retrofit services (the real Retrofit and OkHttp, relocated into com.taptap.skynet.* by this
 * module's build). The base URL of each named service comes from the system property
 * "skynet.<name>.url".
 */
package com.taptap.skynet;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Skynet {
    public static final String RETROFIT_FOR_ANTII_ADDICTION = "anti_addiction";

    private static final OkHttpClient client = new OkHttpClient();

    public static <T> T getService(String name, Class<T> type) {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("skynet." + name + ".url"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(type);
    }
}
