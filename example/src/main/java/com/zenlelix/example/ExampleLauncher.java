/*
 * Runs the whole example as one JUnit test under Robolectric, and can also be started from main as
 * a plain program. main runs the test class, prints each failure's trace, and exits with 0 only
 * when every test passed, else 1. The test starts the local servers and opens the game through
 * Phone, then runs the tracker jobs, direct Tyrantdb use, play-time jobs and session end in that
 * order. Each job ends by waiting on the collector or on the looper, so the printed output stays
 * in step with what was sent. State is shared through Phone's static servers and the SDKs' static
 * singletons, so every job depends on the game having been opened first.
 */
package com.zenlelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.taptap.antiaddiction.core.AntiAddictionCore;
import com.taptap.antiaddiction.entity.AntiUserInfo;
import com.taptap.antiaddiction.entity.SubmitPlayLogResult;
import com.taptap.antiaddiction.entity.ThreeTuple;
import com.zenlelix.tyrantdb.Tyrantdb;
import com.zenlelix.tyrantdb.TyrantdbGameTracker;
import com.zenlelix.tyrantdb.TyrantdbGameTracker.TGTUserSex;
import com.zenlelix.tyrantdb.TyrantdbGameTracker.TGTUserType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/**
 * Runs the example game under Robolectric, which plays the phone, and plays the player through
 * every job of the tracker and of the play-time control.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    /**
     * JUnitCore applies the Robolectric runner named on the class, so the Android environment is
     * set up even when started from main.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Prints a blank line and a header so each job's output stands apart in the log.
     */
    private static void job(String name) {
        System.out.println();
        System.out.println("== " + name);
    }

    @Test
    public void play() throws Exception {
        // startServers sets the URL system properties and fixes the play-time server's clock at
        // 10:00, so it runs before openGame.
        Phone.startServers(10, 0);
        job("init: the game opens, the player answers the permission request");
        ActivityController<GameActivity> game = Phone.openGame();
        // await takes the method, an optional event name, how many records to wait for and a
        // timeout in ms; here it waits for the first identify record, which the tracker sends
        // after init.
        Phone.collector.await("identify", null, 1, 10000);
        System.out.println("start info: " + TyrantdbGameTracker.getStartInfo());
        // Shows which activity the play-time control holds and whether its user and count-time
        // services exist once init is done.
        System.out.println("play-time control set up for " + AntiAddictionCore.activityWeakReference.get().getClass().getSimpleName()
                + ": user service " + (AntiAddictionCore.getUserService() != null) + ", count-time service " + (AntiAddictionCore.getCountTimeService() != null));
        trackerJobs();
        // game.get() returns the same activity each time, and it serves as the Context for the
        // direct Tyrantdb calls and the broadcast receiver.
        plainTyrantdb(game.get());
        playTimeJobs(game.get());

        job("session: the game goes to the background; no activity resumes for 30 s");
        // Pausing and then stopping calls GameActivity.onStop, which passes the stop to the
        // tracker. play_game comes only if no resume follows within 30 s, so the wait allows 40 s.
        game.pause().stop();
        Phone.collector.await("event", "play_game", 1, 40000);
    }

    /**
     * Each group of calls ends with an await on a record that the group produces. The next group
     * therefore starts only after the collector has that record.
     */
    private void trackerJobs() throws Exception {
        job("setUser: two players, then the first again with the older call");
        TyrantdbGameTracker.setUser("player-1", TGTUserType.TGTTypeRegistered, TGTUserSex.TGTSexFemale, 12, "Ann");
        TyrantdbGameTracker.setUser("player-2", TGTUserType.TGTTypeAnonymous, TGTUserSex.TGTSexUnknown, 30, null);
        TyrantdbGameTracker.setUserDeprecated("player-1", 1, 1, 12, "Ann");
        Phone.collector.await("event", "login", 6, 10000);

        job("setLevel 1, 2, 3 (cost_time on a one-level rise) and setServer");
        TyrantdbGameTracker.setLevel(1);
        TyrantdbGameTracker.setLevel(2);
        // More than a second passes between levels 2 and 3, so a cost time counted in whole
        // seconds on the one-level rise can reach 1.
        Thread.sleep(1100);
        TyrantdbGameTracker.setLevel(3);
        TyrantdbGameTracker.setServer("server-east");
        Phone.collector.await("event", "server", 1, 10000);

        job("charges: two orders, one fails, one only-success, and an empty order id");
        TyrantdbGameTracker.onChargeRequest("order-1", "gems", 600, "CNY", 60, "card");
        TyrantdbGameTracker.onChargeRequest("order-2", "gold", 300, "CNY", 30, null);
        TyrantdbGameTracker.onChargeSuccess("order-1");
        TyrantdbGameTracker.onChargeFail("order-2", "cancelled");
        // This success follows a fail on the same order; TrackerTest shows that a failed order
        // never produces a charge record.
        TyrantdbGameTracker.onChargeSuccess("order-2");
        TyrantdbGameTracker.onChargeOnlySuccess("order-3", "pass", 1200, "CNY", 120, "wallet");
        // An empty order id is an edge case and is not among the four charges awaited below.
        TyrantdbGameTracker.onChargeRequest("", "gems", 600, "CNY", 60, "card");
        TyrantdbGameTracker.chargeTo3rd("order-1", 600, "CNY", "card");
        // TrackerTest shows that each completed order gives two charge records, so order-1 and
        // order-3 give the four awaited here.
        Phone.collector.await("event", "charge", 4, 10000);

        job("custom event, items, missions, reward, second active, server health");
        TyrantdbGameTracker.onEvent("open_shop", new JSONObject().put("shelf", "weapons"));
        TyrantdbGameTracker.onItemPurchase("sword", 1, 100);
        TyrantdbGameTracker.onItemUse("potion", 2);
        TyrantdbGameTracker.onMissionStart("mission-1", "main");
        TyrantdbGameTracker.onMissionStart("mission-2", null);
        // The sleep makes mission-1's cost at least one second when it finishes; TrackerTest
        // asserts cost >= 1 after the same 1100 ms.
        Thread.sleep(1100);
        TyrantdbGameTracker.onMissionFinish("mission-1");
        TyrantdbGameTracker.onMissionFail("mission-2", "boss won");
        TyrantdbGameTracker.onReward(50, "daily");
        TyrantdbGameTracker.onSecondActive();
        TyrantdbGameTracker.serverHealth(120, false, "timeout");
        // server_health is the last call of the group, so waiting for it covers the calls queued
        // before it.
        Phone.collector.await("event", "server_health", 1, 10000);
    }

    /**
     * First reopens the tracker's own device account, whose index is game_analysis- plus APP_ID,
     * to show that the identify made at init is saved. Then a second account is driven directly
     * through identify, alias, properties and an event.
     */
    private void plainTyrantdb(Context context) throws Exception {
        job("Tyrantdb used directly");
        Tyrantdb device = new Tyrantdb();
        // These are the same account arguments TrackerTest passes, and it reads back the identify
        // the device record carried.
        device.setAccount(context, "game_analysis-" + GameActivity.APP_ID, "GameAnalysis", "game_mobile", false);
        System.out.println("the tracker's device identify is kept: " + device.hasSavedIdentify() + " " + device.getSavedIdentify());

        Tyrantdb tyrantdb = new Tyrantdb();
        // With true as the last argument, TrackerTest shows the records go to the account's index
        // with -debug appended.
        tyrantdb.setAccount(context, "example-account", "Example", "example_players", true);
        System.out.println("account: " + tyrantdb.getAccount() + ", saved identify: " + tyrantdb.hasSavedIdentify());
        tyrantdb.autoIdentify(new JSONObject().put("source", "example"));
        tyrantdb.alias("player-short-id");
        tyrantdb.setProperties(new JSONObject().put("vip", true));
        tyrantdb.event("tutorial_done", new JSONObject().put("seconds", 95));
        // TrackerTest shows this count is 0 once the queued operations have reached the collector.
        System.out.println("operations waiting: " + tyrantdb.getOperationCount());
        Phone.collector.await("event", "tutorial_done", 1, 10000);
        // After alias, the saved identify is the alias, here player-short-id.
        System.out.println("saved identify: " + tyrantdb.getSavedIdentify());
        tyrantdb.clearIdentify();
        System.out.println("after clearIdentify, saved identify: " + tyrantdb.hasSavedIdentify());
    }

    /**
     * Prints which callback answered and, if a user was saved, its id, account type and remaining
     * seconds. An unknown token answers success but saves no user, so only the answer is printed.
     */
    private static void authenticate(String token) {
        String answer = Phone.authenticate(token);
        AntiUserInfo user = AntiAddictionCore.getCurrentUser();
        System.out.println("authenticate " + token + ": " + answer
                + (user == null ? "" : ", user " + user.userId + " account type " + user.accountType + " remaining " + user.remainTime + " s"));
    }

    /**
     * firstParam, secondParam and thirdParam are printed as go on, result and show login;
     * secondParam is null when no limits come back, for example for an adult.
     */
    private static void checkUserState(String qualifiers) {
        ThreeTuple<Boolean, SubmitPlayLogResult, Boolean> answer = Phone.checkUserState(qualifiers);
        SubmitPlayLogResult result = answer.secondParam;
        System.out.println("checkUserState in " + qualifiers + ": go on " + answer.firstParam
                + ", result " + (result == null ? "none" : "remaining " + result.remainTime + " s, restrict type " + result.restrictType)
                + ", show login " + answer.thirdParam);
    }

    private void playTimeJobs(Context context) throws Exception {
        // The receiver is registered before any job, so every count tip broadcast from the later
        // jobs is printed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 is the default that getLongExtra returns when the intent has no seconds
                // extra.
                System.out.println("debug broadcast xd.count.tip: " + intent.getLongExtra("seconds", -1) + " s left");
            }
        }, new IntentFilter("xd.count.tip"));

        job("authenticate with the play-time server stopped");
        // With the server stopped, authentication answers fail and no user is saved. The server is
        // started again right after, so the next job meets it running.
        Phone.playTimeServer.stop();
        authenticate("token-child");
        Phone.playTimeServer.start();

        job("an adult: authenticate, check state, logout from CountTimeService");
        authenticate("token-adult");
        checkUserState("zh-rCN");
        // The logout clears the user only once the main looper has run, which is why waitFor idles
        // the looper until getCurrentUser is null.
        AntiAddictionCore.getCountTimeService().logout();
        Phone.waitFor(() -> AntiAddictionCore.getCurrentUser() == null, 10000);
        System.out.println("logged out: " + (AntiAddictionCore.getCurrentUser() == null));

        job("an unverified player: check state outside and inside mainland China, play 5 minutes, gameStoped, logout from UserService");
        authenticate("token-guest");
        // PlayTimeTest shows that outside zh-rCN a child gets go on false, no result and show
        // login true. Under zh-rCN the limits come back.
        checkUserState("en-rUS");
        checkUserState("zh-rCN");
        AntiAddictionCore.getCountTimeService().gameStarted();
        // play advances the simulated clock 300 s, one second at a time, idling every looper so
        // the count timers fire.
        Phone.play(300);
        AntiAddictionCore.getCountTimeService().gameStoped();
        // One more second runs the loopers, so the stop's work is done before the logout;
        // PlayTimeTest reads the remaining time at this point.
        Phone.play(1);
        AntiAddictionCore.getUserService().logoutUser();
        System.out.println("logged out: " + (AntiAddictionCore.getCurrentUser() == null));

        job("a child plays until the time runs out; the server is away for 4 minutes of it");
        authenticate("token-child");
        checkUserState("zh-rCN");
        AntiAddictionCore.getCountTimeService().gameStarted();
        // 1560 s of the child's 2400 leave about 840 s, past the 900 s tip. The next 240 s offline
        // bring it to about 600 s before the server returns.
        Phone.play(1560);
        System.out.println("-- the play-time server stops");
        Phone.playTimeServer.stop();
        Phone.play(240);
        System.out.println("-- the play-time server is back");
        Phone.playTimeServer.start();
        // Each check plays one more simulated second. The 60000 ms limit is real time, not
        // simulated time, so many simulated seconds fit in it.
        Phone.waitFor(() -> {
            Phone.play(1);
            return AntiAddictionCore.getCurrentUser() == null;
        }, 60000);
        // the run-out sync's broadcast is posted to the main looper before the logout
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("logged out: " + (AntiAddictionCore.getCurrentUser() == null));
    }
}
