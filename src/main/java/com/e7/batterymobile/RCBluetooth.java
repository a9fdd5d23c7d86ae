/*
 * Application-wide holder for one Bluetooth socket and a connected flag, so batteryService can
 * publish the socket it opens where other components reach it.
 */
package com.e7.batterymobile;

import android.app.Application;
import android.bluetooth.BluetoothSocket;

public class RCBluetooth extends Application {
    BluetoothSocket mmSocket;
    boolean connected;

    public void setSocket(BluetoothSocket socket) {
        mmSocket = socket;
    }

    public BluetoothSocket getSocketBT() {
        return mmSocket;
    }

    /**
     * Returns the same socket as getSocketBT; only this getter is synchronized.
     */
    public synchronized BluetoothSocket getBtConnection() {
        return mmSocket;
    }

    public void setConnected(boolean mode) {
        this.connected = mode;
    }

    public boolean getConnected() {
        return this.connected;
    }

}
