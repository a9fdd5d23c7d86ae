/*
 * Builds a device picker whose list rows and devices list are filled together by add, so a row's
 * position is the index of its device. onCreate fills both from the bonded set, then registers the
 * found-device receiver and starts discovery; onDestroy undoes both. The click listener maps the
 * tapped position back to a device and passes it to choose, which starts the service and then
 * leaves the screen.
 */
package com.e7.batterymobile;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the bonded Bluetooth devices and those that discovery finds while the screen is open.
 * Choosing one hands it to batteryService, clears the "first" flag when the screen was opened with
 * it, and opens virtualBattery.
 */
public class ConnectScreen extends Activity {
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Kept in step with rows: index i here is the device shown in row i, which the click handler
     * relies on.
     */
    private ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private ArrayAdapter<String> rows;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect);

        rows = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.devices);
        list.setAdapter(rows);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes devices directly, which holds only because add appends to both
                // lists in the same order.
                choose(devices.get(position));
            }
        });

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        for(BluetoothDevice device : mBluetoothAdapter.getBondedDevices())
            add(device);

        // The receiver is registered before discovery starts so that no ACTION_FOUND result is
        // delivered to nothing; it must be matched by the unregister in onDestroy.
        registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        mBluetoothAdapter.startDiscovery();
    }

    /* Discovery may report a device more than once, or one that is already bonded */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // contains uses BluetoothDevice equality, which compares addresses, so a device
            // already bonded or already found adds no second row.
            if(!devices.contains(device))
                add(device);
        }
    };

    private void add(BluetoothDevice device) {
        devices.add(device);
        // Row text is the name, a line break, then the address, e.g. "Car\n00:11:22:33:44:01".
        rows.add(device.getName() + "\n" + device.getAddress());
    }

    private void choose(BluetoothDevice device) {
        Intent serv = new Intent(this, batteryService.class);
        serv.putExtra(batteryService.BT_DEVICE, device);
        startService(serv);

        // Only a launch whose "first" extra is true clears the stored flag; other launches leave
        // the preferences alone.
        if(getIntent().getBooleanExtra("first", false)) {
            SharedPreferences.Editor editor = getSharedPreferences("Options", Context.MODE_PRIVATE).edit();
            editor.putBoolean("first", false);
            // commit writes synchronously, so the cleared flag is stored before this screen
            // finishes.
            editor.commit();
        }
        startActivity(new Intent(this, virtualBattery.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        // Discovery runs on the adapter rather than in this activity, so it has to be cancelled
        // here or the scan keeps going after the screen closes.
        mBluetoothAdapter.cancelDiscovery();
        super.onDestroy();
    }
}
