package com.garmerel.circus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

import stubserver.StandInServer;

/** Starts the stand-in server, waits for the app's answers from it and reads the screens it opens. */
public final class TestSupport {

    public static StandInServer startServer() throws Exception {
        // The path is relative to the directory the tests run from.
        StandInServer server = new StandInServer(Paths.get("stubs/server/stubserver"));
        server.start(StandInServer.PORT);
        return server;
    }

    /** Runs the main looper's tasks until the condition holds; fails after 20 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 20000 ms is 20 seconds. The condition is checked before the first sleep, so a condition
        // already met returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            // The sleep gives network threads time to answer; idle then runs the callbacks they
            // posted to the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Takes the activity's most recently started intent and checks the screen it opens. */
    public static Intent nextStarted(Activity activity, Class<?> expected) {
        // Each call consumes the intent it returns, so repeated calls walk back through earlier
        // starts. Nothing started means a null intent and a NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
