/*
 * Starts batteryService on any broadcast this receiver gets, whatever its action, so battery
 * reporting begins without opening the app.
 */
package com.e7.batterymobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class receiverBoot extends BroadcastReceiver {

    public receiverBoot()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent serv = new Intent(context, batteryService.class);
        context.startService(serv);
    }
}
