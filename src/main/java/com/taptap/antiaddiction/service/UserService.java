/*
 * Keeps the signed-in anti-addiction user and runs the checks on it. authenticate posts a token to
 * the server and stores the user it returns, and logoutUser cancels pending checks and drops that
 * user. checkUserState starts an AsyncTask that resolves region, config and server time, then
 * submits the play log that getPlayLog builds. currentUser is the shared state: the task reads it
 * once, and the task resets remaining time through UserSafeService. Unsent play periods are read
 * from AntiAddictionSettings as a string and are attached to the log only when they started on the
 * same day as the check.
 */
package com.taptap.antiaddiction.service;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.taptap.antiaddiction.core.AntiAddictionCore;
import com.taptap.antiaddiction.dao.ConfigDao;
import com.taptap.antiaddiction.dao.RegionDao;
import com.taptap.antiaddiction.dao.TimeDao;
import com.taptap.antiaddiction.dao.UserDao;
import com.taptap.antiaddiction.entity.AntiUserInfo;
import com.taptap.antiaddiction.entity.CommonConfig;
import com.taptap.antiaddiction.entity.SubmitPlayLogResult;
import com.taptap.antiaddiction.entity.ThreeTuple;
import com.taptap.antiaddiction.entity.request.PlayLogsWrapper;
import com.taptap.antiaddiction.net.AntiAddictionService;
import com.taptap.antiaddiction.settings.AntiAddictionSettings;
import com.taptap.antiaddiction.utils.LogUtil;
import com.taptap.antiaddiction.utils.TimeUtil;
import com.taptap.skynet.Skynet;
import com.taptap.skynet.okhttp3.MediaType;
import com.taptap.skynet.okhttp3.RequestBody;
import com.taptap.skynet.retrofit2.Call;
import com.taptap.skynet.retrofit2.Callback;
import com.taptap.skynet.retrofit2.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserService{

    /**
     * Leaves the reference null; every use of contextWeakReference checks for null before calling
     * get().
     */
    private UserService(){
        contextWeakReference = null;
    }

    public UserService(WeakReference<Activity> contextWeakReference){
        this.contextWeakReference = contextWeakReference;
    }
    /**
     * Held weakly so the service does not keep the Activity alive; each use checks that get()
     * still returns an Activity before touching storage.
     */
    private final WeakReference<Activity> contextWeakReference;
    /**
     * Volatile because the authenticate callback writes it and the background check task reads it,
     * so each sees the latest user.
     */
    public volatile AntiUserInfo currentUser;

    public interface AuthenticateCallback{
        /**
         * 认证成功
         */
        void authenticateSuccess();

        /**
         * 认证失败
         */
        void authenticateFail();
    }

    /**
     * Every task started by checkUserState is kept here so logoutUser can cancel it.
     */
    List<CheckUserTask> checkUserTasks = new ArrayList<>();

    /**
     * Cancels checks before clearing the user, so a running task already holds its own copy of the
     * user and no new task sees a half-cleared state.
     */
    public synchronized void logoutUser(){
        stopAllCheckTask();
        if (contextWeakReference != null && contextWeakReference.get() != null){
            UserDao.clearUserInfo(contextWeakReference.get());
        }
        currentUser = null;
    }

    private void stopAllCheckTask(){
        for (int i = 0; i < checkUserTasks.size(); i++) {
            CheckUserTask task = checkUserTasks.get(i);
            if (task != null){
                if (!task.isCancelled()){
                    // Passing true also interrupts doInBackground if it is running; onPostExecute
                    // is then not called.
                    task.cancel(true);
                }
            }
        }
        // Emptying the list keeps it from growing across repeated logouts.
        checkUserTasks.clear();
    }

    public void checkUserState( AntiAddictionCore.CheckStateCallback callback){
        CheckUserTask checkUserTask = new CheckUserTask(callback);

        if (contextWeakReference != null && contextWeakReference.get() != null){
            // Without a live Activity the task is never executed, yet it is still added to the
            // list below.
            checkUserTask.execute();
        }
        checkUserTasks.add(checkUserTask);
    }

    public void authenticate(String token, final AuthenticateCallback authenticateCallback){
        // Uses an empty game and carrier 0.
        authenticate(token, "", 0, authenticateCallback);
    }

    public void authenticate(String token, final String game, final int carrier, final AuthenticateCallback authenticateCallback){
        authenticateAsync(token, game, carrier, new Callback<AntiUserInfo>() {
            @Override
            public void onResponse(Call<AntiUserInfo> call, Response<AntiUserInfo> response) {
                // Only a 200 reply replaces currentUser; any other code keeps the previous user
                // but still lets play continue.
                if (response.code() == 200) {
                    currentUser = response.body();
                    //因为返回的response中，正常情况这一部分是没有game的。
                    currentUser.game = game;
                    // The user is saved only while the Activity is alive; otherwise it lives in
                    // memory only.
                    if (contextWeakReference != null && contextWeakReference.get() != null){
                        UserDao.saveUser(contextWeakReference.get(),currentUser);
                    }
                    authenticateCallback.authenticateSuccess();
                } else { //可能是网络问题，这里也应该直接允许游戏继续
                    authenticateCallback.authenticateSuccess();
                }
            }

            @Override
            public void onFailure(Call<AntiUserInfo> call, Throwable t) {
                t.printStackTrace();
                LogUtil.loge(" getInfoFromServer error = " + t.getMessage());
                //网络问题，认证失败
                authenticateCallback.authenticateFail();
            }
        });
    }

    /**
     * Sends a JSON body such as {"token":…, "game":"", "carrier":0} and returns at once; the
     * callback runs when the reply arrives.
     */
    public void authenticateAsync(String token, final String game, final int carrier, Callback<AntiUserInfo> callback){
        AntiAddictionService service = Skynet.getService(Skynet.RETROFIT_FOR_ANTII_ADDICTION, AntiAddictionService.class);

        Map<String, Object> authenticateFields = new HashMap<>();
        authenticateFields.put("token", token);
        authenticateFields.put("game", game);
        authenticateFields.put("carrier", carrier);

        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                new GsonBuilder().create().toJson(authenticateFields));

        Call<AntiUserInfo> call = service.authorizations(requestBody);
        call.enqueue(callback);
    }

    public void updateUserRemainTime(int remainTime){
        // Writes the field directly, outside any lock; currentUser must be non-null here or a
        // NullPointerException is thrown.
        currentUser.remainTime = remainTime;
    }

    //包含当天未发表的游戏时间
    public PlayLogsWrapper getPlayLog(long startTime, long endTime, long serverTime, long localStartTime, long lastProcessGameTimeStamp){
        LogUtil.logd("hxh","getPlayLog");
        // Rows have the form {start, end, serverTime, localStart}; the first two go into
        // serverTimes and the last two into localTimes below.
        long[][] unSentGameTime = getUnSentGameTimes();
        //检查lastProcessStamp，如果与唯一时间戳的开始时间处于相同的一天，说明需要附加该时间戳数据，否则根据当前时间戳来
        long[][] allTimes;
        int timesLength;
        // For example, with two stored rows whose first start falls on the same day as
        // lastProcessGameTimeStamp, allTimes gets three rows: both stored rows, then the current
        // one.
        if (checkSavedTimeStamp(unSentGameTime, lastProcessGameTimeStamp)){
            LogUtil.logd("hxh","generate un sent data");
            allTimes = new long[unSentGameTime.length + 1][];
            timesLength = unSentGameTime.length + 1;
            System.arraycopy(unSentGameTime, 0, allTimes, 0, unSentGameTime.length);
        }else{
            LogUtil.logd("hxh","no unsent data");
            allTimes = new long[1][];
            timesLength = 1;
        }
        // The current period always fills the last slot, whichever branch ran.
        allTimes[timesLength - 1] = new long[]{startTime, endTime, serverTime, localStartTime};
        PlayLogsWrapper playLogsWrapper = new PlayLogsWrapper();
        // Without a user, game stays at the wrapper's default.
        if (currentUser != null){
            playLogsWrapper.game = currentUser.game;
        }

        for (long[] item : allTimes) {
            playLogsWrapper.playLogs.serverTimes.add(Arrays.asList(item[0], item[1]));
            playLogsWrapper.playLogs.localTimes.add(Arrays.asList(item[2], item[3]));
        }

        LogUtil.logd("hxh","getPlayLog:" + new GsonBuilder().create().toJson(playLogsWrapper));
        return playLogsWrapper;
    }

    private long[][] getUnSentGameTimes(){
        synchronized (this) {
            AntiUserInfo userInfo = currentUser;
            // With no user this returns an array holding one null row, which checkSavedTimeStamp
            // treats as no data.
            if (currentUser == null) {
                return new long[1][];
            }

            // The stored string looks like "a,b,c,d;a,b,c,d", with one record per semicolon.
            String gameTimes = AntiAddictionSettings.getInstance().getCountTime(userInfo.userId);
            LogUtil.logd("hxh", "getUnSentGameTimes start" + gameTimes);
            if (gameTimes.length() == 0) {
                return null;
            }
            String[] times = gameTimes.split(";");
            if (times.length == 0) {
                return null;
            }
            long[][] data = new long[times.length][];
            for (int i = 0; i < times.length; i++) {
                String[] gameTime = times[i].split(",");
                // Each row always has four slots; a record with fewer comma fields leaves the rest
                // at 0, and more than four fields would overflow the row.
                data[i] = new long[4];

                for (int j = 0; j < gameTime.length; j++) {
                    // A field that is not a number throws NumberFormatException out of this
                    // method.
                    data[i][j] = Long.parseLong(gameTime[j]);
                }
            }

            for (int i = 0; i < data.length; i++) {
                LogUtil.logd("hxh", "unsent times:" + Arrays.toString(data[i]));
            }
            return data;
        }
    }


    private boolean checkSavedTimeStamp(long[][] data, long lastProcessGameTimeStamp){
        LogUtil.logd("hxh","checkSavedTimeStamp");
        if (data == null || data.length <= 0 ){
            return false;
        }


        // Catches the one-null-row array returned when there is no user.
        if (data[0] == null){
            return false;
        }

        // The stored start is in seconds and is scaled to milliseconds before the comparison; for
        // example, 86400 becomes 86,400,000.
        long firstStart = data[0][0] * 1000;
        LogUtil.logd("hxh","firstStart:" + TimeUtil.getFullTime(firstStart));
        LogUtil.logd("hxh","lastProcessGameTimeStamp:" + TimeUtil.getFullTime(lastProcessGameTimeStamp));
        LogUtil.logd("hxh","is same day:" + TimeUtil.isSameDayOfMillis(firstStart, lastProcessGameTimeStamp));

        return TimeUtil.isSameDayOfMillis(firstStart, lastProcessGameTimeStamp);

    }


    /**
     * 第一个参数：是否继续检测
     * 第二个参数：检测信息，可能为空
     * 第三个参数：是否弹出登录界面
     */
    public class CheckUserTask extends AsyncTask<Object, Integer, ThreeTuple<Boolean, SubmitPlayLogResult, Boolean>> {
        AntiAddictionCore.CheckStateCallback checkStateCallback;


        public CheckUserTask(AntiAddictionCore.CheckStateCallback checkStateCallback){
            this.checkStateCallback = checkStateCallback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ThreeTuple<Boolean, SubmitPlayLogResult, Boolean> doInBackground(Object... objects) {
            LogUtil.logd("hxh","check user task begin");
            // Read once: a logout meanwhile clears the field, not the user that this check is for.
            AntiUserInfo currentUser = UserService.this.currentUser;
            int regionCode;

            // -1 stands for an unknown region, so the check below stops.
            if (contextWeakReference == null){
                regionCode = -1;
            }else{
                regionCode = RegionDao.getRegionCode(contextWeakReference.get());
            }

            LogUtil.logd("hxh","checkState regionCode:" + regionCode);
            // Outside region 1, checking stops and the third flag asks the caller to show the
            // login screen.
            if (regionCode != 1){
                return ThreeTuple.create(false, null,true);
            }

            // With no user, checking stops without asking for login.
            if (currentUser == null){
                return ThreeTuple.create(false, null,false);
            }

            //游客账号
            if (currentUser.accountType == 4){
                AntiAddictionSettings.getInstance().getCommonDefaultConfig();
            }

            CommonConfig serverConfig = null;
            try{
                // A failed fetch, an empty body or bad JSON leaves serverConfig null, so the
                // cached config is used next.
                serverConfig = ConfigDao.getInstance().fetchCommonConfig(currentUser.game).execute().body();
                AntiAddictionSettings.getInstance().setCommonConfig(serverConfig);
            }catch (IOException | NullPointerException | JsonSyntaxException exception){
                exception.printStackTrace();
            }

            CommonConfig cachedConfig = serverConfig == null?AntiAddictionSettings.getInstance().getCommonConfig():serverConfig;
            // When neither the server nor the cache has a config, the default config is stored
            // instead.
            if (cachedConfig == null ){
                //如果获取不到配置数据，使用默认配置
                try{
                    AntiAddictionSettings.getInstance().setCommonConfig(AntiAddictionSettings.getInstance().getCommonDefaultConfig());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            //获取服务器时间，失败的话则获取本地时间
            long serverTime = TimeDao.getServerTimeSync();
            // -1 from TimeDao means the server time could not be fetched, so local time in
            // milliseconds is used instead.
            if (serverTime == -1){
                LogUtil.logd("hxh","获取服务器时间");
                LogUtil.logd("hxh","服务器时间:" + serverTime);
                serverTime = System.currentTimeMillis();
            }


           // All five arguments are the same instant, so the current row is an empty period and
           // stored rows are attached only if they started on the same day as serverTime.
           Response<SubmitPlayLogResult> response = PlayLogService.checkUserStateSync(getPlayLog(
                   serverTime, serverTime, serverTime, serverTime, serverTime
           ));
            if (response.code() == 200) {
                // Goes through UserSafeService so the remaining-time write happens under the
                // UserService class lock.
                UserSafeService.resetRemainTime(response.body().remainTime);
                // Stored unsent periods were just submitted, so they are cleared to avoid sending
                // them twice.
                AntiAddictionSettings.getInstance().clearCountTime(currentUser.userId);

                //游客模式不返回检测信息
                if (currentUser.accountType == 4){
                    return ThreeTuple.create(false, null,false);
                }
                // Only a non-guest user with a 200 reply keeps checking, and only that case passes
                // the server result on.
                return ThreeTuple.create(true,response.body(),false);
            } else { //可能是网络问题，这里也应该直接允许游戏继续
                return ThreeTuple.create(false, null,false);
            }
        }

        @Override
        protected void onPostExecute(ThreeTuple<Boolean, SubmitPlayLogResult, Boolean> result) {
            super.onPostExecute(result);
            // Runs after doInBackground and hands the tuple to the caller's callback.
            checkStateCallback.onCheckFinished(result);
        }
    }



}
