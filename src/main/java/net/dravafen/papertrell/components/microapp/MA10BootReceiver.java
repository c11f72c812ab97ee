package net.dravafen.papertrell.components.microapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * After a reboot, re-arms the MA10 timers and alarms that were set (system alarms do not survive
 * a reboot).
 */
public class MA10BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new MA10().onDeviceReboot(context, true);
        }
    }
}
