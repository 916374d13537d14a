/*
 * Drives the simulated device for the example and the tests. It starts the local collector and
 * play-time servers and points the SDKs at them through system properties. It also opens the game,
 * grants its permission request, and turns the play-time control's callbacks into blocking calls.
 * Blocking uses waitFor, which idles the main looper until a condition holds, so work posted
 * there, such as the callbacks, gets to run. play moves the simulated clock one second at a time
 * and idles every looper, so timers fire in order. The servers are static fields set by
 * startServers, which must run before anything that uses them.
 */
package com.zenlelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.taptap.antiaddiction.core.AntiAddictionCore;
import com.taptap.antiaddiction.entity.SubmitPlayLogResult;
import com.taptap.antiaddiction.entity.ThreeTuple;
import com.taptap.antiaddiction.service.UserService;
import com.zenlelix.stubs.CollectorServer;
import com.zenlelix.stubs.PlayTimeServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone and the player around the example game under Robolectric: it starts the
 * stand-in servers, mounts the storage, opens the game, answers the permission request and lets
 * time pass.
 */
public class Phone {
    /**
     * Null until startServers runs; the tests stop both servers after each test and start new
     * ones.
     */
    public static CollectorServer collector;
    public static PlayTimeServer playTimeServer;

    /** Starts the stand-ins; the play-time server's clock starts at the given time today and goes with the phone's. */
    public static void startServers(int hour, int minute) throws IOException {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // base is the chosen wall time minus the uptime at this moment, so base + elapsedRealtime
        // reads the chosen time now and then moves with the simulated clock. For example,
        // startServers(21, 50) followed by play(600) has the server read 22:00.
        final long base = calendar.getTimeInMillis() - SystemClock.elapsedRealtime();
        collector = new CollectorServer();
        playTimeServer = new PlayTimeServer(() -> base + SystemClock.elapsedRealtime());
        // Both properties are set before openGame, so they are in place when the game starts the
        // SDKs.
        System.setProperty("tyrantdb.host", collector.url());
        System.setProperty("skynet.anti_addiction.url", playTimeServer.url());
    }

    /** Opens the game and answers its permission request as the player, granting both. */
    public static ActivityController<GameActivity> openGame() {
        // The game is created with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        Activity activity = controller.get();
        // setup() runs the activity through create, start and resume. The permission request may
        // come later, so the main looper is idled for up to 10 s until a request is recorded.
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null, 10000);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // The permissions are granted both in the shadow application and in the result array, so a
        // later permission check and the callback agree.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        System.out.println("player grants " + String.join(", ", request.requestedPermissions));
        // The callback is called directly, because Robolectric records permission requests but
        // never answers them.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return controller;
    }

    /** The player signs in with a token; returns which callback answered. */
    public static String authenticate(String token) {
        AtomicReference<String> answer = new AtomicReference<>();
        // The game name and 0 are passed through as given; PlayTimeTest reads the game back from
        // the saved user as example-game.
        AntiAddictionCore.getUserService().authenticate(token, "example-game", 0, new UserService.AuthenticateCallback() {
            @Override
            public void authenticateSuccess() {
                answer.set("success");
            }

            @Override
            public void authenticateFail() {
                answer.set("fail");
            }
        });
        // If neither callback answers within 10 s, answer stays null and null is returned.
        waitFor(() -> answer.get() != null, 10000);
        return answer.get();
    }

    /** Checks the player's state with the phone set to the given locale qualifiers. */
    public static ThreeTuple<Boolean, SubmitPlayLogResult, Boolean> checkUserState(String qualifiers) {
        // setQualifiers changes the device locale for the check that follows; the callers use
        // zh-rCN or en-rUS.
        RuntimeEnvironment.setQualifiers(qualifiers);
        AtomicReference<ThreeTuple<Boolean, SubmitPlayLogResult, Boolean>> answer = new AtomicReference<>();
        AntiAddictionCore.getUserService().checkUserState(answer::set);
        // As with authenticate, a check that gets no answer within 10 s returns null.
        waitFor(() -> answer.get() != null, 10000);
        return answer.get();
    }

    /** Runs the main looper until the condition holds, at most timeoutMillis of real time. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        // The deadline counts real time, not the simulated clock, so calling play() inside the
        // condition does not use it up.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // idle runs whatever is due on the main looper now. The 10 ms sleep gives other
            // threads time to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns false, as on timeout.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Lets the given seconds of play pass, one second at a time, running every looper. */
    public static void play(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // After each simulated second, every looper is idled so the tasks due by then run
            // before the next second.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose threads have ended are skipped. A looper can still quit between
                // this check and idle, which is why the exception is caught.
                if (looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException e) {
                        // the looper quit meanwhile
                    }
                }
            }
        }
    }
}
