/*
 * Retrofit endpoints of the anti-addiction server, relative to the base URL of Skynet's instance;
 * each method returns a Call that has not yet run.
 */
package com.taptap.antiaddiction.net;

import com.taptap.antiaddiction.entity.AntiUserInfo;
import com.taptap.antiaddiction.entity.CommonConfig;
import com.taptap.antiaddiction.entity.SubmitPlayLogResult;
import com.taptap.antiaddiction.entity.request.PlayLogsWrapper;
import com.taptap.skynet.okhttp3.RequestBody;
import com.taptap.skynet.retrofit2.Call;
import com.taptap.skynet.retrofit2.http.Body;
import com.taptap.skynet.retrofit2.http.GET;
import com.taptap.skynet.retrofit2.http.POST;
import com.taptap.skynet.retrofit2.http.Query;

public interface AntiAddictionService {
    /**
     * The body arrives already built, so the caller chooses its encoding.
     */
    @POST("authorizations")
    Call<AntiUserInfo> authorizations(@Body RequestBody body);

    @GET("config")
    Call<CommonConfig> fetchCommonConfig(@Query("game") String game);

    /**
     * 服务器时间，毫秒
     */
    @GET("server-time")
    Call<Long> getServerTime();

    /**
     * login true marks the state check done at login; a null userId makes Retrofit leave that
     * query parameter out.
     */
    @POST("play-logs")
    Call<SubmitPlayLogResult> uploadPlayLog(@Query("userId") String userId, @Query("login") boolean login, @Body PlayLogsWrapper playLogs);
}
