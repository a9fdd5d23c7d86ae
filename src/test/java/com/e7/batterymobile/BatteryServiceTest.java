/*
 * Drives batteryService under Robolectric by starting it with a chosen device and delivering
 * battery, power and bond broadcasts. It then checks what the service stores in "Options" and what
 * it writes to the socket held by the App subclass. send idles the main looper so receivers have
 * run before any assertion. Connection work happens on a worker thread, so tests that expect bytes
 * first wait for its "connecting" flag to clear. Tests that expect nothing poll briefly for a new
 * socket and assert that none appears.
 */
package com.e7.batterymobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.ParcelUuid;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = BatteryServiceTest.App.class)
public class BatteryServiceTest {
    /** The app's RCBluetooth, noting whether the service handed it a socket on the main thread. */
    public static class App extends RCBluetooth {
        volatile boolean socketOnMainThread;

        @Override
        public void setSocket(BluetoothSocket socket) {
            // The OR-assignment makes the flag sticky: one call on the main thread keeps it true
            // for the rest of the test, even if later calls come from a worker.
            socketOnMainThread |= Looper.getMainLooper().isCurrentThread();
            super.setSocket(socket);
        }
    }

    /**
     * The cast holds because the Config annotation makes App the application class.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("Options", Context.MODE_PRIVATE);
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
    private batteryService service;

    @Before
    public void enableBluetooth() {
        shadowOf(adapter).setEnabled(true);
        // Every test begins with the adapter on and the device bonded; startPairing overrides the
        // bond state afterwards.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    }

    /** Starts the service as ConnectScreen does, with the chosen device as its extra. */
    private batteryService start(BluetoothDevice chosen) {
        Intent intent = new Intent(app, batteryService.class).putExtra(batteryService.BT_DEVICE, chosen);
        // startCommand(0, 1) calls onStartCommand with this intent, flags 0 and start id 1.
        return Robolectric.buildService(batteryService.class, intent).create().startCommand(0, 1).get();
    }

    private void send(Intent broadcast) {
        app.sendBroadcast(broadcast);
        // idle runs the queued main-looper work, so the receivers have handled the broadcast when
        // send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void battery(int level, int status) {
        // The level goes under the literal key "level", the same string as
        // BatteryManager.EXTRA_LEVEL.
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    private static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 10 ms until the condition holds or the deadline passes; the last check still
        // counts a condition that turned true during the final sleep.
        while(!done.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        return done.getAsBoolean();
    }

    /** Waits until Connect()'s worker thread has cleared its "connecting" flag. */
    private void awaitWorker() throws Exception {
        // Reflection reads a private field of the service; the test fails if the field is missing
        // or the flag stays set for 5 s.
        Field connecting = batteryService.class.getDeclaredField("connecting");
        connecting.setAccessible(true);
        assertTrue(waitFor(() -> {
            try { return !connecting.getBoolean(service); } catch (IllegalAccessException e) { throw new AssertionError(e); }
        }, 5000));
    }

    /**
     * Waits for the connection to finish, then reads what the app wrote to the socket RCBluetooth
     * holds. Robolectric delivers a broadcast once per registration, and the service registers twice.
     */
    private String sent() throws Exception {
        awaitWorker();
        InputStream sink = shadowOf(app.getSocketBT()).getOutputStreamSink();
        // Reading available() bytes takes whatever is buffered without blocking for more.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    @Test
    public void storesTheFirstChosenDeviceOnly() {
        // A sticky restart passes no intent; before any device is chosen it stores nothing.
        Robolectric.buildService(batteryService.class).create().get().onStartCommand(null, 0, 1);
        assertNull(prefs.getString("MAC", null));

        service = start(device);
        assertEquals("00:11:22:33:44:55", prefs.getString("MAC", null));

        Intent later = new Intent(app, batteryService.class)
                .putExtra(batteryService.BT_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:66"));
        // Start id 2 stands for a later start of the same running service with a different device.
        service.onStartCommand(later, 0, 2);
        assertEquals("00:11:22:33:44:55", prefs.getString("MAC", null));
    }

    @Test
    public void relaysEachNewLevelOverAnInsecureRfcommSocket() throws Exception {
        service = start(device);
        battery(57, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("C 57", sent());
        BluetoothSocket socket = app.getSocketBT();
        assertEquals(device, socket.getRemoteDevice());
        assertEquals(BluetoothSocket.TYPE_RFCOMM, socket.getConnectionType());
        // mUuid is read by reflection because the socket has no getter for it; the expected value
        // is the Serial Port Profile UUID.
        assertEquals(new ParcelUuid(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")),
                ReflectionHelpers.getField(socket, "mUuid"));
        assertEquals(57, prefs.getInt("level", 0));
        assertTrue(prefs.getBoolean("connected", false));

        // Repeating level 57 must open no new socket; polling 500 ms for a changed socket is how
        // the test checks that nothing was sent.
        battery(57, BatteryManager.BATTERY_STATUS_CHARGING);
        assertFalse(waitFor(() -> app.getSocketBT() != socket, 500));

        battery(58, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // The status picks the prefix: charging gives "C", discharging "D", then a space and the
        // level.
        assertEquals("D 58", sent());

        // Bluetooth off: the connection is closed, level 0 is stored and nothing is sent.
        BluetoothSocket open = app.getSocketBT();
        shadowOf(adapter).setEnabled(false);
        battery(59, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertFalse(open.isConnected());
        assertEquals(0, prefs.getInt("level", -1));
        // assertSame shows that no new socket replaced the closed one.
        assertSame(open, app.getSocketBT());
    }

    @Test
    public void powerBroadcastsSendTheirLevelOrStoreMinusOne() throws Exception {
        service = start(device);
        send(new Intent(Intent.ACTION_POWER_CONNECTED).putExtra("level", 40));
        // Power broadcasts take the prefix from the action, not from a status extra: connected
        // gives C, disconnected gives D.
        assertEquals("C 40", sent());
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED).putExtra("level", 41));
        assertEquals("D 41", sent());

        BluetoothSocket last = app.getSocketBT();
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(-1, prefs.getInt("level", 0));
        assertFalse(waitFor(() -> app.getSocketBT() != last, 500));
    }

    /** Starts with an unbonded device that bonds when asked; a battery change starts pairing. */
    private void startPairing() throws Exception {
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        // setCreatedBond(true) makes the shadow's createBond report success.
        shadowOf(device).setCreatedBond(true);
        service = start(device);
        battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING);
        awaitWorker();
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
    }

    private void bonded() {
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
    }

    @Test
    public void pairsAnUnbondedDeviceAndSendsOnceBonded() throws Exception {
        startPairing();
        // Bonding alone sends nothing: the connected flag stays false until the bond-state
        // broadcast arrives.
        assertFalse(prefs.getBoolean("connected", false));

        bonded();
        assertEquals("D 57", sent());
        assertTrue(prefs.getBoolean("connected", false));
        // Checks that no setSocket call came from the main thread.
        assertFalse(app.socketOnMainThread);
    }

    @Test
    public void aFailedSendStoresLevelZeroSoTheLevelIsSentAgain() throws Exception {
        startPairing();
        // The adapter is off when the bond completes, so the send cannot go out.
        shadowOf(adapter).setEnabled(false);
        bonded();
        awaitWorker();
        // Level 0 differs from any real reading, so the next 57 counts as new and is sent.
        assertEquals(0, prefs.getInt("level", -1));
        assertFalse(prefs.getBoolean("connected", false));

        shadowOf(adapter).setEnabled(true);
        battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals("D 57", sent());
    }
}
