/*
 * Shows the ringing alarm named by the intent's alarm id and lets the user stop or snooze it
 * through SimpleAlarmManager, closing the screen after either choice. It binds to AlarmService
 * with flag 0 and, once connected, installs a timeout listener that finishes the screen. onDestroy
 * clears that listener and unbinds. mAlarmId is rewritten by showAlarm on each new intent, so the
 * buttons act on the alarm shown last.
 */
package com.welmero.simplealarm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The ringing screen that AlarmService opens: the alarm's time and label, with Stop and Snooze.
 * It closes itself when the service reports that the alarm timed out.
 */
public class AlarmActivity extends AppCompatActivity {

    /**
     * Set by showAlarm from the intent extra and read only when a button is clicked, so after
     * onNewIntent both buttons act on the new alarm.
     */
    private long mAlarmId;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; onDestroy checks it
     * before clearing the listener.
     */
    private AlarmService mService = null;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((AlarmService.AlarmServiceBinder) binder).getService();
            mService.setTimeoutListener(new AlarmService.TimeoutListener() {
                @Override
                public void onTimeout(long alarmId) {
                    // On timeout the screen only closes itself; unlike the buttons, it calls
                    // nothing on the alarm manager.
                    finish();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        // If the alarm is gone, showAlarm calls finish(), but onCreate still runs to the end. The
        // buttons and the binding are therefore still set up, and onDestroy releases them.
        showAlarm(getIntent());

        final SimpleAlarmManager alarmManager = SimpleAlarmManager.getInstance(this);
        findViewById(R.id.alarm_stop_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alarmManager.stopAlarm(mAlarmId);
                finish();
            }
        });
        findViewById(R.id.alarm_snooze_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alarmManager.snoozeAlarm(mAlarmId);
                finish();
            }
        });

        // Flag 0 means no BIND_AUTO_CREATE: the bind connects to a running AlarmService and does
        // not create one.
        bindService(new Intent(this, AlarmService.class), mConnection, 0);
    }

    /**
     * A newer alarm replaces the one shown (the activity is single top).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the alarm now shown.
        setIntent(intent);
        showAlarm(intent);
    }

    private void showAlarm(Intent intent) {
        mAlarmId = intent.getLongExtra(Constants.INTENT_EXTRAS_ALARM_ID, Constants.ALARM_ID_INVALID);
        AlarmItem item = SimpleAlarmManager.getInstance(this).getAlarmItem(mAlarmId);
        // No stored alarm for this id: the screen closes without touching its views.
        if (item == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.alarm_time)).setText(Utils.getTimeStrToDisplay(
                item.getHour(), item.getMinute(), Utils.is24Display(this), true));
        ((TextView) findViewById(R.id.alarm_label)).setText(item.getLabel());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is cleared before unbinding, so the service does not call finish() on a
        // destroyed screen.
        if (mService != null) {
            mService.setTimeoutListener(null);
        }
        // onCreate calls bindService in every case, even when showAlarm has already finished the
        // screen, so this call always has a bind to pair with.
        unbindService(mConnection);
    }
}
