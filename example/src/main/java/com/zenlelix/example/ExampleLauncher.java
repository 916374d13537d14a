package com.zenlelix.example;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example game under Robolectric, which plays the phone, and plays the player.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        Phone.startServers();
        Phone.openGame();
        Phone.collector.await("identify", null, 1, 10000);
    }
}
