/*
 * Checks ConnectScreen and virtualBattery under Robolectric against a shadow adapter that is on
 * and holds two bonded devices, "Car" then "Desk". The list test feeds ACTION_FOUND broadcasts
 * through found and checks the rows and the discovery state across the activity's life. The choose
 * test clicks a row and inspects the service and activity it starts. The last test writes a level
 * and reads the label.
 */
package com.e7.batterymobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;


import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("Options", Context.MODE_PRIVATE);
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice first = device("00:11:22:33:44:01", "Car");
    private final BluetoothDevice second = device("00:11:22:33:44:02", "Desk");

    private BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        // setName makes getName return a fixed label, so row text can be compared exactly.
        shadowOf(device).setName(name);
        return device;
    }

    @Before
    public void bondTwo() {
        shadowOf(adapter).setEnabled(true);
        // A LinkedHashSet keeps insertion order, so first fills row 0 and second fills row 1.
        Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>();
        bonded.add(first);
        bonded.add(second);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    @Test
    public void connectScreenListsBondedAndDiscoveredDevices() {
        ActivityController<ConnectScreen> controller = Robolectric.buildActivity(ConnectScreen.class).setup();
        ListView list = controller.get().findViewById(R.id.devices);
        assertEquals(2, list.getCount());
        assertTrue(adapter.isDiscovering());

        found(device("00:11:22:33:44:03", "Watch"));
        // Watch is new but first is already listed, so only one row is added: 2 + 1 = 3.
        found(first);
        assertEquals(3, list.getCount());
        assertEquals("Watch\n00:11:22:33:44:03", list.getItemAtPosition(2));

        controller.destroy();
        assertFalse(adapter.isDiscovering());
        // Destroying the activity must both cancel discovery and unregister the receiver.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
    }

    private void found(BluetoothDevice device) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosingADeviceStartsTheServiceWithItAndOpensVirtualBattery() {
        Intent intent = new Intent(app, ConnectScreen.class).putExtra("first", true);
        ConnectScreen screen = Robolectric.buildActivity(ConnectScreen.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.devices);
        // Position 1 is second, "Desk", by the bonded-set order.
        list.performItemClick(null, 1, 1);

        Intent service = shadowOf(screen).getNextStartedService();
        assertEquals(batteryService.class.getName(), service.getComponent().getClassName());
        assertEquals(second, service.getParcelableExtra(batteryService.BT_DEVICE));
        // The default of true makes this fail unless the flag was written as false.
        assertFalse(prefs.getBoolean("first", true));
        assertEquals(virtualBattery.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void virtualBatteryShowsTheStoredLevel() {
        prefs.edit().putInt("level", 57).commit();
        virtualBattery screen = Robolectric.buildActivity(virtualBattery.class).setup().get();
        // A stored 57 gives the label "57%".
        assertEquals("57%", ((TextView) screen.findViewById(R.id.level)).getText().toString());
    }
}
