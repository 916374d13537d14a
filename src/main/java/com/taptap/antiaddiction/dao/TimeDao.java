/*
 * Reads the server clock through a blocking request, so it must run off Android's main thread.
 */
package com.taptap.antiaddiction.dao;

import com.taptap.antiaddiction.net.AntiAddictionService;
import com.taptap.antiaddiction.utils.LogUtil;
import com.taptap.skynet.Skynet;
import com.taptap.skynet.retrofit2.Response;

import java.io.IOException;

public class TimeDao {
    /**
     * 服务器时间（毫秒），获取失败时为 -1
     */
    public static long getServerTimeSync() {
        try {
            Response<Long> response = Skynet.getService(Skynet.RETROFIT_FOR_ANTII_ADDICTION, AntiAddictionService.class)
                    .getServerTime().execute();
            // A non-200 code, an empty body and an IOException all end in -1, so callers cannot
            // tell these failures apart.
            if (response.code() == 200 && response.body() != null) {
                return response.body();
            }
        } catch (IOException e) {
            LogUtil.loge("getServerTimeSync error = " + e.getMessage());
        }
        return -1;
    }
}
