/*
 * Follows a due alarm end to end under Robolectric: the system alarm's broadcast reaches
 * AlarmReceiver, which starts AlarmService, which rings and opens AlarmActivity. fire() takes the
 * started service intent and runs it through a ServiceController. ringingScreen() hands that
 * service's binder to bindService before building the screen, so the screen's buttons and the
 * service's timeout reach each other. Tests check the notification, vibration, sound and volume,
 * the stop and snooze outcomes, the ten-minute timeout with its counter, an alarm that no longer
 * exists, and registration again after boot.
 */
package com.welmero.simplealarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.time.LocalDateTime;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * A due alarm, from the system's alarm through the receiver, the service and the ringing screen.
 */
public class AlarmRingingTest extends AlarmTestBase {

    /**
     * JUnit runs the base class's startFresh first, then this method. Each alarm's ringtone is a
     * file URI under /sdcard, so storage read permission is granted.
     */
    @Before
    public void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private AlarmItem storeRingingAlarm(String label, int hour, int minute, Integer... days) throws Exception {
        AlarmItem item = storeAlarm(label, hour, minute, days);
        // Registers the alarm's own ringtone with ShadowMediaPlayer as a 60-second track, so the
        // service's player can open and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(item.getRingtoneUriString())),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        return item;
    }

    /** The system fires the alarm's registration; the service that the receiver starts runs. */
    private ServiceController<AlarmService> fire(AlarmItem item) {
        // Robolectric lists the ringing screen's binding among the started services.
        shadowOf(app).clearStartedServices();
        // fireAlarm sends the alarm's registered PendingIntent, and idle() lets AlarmReceiver run
        // and start the service.
        systemAlarms().fireAlarm(registered(item.getId()));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        // Runs onCreate, then onStartCommand with the receiver's intent, flags 0 and start id 1.
        return Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
    }

    /** The ringing screen that the service opened, bound to the service. */
    private AlarmActivity ringingScreen(ServiceController<AlarmService> service) {
        Intent started = shadowOf(app).getNextStartedActivity();
        // Makes the screen's bindService connect to this same service instance, so its timeout
        // listener lands on the service that rings.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AlarmService.class), service.get().onBind(started));
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, started).setup().get();
        // idle() delivers onServiceConnected; only after that is the timeout listener set.
        idle();
        return screen;
    }

    private static boolean isPlaying(ServiceController<AlarmService> service) {
        // Reads the service's private player by field name, so renaming that field breaks these
        // checks.
        return ((MediaPlayer) ReflectionHelpers.getField(service.get(), "mMediaPlayer")).isPlaying();
    }

    private boolean isVibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private void setting(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    @Test
    public void aDueAlarmRingsWithItsNotificationVibrationSoundAndScreen() throws Exception {
        // Per-alarm volume mode, so ringing sets the alarm stream to the alarm's own volume, which
        // is 3.
        setting(Constants.PREFERENCES_KEY_VOLUME_EACH, true);
        AlarmItem item = storeRingingAlarm("Wake up", 6, 0);
        ServiceController<AlarmService> service = fire(item);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Wake up", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(isVibrating());
        assertTrue(isPlaying(service));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(item.getVolume(), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        AlarmActivity screen = ringingScreen(service);
        assertEquals("Wake up", text(screen, R.id.alarm_label));
        assertEquals("06:00", text(screen, R.id.alarm_time));

        // Without the timeout setting it rings on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertTrue(isPlaying(service));
        // Stop ends this ringing before the next alarm fires.
        screen.findViewById(R.id.alarm_stop_btn).performClick();

        // With vibration switched off, the next alarm only plays.
        setting(Constants.PREFERENCES_KEY_VIBRATION, false);
        // fire() clears the started services first, so it finds the new service intent and not the
        // old one.
        service = fire(storeRingingAlarm("Quiet", 7, 0));
        assertTrue(isPlaying(service));
        assertFalse(isVibrating());
    }

    @Test
    public void anAlarmThatNoLongerExistsEndsTheServiceWithoutRinging() {
        Intent start = new Intent(app, AlarmService.class).putExtra(Constants.INTENT_EXTRAS_ALARM_ID, 42L);
        ServiceController<AlarmService> service =
                Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Started with startForegroundService, it still goes to the foreground before it stops.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification has no text, because there is no alarm label to show.
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(isVibrating());

        // The system restarts the sticky service with no intent: it ends the same way.
        service = Robolectric.buildService(AlarmService.class, null).create();
        // Even with a null intent, the return value tells the system not to restart the service
        // again.
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(null, 0, 1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stopSwitchesOffAOneShotAlarmAndMovesARepeatingOneToItsNextDay() throws Exception {
        AlarmItem once = storeRingingAlarm("Once", 6, 0);
        ServiceController<AlarmService> service = fire(once);
        AlarmActivity screen = ringingScreen(service);
        screen.findViewById(R.id.alarm_stop_btn).performClick();

        assertTrue(screen.isFinishing());
        assertFalse(isPlaying(service));
        assertFalse(isVibrating());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The toast is the stop string, a newline, then the label in quotes.
        assertEquals(app.getString(R.string.stop_alarm_toast) + "\n\"Once\"", ShadowToast.getTextOfLatestToast());
        assertFalse(manager().getAlarmItem(once.getId()).isEnabled());
        // A one-shot alarm is switched off, and its system registration is removed too.
        assertNull(registered(once.getId()));

        // A weekly alarm ringing now comes back the same day next week.
        LocalDateTime now = LocalDateTime.now();
        // getValue() runs from 1 (Monday) to 7 (Sunday); taking it modulo 7 turns Sunday into 0,
        // matching the app's 0 = Sunday, and leaves Wednesday as 3.
        int today = now.getDayOfWeek().getValue() % 7;
        AlarmItem weekly = storeRingingAlarm("Weekly", now.getHour(), now.getMinute(), today);
        ringingScreen(fire(weekly)).findViewById(R.id.alarm_stop_btn).performClick();
        assertTrue(manager().getAlarmItem(weekly.getId()).isEnabled());
        // nextFireSeconds skips any time that is not after now, so this minute today rolls on to
        // the same day next week. For example, Wednesday 08:15:20 leads to the following Wednesday
        // at 08:15:00. triggerAtTime is in milliseconds, hence the division by 1000.
        assertEquals(nextFireSeconds(now.getHour(), now.getMinute(), today),
                registered(weekly.getId()).triggerAtTime / 1000);
    }

    @Test
    public void snoozeRingsAgainAfterTheSnoozeMinutes() throws Exception {
        AlarmItem item = storeRingingAlarm("Snooze", 6, 0);
        ServiceController<AlarmService> service = fire(item);
        AlarmActivity screen = ringingScreen(service);
        long before = System.currentTimeMillis();
        screen.findViewById(R.id.alarm_snooze_btn).performClick();
        long after = System.currentTimeMillis();

        assertTrue(screen.isFinishing());
        assertFalse(isPlaying(service));
        long minute = registered(item.getId()).triggerAtTime / 60000;
        // before and after bracket the click. The trigger's minute must lie between before plus
        // five minutes and after plus five minutes, each floored to whole minutes; for example, a
        // click at 10:00:30 expects 10:05.
        assertTrue(minute >= (before + 5 * 60000) / 60000 && minute <= (after + 5 * 60000) / 60000);
    }

    @Test
    public void withTheTimeoutSettingARingingAlarmStopsAfterTenMinutes() throws Exception {
        setting(Constants.PREFERENCES_KEY_TIMEOUT, true);
        AlarmItem item = storeRingingAlarm("Deep sleep", 6, 0);
        ServiceController<AlarmService> service = fire(item);
        AlarmActivity screen = ringingScreen(service);

        // After nine minutes it still plays; the tenth minute brings the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertTrue(isPlaying(service));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // The timeout listener set through the binding has finished the screen.
        assertTrue(screen.isFinishing());
        assertFalse(isPlaying(service));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The timeout counter lives in the app's named preferences, not the default ones, and
        // counts 1 after one timeout.
        assertEquals(1, app.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getInt(Constants.PREFERENCES_KEY_TIMEOUT_NUM, 0));
        assertFalse(manager().getAlarmItem(item.getId()).isEnabled());
    }

    @Test
    public void afterARestartTheEnabledAlarmsAreRegisteredAgain() throws Exception {
        // Day 2 is Tuesday.
        AlarmItem on = storeAlarm("On", 6, 0, 2);
        AlarmItem off = storeAlarm("Off", 7, 0);
        manager().setAlarmEnabled(off.getId(), false);
        // The device restarts: the system forgets its alarms, and the app starts afresh.
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : systemAlarms().getScheduledAlarms()) {
            // Cancelling each PendingIntent empties the shadow's list, the way a reboot clears the
            // system's alarms.
            alarmManager.cancel(alarm.operation);
        }
        // The manager is dropped, so the boot handling reloads the alarms from storage.
        startFresh();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(nextFireSeconds(6, 0, 2), registered(on.getId()).triggerAtTime / 1000);
        // A disabled alarm is not registered again.
        assertNull(registered(off.getId()));
    }
}
