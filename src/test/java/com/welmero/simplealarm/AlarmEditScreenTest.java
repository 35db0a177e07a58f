/*
 * Drives the add and edit screens under Robolectric to check the volume slider in both volume
 * modes and how the ringtone field handles readable and unreadable sound files. In shared mode the
 * slider and the alarm stream follow each other both ways. In per-alarm mode, set by the
 * VOLUME_EACH preference, the slider changes only the alarm's stored volume and ignores the volume
 * keys. The ringtone test feeds picker results through the shadow activity, with ShadowMediaPlayer
 * deciding which files open, and follows the permission request through to a saved alarm.
 */
package com.welmero.simplealarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The add and edit screens' volume slider and ringtone field.
 */
public class AlarmEditScreenTest extends AlarmTestBase {

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /** The user moves the slider one step up with the keys. */
    private static int stepUp(SeekBar bar) {
        // A DPAD_RIGHT key press moves the bar by its key increment, the same path a user's arrow
        // key takes. The progress after the step is returned so the test can compare against it.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        return bar.getProgress();
    }

    /** A hardware volume key sets the alarm stream, and the system says so. */
    private void pressHardwareVolume(int volume) {
        audio().setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
        // Robolectric's audio manager only records the new volume. This broadcast is what lets the
        // screen's receiver see the change, and idle() delivers it.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle();
    }

    private static int icon(Activity screen) {
        // Compares the drawable resource the icon was created from, not the pixels.
        return shadowOf(((ImageView) screen.findViewById(R.id.volumeIcon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void inSharedModeTheSliderSetsTheAlarmStreamAndFollowsTheVolumeKeys() {
        audio().setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        AlarmAddActivity add = Robolectric.buildActivity(AlarmAddActivity.class).setup().get();
        SeekBar bar = add.findViewById(R.id.volumeBar);
        // In shared mode the slider's max is the stream max minus one, while progress equals the
        // stream volume directly. With a stream max of 7, the slider runs 0 to 6 and a volume of 5
        // shows as 5.
        assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_ALARM) - 1, bar.getMax());
        assertEquals(5, bar.getProgress());

        int moved = stepUp(bar);
        // The step is written straight to STREAM_ALARM, so the stream equals the slider's new
        // progress.
        assertEquals(moved, audio().getStreamVolume(AudioManager.STREAM_ALARM));

        pressHardwareVolume(0);
        assertEquals(0, bar.getProgress());
        // Volume 0 from the keys moves the slider to 0 and switches the icon to the volume-off
        // drawable.
        assertEquals(R.drawable.ic_volume_off_black_48dp, icon(add));
    }

    @Test
    public void inPerAlarmModeTheSliderSetsOnlyTheAlarmsOwnVolume() throws Exception {
        // commit writes synchronously, so the screen built next already reads per-alarm mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(Constants.PREFERENCES_KEY_VOLUME_EACH, true).commit();
        audio().setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        AlarmItem item = storeAlarm("Own volume", 6, 0);
        Intent open = new Intent(app, AlarmEditActivity.class).putExtra(Constants.INTENT_EXTRAS_ALARM_ID, item.getId());
        AlarmEditActivity edit = Robolectric.buildActivity(AlarmEditActivity.class, open).setup().get();
        SeekBar bar = edit.findViewById(R.id.volumeBar);
        // Here the max is the full stream max, not the stream max minus one as in shared mode.
        assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_ALARM), bar.getMax());
        // The slider starts at the alarm's own volume (3, set by storeAlarm), not at the stream's
        // 5.
        assertEquals(item.getVolume(), bar.getProgress());
        assertEquals(R.drawable.ic_volume_up_black_48dp, icon(edit));

        int moved = stepUp(bar);
        // The step leaves the alarm stream at 5.
        assertEquals(5, audio().getStreamVolume(AudioManager.STREAM_ALARM));
        pressHardwareVolume(9);
        // A hardware volume change leaves the slider where the step put it.
        assertEquals(moved, bar.getProgress());

        edit.findViewById(R.id.user_pref_save_btn).performClick();
        // Save stores the slider's value as the alarm's own volume.
        assertEquals(moved, manager().getAlarmItem(item.getId()).getVolume());
    }

    @Test
    public void aPickedRingtoneIsCheckedAndAnUnreadableOneAsksForStoragePermission() {
        AlarmAddActivity add = Robolectric.buildActivity(AlarmAddActivity.class).setup().get();
        add.findViewById(R.id.sound).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(add).getNextStartedActivityForResult();
        // Tapping the sound field opens the system ringtone picker and waits for its result.
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());

        Uri readable = Uri.parse("file:///sdcard/Ringtones/Birds.ogg");
        // Registering media info makes ShadowMediaPlayer open this file as a 1000 ms track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(add, readable), new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(add).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, readable));
        // The field shows only the file name, not the whole URI.
        assertEquals("Birds.ogg", text(add, R.id.sound));

        Uri unreadable = Uri.parse("file:///sdcard/Ringtones/Locked.ogg");
        // The registered IOException makes opening this file fail.
        ShadowMediaPlayer.addException(DataSource.toDataSource(add, unreadable), new IOException("no access"));
        shadowOf(add).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, unreadable));
        // A failed pick keeps the earlier choice and raises a dialog. Its positive button leads on
        // to the permission request.
        assertEquals("Birds.ogg", text(add, R.id.sound));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(add).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Granted, the file can be read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Clears the registered exception, so that this file can then be registered as readable.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(add, unreadable), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Robolectric records the permission request but does not answer it, so the grant is
        // delivered by calling onRequestPermissionsResult directly.
        add.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // After the grant, the pending file is tried again and accepted.
        assertEquals("Locked.ogg", text(add, R.id.sound));
        add.findViewById(R.id.user_pref_save_btn).performClick();
        // The stored alarm keeps the full URI string; get(0) works because the add screen stored
        // the only alarm.
        assertEquals(unreadable.toString(), manager().getAlarmItemList().get(0).getRingtoneUriString());
    }
}
