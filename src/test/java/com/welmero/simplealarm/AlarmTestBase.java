package com.welmero.simplealarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test starts as a fresh process would: the app's singletons are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AlarmTestBase {

    protected Application app;

    @Before
    public void startFresh() {
        ReflectionHelpers.setStaticField(SimpleAlarmManager.class, "gInstance", null);
        ReflectionHelpers.setStaticField(AlarmLogManager.class, "gInstatnce", null);
        app = RuntimeEnvironment.getApplication();
    }

    protected SimpleAlarmManager manager() {
        return SimpleAlarmManager.getInstance(app);
    }

    protected ShadowAlarmManager systemAlarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The system's alarm clock registered for this alarm, or null. */
    protected ShadowAlarmManager.ScheduledAlarm registered(long alarmId) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : systemAlarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent()
                    .getLongExtra(Constants.INTENT_EXTRAS_ALARM_ID, 0) == alarmId) {
                return alarm;
            }
        }
        return null;
    }

    /** Stores an alarm, as the add screen's Save does. Days count from 0 = Sunday. */
    protected AlarmItem storeAlarm(String label, int hour, int minute, Integer... days) throws Exception {
        AlarmItem item = new AlarmItem();
        item.setLabel(label);
        item.setHour(hour);
        item.setMinute(minute);
        item.setEnabled(true);
        item.setDayList(Arrays.asList(days));
        item.setRingtoneUriString("file:///sdcard/Alarms/" + label + ".ogg");
        item.setVolume(3);
        manager().addAlarmItem(item);
        // Ids are creation times in milliseconds: the next alarm gets another.
        Thread.sleep(2);
        return item;
    }

    /** The next moment at hour:minute on one of the days (0 = Sunday), or on any day, in seconds. */
    protected static long nextFireSeconds(int hour, int minute, Integer... days) {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime time = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0);
        while (!time.isAfter(now)
                || (days.length > 0 && !Arrays.asList(days).contains(time.getDayOfWeek().getValue() % 7))) {
            time = time.plusDays(1);
        }
        return time.atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
