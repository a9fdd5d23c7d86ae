/*
 * Decides the first screen from the "Options" preferences while the intro layout shows. On a first
 * run it stores connected as false and, after a one-second splash, opens ConnectScreen with a
 * "first" extra and closes itself. Otherwise it opens virtualBattery when a connection was
 * recorded, and ConnectScreen when not.
 */
package com.e7.batterymobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

public class MainActivity extends Activity {
    /**
     * Splash delay in milliseconds, passed to postDelayed on the first-run path only.
     */
    private static int SPLASH_TIME_OUT = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        setContentView(R.layout.intro);

        // A missing "first" key counts as a first run, and a missing "connected" key counts as not
        // connected.
        boolean first = prefs.getBoolean("first", true);
        boolean connected = prefs.getBoolean("connected", false);

        if(first) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("connected", false);
            editor.commit();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent i = new Intent(MainActivity.this, ConnectScreen.class);
                    i.putExtra("first", true);
                    startActivity(i);

                    finish();
                }
            }, SPLASH_TIME_OUT);
        } else if(connected) {
            Intent i =new Intent(this, virtualBattery.class);
            startActivity(i);
        } else {
            Intent i = new Intent(this, ConnectScreen.class);
            startActivity(i);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
