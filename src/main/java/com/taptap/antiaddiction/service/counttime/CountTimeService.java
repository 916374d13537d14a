/*
 * Tracks a signed-in user's play time on a background HandlerThread and reports each elapsed
 * interval to the play-log service. When the upload fails, it works out the remaining time locally
 * instead. Starting a game binds the thread from the UI thread. Handler messages then call back
 * into the inner operation class, which syncs server time, computes the remaining time and
 * schedules countdown popups and the time-run-out tip. Elapsed time is measured with
 * SystemClock.elapsedRealtime from lastProcessGameTimeStamp and added to recentServerTimeMillis,
 * so those two fields must always advance together. Unbinding quits the thread, drops the handler
 * and clears the countdown flags; the logout and run-out paths end by unbinding and logging the
 * user out.
 */
package com.taptap.antiaddiction.service.counttime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.taptap.antiaddiction.core.AntiAddictionCore;
import com.taptap.antiaddiction.core.AntiAddictionKit;
import com.taptap.antiaddiction.dao.TimeDao;
import com.taptap.antiaddiction.entity.AntiUserInfo;
import com.taptap.antiaddiction.entity.ChildProtectedConfig;
import com.taptap.antiaddiction.entity.SubmitPlayLogResult;
import com.taptap.antiaddiction.entity.ThreeTuple;
import com.taptap.antiaddiction.entity.Tuple;
import com.taptap.antiaddiction.service.PlayLogService;
import com.taptap.antiaddiction.service.UserSafeService;
import com.taptap.antiaddiction.service.UserService;
import com.taptap.antiaddiction.settings.AntiAddictionSettings;
import com.taptap.antiaddiction.uiinterface.AccountLimitTipEnum;
import com.taptap.antiaddiction.utils.LogUtil;
import com.taptap.antiaddiction.utils.TimeUtil;
import com.taptap.skynet.retrofit2.Response;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class CountTimeService {
    // 处理计时需要用到
    private volatile long lastProcessGameTimeStamp = -1;

    // 服务器时间
    private long recentServerTimeMillis = -1;

    /**
     * Null only through the private constructor; handlePlayLogLocale throws when it is null, and
     * sendGameTimeToServerSync calls it without a check.
     */
    private final UserService userService;
    /**
     * Set only once a popup message for the 900–1020 second window has actually been queued; reset
     * clears it, so each new bind can show the popup again.
     */
    private boolean isCountDown1 = false;//15分钟倒计时是否开始

    private boolean isCountDown2 = false;//3分钟倒计时是否开始

    private final WeakReference<Activity> activityReference;

    /**
     * Seeded by setTimerForTip and decreased by one on every countDown call; the sync and run-out
     * scheduling keys off its value.
     */
    private int countDownRemainTime = 0; // 倒计时阶段服务器传来的剩余时间，单位秒

    /**
     * Holds the last remaining time computed by syncTime; in this class it is only read for
     * logging.
     */
    private int remainTime = 0;

    /**
     * Created in bind and quit in unbind, both on the UI thread; the handler below is built on its
     * looper.
     */
    private HandlerThread mHandlerThread;

    private CountTimeInteractiveOperation interactiveOperation = new CountTimeInteractiveOperation();

    /**
     * Cleared by unbind on the UI thread, so code running on the handler thread copies it into a
     * local before use.
     */
    private TransactionHandler mHandler = null;

    /**
     * Leaves the user service, activity reference and thread unset; the public constructor is the
     * one that supplies them.
     */
    private CountTimeService() {
        mHandlerThread = null;
        userService = null;
        activityReference = null;
    }

    public CountTimeService(WeakReference<Activity> activityWeakReference, UserService userService) {
        this.mHandlerThread = null;
        this.userService = userService;
        this.activityReference = activityWeakReference;
    }

    /**
     * The value is epoch milliseconds, as the millisecond formatter and the
     * System.currentTimeMillis fallback in countTime show.
     */
    public void setRecentServerTimeMillis(long recentServerTimeMillis) {
        LogUtil.logd("hxh", "setRecentServerTimeMillis:" + TimeUtil.getFullTime(recentServerTimeMillis));
        this.recentServerTimeMillis = recentServerTimeMillis;
    }

    /**
     * 同步时间
     *
     * @return
     */
    private SubmitPlayLogResult syncTime() {
        // The upload path advances the clock fields only on HTTP 200; the local fallback advances
        // them itself, so each interval is counted on exactly one of the two paths.
        Response<SubmitPlayLogResult> response = sendGameTimeToServerSync();
        AntiUserInfo user = UserSafeService.cloneUser();
        SubmitPlayLogResult playLogResult = null;
        // An empty body or any non-200 code counts as failure. The local computation then measures
        // the same interval from the same stamp the failed upload used.
        if (response.body() == null || response.code() != 200) {
            if (user != null) {
                LogUtil.logd("hxh", "发送失败 本地剩余时间:" + user.remainTime);
            }
            // 使用本地方式
            playLogResult = handlePlayLogLocale();
        } else {
            playLogResult = response.body();
            LogUtil.logd("hxh", "userService is null:" + (userService == null) + " user is null:" + (user == null));
            // 同步服务器时间和当地时间
            if (user != null) {
                // The server result replaces local bookkeeping, so the count time stored for this
                // user, which the local path saves through saveCountTime, is cleared.
                AntiAddictionSettings.getInstance().clearCountTime(user.userId);
                // The remaining time is written back only while a handler exists, that is, while
                // the service is bound.
                if (mHandler != null) {
                    UserSafeService.resetRemainTime(playLogResult.remainTime);
                }
            }
            LogUtil.logd("hxh", "本地剩余时间:" + playLogResult.remainTime);
        }


        // In debug builds the remaining seconds are broadcast through the support
        // LocalBroadcastManager, looked up by reflection. Any failure, including the class being
        // absent, is caught and printed.
        if (AntiAddictionKit.isDebug()) {
            //广播
            try {
                Intent intent = new Intent("xd.count.tip");
                intent.putExtra("seconds", (long) playLogResult.remainTime);
                if (AntiAddictionCore.activityWeakReference != null && AntiAddictionCore.activityWeakReference.get() != null) {
                    Class<?> localBroadcastManagerClass = Class.forName("android.support.v4.content.LocalBroadcastManager");
                    Method methodInstance = localBroadcastManagerClass.getDeclaredMethod("getInstance", Context.class);
                    Object localBroadcastManagerInstance = methodInstance.invoke(null, AntiAddictionCore.activityWeakReference.get().getApplicationContext());
                    Method methodSendBroadcast = localBroadcastManagerInstance.getClass().getMethod("sendBroadcast", Intent.class);
                    methodSendBroadcast.invoke(localBroadcastManagerInstance, intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        remainTime = playLogResult.remainTime;
        return playLogResult;
    }

    /**
     * 根据新的playlog调整倒计时
     *
     * @param playLogResult playlog数据
     */
    public void setTimerForTip(SubmitPlayLogResult playLogResult) {
        LogUtil.logd("hxh", "setTimerForTip");
        // There are two windows. For example, a value of 1000 falls in 900–1020 and queues one
        // popup, 120 falls in 0–180, and 500 matches neither, so nothing happens.
        int remainTime = playLogResult.remainTime; // 服务器传来的剩余时间
        // Read once: unbind clears the field on the UI thread.
        TransactionHandler mHandler = this.mHandler;

        if (remainTime >= 900 && remainTime <= 1020) {
            LogUtil.logd("hxh", "setTimerForTip 11111111");
            countDownRemainTime = remainTime;
            // The flag is set only when a message was really sent, so a later call can still start
            // the countdown once a handler exists.
            if (!isCountDown1 && null != mHandler) {
                // 启动倒计时弹框 和 倒计时线程
                Message message = mHandler.obtainMessage();
                message.what = 1;
                message.obj = ThreeTuple.create(playLogResult.title, playLogResult.description, playLogResult.restrictType);
                mHandler.sendMessage(message);
                isCountDown1 = true;
            }
        } else if (remainTime >= 0 && remainTime <= 180) {
            LogUtil.logd("hxh", "setTimerForTip 22222222");
            countDownRemainTime = remainTime;
            if (!isCountDown2) {
                if (null != mHandler) {
                    Message message = mHandler.obtainMessage();
                    message.what = 1;
                    message.obj = ThreeTuple.create(playLogResult.title, playLogResult.description, playLogResult.restrictType);
                    mHandler.sendMessage(message);
                    isCountDown2 = true;
                }
            }
        }

    }

    /**
     * 重置技术相关
     */
    private void reset() {
        // 加上unbind到现在的时间
        if (recentServerTimeMillis != -1 && lastProcessGameTimeStamp != -1) {
            // Carries the server clock forward by the time since the last processing. For example,
            // a value of 1,000,000 ms with 5,000 ms elapsed since the stamp becomes 1,005,000.
            setRecentServerTimeMillis((recentServerTimeMillis + (SystemClock.elapsedRealtime() - lastProcessGameTimeStamp)));
            LogUtil.logd("hxh", "reset:" + TimeUtil.getFullTime(recentServerTimeMillis));
        }

        // Clearing the stamp makes the next upload or local pass send a zero-length interval
        // instead of counting the unbound gap a second time.
        lastProcessGameTimeStamp = -1;
        isCountDown1 = false;
        isCountDown2 = false;
    }

    /**
     * 绑定监听配置服务
     */
    private void bind() {
        // 先解绑 再绑定
        if (activityReference.get() == null) {
            return;
        }
        // Inside this runnable, which is already on the UI thread, unbind's nested runOnUiThread
        // executes immediately. The old thread and handler are therefore gone before the new ones
        // are created.
        activityReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                unbind(true);
                AntiUserInfo user = UserSafeService.cloneUser();
                if (user == null) {
                    return;
                }
                // Users of account type 4 are not monitored unless the settings require uploading
                // all data.
                if (!(AntiAddictionSettings.getInstance().needUploadAllData()) && user.accountType == 4) {
                    return;
                }
                LogUtil.logd("hxh", "bind 1111");
                // Right after unbind the thread is null, so this normally passes; it also replaces
                // a thread that has died.
                if(mHandlerThread == null || !mHandlerThread.isAlive()){
                    LogUtil.logd("hxh", "bind 22222");
                    mHandlerThread = new HandlerThread("AntiAddictionMonitor", Process.THREAD_PRIORITY_URGENT_DISPLAY);
                    mHandlerThread.start();
                    mHandler = new TransactionHandler(mHandlerThread.getLooper(), interactiveOperation);
                    Message message = mHandler.obtainMessage();
                    // Message 0 is the first message the freshly created handler receives.
                    message.what = 0;
                    mHandler.sendMessage(message);
                }

            }
        });
    }

    /**
     * 解绑监听配置服务
     *
     * @param reset
     */
    public void unbind(final boolean reset) {
        // 解绑要优先进入
        if (activityReference.get() == null) {
            return;
        }
        // reset runs before the stamp is dropped, so the server clock first absorbs the time since
        // the last processing. The reset argument is only logged.
        activityReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reset();
                LogUtil.logd("hxh", "unbind:" + reset);
                if (mHandlerThread != null) {
                    mHandlerThread.quit();
                    mHandlerThread = null;
                }
                if (mHandler != null) {
                    // Drops queued work, including the delayed sync and run-out messages posted by
                    // countDown, so none of them fire after unbinding.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler = null;
                }
            }
        });
    }

    public void gameStarted() {
        LogUtil.logd("hxh", "gameStarted");
        bind();
    }

    public void gameStoped() {
        LogUtil.logd("hxh", "gameStoped");
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            // Nothing is sent when no handler is bound.
            message.what = 3;
            mHandler.sendMessage(message);
        }
    }

    public void logout() {
        // While bound, logout is delegated to the handler thread as message 5, which syncs,
        // unbinds and logs out there. Otherwise it unbinds and logs out directly.
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.what = 5;
            mHandler.sendMessage(message);
        } else {
            unbind(false);
            if (userService != null) {
                userService.logoutUser();
            }
        }
    }

    /**
     * All four arguments are in seconds and are multiplied by 1000 only for formatting.
     */
    private static void print(long startTime, long endTime, long startLocale, long endLocale) {
        LogUtil.logd("hxh", "print local process result");
        LogUtil.logd("hxh", "server start time:" + TimeUtil.getFullTime(startTime * 1000) + ",server end time:" + TimeUtil.getFullTime(endTime * 1000) + ",local start time:" + TimeUtil.getFullTime(startLocale * 1000) + ",local end time:" + TimeUtil.getFullTime(endLocale * 1000));
    }

    private SubmitPlayLogResult handlePlayLogLocale() {


        if (userService == null) {
            throw new RuntimeException("handlePlayLogLocale exception");
        }

        long startTime = 0;
        long endTime = 0;
        long startLocal = 0;
        long endLocal = 0;
        // The monotonic clock keeps durations correct even if the device wall clock is changed.
        long currentTime = SystemClock.elapsedRealtime();
        // 第一次绑定服务 没有计时时的时间戳
        if (lastProcessGameTimeStamp == -1) {
            // 使用服务器时间戳
            LogUtil.logd("hxh", "handlePlayLogLocale 11111111");
            // On the first pass the interval has zero length and only the stamp is set, so no time
            // is deducted.
            startTime = recentServerTimeMillis / 1000;
            endTime = recentServerTimeMillis / 1000;
            startLocal = recentServerTimeMillis / 1000;
            endLocal = recentServerTimeMillis / 1000;
            lastProcessGameTimeStamp = currentTime;
        } else {
            long duration = currentTime - lastProcessGameTimeStamp;
            startTime = recentServerTimeMillis / 1000;
            // Example: recent = 1,700,000,000,500 ms and duration = 2,400 ms give start =
            // 1,700,000,000 (truncated) and end = round(1,700,000,002.9) = 1,700,000,003, so 3
            // seconds are counted.
            endTime = Math.round(recentServerTimeMillis * 1.0 / 1000 + duration * 1.0 / 1000);

            startLocal = recentServerTimeMillis / 1000;
            endLocal = Math.round(recentServerTimeMillis * 1.0 / 1000 + duration * 1.0 / 1000);
            // Advances the clock and the stamp together, so the next pass starts where this one
            // ended.
            setRecentServerTimeMillis(recentServerTimeMillis + duration);
            lastProcessGameTimeStamp = currentTime;

            LogUtil.logd("hxh", "handlePlayLogLocale 22222222222");
        }

        // The duration deducted below is the server-interval difference in whole seconds, 3 in the
        // example above.
        print(startTime, endTime, startLocal, endLocal);

        // 处理计算逻辑
        // 1、计算服务器总时间差距 2、计算本地总时间差距 3、判断是否应该限制游戏
        int duration = (int) (endTime - startTime);
        LogUtil.logd("hxh", "update seconds:" + duration);

        // 保存本地丢失的时间
        saveLostTimestamp(startLocal, endLocal, startTime, endTime);
        // 减去单机时间应有，然后获取数据
        UserSafeService.updateRemainTime(duration);
        // updateRemainTime runs first, so the result is built from the already reduced remaining
        // time.
        return generateLocalPlayLogResult();
    }

    /**
     * 获取当前返回的动作和原因。
     */
    private SubmitPlayLogResult generateLocalPlayLogResult() {
        if (userService == null) {
            return null;
        }

        SubmitPlayLogResult playLogResult = new SubmitPlayLogResult();
        AntiUserInfo user = UserSafeService.cloneUser();
        if (user == null) {
            return null;
        }
        // Account type 4 gets restrictType 0 and no remaining-time calculation, so countTime
        // schedules no countdown.
        if (user.accountType == 4) {
            playLogResult.restrictType = 0;
            return playLogResult;
        }

        LogUtil.logd("hxh", "generateLocalPlayLogResult 服务器时间:" + TimeUtil.getFullTime(recentServerTimeMillis));
        // 剩余时长取距夜间限制的时间和剩余可玩时间中较小的一个，用完时填入提示文案
        int restrictType = 0;
        ChildProtectedConfig mChildProtectedConfig = AntiAddictionSettings.getInstance().getCommonConfig().childProtectedConfig;
        // Compared directly with user.remainTime, so both must be in the same unit.
        int toNightTime = TimeUtil.getTimeToNightStrict(mChildProtectedConfig.nightStrictStart, mChildProtectedConfig.nightStrictEnd, recentServerTimeMillis); //距夜间限制的时间
        int toLimitTime = user.remainTime;
        // Example: toNight 3600 and remaining 1200 give type 2 and 1200; toNight 600 and remaining
        // 1200 give type 1 and 600. A tie also goes to type 1.
        if (toNightTime > toLimitTime) {
            // 没到夜间 但是可玩时间更少
            restrictType = 2;
        } else {
            restrictType = 1;
        }
        // Negative values from either source are clamped to 0 before the smaller one is taken.
        int localRemain = Math.min(Math.max(toLimitTime, 0), Math.max(toNightTime, 0)); // 取小的，且不小于0

        LogUtil.logd("hxh", "toNightTime:" + toNightTime + " toLimitTime:" + toLimitTime);
        if (mHandler != null) {
            user.resetRemainTime(localRemain);
        }


        playLogResult.restrictType = restrictType;
        playLogResult.remainTime = localRemain;
        // Account types 0 and 5 always get feedback type 6. Other types get 5 for the night limit
        // (restrictType 1) and 6 for the play-time limit.
        if (localRemain <= 0) {
            int type;
            int seconds;
            if (user.accountType != 0 && user.accountType != 5) {
                if (restrictType == 1) {
                    type = 5;
                } else {
                    type = 6;
                }
            } else {
                type = 6;
            }

            // The allowance in seconds is shown as whole minutes in the ${remaining} placeholder;
            // 5400 seconds, for example, appears as 90.
            if (user.accountType == 5) {
                seconds = mChildProtectedConfig.noIdentifyTime;
            } else if (TimeUtil.isHoliday(recentServerTimeMillis)) {
                seconds = mChildProtectedConfig.childHolidayTime;
            } else {
                seconds = mChildProtectedConfig.childCommonTime;// 可用时长秒
            }
            Tuple<String, String> feedback = AntiAddictionSettings.getInstance().getAntiAddictionFeedBack(user.accountType, type);
            playLogResult.title = feedback.firstParam;
            playLogResult.description = feedback.secondParam.replace("${remaining}", String.valueOf(seconds / 60));
        }

        return playLogResult;
    }

    /**
     * 发送时长给服务器
     */
    private Response<SubmitPlayLogResult> sendGameTimeToServerSync() {
        LogUtil.logd("hxh", "sendGameTimeToServerSync");
        LogUtil.logd("hxh", "elapsedRealtime:" + SystemClock.elapsedRealtime() + " lastProcessGameTimeStamp:" + lastProcessGameTimeStamp);
        long startTime = 0;
        long endTime = 0;
        long startLocal = 0;
        long endLocal = 0;
        long currentTime = SystemClock.elapsedRealtime();
        long duration = 0; // 间隔时间
        // 第一次绑定服务 没有计时时的时间戳
        if (lastProcessGameTimeStamp == -1) {
            startTime = recentServerTimeMillis / 1000;
            endTime = recentServerTimeMillis / 1000;
            startLocal = recentServerTimeMillis / 1000;
            endLocal = recentServerTimeMillis / 1000;
        } else {
            duration = currentTime - lastProcessGameTimeStamp;
            startTime = recentServerTimeMillis / 1000;
            endTime = Math.round(recentServerTimeMillis * 1.0 / 1000 + duration * 1.0 / 1000);

            startLocal = recentServerTimeMillis / 1000;
            endLocal = Math.round(recentServerTimeMillis * 1.0 / 1000 + duration * 1.0 / 1000);
        }
        Response<SubmitPlayLogResult> response = PlayLogService.uploadPlayLogSync(userService.getPlayLog(startLocal, endLocal, startTime, endTime, recentServerTimeMillis), false);
        // Only a 200 advances the clock and stamp. A failed interval is left for
        // handlePlayLogLocale to measure from the same starting point.
        if (response.code() == 200) {
            setRecentServerTimeMillis(recentServerTimeMillis + duration);
            lastProcessGameTimeStamp = currentTime;
        }

        return response;
    }

    /**
     * 保存丢失的数据
     *
     * @param startLocal
     * @param endLocal
     * @param startTime
     * @param endTime
     */
    private void saveLostTimestamp(long startLocal, long endLocal, long startTime, long endTime) {
        // Nothing is stored when no user is signed in.
        AntiUserInfo user = UserSafeService.cloneUser();
        if (user != null) {
            AntiAddictionSettings.getInstance().saveCountTime(user.userId, startLocal, endLocal, startTime, endTime);
        }

    }

    /**
     * Releases nothing; the thread and handler are freed only by unbind.
     */
    public void recyclerResource() {
    }


    /**
     * 倒计时真正的操作
     */
    class CountTimeInteractiveOperation implements TransactionHandler.InteractiveOperation {

        /**
         * A failed server-time fetch returns -1 and keeps the previous time. The device clock is
         * used only when no server time was ever set. A restrictType of 0 schedules no countdown.
         */
        @Override
        public void countTime() {
            AntiUserInfo user = UserSafeService.cloneUser();
            if (user == null) {
                return;
            }
            long time = TimeDao.getServerTimeSync();
            if (time != -1) {
                LogUtil.logd("hxh", "获取服务器时间");
                setRecentServerTimeMillis(time);
                LogUtil.logd("hxh", "服务器时间:" + recentServerTimeMillis);
            }
            if (recentServerTimeMillis == -1) {
                LogUtil.logd("hxh", "获取系统时间失败 异常");
                setRecentServerTimeMillis(System.currentTimeMillis());
            }
            SubmitPlayLogResult localPlayLogResult = syncTime();
            if (localPlayLogResult.restrictType > 0) {
                setTimerForTip(localPlayLogResult);
            }
        }

        /**
         * 倒计时
         *
         * @param title              标题
         * @param description        提示描述
         * @param strictCountTimePop 弹框样式
         */
        @Override
        public boolean countDown(final String title, final String description, final int strictCountTimePop) {
            // Returns true when a popup is shown or the handler is gone, and false for ticks that
            // show nothing.
            LogUtil.logd("hxh", "countDown:" + countDownRemainTime);
            // Read once: unbind clears the field on the UI thread, and once unbound the countdown
            // ends.
            TransactionHandler mHandler = CountTimeService.this.mHandler;
            // Once unbound, returning true ends the countdown without touching the cleared
            // handler.
            if (mHandler == null) {
                return true;
            }
            countDownRemainTime--;
            final int sendTime = countDownRemainTime;
            // Example: at 900 one sync (message 2) is sent at once. At 45 the loop schedules syncs
            // at 10, 20, 30 and 40 seconds, stopping when 5 is left.
            if (countDownRemainTime == 900 || countDownRemainTime <= 60) {
                // 剩余900秒时同步一次时间，最后60秒内每10秒同步一次
                if (countDownRemainTime > 60) {
                    Message message = mHandler.obtainMessage();
                    message.what = 2;
                    mHandler.sendMessage(message);
                } else {
                    int left = countDownRemainTime;
                    int index = 1;
                    while (left > 10) {
                        Message message = mHandler.obtainMessage();
                        message.what = 2;
                        mHandler.sendMessageDelayed(message, 10 * 1000 * index);
                        left -= 10;
                        index++;
                    }
                }
            } else {
                // Any value other than exactly 900 or 60 and below shows no popup.
                return false;
            }

            // 剩余时间结束后处理时间用完
            if (countDownRemainTime <= 60) {
                Message message = mHandler.obtainMessage();
                message.what = 4;
                message.obj = strictCountTimePop;
                LogUtil.logd("hxh", "remainTime:" + remainTime);
                LogUtil.logd("hxh", "countdowntime:" + countDownRemainTime);
                // Continuing the example, the run-out message 4 fires 45 × 1000 + 800 = 45,800 ms
                // later, just after the countdown reaches zero.
                mHandler.sendMessageDelayed(message, countDownRemainTime * 1000 + 800);
                LogUtil.logd("hxh", "game over");
            }
            LogUtil.logd("hxh", "pop up count down: title=" + title + " |description:" + description + " |seconds=" + sendTime + " |strictType" + strictCountTimePop);

            // 弹框显示提示
            AntiAddictionKit.antiAddictionPlatformInter.showCountTimePop(title == null ? "" : title, description == null ? "" : description, sendTime, strictCountTimePop);
            return true;
        }

        @Override
        public void updateServerTime() {
            // Only syncs; it does not change countdown state.
            LogUtil.logd("hxh", "updateServerTime");
            AntiUserInfo user = UserSafeService.cloneUser();
            if (user != null) {
                syncTime();
            }
        }

        @Override
        public void stopCountDownTimerAndUpdateServerTime() {
            // Does a final sync before unbinding, but unlike childTimeRunout it does not log the
            // user out.
            LogUtil.logd("hxh", "stopCountDownTimerAndUpdateServerTime");
            AntiUserInfo user = UserSafeService.cloneUser();
            if (user != null) {
                syncTime();
            }
            unbind(false);
        }

        /**
         * 时间用完 弹出提示并登出
         */
        @Override
        public void childTimeRunout(int strictCountTimePop) {
            // Does a final sync so the last interval is recorded; a non-zero remainder is only
            // logged.
            LogUtil.logd("hxh", "childTimeRunout");
            AntiUserInfo user = UserSafeService.cloneUser();
            if (user == null) {
                return;
            }
            String title = "";
            String description = "";
            SubmitPlayLogResult playLogResult = syncTime();
            if (playLogResult.remainTime != 0) {
                LogUtil.logd("hxh", "wrong ?:" + playLogResult.remainTime);
            }
            Tuple<String, String> result;
            // Night-limit popups (1) use feedback type 5 and fall back to account type 1's text
            // when this account type has no title; all others use type 6.
            if (strictCountTimePop == 1) {
                result = AntiAddictionSettings.getInstance().getAntiAddictionFeedBack(user.accountType, 5);
                if (TextUtils.isEmpty(result.firstParam)) {
                    // 如果该用户类型没有文案 使用类型1的
                    result = AntiAddictionSettings.getInstance().getAntiAddictionFeedBack(1, 5);
                }
            } else {
                result = AntiAddictionSettings.getInstance().getAntiAddictionFeedBack(user.accountType, 6);
            }

            int seconds = TimeUtil.getAntiAddictionTime(user.accountType, AntiAddictionSettings.getInstance().getCommonConfig().childProtectedConfig, recentServerTimeMillis);
            title = result.firstParam;
            description = result.secondParam.replace("${remaining}", String.valueOf(seconds / 60));

            // Account types 0 and 5 get the plain quit tip, and all others get the child quit tip.
            AccountLimitTipEnum accountLimitTipEnum = (user.accountType == 5 || user.accountType == 0) ? AccountLimitTipEnum.STATE_QUIT_TIP : AccountLimitTipEnum.STATE_CHILD_QUIT_TIP;
            AntiAddictionKit.antiAddictionPlatformInter.showAccountLimitTip(accountLimitTipEnum, title, description, strictCountTimePop, null);
            // Unbinding comes before logout, so no queued message runs for a logged-out user.
            unbind(false);
            userService.logoutUser();
        }

        @Override
        public void logout() {
            // The sync is skipped when no user is signed in, but unbinding and logout still
            // happen.
            AntiUserInfo user = UserSafeService.cloneUser();
            if (user != null) {
                syncTime();
            }
            unbind(false);
            if (userService != null) {
                userService.logoutUser();
            }
        }
    }
}
