/*
 * Tests the play-time control as the game uses it. Each test gets a freshly opened game and new
 * servers whose clock reads 10:00, unless the test restarts them at another time. Users come from
 * tokens the play-time server knows: token-child, token-adult, token-guest and an unknown token.
 * Time passes through Phone.play, so counting, tips and syncs all run on the simulated clock.
 * Printed output is captured so that tips can be counted.
 */
package com.zenlelix.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.taptap.antiaddiction.core.AntiAddictionCore;
import com.taptap.antiaddiction.entity.AntiUserInfo;
import com.taptap.antiaddiction.entity.ChildProtectedConfig;
import com.taptap.antiaddiction.entity.SubmitPlayLogResult;
import com.taptap.antiaddiction.entity.ThreeTuple;
import com.taptap.antiaddiction.entity.request.PlayLogsWrapper;
import com.taptap.antiaddiction.service.counttime.CountTimeService;
import com.taptap.antiaddiction.settings.AntiAddictionSettings;
import com.taptap.antiaddiction.utils.TimeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The play-time control as the example game joins it, against the play-time server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTimeTest {
    private GameActivity game;

    @Before
    public void openGame() throws Exception {
        // Capture starts before the game opens, so the lines printed at init are kept too.
        Printed.capture();
        Phone.startServers(10, 0);
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @After
    public void stopServers() {
        // localAccountingEndsAtTheNightWindow also calls this itself, to restart the servers at
        // another hour.
        Phone.collector.stop();
        Phone.playTimeServer.stop();
    }

    private static AntiUserInfo user() {
        return AntiAddictionCore.getCurrentUser();
    }

    private static CountTimeService countTime() {
        return AntiAddictionCore.getCountTimeService();
    }

    /** Plays until the player is logged out, at most maxSeconds. */
    private static void playUntilLoggedOut(int maxSeconds) {
        for (int i = 0; i < maxSeconds && user() != null; i++) {
            Phone.play(1);
        }
    }

    /**
     * month is 1-based while Calendar's is 0-based, hence month - 1. Milliseconds keep the value
     * they had when getInstance was called, so two calls can differ below a second.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, hour, minute, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void authenticateSavesTheUserOrFailsWithoutServer() throws Exception {
        // With the server stopped, authenticate answers fail and no user is saved.
        Phone.playTimeServer.stop();
        assertEquals("fail", Phone.authenticate("token-child"));
        assertNull(user());

        Phone.playTimeServer.start();
        // An unknown token answers success but leaves no current user.
        assertEquals("success", Phone.authenticate("token-unknown"));
        assertNull(user());
        assertEquals("success", Phone.authenticate("token-child"));
        assertEquals("child-01", user().userId);
        assertEquals(1, user().accountType);
        assertEquals(2400, user().remainTime);
        assertEquals("example-game", user().game);
        // The user is also saved in the anti_addiction_user shared preferences under the key user.
        assertTrue(game.getSharedPreferences("anti_addiction_user", Context.MODE_PRIVATE).getString("user", "").contains("child-01"));
    }

    @Test
    public void checkUserStateTellsRegionLimitAndAdult() {
        // an unknown token lets the game go on with no user, and the check with it
        Phone.authenticate("token-unknown");
        ThreeTuple<Boolean, SubmitPlayLogResult, Boolean> state = Phone.checkUserState("zh-rCN");
        assertEquals(Arrays.asList(false, null, false), Arrays.asList(state.firstParam, state.secondParam, state.thirdParam));

        Phone.authenticate("token-child");
        state = Phone.checkUserState("en-rUS");
        // Outside zh-rCN the child gets go on false, no result, and show login true.
        assertEquals(Arrays.asList(false, null, true), Arrays.asList(state.firstParam, state.secondParam, state.thirdParam));

        state = Phone.checkUserState("zh-rCN");
        assertTrue(state.firstParam);
        assertFalse(state.thirdParam);
        assertEquals(2400, state.secondParam.remainTime);
        // At 10:00 the restrict type is 2; at 21:50 localAccountingEndsAtTheNightWindow gets 1.
        assertEquals(2, state.secondParam.restrictType);

        Phone.authenticate("token-adult");
        state = Phone.checkUserState("zh-rCN");
        assertEquals(Arrays.asList(false, null, false), Arrays.asList(state.firstParam, state.secondParam, state.thirdParam));
    }

    @Test
    public void configIsCachedAndTheDefaultOnlyWithoutOne() throws Exception {
        Phone.authenticate("token-child");
        // The server is stopped before any config has been fetched, so the check fails and the
        // default config applies, where childCommonTime is 5400.
        Phone.playTimeServer.stop();
        ThreeTuple<Boolean, SubmitPlayLogResult, Boolean> state = Phone.checkUserState("zh-rCN");
        assertFalse(state.firstParam);
        assertEquals(5400, AntiAddictionSettings.getInstance().getCommonConfig().childProtectedConfig.childCommonTime);

        Phone.playTimeServer.start();
        // Once fetched, the server's 2400 is kept and still holds after the server stops again.
        Phone.checkUserState("zh-rCN");
        assertEquals(2400, AntiAddictionSettings.getInstance().getCommonConfig().childProtectedConfig.childCommonTime);
        Phone.playTimeServer.stop();
        Phone.checkUserState("zh-rCN");
        assertEquals(2400, AntiAddictionSettings.getInstance().getCommonConfig().childProtectedConfig.childCommonTime);
    }

    @Test
    public void playTimeCountsDownThroughEachTipOnceAndRunsOut() {
        final List<Long> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getLongExtra("seconds", -1));
            }
        }, new IntentFilter("xd.count.tip"));
        Phone.authenticate("token-child");
        Phone.checkUserState("zh-rCN");
        countTime().gameStarted();
        // 3000 s is more than the 2400 s allowed, so the loop ends by the logout and not by its
        // own limit.
        playUntilLoggedOut(3000);
        // the run-out sync's broadcast is posted to the main looper before the logout
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(user());
        // count is used rather than contains, so a tip shown more than once fails the test.
        assertEquals(1, Printed.count("count-down tip: '' '' 900 s left, restrict type 2"));
        assertEquals(1, Printed.count("count-down tip: '' '' 60 s left, restrict type 2"));
        assertTrue(Printed.text().contains("limit tip STATE_CHILD_QUIT_TIP: 'Time is up' 'Today's 40 minutes of play are used up.' restrict type 2"));
        // The first broadcast carries the full 2400 s and the last one 0 s, at run out.
        assertEquals(Long.valueOf(2400), broadcasts.get(0));
        assertEquals(Long.valueOf(0), broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void offlineSpansAreSavedAndSentWithTheNextPlayLog() throws Exception {
        Phone.authenticate("token-child");
        Phone.checkUserState("zh-rCN");
        countTime().gameStarted();
        // 130 s online and then 240 s with the server stopped. The unsent time is kept per user as
        // ';'-separated parts, two of them here, and the remaining time still falls by at least
        // 360 of the 370 s.
        Phone.play(130);
        Phone.playTimeServer.stop();
        Phone.play(240);
        assertEquals(2, AntiAddictionSettings.getInstance().getCountTime("child-01").split(";").length);
        assertTrue(user().remainTime <= 2400 - 360);

        Phone.playTimeServer.start();
        // After 120 s back online the saved parts are sent and cleared. With 490 s played in all,
        // remaining lies between 2400 - 500 and 2400 - 480.
        Phone.play(120);
        assertEquals("", AntiAddictionSettings.getInstance().getCountTime("child-01"));
        assertTrue(user().remainTime <= 2400 - 480 && user().remainTime > 2400 - 500);
    }

    @Test
    public void localAccountingEndsAtTheNightWindow() throws Exception {
        stopServers();
        // At 21:50 the night window starts 600 s later, and the check answers restrict type 1.
        Phone.startServers(21, 50);
        Phone.authenticate("token-child");
        assertEquals(1, Phone.checkUserState("zh-rCN").secondParam.restrictType);
        countTime().gameStarted();
        Phone.play(1);
        // The server stops after one second, so the run out at 22:00 has to be counted locally;
        // 900 s covers the 600 s left.
        Phone.playTimeServer.stop();
        playUntilLoggedOut(900);

        assertNull(user());
        // The pattern allows any title and description, and counts only the 60 s tip under
        // restrict type 1.
        assertEquals(1, Printed.count("count-down tip: .* 60 s left, restrict type 1"));
        assertTrue(Printed.text().contains("limit tip STATE_CHILD_QUIT_TIP: 'Night time' 'No play from 22:00 to 08:00. Time to rest.' restrict type 1"));
    }

    @Test
    public void gameStopedEndsTheCountAndLogoutSyncsAndClearsTheUser() {
        Phone.authenticate("token-guest");
        Phone.checkUserState("zh-rCN");
        countTime().gameStarted();
        Phone.play(300);
        countTime().gameStoped();
        Phone.play(1);
        int remain = user().remainTime;
        // The guest's 300 s took more than 290 off the 1800 in the bound.
        assertTrue(remain < 1800 - 290);
        Phone.play(240);
        // After gameStoped, 240 more seconds leave the remaining time unchanged.
        assertEquals(remain, user().remainTime);
        // a tip that the monitor's last count time sets after the unbind is dropped
        SubmitPlayLogResult tip = new SubmitPlayLogResult();
        tip.remainTime = 1000;
        tip.restrictType = 2;
        countTime().setTimerForTip(tip);

        // 130 s more are played and then logout syncs them; authenticating again shows the
        // remaining time down by more than 120.
        countTime().gameStarted();
        Phone.play(130);
        countTime().logout();
        Phone.waitFor(() -> user() == null, 10000);
        assertNull(user());
        // The logout also empties the saved user in shared preferences.
        assertEquals("", game.getSharedPreferences("anti_addiction_user", Context.MODE_PRIVATE).getString("user", ""));
        Phone.authenticate("token-guest");
        assertTrue(user().remainTime < remain - 120);
    }

    @Test
    public void unsentSpansAreSentOnlyOnTheirDay() {
        Phone.authenticate("token-child");
        // Dividing by 1000 gives seconds and drops the milliseconds that at() leaves in place.
        long start = at(2027, 3, 10, 10, 0) / 1000;
        // One 60 s span is saved as unsent for child-01.
        AntiAddictionSettings.getInstance().saveCountTime("child-01", start, start + 60, start, start + 60);
        // The last argument is the current time in ms. On the same day the saved span is sent
        // first, followed by the new one; the next morning only one span is sent.
        PlayLogsWrapper sameDay = AntiAddictionCore.getUserService().getPlayLog(start + 100, start + 160, start + 100, start + 160, at(2027, 3, 10, 18, 0));
        assertEquals(Arrays.asList(Arrays.asList(start, start + 60), Arrays.asList(start + 100, start + 160)), sameDay.playLogs.serverTimes);
        PlayLogsWrapper nextDay = AntiAddictionCore.getUserService().getPlayLog(start + 100, start + 160, start + 100, start + 160, at(2027, 3, 11, 9, 0));
        assertEquals(1, nextDay.playLogs.serverTimes.size());
    }

    @Test
    public void timeRulesForNightAndHolidays() {
        // At 21:50, 22:00 is 600 s away. Inside the window, both before midnight and before 08:00,
        // the result is 0, and at 08:00 the next start is 14 h away.
        assertEquals(600, TimeUtil.getTimeToNightStrict("22:00", "08:00", at(2027, 3, 10, 21, 50)));
        assertEquals(0, TimeUtil.getTimeToNightStrict("22:00", "08:00", at(2027, 3, 10, 23, 30)));
        assertEquals(0, TimeUtil.getTimeToNightStrict("22:00", "08:00", at(2027, 3, 10, 7, 59)));
        assertEquals(14 * 3600, TimeUtil.getTimeToNightStrict("22:00", "08:00", at(2027, 3, 10, 8, 0)));
        // A window that does not cross midnight: from 11:00 the 12:00 start is 3600 s away, and
        // from 13:00 the next start is 23 h away.
        assertEquals(3600, TimeUtil.getTimeToNightStrict("12:00", "13:00", at(2027, 3, 10, 11, 0)));
        assertEquals(23 * 3600, TimeUtil.getTimeToNightStrict("12:00", "13:00", at(2027, 3, 10, 13, 0)));

        // Resetting to the default config means the holiday and time rules below come from it, not
        // from a config fetched earlier.
        AntiAddictionSettings.getInstance().setCommonConfig(AntiAddictionSettings.getInstance().getCommonDefaultConfig());
        ChildProtectedConfig config = AntiAddictionSettings.getInstance().getCommonConfig().childProtectedConfig;
        long holiday = at(2027, 10, 1, 12, 0);
        long workday = at(2027, 3, 10, 12, 0);
        assertTrue(TimeUtil.isHoliday(holiday));
        assertFalse(TimeUtil.isHoliday(workday));
        // Under the default config, a first argument of 5 gives 3600 s on a holiday, and 1 gives
        // 10800 s on a holiday and 5400 s on a workday.
        assertEquals(3600, TimeUtil.getAntiAddictionTime(5, config, holiday));
        assertEquals(10800, TimeUtil.getAntiAddictionTime(1, config, holiday));
        assertEquals(5400, TimeUtil.getAntiAddictionTime(1, config, workday));
    }
}
