package com.welmero.simplealarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a due alarm (SimpleAlarmManager.getAlarmIntent) and starts it ringing, and registers
 * every alarm again after the device has booted.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            SimpleAlarmManager.getInstance(context).registerAllAlarm();
        } else if (Constants.ALARM_ACTION.equals(intent.getAction())) {
            AlarmService.start(context,
                    intent.getLongExtra(Constants.INTENT_EXTRAS_ALARM_ID, Constants.ALARM_ID_INVALID));
        }
    }
}
