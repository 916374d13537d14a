/*
 * Starts the tracker and the play-time control when the activity is created, and forwards resume,
 * stop and permission results to the tracker. The play-time control's UI callbacks only print;
 * PlayTimeTest matches the exact printed text, so changing the wording changes what those tests
 * find.
 */
package com.zenlelix.example;

import android.app.Activity;
import android.os.Bundle;

import com.taptap.antiaddiction.core.AntiAddictionKit;
import com.taptap.antiaddiction.uiinterface.AccountLimitTipEnum;
import com.taptap.antiaddiction.uiinterface.AntiAddictionPlatformInter;
import com.zenlelix.tyrantdb.TyrantdbGameTracker;

/**
 * The example game: it starts the tracker and the play-time control, and shows the tips of the
 * play-time control by printing them.
 */
public class GameActivity extends Activity {
    /**
     * The tracker's device index is game_analysis- plus this id, asserted in TrackerTest as
     * game_analysis-example-app.
     */
    public static final String APP_ID = "example-app";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TyrantdbGameTracker.init(this, APP_ID, "example-channel", "1.0.0");
        AntiAddictionKit.init(this, new AntiAddictionPlatformInter() {
            @Override
            public void showCountTimePop(String title, String description, int seconds, int strictType) {
                // PlayTimeTest counts lines such as "count-down tip: '' '' 900 s left, restrict
                // type 2", so this format has to stay as it is.
                System.out.println("game shows count-down tip: '" + title + "' '" + description + "' " + seconds + " s left, restrict type " + strictType);
            }

            @Override
            public void showAccountLimitTip(AccountLimitTipEnum tipEnum, String title, String description, int strictType, Object extra) {
                // PlayTimeTest looks for the STATE_CHILD_QUIT_TIP line in this exact form, with
                // the title and description in single quotes.
                System.out.println("game shows limit tip " + tipEnum + ": '" + title + "' '" + description + "' restrict type " + strictType);
            }
        }, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TyrantdbGameTracker.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The tracker sends play_game only if no onResume follows this stop within 30 s.
        TyrantdbGameTracker.onStop(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Phone.openGame calls this method itself after granting the permissions, since
        // Robolectric only records the request.
        TyrantdbGameTracker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
