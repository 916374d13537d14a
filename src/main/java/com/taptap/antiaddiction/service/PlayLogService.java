/*
 * Sends play-log uploads for the current user as blocking requests and turns network failures into
 * a 503 error response, so callers check the response and never catch IOException. The state check
 * at login is the same upload with login set to true.
 */
package com.taptap.antiaddiction.service;

import com.taptap.antiaddiction.core.AntiAddictionCore;
import com.taptap.antiaddiction.entity.AntiUserInfo;
import com.taptap.antiaddiction.entity.SubmitPlayLogResult;
import com.taptap.antiaddiction.entity.request.PlayLogsWrapper;
import com.taptap.antiaddiction.net.AntiAddictionService;
import com.taptap.antiaddiction.utils.LogUtil;
import com.taptap.skynet.Skynet;
import com.taptap.skynet.okhttp3.MediaType;
import com.taptap.skynet.okhttp3.ResponseBody;
import com.taptap.skynet.retrofit2.Response;

import java.io.IOException;

public class PlayLogService {
    /**
     * 上传游戏时长，连接失败时返回错误响应（不为 null）
     *
     * @param login 是否为登录时的状态检查
     */
    public static Response<SubmitPlayLogResult> uploadPlayLogSync(PlayLogsWrapper playLogsWrapper, boolean login) {
        AntiUserInfo user = AntiAddictionCore.getCurrentUser();
        try {
            return Skynet.getService(Skynet.RETROFIT_FOR_ANTII_ADDICTION, AntiAddictionService.class)
                    .uploadPlayLog(user == null ? null : user.userId, login, playLogsWrapper).execute();
        } catch (IOException e) {
            LogUtil.loge("uploadPlayLogSync error = " + e.getMessage());
            // getMessage() may be null; String.valueOf turns that into the text "null", so
            // ResponseBody.create always gets a string.
            return Response.error(503, ResponseBody.create(MediaType.parse("text/plain"), String.valueOf(e.getMessage())));
        }
    }

    public static Response<SubmitPlayLogResult> checkUserStateSync(PlayLogsWrapper playLogsWrapper) {
        return uploadPlayLogSync(playLogsWrapper, true);
    }
}
