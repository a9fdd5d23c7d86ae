/*
 * Reports the phone's battery state to a paired Bluetooth device. A broadcast receiver tracks
 * battery-level and charger events, saves the level in the "Options" preferences and, on a change,
 * builds a text payload such as "C 58" or "D 57" and calls Connect(). Connect() hands the work to
 * a thread that either starts pairing, whose later bond-state broadcast triggers the send, or
 * opens an RFCOMM socket in connect() and writes the payload. The main-thread receiver and the
 * worker threads share tosend, editor and connecting, and each new socket is published to
 * RCBluetooth.
 */
package com.e7.batterymobile;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.Vector;

public class batteryService extends Service
{
    /**
     * Key of the Parcelable BluetoothDevice extra that onStartCommand reads from the starting
     * intent.
     */
    public static final String BT_DEVICE = "device";

    public Vector<Byte> packdata = new Vector<Byte>(2048);
    /**
     * Payload for the next send, the bytes of "C <level>" or "D <level>". The receiver replaces it
     * on the main thread, and connect() writes whatever it holds when its worker thread reaches
     * the write.
     */
    private byte[] tosend = null;

    // Service related
    private String macAddress;
    /**
     * Rebuilt from the "Options" preferences at the start of every broadcast. The worker threads
     * use it to record the result, and every Connect() call comes from the receiver after this is
     * set.
     */
    private SharedPreferences.Editor editor;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set in onStartCommand; connect() publishes each new socket through it, so a send needs
     * onStartCommand to have run first.
     */
    private RCBluetooth rcb;
    /**
     * Prevents overlapping connection attempts. It is cleared by the worker thread or by the
     * bond-state branch's thread.
     */
    private volatile boolean connecting = false;

    BluetoothAdapter mBTAdapter = null;
    BluetoothSocket mBTSocket = null;
    /**
     * Built from the stored MAC on the first Connect() and reused by later calls; pairing and
     * socket creation both go through it.
     */
    BluetoothDevice mBTDevice = null;
    OutputStream mBTOutputStream = null;
    /**
     * Static, so the device from the most recent starting intent and its name are held for the
     * whole process.
     */
    public static BluetoothDevice device = null;
    public static String deviceName;

    /**
     * Serial Port Profile UUID, which selects the RFCOMM serial channel on the remote device.
     */
    static final UUID UUID_RFCOMM_GENERIC = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Override
    public void onCreate()
    {
        Log.d("BatteryService", "Service started");

        // Without an adapter the receiver is registered neither here nor in onStartCommand, so no
        // battery events are handled.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Register the BroadcastReceiver
        if (mBluetoothAdapter != null)
        {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            registerReceiver(receiver, filter);
        }
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    /**
     * Runs at most one send attempt at a time. It returns at once when no MAC is stored or an
     * attempt is already running; otherwise it sets connecting and moves the blocking work to a
     * new thread. When the device is not bonded, the thread only starts pairing and sends nothing.
     * Otherwise a successful connect() stores connected=true, and a failed one stores level 0, so
     * a later level broadcast reads as a change and tries again.
     */
    public void Connect() {

        SharedPreferences sharePrefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        macAddress = sharePrefs.getString("MAC", null);
        System.out.println("MAC: " + macAddress);
        try {
            System.out.println("CONNECT: " + this.connecting);
            if (macAddress == null || macAddress.length() <= 0 || connecting == true)
                return;
            this.connecting = true;

            System.out.println("OLD DEVICE: " + this.mBTDevice);
            if (this.mBTDevice == null) {
                System.out.println("connect(): Creating device.");
                this.mBTDevice = this.mBluetoothAdapter.getRemoteDevice(macAddress);
                System.out.println("DEVICE CREATED: " + this.mBTDevice);
            }

            Runnable r = new Runnable() {
                public void run() {
                    int bondState = mBTDevice.getBondState();
                    if (bondState != BluetoothDevice.BOND_BONDED) {
                        pair();
                    } else {
                        if (connect(macAddress)) {
                            editor.putBoolean("connected", true);
                            editor.commit();
                        } else {
                            editor.putInt("level", 0);
                            editor.commit();
                        }
                    }
                    // Also cleared right after pair() returns, and bonding continues
                    // asynchronously, so a new Connect() may start while bonding is still under
                    // way.
                    connecting = false;
                }
            };
            Thread pairingThread = new Thread(r);
            pairingThread.start();
        } catch(Exception e) {System.out.println("CONNECT ERROR");e.printStackTrace();}
    }

    /* Broadcast Receiver for battery and power changes and for bond state changes while pairing */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Runs on the main thread for each registered action. It rebuilds editor first, then
        // branches on the action; level here is only logged, and only the battery-changed branch
        // uses isCharging.
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            //broadcast when battery values changes
            int level = intent.getIntExtra("level", -1);
            Log.d("BatteryService", "Battery: " + level);

            SharedPreferences sharePrefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
            editor = sharePrefs.edit();

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging, so status FULL at level 100 produces "C 100".
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
                // Broadcast received when the bond state changes
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int oldState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                // Sends when a bond completes (BONDING to BONDED) or when the previous state was
                // BONDED, using the tosend and macAddress left by the broadcast that started
                // pairing.
                if((state == BluetoothDevice.BOND_BONDED && oldState == BluetoothDevice.BOND_BONDING) ||
                        (oldState == BluetoothDevice.BOND_BONDED)) {
                    // connect() blocks, so it runs off the main thread, as in Connect().
                    connecting = true;
                    new Thread(new Runnable() {
                        public void run() {
                            if(connect(macAddress)) {
                                editor.putBoolean("connected", true);
                                editor.commit();
                            } else {
                                editor.putInt("level", 0);
                                editor.commit();
                            }
                            connecting = false;
                        }
                    }).start();
                }

            } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                if(mBluetoothAdapter.isEnabled()) {
                    // Falls back to -1 when the intent has no level extra; -1 is still saved, but
                    // no send is attempted.
                    int levelCur = intent.getIntExtra("level", -1);
                    Log.d("BatteryService", "receive");
                    Log.d("BatteryService", "Battery CONNECTED");

                    editor.putInt("level", levelCur);
                    editor.commit();

                    String total = "C " + levelCur;
                    tosend = total.getBytes();

                    if(levelCur != -1)
                        Connect();
                } else {
                    // With Bluetooth off the socket is closed and level 0 is saved, so the first
                    // nonzero level broadcast after Bluetooth returns differs from the saved value
                    // and is sent.
                    System.out.println("RESET!!!");
                    resetConnection();
                    editor.putInt("level", 0);
                    editor.commit();
                }
            }  else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                if(mBluetoothAdapter.isEnabled()) {
                    int levelCur = intent.getIntExtra("level", -1);
                    Log.d("BatteryService", "receive");
                    Log.d("BatteryService", "Battery CONNECTED");
                    editor.putInt("level", levelCur);
                    editor.commit();
                    String total = "D " + levelCur;
                    tosend = total.getBytes();
                    if(levelCur != -1)
                        Connect();
                } else {
                    System.out.println("RESET!!!");
                    resetConnection();

                    editor.putInt("level", 0);
                    editor.commit();
                }
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {

                if(mBluetoothAdapter.isEnabled()) {
                    int levelCur = intent.getIntExtra("level", -1);
                    Log.d("BatteryService", "receive");
                    Log.d("BatteryService", "Battery: " + levelCur);

                    // Only a change against the saved level is sent. With saved 57 and a new 58
                    // while charging, it stores 58 and sends "C 58"; a repeated 58 then does
                    // nothing.
                    int levelSave = sharePrefs.getInt("level", 0);

                    if(levelSave != levelCur) {
                        editor.putInt("level", levelCur);
                        editor.commit();

                        String total;
                        if(isCharging)
                            total = "C " + levelCur;
                        else
                            total = "D " + levelCur;

                        tosend = total.getBytes();

                        Connect();
                    }
                } else {
                    System.out.println("RESET!!!");
                    resetConnection();

                    editor.putInt("level", 0);
                    editor.commit();
                }
            }
        }
    };

    /**
     * Links the service to the shared RCBluetooth and its current socket, records the target
     * device on the first start, and registers the battery receiver again.
     */
    public int onStartCommand (Intent intent, int flags, int startId) {
        Log.d("BatteryService", "Onstart Command");
        rcb = (RCBluetooth) getApplication();

        mBTSocket = rcb.getSocketBT();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        SharedPreferences prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        macAddress = prefs.getString("MAC", null);

        // The BT_DEVICE extra is read only while no MAC is stored. Once a MAC is saved, devices
        // passed in later are ignored. A sticky restart passes no intent.
        if(macAddress == null && intent != null) {
            device = intent.getParcelableExtra(BT_DEVICE);
            if (device != null) {
                deviceName = device.getName();

                SharedPreferences.Editor editor = prefs.edit();
                this.macAddress = device.getAddress();
                System.out.println("MAC: " + this.macAddress);
                editor.putString("MAC", this.macAddress);       // Storing string
                editor.commit();
            }
        }

        // The filter matches the one in onCreate, so bond-state events reach the receiver only
        // after pair() adds them.
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null)
        {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            registerReceiver(receiver, filter);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Guarded like registration, since the receiver is registered only when an adapter exists.
        if (mBluetoothAdapter != null)
            unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Registers the receiver for bond-state changes, then asks the device to bond by calling
     * createBond through reflection. Reflection failures are printed and ignored, so in that case
     * no bond broadcast follows and nothing is sent.
     */
    private void pair() {
        //Register BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(receiver, filter);

        //Try to pair
        try {
            Method method = mBTDevice.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(mBTDevice, (Object[]) null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the stream before the socket, ignoring close errors, and nulls both fields so
     * connect() always builds a new socket.
     */
    private void resetConnection() {
        if (this.mBTOutputStream != null) {
            try { this.mBTOutputStream.close(); } catch (Exception e) { }
            this.mBTOutputStream = null;
        }
        if (this.mBTSocket != null) {
            try { this.mBTSocket.close(); } catch (Exception e) { }
            this.mBTSocket = null;
        }
    }

    /**
     * Returns true only if the socket connected, its stream opened, and all of tosend was written
     * and flushed. The socket and stream stay open afterwards until the next resetConnection(),
     * which every call runs first.
     */
    private boolean connect(String mPeerMAC) {
        resetConnection();

        // cancel discovery since it will interfere wth the connection process
        this.mBluetoothAdapter.cancelDiscovery();

        System.out.println("OLD SOCKET: " + this.mBTSocket);
        if (this.mBTSocket == null) {
            System.out.println("connect(): Creating Socket.");
        }

        System.out.println("connect(): Trying to connect.");

		/* Attempt to create the rfcomm socket by reflection. If it doesn't
		 * work, then go to the backup one which calls the method directly */

        try {
            Method method = this.mBTDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
            this.mBTSocket = (BluetoothSocket) method.invoke(this.mBTDevice, UUID_RFCOMM_GENERIC);
            // Published before connecting, so RCBluetooth holds the new socket even when connect()
            // then throws.
            rcb.setSocket(mBTSocket);
            System.out.println("New Socket: " + mBTSocket);
            this.mBTSocket.connect();
        }
        catch(Exception e1) {
            System.out.println("connect(): Exception thrown during connect: " + e1.getMessage());
            // Closes the half-made socket before the direct call replaces it.
            resetConnection();

            try {
                // This is the backup method
                this.mBTSocket = this.mBTDevice.createInsecureRfcommSocketToServiceRecord(UUID_RFCOMM_GENERIC);
                rcb.setSocket(mBTSocket);
                System.out.println("New Socket: " + mBTSocket);
                this.mBTSocket.connect();
            }
            catch (Exception e2) {
                System.out.println("connect(): Failed to bind to RFCOMM by UUID. msg=" + e2.getMessage());
                return false;
            }
        }

        System.out.println("connect(): CONNECTED!");


        try {
            this.mBTOutputStream = this.mBTSocket.getOutputStream();
        }
        catch (Exception e) {
            System.out.println("connect(): Error attaching i/o streams to socket. msg=" + e.getMessage());
            return false;
        }

		/* Send data via OutputStream once connection is established */
        boolean status = true;

        try {
            // tosend is assigned by the receiver before each Connect() call, so it holds the
            // latest level by this point.
            this.mBTOutputStream.write(tosend);
            this.mBTOutputStream.flush();
        }
        catch (IOException e) {
            System.out.println("connect(): Error writing in i/o streams to socket. msg=" + e.getMessage());
            status = false;
        }

        return status;
    }
}
