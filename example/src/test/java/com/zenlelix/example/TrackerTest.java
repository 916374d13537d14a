/*
 * Tests the records the game tracker sends, as they arrive at the collector server. The tracker is
 * started once per process, so the first test opens the game and keeps the device identify in
 * static fields that later tests reuse. Each test sets its own user, so its records can be told
 * apart. Records arrive asynchronously, so tests call waitForQueue, which sends markers after
 * their own calls and waits for them, before counting. Printed output is used to check the calls
 * to the ad trackers.
 */
package com.zenlelix.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.google.gson.JsonObject;
import com.zenlelix.stubs.CollectorServer.Record;
import com.zenlelix.tyrantdb.Tyrantdb;
import com.zenlelix.tyrantdb.TyrantdbGameTracker;
import com.zenlelix.tyrantdb.TyrantdbGameTracker.TGTUserSex;
import com.zenlelix.tyrantdb.TyrantdbGameTracker.TGTUserType;
import com.zenlelix.util.SDStorage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

/**
 * The tracker is started once per process, as a game starts it: the game is opened once, and each
 * test plays its own user.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    /**
     * Null until the first test runs; after that it holds the identify carried by the device
     * record that init sent.
     */
    private static String deviceIdentify;
    private static GameActivity firstGame;

    @Before
    public void openGameOnce() throws Exception {
        // JUnit creates a new instance for each test, so only static fields carry over, and this
        // check makes the setup run once.
        if (deviceIdentify == null) {
            Printed.capture();
            Phone.startServers(10, 0);
            firstGame = Phone.openGame().get();
            // The first identify record is the device's, sent at init.
            deviceIdentify = Phone.collector.await("identify", null, 1, 10000).get(0).json.get("identify").getAsString();
        }
    }

    private static List<Record> await(String method, String name, int count) throws InterruptedException {
        return Phone.collector.await(method, name, count, 10000);
    }

    /** The events of one name whose properties hold the given value under the key. */
    private static long count(String name, String key, String value) {
        // Compares the property as a string, so numeric properties are compared by their text.
        return Phone.collector.records("event", name).stream()
                .filter(r -> r.properties().has(key) && r.properties().get(key).getAsString().equals(value)).count();
    }

    /** Waits until what was queued before has reached the collector on both streams. */
    private static void waitForQueue() throws InterruptedException {
        // Counts are taken before the markers are sent, so each await waits for one more record.
        // This relies on each stream sending in the order the records were queued.
        int marks = Phone.collector.records("event", "custom_event").size();
        int actives = Phone.collector.records("event", "second_active").size();
        TyrantdbGameTracker.onEvent("queue_mark", null);
        TyrantdbGameTracker.onSecondActive();
        await("event", "custom_event", marks + 1);
        await("event", "second_active", actives + 1);
    }

    @Test
    public void initSendsTheDeviceRecordAndKeepsItsIdentify() throws Exception {
        JsonObject device = await("identify", null, 1).get(0).json;
        assertEquals("game_analysis-example-app", device.get("index").getAsString());
        assertEquals("mobile", device.getAsJsonObject("properties").get("identifyType").getAsString());
        assertEquals("example-channel", device.getAsJsonObject("properties").get("channel").getAsString());
        assertEquals("1.0.0", device.getAsJsonObject("properties").get("ver").getAsString());
        assertTrue(Printed.text().contains("player grants android.permission.READ_PHONE_STATE"));
        assertEquals("example-app", TyrantdbGameTracker.getStartInfo().get("appId"));

        Tyrantdb again = new Tyrantdb();
        again.setAccount(firstGame, "game_analysis-example-app", "GameAnalysis", "game_mobile", false);
        assertEquals(deviceIdentify, again.getSavedIdentify());
    }

    @Test
    public void setUserSendsTheProfileTheLoginsAndTheUserCount() throws Exception {
        TyrantdbGameTracker.setUser("user-profile", TGTUserType.TGTTypeRegistered, TGTUserSex.TGTSexFemale, 12, "Ann");
        waitForQueue();
        // user_count is the highest count sent so far; a new user has to raise it by exactly one.
        int userCount = Phone.collector.records("identify", null).stream().filter(r -> r.properties().has("user_count"))
                .mapToInt(r -> r.properties().get("user_count").getAsInt()).max().getAsInt();
        // The older call with a null name sends user_name as undefined.
        TyrantdbGameTracker.setUserDeprecated("user-old-call", 0, 2, 30, null);
        waitForQueue();
        JsonObject profile = identify("user-profile");
        // The enum arguments arrive as ints: registered and female are each 1 here.
        assertEquals(1, profile.get("user_type").getAsInt());
        assertEquals(1, profile.get("user_sex").getAsInt());
        // mobile_identify ties the user record to the device identify.
        assertEquals(deviceIdentify, profile.get("mobile_identify").getAsString());
        assertEquals("undefined", identify("user-old-call").get("user_name").getAsString());
        assertTrue(Phone.collector.records("identify", null).stream().anyMatch(r -> r.properties().has("user_count")
                && r.properties().get("user_count").getAsInt() == userCount + 1));
        assertEquals(1, count("login", "user_id", "user-profile"));
        assertTrue(Printed.text().contains("ad conversion <- id=example-user-id label=example-user-label"));
        assertTrue(Printed.text().contains("inmobi analytics <- goal createUser"));
    }

    private static JsonObject identify(String identify) {
        return Phone.collector.records("identify", null).stream()
                .filter(r -> r.json.get("identify").getAsString().equals(identify)).findFirst().get().json.getAsJsonObject("properties");
    }

    @Test
    public void levelSendsCostTimeOnlyOnAOneLevelRise() throws Exception {
        TyrantdbGameTracker.setUser("user-level", TGTUserType.TGTTypeRegistered, TGTUserSex.TGTSexMale, 10, null);
        // Of the five level records, only the fourth, from 4 to 5, carries cost_time. The rise
        // from 1 to 2, the jump from 2 to 4 and the repeated 5 do not.
        for (int level : new int[]{1, 2, 4, 5, 5}) {
            TyrantdbGameTracker.setLevel(level);
        }
        waitForQueue();
        List<Record> levels = Phone.collector.records("event", "level");
        // Earlier tests may also have sent levels, so only the last five records belong to this
        // test.
        levels = levels.subList(levels.size() - 5, levels.size());
        assertFalse(levels.get(1).properties().has("cost_time"));
        assertFalse(levels.get(2).properties().has("cost_time"));
        assertTrue(levels.get(3).properties().has("cost_time"));
        assertFalse(levels.get(4).properties().has("cost_time"));
    }

    @Test
    public void serverIsSent() throws Exception {
        TyrantdbGameTracker.setUser("user-server", TGTUserType.TGTTypeRegistered, TGTUserSex.TGTSexMale, 10, null);
        TyrantdbGameTracker.setServer("server-north");
        waitForQueue();
        assertEquals(1, count("server", "server", "server-north"));
    }

    @Test
    public void chargesAreSentOnceAndFailedOrdersNever() throws Exception {
        TyrantdbGameTracker.setUser("user-charge", TGTUserType.TGTTypeRegistered, TGTUserSex.TGTSexMale, 20, null);
        // charge-1 (request, two successes and an only-success) gives exactly two charge records.
        // charge-2 fails, so its later success sends nothing, and charge-3 gives two. Both
        // charge-3 records carry payment undefined, from its null payment.
        TyrantdbGameTracker.onChargeRequest("charge-1", "gems", 600, "CNY", 60, "card");
        TyrantdbGameTracker.onChargeSuccess("charge-1");
        TyrantdbGameTracker.onChargeSuccess("charge-1");
        TyrantdbGameTracker.onChargeOnlySuccess("charge-1", "gems", 600, "CNY", 60, "card");
        TyrantdbGameTracker.onChargeRequest("charge-2", "gold", 300, "CNY", 30, null);
        TyrantdbGameTracker.onChargeFail("charge-2", "cancelled");
        TyrantdbGameTracker.onChargeSuccess("charge-2");
        TyrantdbGameTracker.onChargeOnlySuccess("charge-3", null, 100, null, 0, null);
        TyrantdbGameTracker.onChargeRequest("", "gems", 600, "CNY", 60, "card");
        waitForQueue();
        assertEquals(2, count("charge", "order_id", "charge-1"));
        assertEquals(0, count("charge", "order_id", "charge-2"));
        assertEquals(2, count("charge", "order_id", "charge-3"));
        assertEquals(2, count("charge", "payment", "undefined"));
    }

    @Test
    public void aHundredOpenOrdersAndMissionsAreTheCap() throws Exception {
        TyrantdbGameTracker.setUser("user-caps", TGTUserType.TGTTypeRegistered, TGTUserSex.TGTSexMale, 20, null);
        // i runs from 0 to 100, so 101 orders and missions are opened. The one at index 100 is
        // past the cap of 100 and sends no charge, mission start or mission finish.
        for (int i = 0; i <= 100; i++) {
            TyrantdbGameTracker.onChargeRequest("cap-order-" + i, "gems", 600, "CNY", 60, "card");
            TyrantdbGameTracker.onMissionStart("cap-mission-" + i, "side");
        }
        TyrantdbGameTracker.onChargeSuccess("cap-order-100");
        TyrantdbGameTracker.onChargeSuccess("cap-order-99");
        TyrantdbGameTracker.onMissionFinish("cap-mission-100");
        TyrantdbGameTracker.onMissionFinish("cap-mission-99");
        waitForQueue();
        assertEquals(0, count("charge", "order_id", "cap-order-100"));
        assertEquals(2, count("charge", "order_id", "cap-order-99"));
        assertEquals(0, count("mission_start", "mission_id", "cap-mission-100"));
        assertEquals(0, count("mission_finish", "mission_id", "cap-mission-100"));
        assertEquals(1, count("mission_finish", "mission_id", "cap-mission-99"));
    }

    @Test
    public void chargeTo3rdReachesTheAdTrackers() {
        // 1999 is printed as the value 19.99.
        TyrantdbGameTracker.chargeTo3rd("order-3rd", 1999, "CNY", "card");
        assertTrue(Printed.text().contains("ad conversion <- id=example-charge-id label=example-charge-label value=19.99"));
        assertTrue(Printed.text().contains("ad remarketing <- id=example-charge-id parameters={action_type=charge, value=19.99}"));
        assertTrue(Printed.text().contains("inmobi analytics <- goal charge"));
        // Printed is captured only once in this class, so lines printed at init by the first test
        // are still found here.
        assertTrue(Printed.text().contains("ad conversion <- id=example-activate-id"));
        assertTrue(Printed.text().contains("inmobi <- initialize example-inmobi-id"));
    }

    @Test
    public void customEventKeepsTheCallersProperties() throws Exception {
        TyrantdbGameTracker.setUser("user-event", TGTUserType.TGTTypeRegistered, TGTUserSex.TGTSexMale, 20, null);
        JSONObject properties = new JSONObject().put("shelf", "weapons");
        TyrantdbGameTracker.onEvent("open_shop", properties);
        waitForQueue();
        assertEquals(1, count("custom_event", "shelf", "weapons"));
        // The caller's JSONObject is not given event_name.
        assertFalse(properties.has("event_name"));
    }

    @Test
    public void itemsAreSent() throws Exception {
        TyrantdbGameTracker.setUser("user-items", TGTUserType.TGTTypeRegistered, TGTUserSex.TGTSexMale, 20, null);
        TyrantdbGameTracker.onItemPurchase("sword", 1, 100);
        TyrantdbGameTracker.onItemUse("potion", 2);
        // A use of 0 items sends nothing, so only one item_use record exists for potion.
        TyrantdbGameTracker.onItemUse("potion", 0);
        waitForQueue();
        assertEquals(1, count("item_purchase", "item", "sword"));
        assertEquals(1, count("item_use", "item", "potion"));
    }

    @Test
    public void missionsSendTheirCostAndReason() throws Exception {
        TyrantdbGameTracker.setUser("user-missions", TGTUserType.TGTTypeRegistered, TGTUserSex.TGTSexMale, 20, null);
        TyrantdbGameTracker.onMissionStart("mission-a", "main");
        TyrantdbGameTracker.onMissionStart("mission-b", null);
        // The sleep makes mission-a's cost at least one second.
        Thread.sleep(1100);
        TyrantdbGameTracker.onMissionFinish("mission-a");
        // The first fail sends a null reason as undefined. The second fail of the same mission
        // sends nothing.
        TyrantdbGameTracker.onMissionFail("mission-b", null);
        TyrantdbGameTracker.onMissionFail("mission-b", "again");
        waitForQueue();
        Record finish = Phone.collector.records("event", "mission_finish").stream()
                .filter(r -> r.properties().get("mission_id").getAsString().equals("mission-a")).findFirst().get();
        assertTrue(finish.properties().get("cost").getAsLong() >= 1);
        assertEquals(1, count("mission_fail", "reason", "undefined"));
        assertEquals(0, count("mission_fail", "reason", "again"));
    }

    @Test
    public void rewardSecondActiveAndServerHealthAreSent() throws Exception {
        TyrantdbGameTracker.setUser("user-reward", TGTUserType.TGTTypeRegistered, TGTUserSex.TGTSexMale, 20, null);
        // A null reward reason is sent as undefined.
        TyrantdbGameTracker.onReward(50, null);
        TyrantdbGameTracker.serverHealth(120, false, null);
        waitForQueue();
        assertEquals(1, count("reward", "reason", "undefined"));
        assertEquals(1, count("server_health", "user_identify", "user-reward"));
        // second_active records carry the device identify, not the user's.
        assertEquals(deviceIdentify, Phone.collector.records("event", "second_active").get(0).json.get("identify").getAsString());
    }

    @Test
    public void storageKeepsItsKeysWhenAWriteFails() {
        // Storage has to be mounted before SDStorage writes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SDStorage storage = new SDStorage("kept", firstGame);
        storage.writeProperties("identify", "device-1");
        // A null value throws, and the key written earlier is still read back through a new
        // SDStorage of the same name.
        assertThrows(NullPointerException.class, () -> storage.writeProperties("alias", null));
        assertEquals("device-1", new SDStorage("kept", firstGame).readValue("identify"));
    }

    @Test
    public void tyrantdbAliasesClearsAndIdentifiesAgain() throws Exception {
        Tyrantdb tyrantdb = new Tyrantdb();
        // An event sent before setAccount never reaches the collector.
        tyrantdb.event("before-account");
        // With true, the index becomes direct-debug.
        tyrantdb.setAccount(RuntimeEnvironment.getApplication(), "direct", "Direct", "players", true);
        assertEquals("direct", tyrantdb.getAccount());
        tyrantdb.autoIdentify();
        String first = tyrantdb.getIdentify();
        tyrantdb.alias("short-id");
        tyrantdb.setProperties(new JSONObject().put("vip", true));
        tyrantdb.event("tutorial_done");
        await("event", "tutorial_done", 1);
        // The alias record carries the identify from before the alias, and afterwards the saved
        // identify is the alias.
        Record alias = await("alias", null, 1).get(0);
        assertEquals(first, alias.json.get("identify").getAsString());
        assertEquals("direct-debug", alias.json.get("index").getAsString());
        assertEquals("short-id", tyrantdb.getSavedIdentify());
        assertEquals(0, tyrantdb.getOperationCount());
        assertTrue(Phone.collector.records("event", "before-account").isEmpty());

        // clearIdentify forgets the alias, and autoIdentify then makes an identify different from
        // it.
        tyrantdb.clearIdentify();
        assertFalse(tyrantdb.hasSavedIdentify());
        tyrantdb.autoIdentify();
        assertNotEquals("short-id", tyrantdb.getIdentify());
    }

    @Test
    public void sessionEndsWithPlayGameOnlyAfter30SecondsWithoutResume() throws Exception {
        // A second activity of the same game stops, restarts within a second, and stops again.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        game.pause().stop();
        Thread.sleep(1000);
        game.restart().resume();
        game.pause().stop();
        // Waits up to 40 s for two play_game records, then 2 s more for any late one. Exactly one
        // play_game may carry the device identify, because the resume cancelled the first session
        // end.
        Phone.collector.await("event", "play_game", 2, 40000);
        Thread.sleep(2000);
        assertEquals(1, Phone.collector.records("event", "play_game").stream().filter(r -> r.json.get("identify").getAsString().equals(deviceIdentify)).count());
    }
}
