/*
 * Reads the level again in every onResume rather than once in onCreate, so coming back to the
 * screen shows whatever was stored meanwhile; with nothing stored the default shows "0%".
 */
package com.e7.batterymobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows, as a percentage, the battery level that batteryService last stored as "level" in the
 * "Options" preferences.
 */
public class virtualBattery extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.battery);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        ((TextView) findViewById(R.id.level)).setText(prefs.getInt("level", 0) + "%");
    }
}
