/*
 * Launches MainActivity under Robolectric with different "first" and "connected" flags and checks
 * which screen it starts, when, and with what extra. It also checks that the boot broadcast starts
 * batteryService. Each test writes the flags with commit before building the activity, so they are
 * in place when the activity reads them.
 */
package com.e7.batterymobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("Options", Context.MODE_PRIVATE);

    @Test
    public void firstLaunchOpensConnectScreenAfterTheSplash() {
        // connected is set to true first, so the assertion below can show that a first launch
        // resets it to false.
        prefs.edit().putBoolean("connected", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertFalse(prefs.getBoolean("connected", true));
        // No screen starts during setup; moving the main looper on by one second releases the
        // delayed start.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("first", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterLaunchOpensTheScreenForTheConnectedFlagAtOnce() {
        // first set to false marks a later launch; the connected flag alone then picks the screen,
        // with no delay.
        prefs.edit().putBoolean("first", false).putBoolean("connected", true).commit();
        assertEquals(virtualBattery.class.getName(), nextScreen());

        prefs.edit().putBoolean("connected", false).commit();
        assertEquals(ConnectScreen.class.getName(), nextScreen());
    }

    private String nextScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The looper is not idled here, so this sees only a screen started during setup.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void bootStartsTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // idle delivers the boot broadcast to the app's receiver before the started service is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(batteryService.class.getName(), started.getComponent().getClassName());
    }
}
