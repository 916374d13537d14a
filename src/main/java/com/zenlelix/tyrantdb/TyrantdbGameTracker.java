/*
 * Static, single-threaded game analytics tracker. Each public entry point checks its arguments on
 * the caller's thread, packs them into a JSONObject and queues a matching private Operation method
 * on a one-thread executor. That method reads and updates the shared static state (device profile,
 * current user, pending orders and missions, level timing, session dates) and sends events through
 * two Tyrantdb recorders, one keyed to the device and one to the user. init must run first because
 * it creates the executor and queues initOperation ahead of everything else, and most operations
 * also need setUser to have created the user recorder. onResume and onStop count visible
 * activities to open and close play sessions, while optional ad SDKs and a config class are looked
 * up by reflection and skipped when absent.
 */
package com.zenlelix.tyrantdb;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zenlelix.util.SDStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and no instance is ever made. Public methods are synchronized on the
 * class, so callers on different threads enter one at a time, while the queued Operation methods
 * run later, one after another, on the executor's single worker.
 */
public class TyrantdbGameTracker {
    /**
     * Maps the user type to the integer that setUser writes as user_type: anonymous is 0,
     * registered is 1.
     */
    public enum TGTUserType {
        TGTTypeAnonymous(0), TGTTypeRegistered(1);

        private int number;

        TGTUserType(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }
    }

    /**
     * Maps the user sex to the integer that setUser writes as user_sex: male 0, female 1, unknown
     * 2.
     */
    public enum TGTUserSex {
        TGTSexMale(0), TGTSexFemale(1), TGTSexUnknown(2);

        private int number;

        TGTUserSex(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }
    }

    /**
     * Tracker version, added as ga_ver to event payloads and printed in the init log line.
     */
    private static String version = "1.7.1";
    /**
     * Name of the SDStorage file that holds a second copy of the logged-users set. initOperation
     * reads it only when shared preferences have no value under loggedUsersKey.
     */
    private static String sdFileName = "__TyrantdbGameTracker__";
    /**
     * Joined with appId as "game_analysis-<appId>" in initOperation to build the account given to
     * both Tyrantdb recorders.
     */
    private static String accountPrefix = "game_analysis";
    private static String module = "GameAnalysis";
    /**
     * Requested together at runtime by checkAndRequestPermissions, but only when both the device
     * and the app's target SDK are Android M or newer.
     */
    private static String[] permissions = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private static int permissionRequestId = 8427; // FragmentActivity takes 16-bit request codes only

    /**
     * Non-null only after a valid init, so every public entry point uses it as the "initialized"
     * check. Its single worker runs the Operation methods strictly in submission order.
     */
    private static ThreadPoolExecutor threadPool = null;
    /**
     * Created only when a permission request was actually sent. onRequestPermissionsResult uses it
     * to wake the waiting initOperation.
     */
    private static Semaphore permissionCheckSemaphore = null;

    /**
     * Context used for permissions, preferences, system services, package lookups and the
     * reflective ad SDK calls.
     */
    private static Activity activity = null;
    private static String appId = null;
    private static String channel = null;
    private static String gameVersion = null;

    /**
     * Set by initOperation; both recorders are opened with this account name.
     */
    private static String account = null;
    private static SDStorage sdStorage = null;
    /**
     * Device-level recorder created in initOperation. It receives device identity, login, charge,
     * play_game, server_health and second_active events.
     */
    private static Tyrantdb tyrantdbMobile = null;
    /**
     * User-level recorder, created lazily by the first setUserOperation and reused for every later
     * user. Most Operation methods do nothing while it is null.
     */
    private static Tyrantdb tyrantdbUser = null;

    /**
     * Screen size in pixels, stored in landscape order so width is never smaller than height.
     */
    private static int width = 0;
    private static int height = 0;
    /**
     * Device profile strings filled once by initOperation and copied into identity and login
     * payloads. The text fields fall back to "unknown", network falls back to "-1", and deviceId
     * stays null when unavailable.
     */
    private static String deviceName = null;
    private static String systemVersion = null;
    private static String provider = null;
    private static String network = null;
    private static String deviceId = null;

    /**
     * startDate marks the start of the current play session. pauseDate is set when the last
     * activity stops and cleared when one resumes, so the two together give the play time reported
     * by the session-end timer.
     */
    private static Date startDate = null;
    private static Date pauseDate = null;

    /**
     * The last level reported for the current user, and the time of the last level change that
     * followed an earlier level; both feed cost_time in setLevelOperation.
     */
    private static Integer level = null;
    private static Date levelDate = null;

    /**
     * Pending orders keyed by order id, held from onChargeRequest until onChargeSuccess or
     * onChargeFail and capped at 100. lastOrderId holds the most recent charge sent, so the same
     * order id is not reported twice in a row.
     */
    private static HashMap<String, JSONObject> orders = null;
    private static String lastOrderId = null;

    /**
     * Started missions keyed by mission id. Each value keeps a java.util.Date under "date" so fail
     * and finish can compute elapsed seconds; the map is capped at 100.
     */
    private static HashMap<String, JSONObject> missions = null;

    /**
     * Preference and SD key that embeds appId, and the set of distinct user ids that have logged
     * in on this device, capped at 100.
     */
    private static String loggedUsersKey = null;
    private static HashSet<String> loggedUsers = null;

    /**
     * Class names of currently resumed activities, used to detect the first resume and the last
     * stop. thread is the pending 30-second session-end timer.
     */
    private static HashSet<String> activities = null;
    private static Thread thread = null;

    /**
     * Reverses hashSetToBase64 by decoding Base64 and then Java-deserializing a HashSet of
     * strings. Null input yields an empty set. Bad Base64, a class outside the allowed two, or any
     * stream error only print a stack trace and also yield an empty set, so the method never
     * returns null.
     */
    private static HashSet<String> base64ToHashSet(String base64) {
        HashSet<String> set = new HashSet<String>();
        if (base64 != null) {
            HashSet<?> rawSet = null;

            ObjectInputStream objectInput = null;
            try {
                // Base64.decode throws IllegalArgumentException on malformed text, and the
                // catch-all below turns that into an empty result.
                byte[] data = Base64.decode(base64, Base64.DEFAULT);
                objectInput = new ObjectInputStream(new ByteArrayInputStream(data)) {
                    // The stored value may come from shared storage, so only a set of strings is accepted.
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String name = desc.getName();
                        if (!HashSet.class.getName().equals(name) && !String.class.getName().equals(name)) {
                            throw new InvalidClassException(name, "Unexpected class in logged users.");
                        }
                        return super.resolveClass(desc);
                    }
                };
                // If the stream's top-level object is a String, which resolveClass allows, this
                // cast throws ClassCastException and rawSet stays null.
                rawSet = (HashSet<?>) objectInput.readObject();
            } catch (Exception e) {
                (new Exception("Decode logged users failed.", e)).printStackTrace();
            } finally {
                // Closed in finally so the stream is released whether reading succeeded or failed.
                if (objectInput != null) {
                    try {
                        objectInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Elements are copied one by one into the typed set. A failing cast stops the copy but
            // keeps the elements already added.
            if (rawSet != null) {
                try {
                    for (Object object : rawSet) {
                        set.add((String) object);
                    }
                } catch (ClassCastException e) {
                    (new Exception("Decode logged users failed.", e)).printStackTrace();
                }
            }
        }

        return set;
    }

    /**
     * Optional config class resolved by init. Its public static String fields supply conversion
     * ids and labels, and it stays null when the class cannot be loaded.
     */
    private static Class<?> configClass = null;
    private static Class<?> inmobiClass = null;
    /**
     * Ad SDK classes found by init. A null value means that SDK is absent and every report to it
     * is skipped.
     */
    private static Class<?> googleClass = null;

    /**
     * Further optional SDK classes looked up at the end of init and used only by chargeTo3rd and
     * the setUser methods.
     */
    private static Class<?> googleRemarket = null;
    private static Class<?> inMobiAnalytics = null;

    /**
     * Reports a charge to whichever ad SDKs init found, entirely through reflection. Every
     * reflective failure is swallowed, and only errors thrown inside the SDK are printed. Of the
     * arguments, only amount reaches the reports.
     */
    public static void chargeTo3rd(String orderId, long amount, String currencyType, String payment) {
        String chargeConversionID = null;
        String chargeLabel = null;
        String amountStr = null;
        // Hundredths are turned into a decimal amount: 1999 becomes 19.99 and is sent as "19.99".
        double dAmount = (double) amount / 100;


        try {
            amountStr = String.valueOf(dAmount);
            // The two fields are read in sequence. If chargeLabel is missing, chargeConversionID
            // keeps its value, so the remarketing report below can still run while the conversion
            // report is skipped.
            if (configClass != null) {
                chargeConversionID = (String) configClass.getField("chargeConversionID").get(null);

                chargeLabel = (String) configClass.getField("chargeLabel").get(null);
            }
        } catch (IllegalArgumentException e) {

        } catch (IllegalAccessException e) {

        } catch (NoSuchFieldException e) {

        } catch (ClassCastException e) {

        }

        try {
            // The conversion report needs the class, the id, the label and the amount text all
            // present.
            if (googleClass != null && chargeConversionID != null && chargeLabel != null && amountStr != null) {
                java.lang.reflect.Method googleMethod = googleClass.getMethod("reportWithConversionId", Context.class, String.class, String.class, String.class, boolean.class);
                googleMethod.invoke(null, activity, chargeConversionID, chargeLabel, amountStr, true);
            }
        } catch (IllegalArgumentException e) {

        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {

        }

        try {
            // Remarketing needs only the conversion id, and sends it with a map marking the action
            // as a charge and carrying the amount text.
            if (googleRemarket != null && chargeConversionID != null && amountStr != null) {
                java.lang.reflect.Method googleMethod = googleRemarket.getMethod("reportWithConversionId", Context.class, String.class, Map.class);
                Map map = new HashMap();
                map.put("action_type", "charge");
                map.put("value", amountStr);
                googleMethod.invoke(null, activity, chargeConversionID, map);
            }
        } catch (IllegalArgumentException e) {

        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {

        }

        try {
            // The InMobi goal is sent whenever that class was found, whatever the config holds.
            if (inMobiAnalytics != null) {
                java.lang.reflect.Method inMobiMethod = inMobiAnalytics.getMethod("reportCustomGoal", String.class);
                inMobiMethod.invoke(null, "charge");
            }
        } catch (IllegalArgumentException e) {

        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {

        }
    }

    /**
     * Collects the permissions not yet granted and asks for all of them in one request. Returns
     * true only when a request was sent, meaning a callback to onRequestPermissionsResult is
     * expected. It runs on the worker thread inside initOperation.
     */
    private static boolean checkAndRequestPermissions() {
        List<String> permissionList = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }

        int size = permissionList.size();
        if (size > 0) {
            // requestPermissions takes an array, so the list is copied into one of the same size.
            String[] permissionArray = new String[size];
            for (int i=0; i<size; i++) {
                permissionArray[i] = permissionList.get(i);
            }

            ActivityCompat.requestPermissions(activity, permissionArray, permissionRequestId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts calendar-day boundaries crossed between two epoch-millisecond times. Each time is
     * shifted forward by 28800000 ms, eight hours, before whole-day division, so boundaries fall
     * at 16:00 UTC. Example: start 0 (00:00 UTC) gives day 0, end 57600000 (16:00 UTC) gives day
     * 1, so the result is 1 after only 16 hours. A negative difference is clamped to 0.
     */
    private static long daysBetween(long start, long end) {
        long dayStart = (start + 28800000) / (24 * 60 * 60 * 1000);
        long dayEnd = (end + 28800000) / (24 * 60 * 60 * 1000);
        long days = dayEnd - dayStart;
        return days < 0 ? 0 : days;
    }

    /**
     * Returns a new map holding appId and channel when they are set. Before a valid init, or with
     * an invalid channel, those keys are absent.
     */
    public static synchronized Map<String, String> getStartInfo() {
        Map<String, String> startInfo = new HashMap<String, String>();

        if (appId != null) {
            startInfo.put("appId", appId);
        }

        if (channel != null) {
            startInfo.put("channel", channel);
        }

        return startInfo;
    }

    /**
     * Returns 0 when the package cannot be found. 0 is below Android M, so initOperation then
     * skips the runtime permission step.
     */
    private static int getTargetSdkVersion() {
        try {
            ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
            if (applicationInfo != null) {
                return applicationInfo.targetSdkVersion;
            } else {
                return 0;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Java-serializes the set and Base64-encodes the bytes for storage in preferences and
     * SDStorage. Returns null for a null set or any failure.
     */
    private static String hashSetToBase64(HashSet<String> set) {
        String base64 = null;

        if (set != null) {
            ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
            byte[] data;

            ObjectOutputStream objectOutput = null;
            try {
                objectOutput = new ObjectOutputStream(byteArrayOutput);
                objectOutput.writeObject(set);
                // ObjectOutputStream buffers its data, so flushing before toByteArray is what
                // makes the captured bytes hold the whole serialized set.
                objectOutput.flush();
                data = byteArrayOutput.toByteArray();
                base64 = Base64.encodeToString(data, Base64.DEFAULT);
            } catch (Exception e) {
                (new Exception("encode logged users failed.", e)).printStackTrace();
            } finally {
                if (objectOutput != null) {
                    try {
                        objectOutput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return base64;
    }

    /**
     * Validates appId (1 to 256 characters) and activity, then creates the executor and queues
     * initOperation. It then does the ad SDK setup on the caller's thread. A channel or
     * gameVersion outside 1 to 256 characters is silently dropped: channel stays null and
     * gameVersion is later read from the package.
     */
    public static synchronized void init(Activity activity, String appId, String channel, String gameVersion) {
        if (appId == null || appId.length() == 0 || appId.length() > 256) {
            log("appId is illegal, TyrantdbGameTracker will not work.");
            return;
        }

        if (activity == null) {
            log("activity is illegal, TyrantdbGameTracker will not work.");
            return;
        }

        // threadPool is assigned only after both checks pass, so a rejected init can be retried,
        // while any call after a successful one is ignored.
        if (threadPool != null) {
            log("duplicately call init, will have no effect.");
            return;
        }

        TyrantdbGameTracker.activity = activity;
        TyrantdbGameTracker.appId = appId;

        if (channel != null && channel.length() != 0 && channel.length() <= 256) {
            TyrantdbGameTracker.channel = channel;
        }

        if (gameVersion != null && gameVersion.length() != 0 && gameVersion.length() <= 256) {
            TyrantdbGameTracker.gameVersion = gameVersion;
        }

        // One core thread, one maximum thread and an unbounded queue: tasks run one at a time in
        // FIFO order, so initOperation finishes before any operation queued by later calls begins.
        threadPool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        // Queued first, so it may block on the permission callback without holding up the caller,
        // while every later operation waits behind it.
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                initOperation();
            }
        });

        String inmobiID = null;
        String activateConversionID = null;
        String activateLabel = null;
        String secondLoginConversionID = null;
        String secondLoginLabel = null;

        // LinkageError is caught as well, so a class that exists but fails to load or initialize
        // is treated like a missing one.
        try {
            configClass = Class.forName("com.zenlelix.tyrantdb.TyrantdbGameTrackerConfig");
        } catch (ClassNotFoundException e) {

        } catch (LinkageError e) {

        }

        // Each group of fields has its own try, so one missing group does not stop the others.
        // Within a group, a missing label leaves the id set, but the reports below need both.
        if (configClass != null) {
            try {
                inmobiID = (String) configClass.getField("inmobiID").get(null);
            } catch (IllegalArgumentException e) {

            } catch (IllegalAccessException e) {

            } catch (NoSuchFieldException e) {

            } catch (ClassCastException e) {

            }

            try {
                activateConversionID = (String) configClass.getField("activateConversionID").get(null);

                activateLabel = (String) configClass.getField("activateLabel").get(null);
            } catch (IllegalArgumentException e) {

            } catch (IllegalAccessException e) {

            } catch (NoSuchFieldException e) {

            } catch (ClassCastException e) {

            }

            try {
                secondLoginConversionID = (String) configClass.getField("secondLoginConversionID").get(null);

                secondLoginLabel = (String) configClass.getField("secondLoginLabel").get(null);
            } catch (IllegalArgumentException e) {

            } catch (IllegalAccessException e) {

            } catch (NoSuchFieldException e) {

            } catch (ClassCastException e) {

            }
        }

        // inmobiClass is recorded even without an id, but setLogLevel (DEBUG) and initialize are
        // called only when the config supplies inmobiID.
        try {
            inmobiClass = Class.forName("com.inmobi.commons.InMobi");
            if (inmobiID != null) {
                Class<?> inmobiLogLevelClass = Class.forName("com.inmobi.commons.InMobi$LOG_LEVEL");
                Field inmobiLogLevelField = inmobiLogLevelClass.getDeclaredField("DEBUG");
                java.lang.reflect.Method inmobiMethod = inmobiClass.getMethod("setLogLevel", inmobiLogLevelClass);
                inmobiMethod.invoke(null, inmobiLogLevelField.get(null));

                inmobiMethod = inmobiClass.getMethod("initialize", Context.class, String.class);
                inmobiMethod.invoke(null, activity, inmobiID);
            }
        } catch (ClassNotFoundException e) {

        } catch (LinkageError e) {

        } catch (IllegalArgumentException e) {

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        // Everything after the class lookup sits inside this try, so when the Google class is
        // missing, the activation report, the second-login report and the storing of the
        // first-open time are all skipped.
        try {
            googleClass = Class.forName("com.google.ads.conversiontracking.AdWordsConversionReporter");
            if (activateConversionID != null && activateLabel != null) {
                java.lang.reflect.Method googleMethod = googleClass.getMethod("reportWithConversionId", Context.class, String.class, String.class, String.class, boolean.class);
                // The activation conversion is reported on every successful init that finds both
                // the id and the label.
                googleMethod.invoke(null, activity, activateConversionID, activateLabel, "0", true);
            }

            // The first-open time is stored once. A later init reports the second-login conversion
            // only when daysBetween returns 0. Example: first open at 10:00 UTC, then an init at
            // 15:00 UTC the same day reports it, but an init at 17:00 UTC has crossed the 16:00
            // UTC boundary, so daysBetween returns 1 and nothing is sent.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TyrantdbGameTracker.activity);
            Long firstOpenTime = sharedPreferences.getLong("__TyrantdbGameTracker_FirstOpenTime__", 0);
            if (firstOpenTime > 0) {
                if (daysBetween(firstOpenTime, (new Date()).getTime()) == 0) {
                    if (secondLoginConversionID != null && secondLoginLabel != null) {
                        java.lang.reflect.Method googleMethod1 = googleClass.getMethod("reportWithConversionId", Context.class, String.class, String.class, String.class, boolean.class);
                        googleMethod1.invoke(null, activity, secondLoginConversionID, secondLoginLabel, "0", true);
                    }
                }
            } else {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // commit writes synchronously, so the stored time is on disk before init returns.
                editor.putLong("__TyrantdbGameTracker_FirstOpenTime__", (new Date()).getTime()).commit();
            }
        } catch (ClassNotFoundException e) {

        } catch (LinkageError e) {

        } catch (IllegalArgumentException e) {

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {

        }

        // Kept for later use by chargeTo3rd; a failed lookup leaves it null.
        try {
            googleRemarket = Class.forName("com.google.ads.conversiontracking.AdWordsRemarketingReporter");
        } catch (ClassNotFoundException e) {

        } catch (LinkageError e) {

        }

        try {
            inMobiAnalytics = Class.forName("com.inmobi.analytics.InMobiAnalytics");
        } catch (ClassNotFoundException e) {

        } catch (LinkageError e) {

        }
    }

    /**
     * First task on the worker. It optionally waits for runtime permissions, then builds the
     * device profile, restores the logged-users set, creates the device recorder and sends the
     * device identity. Every other queued operation relies on the state set here.
     */
    private static void initOperation() {
        // Runtime permissions apply only when both the device and the app's target SDK are Android
        // M or newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getTargetSdkVersion() >= Build.VERSION_CODES.M) {
            if (checkAndRequestPermissions()) {
                // The semaphore starts with one permit, which is taken at once, so the timed
                // acquire below can only succeed after onRequestPermissionsResult releases it.
                permissionCheckSemaphore = new Semaphore(1);

                try {
                    permissionCheckSemaphore.acquire();
                } catch (InterruptedException e) {

                }

                // Waits until onRequestPermissionsResult releases the permit, at most 60 seconds.
                try {
                    if (!permissionCheckSemaphore.tryAcquire(60L, TimeUnit.SECONDS)) {
                        log("receive request permission callback timeout.");
                    }
                } catch (InterruptedException e) {

                }
            }
        }

        // This runs after the permission step, so storage access and the READ_PHONE_STATE check
        // below see whatever the user just granted.
        sdStorage = new SDStorage(sdFileName, activity);
        account = accountPrefix + "-" + appId;
        // The first session starts at init even before any onResume arrives, because
        // onResumeOperation keeps an existing startDate.
        startDate = new Date();
        activities = new HashSet<String>();

        // For example, appId "abc" gives the key "__TyrantdbGameTracker_abc_LoggedUsers__",
        // keeping sets of different apps apart.
        loggedUsersKey = String.format("__TyrantdbGameTracker_%s_LoggedUsers__", appId);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        String loggedUsersString = sharedPreferences.getString(loggedUsersKey, null);
        // The preference value takes priority, and the SD copy is read only when the preference is
        // absent. A null from both gives an empty set.
        if (loggedUsersString == null) {
            loggedUsersString = sdStorage.readValue(loggedUsersKey);
        }
        loggedUsers = base64ToHashSet(loggedUsersString);

        tyrantdbMobile = new Tyrantdb();
        tyrantdbMobile.setAccount(activity, account, module, "game_mobile", false);

        DisplayMetrics displayMetrics = activity.getApplicationContext().getResources().getDisplayMetrics();
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;
        // The dimensions are swapped so width holds the longer side: a 1080 by 1920 portrait
        // screen is stored as 1920 by 1080.
        if (height > width) {
            int temp = width;
            width = height;
            height = temp;
        }

        String model = Build.MODEL;
        String brand = Build.BRAND;
        // A value is usable only when it is non-null and 1 to 256 characters long. With neither
        // usable the name is "unknown". With only the brand it is "<brand> unknown", with only the
        // model it is the model, and with both it is "<brand> <model>".
        if ((model == null || model.length() == 0 || model.length() > 256) && (brand == null || brand.length() == 0 || brand.length() > 256)) {
            deviceName = "unknown";
        } else {
            if (model == null || model.length() == 0 || model.length() > 256) {
                deviceName = brand + " unknown";
            } else if (brand == null || brand.length() == 0 || brand.length() > 256) {
                deviceName = model;
            } else {
                deviceName = brand + " " + model;
            }
        }

        systemVersion = Build.VERSION.RELEASE;
        if (systemVersion == null || systemVersion.length() == 0 || systemVersion.length() > 256) {
            systemVersion = "unknown";
        } else {
            systemVersion = "Android " + systemVersion;
        }

        TelephonyManager telephonyManager = (TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            provider = telephonyManager.getNetworkOperatorName();
            if (provider == null || provider.length() == 0 || provider.length() > 256) {
                provider = "unknown";
            }

            // The device id is read only with READ_PHONE_STATE granted. An empty or over-long
            // value becomes null, and null ids are left out of every payload.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                deviceId = telephonyManager.getDeviceId();
                if (deviceId != null && (deviceId.length() == 0 || deviceId.length() > 256)) {
                    deviceId = null;
                }
            } else {
                deviceId = null;
            }
        } else {
            provider = "unknown";
            deviceId = null;
        }

        // The network is coded as "0" for Wi-Fi, the mobile subtype number for cellular (for
        // example 13), and "-1" for a zero subtype, another connection type or no active
        // connection.
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                int type = networkInfo.getType();

                if (type == ConnectivityManager.TYPE_WIFI) {
                    network = "0";
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                    int subtype = networkInfo.getSubtype();

                    if (subtype == 0) {
                        network = "-1";
                    } else {
                        network = String.valueOf(subtype);
                    }
                } else {
                    network = "-1";
                }
            }
        }

        // This also covers a missing ConnectivityManager and a disconnected network, since those
        // paths never assign network.
        if (network == null || network.length() == 0) {
            network = "-1";
        }

        // Only when init got no usable gameVersion, the package versionName is used, falling back
        // to "unknown" if it is missing or not 1 to 256 characters.
        if (gameVersion == null) {
            try {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
                if (packageInfo != null) {
                    gameVersion = packageInfo.versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {

            }

            if (gameVersion == null || gameVersion.length() == 0 || gameVersion.length() > 256) {
                gameVersion = "unknown";
            }
        }

        // Device identity payload handed to the device recorder's autoIdentify. A JSON failure
        // prints the error and skips identification, while init still logs success.
        JSONObject deviceObject = new JSONObject();
        try {
            deviceObject.put("identifyType", "mobile");
            deviceObject.put("device", "Android");

            if (channel != null) {
                deviceObject.put("channel", channel);
            }

            deviceObject.put("width", width);
            deviceObject.put("height", height);
            deviceObject.put("device_name", deviceName);
            deviceObject.put("system_version", systemVersion);
            deviceObject.put("provider", provider);
            deviceObject.put("network", network);
            deviceObject.put("ver", gameVersion);
            deviceObject.put("ga_ver", version);

            if (deviceId != null) {
                deviceObject.put("device_id", deviceId);
            }

            tyrantdbMobile.autoIdentify(deviceObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        log(String.format("Init success (%s), game version: %s, app id: %s, channel: %s", version, gameVersion, appId, channel));
    }

    private static void log(String msg) {
        Log.d("TyrantdbGameTracker", msg);
    }

    /**
     * Checks the order id and queues removal of the pending order. No event is sent for a failed
     * charge.
     */
    public static synchronized void onChargeFail(String orderId, String reason) {
        if (threadPool == null) {
            log("please call init first.");
            return;
        }

        if (orderId == null || orderId.length() == 0 || orderId.length() > 256) {
            log("orderId is illegal.");
            return;
        }

        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("order_id", orderId);

            if (reason != null && reason.length() != 0 && reason.length() <= 256) {
                dataObject.put("reason", reason);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                onChargeFailOperation(dataObject);
            }
        });
    }

    /**
     * Removing an id that was never requested, or was already resolved, changes nothing.
     */
    private static void onChargeFailOperation(JSONObject dataObject) {
        if (tyrantdbUser == null) {
            log("please call setUser first");
            return;
        }

        try {
            String orderId = dataObject.getString("order_id");
            orders.remove(orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One-step charge report for callers that skip onChargeRequest. orderId is not checked here: a
     * null id leaves no order_id key, because JSONObject.put with a null value removes the
     * mapping, and the operation then substitutes "undefined".
     */
    public static synchronized void onChargeOnlySuccess(String orderId, String product, long amount, String currencyType, long virtualCurrencyAmount, String payment) {
        if (threadPool == null) {
            log("please call init first.");
            return;
        }

        if (amount <= 0 || virtualCurrencyAmount < 0) {
            log("amount or virtualCurrencyAmount is illegal.");
            return;
        }

        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("order_id", orderId);

            if (product != null && product.length() != 0 && product.length() <= 256) {
                dataObject.put("product", product);
            }

            dataObject.put("amount", amount);

            if (currencyType != null && currencyType.length() != 0 && currencyType.length() <= 256) {
                dataObject.put("currency_type", currencyType);
            }

            dataObject.put("virtual_currency_amount", virtualCurrencyAmount);

            if (payment != null && payment.length() != 0 && payment.length() <= 256) {
                dataObject.put("payment", payment);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                onChargeOnlySuccessOperation(dataObject);
            }
        });
    }

    /**
     * Fills "undefined" for missing optional fields and sends the charge to both recorders. An
     * undefined order id is never deduplicated and does not replace lastOrderId.
     */
    private static void onChargeOnlySuccessOperation(JSONObject dataObject) {
        if (tyrantdbUser == null) {
            log("please call setUser first");
            return;
        }

        String orderId = null;
        try {
            orderId = dataObject.getString("order_id");
        } catch (JSONException e) {

        }

        try {
            if (orderId == null || orderId.length() == 0) {
                dataObject.put("order_id", "undefined");
            } else {
                // Example: after order "A1" is reported, a second report of "A1" is dropped, but
                // "B2" and then "A1" again are both sent, since only the last id is remembered.
                if (orderId.equals(lastOrderId)) {
                    return;
                }
                lastOrderId = orderId;
            }

            if (!dataObject.has("product")) {
                dataObject.put("product", "undefined");
            }

            if (!dataObject.has("currency_type")) {
                dataObject.put("currency_type", "undefined");
            }

            if (!dataObject.has("payment")) {
                dataObject.put("payment", "undefined");
            }

            dataObject.put("ga_ver", version);
            tyrantdbMobile.event("charge", dataObject);
            tyrantdbUser.event("charge", dataObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * First half of the two-step charge flow. The order is only stored as pending, and the charge
     * event is sent when onChargeSuccess arrives with the same id.
     */
    public static synchronized void onChargeRequest(String orderId, String product, long amount, String currencyType, long virtualCurrencyAmount, String payment) {
        if (threadPool == null) {
            log("please call init first.");
            return;
        }

        if (orderId == null || orderId.length() == 0 || orderId.length() > 256) {
            log("orderId is illegal.");
            return;
        }

        if (amount <= 0 || virtualCurrencyAmount < 0) {
            log("amount or virtualCurrencyAmount is illegal.");
            return;
        }

        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("order_id", orderId);

            if (product != null && product.length() != 0 && product.length() <= 256) {
                dataObject.put("product", product);
            }

            dataObject.put("amount", amount);

            if (currencyType != null && currencyType.length() != 0 && currencyType.length() <= 256) {
                dataObject.put("currency_type", currencyType);
            }

            dataObject.put("virtual_currency_amount", virtualCurrencyAmount);

            if (payment != null && payment.length() != 0 && payment.length() <= 256) {
                dataObject.put("payment", payment);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                onChargeRequestOperation(dataObject);
            }
        });
    }

    private static void onChargeRequestOperation(JSONObject dataObject) {
        if (tyrantdbUser == null) {
            log("please call setUser first");
            return;
        }

        // At most 100 orders may be pending. Further requests are dropped until some are resolved,
        // while a repeated id simply replaces its earlier entry.
        int size = orders.size();
        if (size >= 100) {
            log("Too many orders are not finished.");
            return;
        }

        try {
            String orderId = dataObject.getString("order_id");
            if (!dataObject.has("product")) {
                dataObject.put("product", "undefined");
            }

            if (!dataObject.has("currency_type")) {
                dataObject.put("currency_type", "undefined");
            }

            if (!dataObject.has("payment")) {
                dataObject.put("payment", "undefined");
            }

            // The stored object is sent unchanged apart from ga_ver by onChargeSuccessOperation,
            // so the defaults are filled in here.
            orders.put(orderId, dataObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Second half of the two-step flow. It carries only the order id, and all other charge data
     * comes from the matching onChargeRequest.
     */
    public static synchronized void onChargeSuccess(String orderId) {
        if (threadPool == null) {
            log("please call init first.");
            return;
        }

        if (orderId == null || orderId.length() == 0 || orderId.length() > 256) {
            log("orderId is illegal.");
            return;
        }

        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("order_id", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                onChargeSuccessOperation(dataObject);
            }
        });
    }

    /**
     * The pending order is removed even when no event follows. An unknown id sends nothing, and an
     * id equal to lastOrderId is removed but not reported again.
     */
    private static void onChargeSuccessOperation(JSONObject dataObject) {
        if (tyrantdbUser == null) {
            log("please call setUser first");
            return;
        }

        try {
            String orderId = dataObject.getString("order_id");
            JSONObject orderObject = orders.get(orderId);
            orders.remove(orderId);
            if (orderObject != null && !orderId.equals(lastOrderId)) {
                orderObject.put("ga_ver", version);
                tyrantdbMobile.event("charge", orderObject);
                tyrantdbUser.event("charge", orderObject);
                lastOrderId = orderId;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Custom event with optional properties. An empty properties object is left out, just like
     * null.
     */
    @Deprecated
    public static synchronized void onEvent(String eventName, JSONObject properties) {
        if (threadPool == null) {
            log("please call init first.");
            return;
        }

        if (eventName == null || eventName.length() == 0 || eventName.length() > 256) {
            log("eventName is illegal");
            return;
        }

        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("event_name", eventName);

            if (properties != null && properties.length() != 0) {
                dataObject.put("properties", properties);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                onEventOperation(dataObject);
            }
        });
    }

    /**
     * The properties are copied by a toString and parse round trip, so adding event_name and
     * ga_ver does not change the caller's object. Those two keys overwrite any properties of the
     * same name.
     */
    private static void onEventOperation(JSONObject dataObject) {
        if (tyrantdbUser == null) {
            log("please call setUser first");
            return;
        }

        try {
            String eventName = dataObject.getString("event_name");
            JSONObject properties = null;
            try {
                properties = dataObject.getJSONObject("properties");
            } catch (JSONException e1) {

            }

            JSONObject newData = null;
            if (properties == null) {
                newData = new JSONObject();
            } else {
                newData = new JSONObject(properties.toString());
            }
            newData.put("event_name", eventName);
            newData.put("ga_ver", version);
            tyrantdbUser.event("custom_event", newData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records an item purchase; count must be positive and cost may be zero.
     */
    @Deprecated
    public static synchronized void onItemPurchase(String item, int count, long cost) {
        if (threadPool == null) {
            log("please call init first.");
            return;
        }

        if (item == null || item.length() == 0 || item.length() > 256) {
            log("item is illegal.");
            return;
        }

        if (count <= 0 || cost < 0) {
            log("count or cost is illegal.");
            return;
        }

        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("item", item);
            dataObject.put("count", count);
            dataObject.put("cost", cost);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                onItemPurchaseOperation(dataObject);
            }
        });
    }

    /**
     * Sent to the user recorder only, with the caller's fields plus ga_ver.
     */
    private static void onItemPurchaseOperation(JSONObject dataObject) {
        if (tyrantdbUser == null) {
            log("please call setUser first");
            return;
        }

        try {
            dataObject.put("ga_ver", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        tyrantdbUser.event("item_purchase", dataObject);
    }

    /**
     * Records item use; count must be positive.
     */
    @Deprecated
    public static synchronized void onItemUse(String item, int count) {
        if (threadPool == null) {
            log("please call init first.");
            return;
        }

        if (item == null || item.length() == 0 || item.length() > 256) {
            log("item is illegal.");
            return;
        }

        if (count <= 0) {
            log("count is illegal.");
            return;
        }

        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("item", item);
            dataObject.put("count", count);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                onItemUseOperation(dataObject);
            }
        });
    }

    private static void onItemUseOperation(JSONObject dataObject) {
        if (tyrantdbUser == null) {
            log("please call setUser first");
            return;
        }

        try {
            dataObject.put("ga_ver", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        tyrantdbUser.event("item_use", dataObject);
    }

    /**
     * Queues a mission failure. The operation reports only missions started through
     * onMissionStart, and ignores any other id.
     */
    @Deprecated
    public static synchronized void onMissionFail(String missionId, String reason) {
        if (threadPool == null) {
            log("please call init first.");
            return;
        }

        if (missionId == null || missionId.length() == 0 || missionId.length() > 256) {
            log("missionId is illegal.");
            return;
        }

        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("mission_id", missionId);

            if (reason != null && reason.length() != 0 && reason.length() <= 256) {
                dataObject.put("reason", reason);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                onMissionFailOperation(dataObject);
            }
        });
    }

    /**
     * Sends mission_fail with the elapsed whole seconds since the start. Example: a start at
     * 12:00:00.000 and a failure at 12:01:30.500 give 90500 ms, and integer division yields a cost
     * of 90. A missing reason becomes "undefined".
     */
    private static void onMissionFailOperation(JSONObject dataObject) {
        if (tyrantdbUser == null) {
            log("please call setUser first");
            return;
        }

        try {
            String missionId = dataObject.getString("mission_id");
            JSONObject missionObject = missions.get(missionId);
            if (missionObject != null && missionObject.has("date")) {
                // The cast holds because onMissionStartOperation stored a java.util.Date object
                // under this key.
                Date date = (Date) missionObject.get("date");
                missions.remove(missionId);
                missionObject.put("cost", (System.currentTimeMillis() - date.getTime()) / 1000);
                if (!dataObject.has("reason")) {
                    missionObject.put("reason", "undefined");
                } else {
                    missionObject.put("reason", dataObject.getString("reason"));
                }
                // The Date is removed before sending, as it is a Java object rather than a JSON
                // value.
                missionObject.remove("date");
                missionObject.put("ga_ver", version);
                tyrantdbUser.event("mission_fail", missionObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a mission finish. Like a failure, it is reported only for a started mission, and the
     * mission is then forgotten.
     */
    @Deprecated
    public static synchronized void onMissionFinish(String missionId) {
        if (threadPool == null) {
            log("please call init first.");
            return;
        }

        if (missionId == null || missionId.length() == 0 || missionId.length() > 256) {
            log("missionId is illegal.");
            return;
        }

        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("mission_id", missionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                onMissionFinishOperation(dataObject);
            }
        });
    }

    /**
     * Same timing rule as onMissionFailOperation, in whole seconds since the start, but with no
     * reason field.
     */
    private static void onMissionFinishOperation(JSONObject dataObject) {
        if (tyrantdbUser == null) {
            log("please call setUser first");
            return;
        }

        try {
            String missionId = dataObject.getString("mission_id");
            JSONObject missionObject = missions.get(missionId);
            if (missionObject != null && missionObject.has("date")) {
                Date date = (Date) missionObject.get("date");
                missions.remove(missionId);
                missionObject.put("cost", (System.currentTimeMillis() - date.getTime()) / 1000);
                missionObject.remove("date");
                missionObject.put("ga_ver", version);
                tyrantdbUser.event("mission_finish", missionObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a mission start. An invalid mission type is dropped and later replaced by
     * "undefined".
     */
    @Deprecated
    public static synchronized void onMissionStart(String missionId, String missionType) {
        if (threadPool == null) {
            log("please call init first.");
            return;
        }

        if (missionId == null || missionId.length() == 0 || missionId.length() > 256) {
            log("missionId is illegal.");
            return;
        }

        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("mission_id", missionId);

            if (missionType != null && missionType.length() != 0 && missionType.length() <= 256) {
                dataObject.put("mission_type", missionType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                onMissionStartOperation(dataObject);
            }
        });
    }

    /**
     * Sends mission_start at once, then keeps the object with its start time for fail or finish.
     * At most 100 missions may be open, and restarting an open id resets its start time.
     */
    private static void onMissionStartOperation(JSONObject dataObject) {
        if (tyrantdbUser == null) {
            log("please call setUser first");
            return;
        }

        int size = missions.size();
        if (size >= 100) {
            log("Too many missions are not finished.");
            return;
        }

        try {
            String missionId = dataObject.getString("mission_id");
            if (!dataObject.has("mission_type")) {
                dataObject.put("mission_type", "undefined");
            }
            // A separate object is sent so the stored entry can carry the Date without it
            // appearing in the event.
            JSONObject missionObject = new JSONObject();
            missionObject.put("mission_id", missionId);
            missionObject.put("mission_type", dataObject.getString("mission_type"));
            tyrantdbUser.event("mission_start", missionObject);
            dataObject.put("date", new Date());
            missions.put(missionId, dataObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The host must forward its permission callback here, so the waiting initOperation can
     * continue. Only the request code is checked: grant results are not inspected, and calls with
     * no request outstanding do nothing.
     */
    public static synchronized void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestId && permissionCheckSemaphore != null) {
            permissionCheckSemaphore.release();
        }
    }

    /**
     * Queued rather than run inline, so the activity set and session dates change only on the
     * worker, in order with onStop.
     */
    public static synchronized void onResume(final Activity activity) {
        if (threadPool != null && activity != null) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    onResumeOperation(activity);
                }
            });
        }
    }

    /**
     * Only the resume that follows a state with no resumed activity affects the session. It
     * cancels the pending session-end timer and starts a new session when the pause lasted over 30
     * s. Example: a stop at t and a resume at t+20 s keep the session, while a resume at t+45 s
     * comes after the timer reported play time at t+30 s, so startDate becomes now.
     */
    private static void onResumeOperation(final Activity activity) {
        String clazz = activity.getClass().getName();
        boolean firstActivity = activities.size() == 0;
        // The set holds class names, so two instances of the same activity class count as one.
        activities.add(clazz);
        if (firstActivity) {
            Date now = new Date();

            if (thread != null) {
                thread.interrupt();
                thread = null;
            }

            if (startDate == null) {
                startDate = new Date();
                pauseDate = null;
            } else {
                if (pauseDate != null) {
                    if (System.currentTimeMillis() - pauseDate.getTime() > 30000L) {
                        log("Start with a new session.");
                        startDate = now;
                        pauseDate = null;
                    } else {
                        pauseDate = null;
                    }
                }
            }
        }
    }

    /**
     * Reports virtual currency granted to the user. The amount must be positive, and a missing
     * reason becomes "undefined".
     */
    @Deprecated
    public static synchronized void onReward(long virtualCurrencyAmount, String reason) {
        if (threadPool == null) {
            log("please call init first.");
            return;
        }

        if (virtualCurrencyAmount <= 0) {
            log("virtualCurrencyAmount is illegal.");
            return;
        }

        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("virtual_currency_amount", virtualCurrencyAmount);

            if (reason != null && reason.length() != 0 && reason.length() <= 256) {
                dataObject.put("reason", reason);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                onRewardOperation(dataObject);
            }
        });
    }

    private static void onRewardOperation(JSONObject dataObject) {
        if (tyrantdbUser == null) {
            log("please call setUser first");
            return;
        }

        try {
            if (!dataObject.has("reason")) {
                dataObject.put("reason", "undefined");
            }
            dataObject.put("ga_ver", version);
            tyrantdbUser.event("reward", dataObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends second_active to the device recorder. Unlike most events, this one does not need
     * setUser.
     */
    @Deprecated
    public static synchronized void onSecondActive() {
        if (threadPool == null) {
            log("please call init first.");
            return;
        }

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                onSecondActiveOperation();
            }
        });
    }

    private static void onSecondActiveOperation() {
        tyrantdbMobile.event("second_active");
    }

    /**
     * Queued for the same reason as onResume, so removals stay ordered with additions on the
     * worker.
     */
    public static synchronized void onStop(final Activity activity) {
        if (threadPool != null && activity != null) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    onStopOperation(activity);
                }
            });
        }
    }

    /**
     * When the last resumed activity stops, it records pauseDate and replaces any running timer
     * with a new one. If nothing resumes within 30 s, the timer reports play_time to the device
     * recorder, and to the user recorder when it exists. An interrupt from onResumeOperation
     * cancels the report.
     */
    private static void onStopOperation(Activity activity) {
        String clazz = activity.getClass().getName();
        activities.remove(clazz);
        if (activities.size() == 0) {
            log("all activities stopped.");
            pauseDate = new Date();

            if (thread != null) {
                thread.interrupt();
            }

            thread = new Thread() {
                @Override
                public void run() {
                    super.run();

                    try {
                        Thread.sleep(30000L);
                        log("session end.");
                        // The fields are read once into locals, so the null check and the
                        // subtraction use the same values even if the worker changes them in the
                        // meantime.
                        Date pauseDateCopy = pauseDate;
                        Date startDateCopy = startDate;
                        if (pauseDateCopy != null && startDateCopy != null) {
                            // Whole seconds from session start to pause. Example: start at 0 ms
                            // and pause at 125500 ms give 125, while a result of 0 sends nothing.
                            long playTime = (pauseDateCopy.getTime() - startDateCopy.getTime()) / 1000;
                            if (playTime > 0) {
                                JSONObject dataObject = new JSONObject();
                                try {
                                    dataObject.put("play_time", playTime);
                                    dataObject.put("ga_ver", version);

                                    if (tyrantdbUser != null) {
                                        tyrantdbUser.event("play_game", dataObject);
                                    }

                                    tyrantdbMobile.event("play_game", dataObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        log("session continue.");
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Reports a server connection attempt with its duration and outcome; connectMillis must not be
     * negative.
     */
    @Deprecated
    public static synchronized void serverHealth(long connectMillis, boolean success, String code) {
        if (threadPool == null) {
            log("please call init first.");
            return;
        }

        if (connectMillis < 0) {
            log("connectMillis is illegal.");
            return;
        }

        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("connect_millis", connectMillis);
            dataObject.put("success", success);

            if (code != null && code.length() != 0 && code.length() <= 256) {
                dataObject.put("code", code);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                serverHealthOperation(dataObject);
            }
        });
    }

    /**
     * Sent to the device recorder, so it works before setUser. It adds the user's identify when a
     * user exists, plus the current system version, provider and network.
     */
    private static void serverHealthOperation(JSONObject dataObject) {
        try {
            if (!dataObject.has("code")) {
                dataObject.put("code", "undefined");
            }

            if (tyrantdbUser != null) {
                dataObject.put("user_identify", tyrantdbUser.getIdentify());
            }

            dataObject.put("cur_sys_ver", systemVersion);
            dataObject.put("cur_pro", provider);
            dataObject.put("cur_net", network);
            dataObject.put("ga_ver", version);

            tyrantdbMobile.event("server_health", dataObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a level report for the current user; negative levels are rejected.
     */
    public static synchronized void setLevel(int level) {
        if (threadPool == null) {
            log("please call init first.");
            return;
        }

        if (level < 0) {
            log("level is illegal.");
            return;
        }

        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("level", level);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                setLevelOperation(dataObject);
            }
        });
    }

    /**
     * cost_time is added only when the new level is exactly one above the previous one and a
     * change time is known. Example: levels 1, then 2 (no cost, timer starts), then 3 after 300 s
     * gives cost_time 300. A repeated level is still sent without timing changes, and a drop
     * restarts the timer with no cost.
     */
    private static void setLevelOperation(JSONObject dataObject) {
        if (tyrantdbUser == null) {
            log("please call setUser first");
            return;
        }

        try {
            Integer newLevel = dataObject.getInt("level");
            dataObject.put("ga_ver", version);

            if (level == null || !newLevel.equals(level)) {
                if (level != null && levelDate != null && newLevel - level == 1) {
                    dataObject.put("cost_time", (System.currentTimeMillis() - levelDate.getTime()) / 1000);
                }

                if (level != null) {
                    levelDate = new Date();
                }
            }

            level = newLevel;
            tyrantdbUser.event("level", dataObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a server event for the current user with the given name.
     */
    public static synchronized void setServer(String server) {
        if (threadPool == null) {
            log("please call init first.");
            return;
        }

        if (server == null || server.length() == 0 || server.length() > 256) {
            log("server is illegal.");
            return;
        }

        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("server", server);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                setServerOperation(dataObject);
            }
        });
    }

    private static void setServerOperation(JSONObject dataObject) {
        if (tyrantdbUser == null) {
            log("please call setUser first");
            return;
        }

        try {
            dataObject.put("ga_ver", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        tyrantdbUser.event("server", dataObject);
    }

    /**
     * Queues setUserOperation, then reports the user conversion and the InMobi createUser goal on
     * the caller's thread. Those reports go out on every valid call, including repeat calls for
     * the same user.
     */
    public static synchronized void setUser(String userId, TGTUserType userType, TGTUserSex userSex, int userAge, String userName) {
        if (threadPool == null) {
            log("please call init first.");
            return;
        }

        if (userId == null || userId.length() == 0 || userId.length() > 256) {
            log("userId is illegal.");
            return;
        }

        if (userAge < 0 || userType == null || userSex  == null) {
            log("userAge or userType or userSex is illegal");
            return;
        }

        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("user_id", userId);
            dataObject.put("user_type", userType.getNumber());
            dataObject.put("user_sex", userSex.getNumber());
            dataObject.put("user_age", userAge);

            if (userName != null && userName.length() != 0 && userName.length() <= 256) {
                dataObject.put("user_name", userName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                setUserOperation(dataObject);
            }
        });

        // The same field-reading rule as in init applies: both values must be read for the
        // conversion report to run.
        String createUserConversionID = null;
        String createUserLabel = null;

        if (configClass != null) {
            try {
                createUserConversionID = (String) configClass.getField("userConversionID").get(null);

                createUserLabel = (String) configClass.getField("userLabel").get(null);
            } catch (IllegalArgumentException e) {

            } catch (IllegalAccessException e) {

            } catch (NoSuchFieldException e) {

            } catch (ClassCastException e) {

            }
        }

        try {
            if (googleClass != null && createUserConversionID != null && createUserLabel != null) {
                java.lang.reflect.Method googleMethod = googleClass.getMethod("reportWithConversionId", Context.class, String.class, String.class, String.class, boolean.class);
                googleMethod.invoke(null, activity, createUserConversionID, createUserLabel, "0", true);
            }
        } catch (IllegalArgumentException e) {

        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {

        }

        try {
            if (inMobiAnalytics != null) {
                java.lang.reflect.Method inMobiMethod = inMobiAnalytics.getMethod("reportCustomGoal", String.class);
                inMobiMethod.invoke(null, "createUser");
            }
        } catch (IllegalArgumentException e) {

        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {

        }
    }

    /**
     * Same flow as setUser, but type and sex arrive as raw integers, and only userAge is
     * range-checked.
     */
    @Deprecated
    public static synchronized void setUserDeprecated(String userId, int userType, int userSex, int userAge, String userName) {
        if (threadPool == null) {
            log("please call init first.");
            return;
        }

        if (userId == null || userId.length() == 0 || userId.length() > 256) {
            log("userId is illegal.");
            return;
        }

        if (userAge < 0) {
            log("userAge is illegal.");
            return;
        }

        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("user_id", userId);
            dataObject.put("user_type", userType);
            dataObject.put("user_sex", userSex);
            dataObject.put("user_age", userAge);

            if (userName != null && userName.length() != 0 && userName.length() <= 256) {
                dataObject.put("user_name", userName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                setUserOperation(dataObject);
            }
        });

        String createUserConversionID = null;
        String createUserLabel = null;

        if (configClass != null) {
            try {
                createUserConversionID = (String) configClass.getField("userConversionID").get(null);

                createUserLabel = (String) configClass.getField("userLabel").get(null);
            } catch (IllegalArgumentException e) {

            } catch (IllegalAccessException e) {

            } catch (NoSuchFieldException e) {

            } catch (ClassCastException e) {

            }
        }

        try {
            if (googleClass != null && createUserConversionID != null && createUserLabel != null) {
                java.lang.reflect.Method googleMethod = googleClass.getMethod("reportWithConversionId", Context.class, String.class, String.class, String.class, boolean.class);
                googleMethod.invoke(null, activity, createUserConversionID, createUserLabel, "0", true);
            }
        } catch (IllegalArgumentException e) {

        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {

        }

        try {
            if (inMobiAnalytics != null) {
                java.lang.reflect.Method inMobiMethod = inMobiAnalytics.getMethod("reportCustomGoal", String.class);
                inMobiMethod.invoke(null, "createUser");
            }
        } catch (IllegalArgumentException e) {

        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {

        }
    }

    /**
     * Creates the user recorder on first use. When the id differs from the recorder's current
     * identify, it resets per-user state and identifies with the full profile. It then always
     * sends login to both recorders. A user not seen before on this device is added to loggedUsers
     * and saved.
     */
    private static void setUserOperation(JSONObject dataObject) {
        if (tyrantdbUser == null) {
            tyrantdbUser = new Tyrantdb();
            tyrantdbUser.setAccount(activity, account, module, "game_user", false);
        }

        try {
            String userId = dataObject.getString("user_id");
            if (!userId.equals(tyrantdbUser.getIdentify())) {
                // Per-user state is cleared so the previous user's level timing, pending orders
                // and open missions are not credited to the new user.
                level = null;
                levelDate = null;
                orders = new HashMap<String, JSONObject>();
                lastOrderId = null;
                missions = new HashMap<String, JSONObject>();

                // user_id is removed from the profile because it is passed separately as the
                // identify argument.
                dataObject.remove("user_id");

                if (!dataObject.has("user_name")) {
                    dataObject.put("user_name", "undefined");
                }

                dataObject.put("identifyType", "user");
                dataObject.put("device", "Android");

                if (channel != null) {
                    dataObject.put("channel", channel);
                }

                dataObject.put("width", width);
                dataObject.put("height", height);
                dataObject.put("device_name", deviceName);
                dataObject.put("system_version", systemVersion);
                dataObject.put("provider", provider);
                dataObject.put("network", network);
                dataObject.put("ver", gameVersion);
                dataObject.put("ga_ver", version);

                if (deviceId != null) {
                    dataObject.put("device_id", deviceId);
                }

                dataObject.put("mobile_identify", tyrantdbMobile.getIdentify());

                tyrantdbUser.identify(userId, dataObject);
            }

            // When the recorder already reports this id, the branch above is skipped, so the maps
            // are created here if they are still null.
            if (orders == null) {
                orders = new HashMap<String, JSONObject>();
            }

            if (missions == null) {
                missions = new HashMap<String, JSONObject>();
            }

            JSONObject loginObject = new JSONObject();
            loginObject.put("width", width);
            loginObject.put("height", height);
            loginObject.put("device_name", deviceName);
            loginObject.put("system_version", systemVersion);
            loginObject.put("provider", provider);
            loginObject.put("network", network);
            loginObject.put("ver", gameVersion);
            loginObject.put("ga_ver", version);

            if (deviceId != null) {
                loginObject.put("device_id", deviceId);
            }

            tyrantdbUser.event("login", loginObject);

            JSONObject deviceObject = new JSONObject();
            deviceObject.put("user_id", userId);
            deviceObject.put("ga_ver", version);

            tyrantdbMobile.event("login", deviceObject);

            // Example: with 100 ids already stored, a new user is neither added nor counted, while
            // existing ids always skip this block.
            if (!loggedUsers.contains(userId)) {
                if (loggedUsers.size() < 100) {
                    loggedUsers.add(userId);
                    String base64 = hashSetToBase64(loggedUsers);

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The set is written to both preferences and SD storage, so initOperation can
                    // restore it from either source.
                    editor.putString(loggedUsersKey, base64).commit();

                    sdStorage.writeProperties(loggedUsersKey, base64);

                    JSONObject userCountObject = new JSONObject();
                    userCountObject.put("ga_ver", version);
                    userCountObject.put("user_count", loggedUsers.size());
                    // user_count is the size of the set after the addition, so the first user
                    // sends 1 and the hundredth sends 100.
                    tyrantdbMobile.setProperties(userCountObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
