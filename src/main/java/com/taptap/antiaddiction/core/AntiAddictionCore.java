/*
 * Holds the process-wide handles of the play-time control. init wraps the game's Activity in a
 * weak reference, then builds the user service and the count-time service, which receives that
 * user service, so init must run before anything reads these fields. Until then every getter
 * returns null.
 */
package com.taptap.antiaddiction.core;

import android.app.Activity;

import com.taptap.antiaddiction.entity.AntiUserInfo;
import com.taptap.antiaddiction.entity.SubmitPlayLogResult;
import com.taptap.antiaddiction.entity.ThreeTuple;
import com.taptap.antiaddiction.service.UserService;
import com.taptap.antiaddiction.service.counttime.CountTimeService;

import java.lang.ref.WeakReference;

/**
 * Creates the user and count-time services for the game's Activity and joins them.
 */
public class AntiAddictionCore {
    /**
     * get() returns null once the Activity has been garbage-collected, and other classes read it
     * through this field.
     */
    public static WeakReference<Activity> activityWeakReference;

    private static UserService userService;

    private static CountTimeService countTimeService;

    public interface CheckStateCallback {
        void onCheckFinished(ThreeTuple<Boolean, SubmitPlayLogResult, Boolean> result);
    }

    public static void init(Activity activity) {
        activityWeakReference = new WeakReference<>(activity);
        userService = new UserService(activityWeakReference);
        // Built second because it takes the user service instance just created.
        countTimeService = new CountTimeService(activityWeakReference, userService);
    }

    public static UserService getUserService() {
        return userService;
    }

    public static CountTimeService getCountTimeService() {
        return countTimeService;
    }

    public static AntiUserInfo getCurrentUser() {
        // Null both before init and when the user service holds no current user.
        return userService == null ? null : userService.currentUser;
    }
}
