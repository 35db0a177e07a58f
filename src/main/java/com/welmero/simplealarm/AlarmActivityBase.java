/*
 * Drives the screen for creating or editing one alarm. onCreate loads the alarm named by the
 * "alarm_id" extra from SimpleAlarmManager, or builds 7:00 defaults with a time-based id, then
 * wires each view to the m-fields that hold the pending edit. Every user change goes through
 * setDirty, which enables the save button and makes the back key ask before discarding. Save
 * copies the fields into an AlarmItem via packageUpdateResult, and delete removes the alarm via
 * packageDeleteResult; both set RESULT_OK with an "edit_result_type" extra before finish. Volume
 * is either a per-alarm value or the global alarm stream, chosen by the "volume_each_switch"
 * preference, and a registered VolumeObserver keeps the slider in step with outside stream
 * changes.
 */
package com.welmero.simplealarm;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shared screen for creating or editing one alarm. Subclasses supply the layout and the edit type;
 * ALARM_EDIT_TYPE_ADD adds a new alarm on save, and any other type updates the stored one.
 */
abstract public class AlarmActivityBase extends AppCompatActivity {

    private static final String TAG = AlarmActivityBase.class.toString();

    // Activity közti kommunikáció miatt kell (ld. onActivityResult):
    private static final int RESULT_CODE_PERMISSIONS_RESULT = 777;
    /**
     * Request code of a result handled in onActivityResult, where it reruns setupVolume; 777
     * instead comes back through onRequestPermissionsResult.
     */
    private static final int RESULT_CODE_PERMISSIONS_RESULT_MUTE = 778;

    /**
     * Alarm id, taken from the extras when editing and otherwise the current time in milliseconds;
     * cast to int, it is also the notification id that gets cancelled.
     */
    private long mId;
    private String mLabel;
    private int mHour;
    private int mMinute;
    /**
     * Nothing here changes this, so every save marks the alarm enabled.
     */
    private boolean mIsEnabled = true;
    /**
     * Selected weekdays indexed by day - 1, so day 1 is index 0; saved as the list of set indexes,
     * with button positions mapped onto it through the first day of the week.
     */
    private boolean[] mDayList = {false, false, false, false, false, false, false};
    private Uri mRingtoneUri;
    /**
     * Picked ringtone URI that failed the readability probe, held until the storage-permission
     * answer decides whether it becomes mRingtoneUri.
     */
    private Uri mQueuedRingtoneUri;
    /**
     * Unsaved-change flag; only setDirty writes it, and onKeyDown reads it to decide whether back
     * needs confirmation.
     */
    private boolean mIsDirty;
    private int mEditType;
    /**
     * Volume saved with the alarm: the slider level in per-alarm mode, otherwise the last
     * alarm-stream level seen by setupVolume or setVolume.
     */
    private int mVolume;
    private VolumeObserver mVolumeObserver;

    /**
     * The returned type selects add versus update in packageUpdateResult and is echoed back in the
     * result extras.
     */
    abstract protected int getEditType();

    /**
     * Layout inflated first in onCreate; it must contain every view looked up here, except the
     * delete button and the am/pm view, which may be missing.
     */
    abstract protected int getRootLayoutId();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getRootLayoutId());
        getWindow().setStatusBarColor(Constants.COLOR_BLUE_DARK);
        // Starts clean; the initial setText and setTime calls below don't go through setDirty.
        mIsDirty = false;
        mEditType = getEditType();

        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        final Activity activity = this;

        final SimpleAlarmManager alarmManager = SimpleAlarmManager.getInstance(this);
        AlarmItem item = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getLong yields 0 when the key is absent; if no stored alarm matches, item
            // stays null and the defaults below apply.
            mId = extras.getLong("alarm_id");
            item = alarmManager.getAlarmItem(mId);
        }

        if (item != null) {
            mLabel = item.getLabel();
            setTime(item.getHour(), item.getMinute());
            // Stored day values are mDayList indexes (day - 1), as written by packageUpdateResult.
            for (int i = 0; i < item.getDayList().size(); i++) {
                mDayList[item.getDayList().get(i)] = true;
            }
            mRingtoneUri = Utils.getRingtoneUri(item.getRingtoneUriString());
        } else {
            mId = (new Date()).getTime();
            mLabel = "";
            setTime(7, 0);
            mRingtoneUri = Utils.getValidRingtoneUri(this, null);
        }


        EditText labelEdt = (EditText) findViewById(R.id.label);

        if (null != mLabel) {
            labelEdt.setText(mLabel);
        }

        // The text was filled before this watcher is attached, so loading an existing label
        // doesn't mark the screen dirty.
        labelEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setDirty(true);
                mLabel = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        labelEdt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter only hides the keyboard and is consumed, so the edit text doesn't act on
                // it.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            InputMethodManager imm =
                                    (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        TextView timeDisplay = (TextView) findViewById(R.id.timeDisplay);

        int timeDisplayColor = Color.rgb(64, 64, 64);
        timeDisplay.setTextColor(timeDisplayColor);

        timeDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean is24format = Utils.is24Display(activity);

                // The dialog opens at the current mHour/mMinute; only a confirmed pick marks the
                // screen dirty and redraws the time.
                TimePickerDialog timePicker = new TimePickerDialog(activity,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                setDirty(true);
                                setTime(hourOfDay, minute);
                            }
                        },
                        mHour, mMinute, is24format);

                timePicker.show();
            }
        });


        int firstDayOfWeek = Utils.getFirstDayOfWeek();
        Log.d(TAG, "first day of week: " + firstDayOfWeek);
        for (int i = 0; i < mDayList.length; i++) {
            // Button i shows the weekday i places after the first day of the week, wrapping after
            // 7. Example: firstDayOfWeek 2 gives button0 day 2, button5 day 7 and button6 day
            // ((6+1)%7)+1 = 1; updateDay inverts this mapping.
            int day = ((i + firstDayOfWeek - 1) % 7) + 1;
            // Buttons are looked up by the names button0..button6, so the layout must define all
            // seven.
            int btnId = getResources().getIdentifier("button" + i, "id", getPackageName());
            Log.d(TAG, "index: " + i + " btn id: " + btnId);
            Button btn = ((Button) findViewById(btnId));
            btn.setText(Utils.getDayLabel(day));
            btn.setAllCaps(true);
            Log.d(TAG, "day: " + day);
            btn.setBackgroundResource(mDayList[day - 1] ? R.drawable.day_background_selected : R.drawable.day_background);
            btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setDirty(true);
                            toggleDay(v, day);
                        }
                    }
            );
        }

        TextView soundBtn = (TextView) findViewById(R.id.sound);
        // The label stays empty when there is no URI or RingtoneManager returns no ringtone.
        String ringtoneTitle = "";
        if (mRingtoneUri != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(this.getApplicationContext(), mRingtoneUri);
            if (ringtone != null) {
                ringtoneTitle = ringtone.getTitle(this);
            }
            Log.d(TAG, "ringtone: url[" + mRingtoneUri + "] title[" + ringtoneTitle + "]");
        }

        soundBtn.setText(ringtoneTitle);

        soundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.ringtone_picker_title));
                // Silent is hidden, so a successful pick always carries a ringtone URI. The request
                // code is matched in onActivityResult.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);

                // Preselects the current sound in the picker.
                if (mRingtoneUri != null) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, mRingtoneUri);
                }

                startActivityForResult(intent, Constants.RESULT_CODE_RINGTONE_PICKER_RESULT);
            }
        });

        Button cancelBtn = (Button) findViewById(R.id.user_pref_cancel_btn);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves without asking, even with unsaved changes.
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

        Button deleteBtn = (Button) findViewById(R.id.user_pref_delete_btn);

        // The delete button exists only in some layouts, so its absence is allowed.
        if (deleteBtn != null) {
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.alarm_edit_delete_comfirm_msg)
                            .setPositiveButton(R.string.alarm_edit_delete_btn, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The result is set before finish so the caller receives it.
                                    packageDeleteResult();

                                    finish();
                                }
                            })
                            .setNegativeButton(getString(R.string.alarm_edit_cancel_btn), null)
                            .show();
                }
            });
        }

        Button saveBtn = (Button) findViewById(R.id.user_pref_save_btn);

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the alarm and sets the result; finish must come after so the result is
                // delivered.
                packageUpdateResult();

                finish();
            }
        });

        // Seeds the slider, icon and mVolume before the listener below is attached.
        setupVolume();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The slider listener keeps this value for the activity's lifetime, while setupVolume and
        // updateVolume reread the preference on each call.
        final boolean isVolumeEach = prefs.getBoolean("volume_each_switch", false);

        SeekBar volumeBar = (SeekBar) findViewById(R.id.volumeBar);

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set from code (setupVolume, setVolume) is ignored, so observer updates
                // neither write back to the stream nor mark the screen dirty.
                if (!fromUser) return;
                doOnProgressChanged(progress, isVolumeEach);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Registered here and unregistered in onDestroy; the pair must stay matched, since
        // unregistering a receiver that isn't registered throws.
        mVolumeObserver = new VolumeObserver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(mVolumeObserver, filter);

    }

    /**
     * Sizes and positions the slider and icon from either the stored per-alarm volume or the live
     * alarm stream, and sets mVolume to match. In global mode the bar's maximum is one below the
     * stream maximum, e.g. a stream max of 7 gives a bar range 0..6. An alarm with no stored item
     * always starts from the stream level.
     */
    private void setupVolume() {
        SimpleAlarmManager alarmManager = SimpleAlarmManager.getInstance(this);
        AlarmItem item = alarmManager.getAlarmItem(mId);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean isVolumeEach = prefs.getBoolean("volume_each_switch", false);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxAlarmVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        if (!isVolumeEach) {
            maxAlarmVolume -= 1;
        }

        int currentVolume = (isVolumeEach && (item != null))
                ? item.getVolume()
                : audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        mVolume = currentVolume;

        SeekBar volumeBar = (SeekBar) findViewById(R.id.volumeBar);
        volumeBar.setMax(maxAlarmVolume);
        volumeBar.setProgress(currentVolume);

        ImageView volumeIcon = (ImageView) findViewById(R.id.volumeIcon);
        volumeIcon.setImageResource(
                (currentVolume == 0)
                        ? R.drawable.ic_volume_off_black_48dp
                        : R.drawable.ic_volume_up_black_48dp
        );

    }

    /**
     * Per-alarm mode only moves the icon and mVolume; global mode writes the alarm stream directly
     * and leaves mVolume alone. At 0 the stream is set to 0 and then muted; any other level is
     * unmuted first, then set. Either way the screen becomes dirty.
     */
    private void doOnProgressChanged(int newVolume, boolean isVolumeEach) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (isVolumeEach) {
            setVolume(newVolume);
        } else {
            if (newVolume == 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, newVolume, 0);
                audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
            } else {
                audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, newVolume, 0);
            }
        }

        setDirty(true);

    }

    /**
     * Called by VolumeObserver with the current alarm-stream level; ignored in per-alarm mode, so
     * outside volume changes don't overwrite the alarm's own volume.
     */
    public void updateVolume(int newVolume) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean isVolumeEach = prefs.getBoolean("volume_each_switch", false);

        if (isVolumeEach) return;

        setVolume(newVolume);

    }

    /**
     * setProgress is skipped when the bar already shows the level; a change made here reaches the
     * listener with fromUser false and is ignored there.
     */
    private void setVolume(int newVolume) {
        SeekBar volumeBar = (SeekBar) findViewById(R.id.volumeBar);
        if (volumeBar.getProgress() != newVolume) {
            volumeBar.setProgress(newVolume);
        }
        ImageView volumeIcon = (ImageView) findViewById(R.id.volumeIcon);

        volumeIcon.setImageResource(
                (newVolume == 0)
                        ? R.drawable.ic_volume_off_black_48dp
                        : R.drawable.ic_volume_up_black_48dp
        );

        mVolume = newVolume;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mVolumeObserver);
    }

    /**
     * day is 1-based; flips its flag and redraws only that day's button.
     */
    private void toggleDay(View view, int day) {
        int index = day - 1;
        mDayList[index] = !mDayList[index];
        updateDay(day);
        Log.d(TAG, "day[" + index + "]: " + mDayList[index]);
    }

    private void updateDay(int day) {
        // Inverse of the mapping in onCreate: with firstDayOfWeek 2, day 1 gives (1+7-2)%7 = 6,
        // i.e. button6. Adding 7 keeps the dividend positive.
        int index = (day + 7 - Utils.getFirstDayOfWeek()) % 7;
        ((Button) findViewById(getResources().getIdentifier("button" + index, "id", getPackageName())))
                .setBackgroundResource(mDayList[day - 1] ? R.drawable.day_background_selected : R.drawable.day_background);
    }

    /**
     * Stores the time and redraws it. If the layout has an am/pm view, it gets the marker text and
     * is hidden in 24-hour display; otherwise forcePost is passed as true to
     * Utils.getTimeStrToDisplay.
     */
    private void setTime(int hour, int minute) {
        mHour = hour;
        mMinute = minute;

        boolean is24format = Utils.is24Display(this);

        boolean forcePost = false;

        TextView ampmDisplay = (TextView) findViewById(R.id.ampm);

        if (ampmDisplay != null) {
            int strId = Utils.getAmPmStrId(mHour);
            ampmDisplay.setText(getString(strId));
            ampmDisplay.setVisibility(is24format ? View.GONE : View.VISIBLE);
        } else {
            forcePost = true;
        }

        String timeToDisplay = Utils.getTimeStrToDisplay(mHour, mMinute, is24format, forcePost);
        ((TextView) findViewById(R.id.timeDisplay)).setText(timeToDisplay);
    }

    /**
     * Deletes the stored alarm, cancels its notification and reports ALARM_EDIT_TYPE_DELETE; the
     * caller finishes afterwards.
     */
    private void packageDeleteResult() {
        SimpleAlarmManager alarmManager = SimpleAlarmManager.getInstance(this);
        alarmManager.removeAlarm(mId);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The int cast keeps the low 32 bits of mId as the notification id.
        notificationManager.cancel((int) mId);

        Intent intent = new Intent();
        Bundle extras = new Bundle();
        // Saves return the edit type instead.
        extras.putInt("edit_result_type", Constants.ALARM_EDIT_TYPE_DELETE);
        intent.putExtras(extras);

        setResult(RESULT_OK, intent);
    }

    /**
     * Fills the stored item, or a new one when none matches mId, from the screen fields, and adds
     * or updates it in SimpleAlarmManager. A missing ringtone is saved as null and reported with a
     * toast. The result carries mEditType as edit_result_type.
     */
    private void packageUpdateResult() {
        SimpleAlarmManager alarmManager = SimpleAlarmManager.getInstance(this);
        AlarmItem item = alarmManager.getAlarmItem(mId);
        if (item == null) {
            item = new AlarmItem();
        }
        item.setLabel(mLabel);
        item.setHour(mHour);
        item.setMinute(mMinute);
        item.setEnabled(mIsEnabled);
        if (mRingtoneUri == null) {
            Toast.makeText(this, getString(R.string.get_ringtone_failure), Toast.LENGTH_SHORT).show();
            item.setRingtoneUriString(null);
        } else {
            item.setRingtoneUriString(mRingtoneUri.toString());
        }

        // Days are stored as the indexes of set flags in ascending order; e.g. flags for days 1
        // and 5 give [0, 4].
        List<Integer> dayList = new ArrayList<>();
        for (int i = 0; i < mDayList.length; i++) {
            if (mDayList[i]) {
                dayList.add(i);
            }
        }
        item.setDayList(dayList);

        item.setVolume(mVolume);

        int resultType = getEditType();
        // Every type but the add screen's updates the stored alarm and clears its notification.
        if (resultType == Constants.ALARM_EDIT_TYPE_ADD) {
            alarmManager.addAlarmItem(item);
        } else {
            alarmManager.updateAlarmItem(item);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel((int) mId);
        }

        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putInt("edit_result_type", mEditType);
        intent.putExtras(extras);

        setResult(RESULT_OK, intent);
    }

    /**
     * The save button's enabled state always follows the flag.
     */
    protected void setDirty(boolean isDirty) {
        mIsDirty = isDirty;
        Button saveBtn = (Button) findViewById(R.id.user_pref_save_btn);
        saveBtn.setEnabled(isDirty);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with unsaved changes opens a discard prompt and consumes the key; without changes,
        // normal back handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mIsDirty) {

            new AlertDialog.Builder(this)
                    .setMessage(R.string.alarm_discard_changes_comfirm_msg)
                    .setPositiveButton(R.string.alarm_discard_changes_discard_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.alarm_discard_changes_cancel_btn), new DialogInterface.OnClickListener() {
                        // Keep editing: the dialog only closes.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rechecks the permission itself rather than reading grantResults. If granted, the queued pick
     * becomes the ringtone and the screen is marked dirty; otherwise a default sound from
     * Utils.getValidRingtoneUri replaces the current one without marking dirty. Either way the
     * queue is cleared and the sound label redrawn.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RESULT_CODE_PERMISSIONS_RESULT:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    String ringtoneTitle = "";
                    mRingtoneUri = mQueuedRingtoneUri;
                    mQueuedRingtoneUri = null;
                    if (mRingtoneUri != null) {
                        Ringtone ringtone = RingtoneManager.getRingtone(this.getApplicationContext(), mRingtoneUri);
                        if (ringtone != null) {
                            ringtoneTitle = ringtone.getTitle(this.getApplicationContext());
                        }
                    }
                    ((TextView) findViewById(R.id.sound)).setText(ringtoneTitle);
                    setDirty(true);
                } else {
                    String ringtoneTitle = "";
                    // Ha a permission kérés nem sikerült, akkor "default" ringtone kiválasztása
                    mRingtoneUri = Utils.getValidRingtoneUri(this, null);
                    mQueuedRingtoneUri = null;
                    if (mRingtoneUri != null) {
                        Ringtone ringtone = RingtoneManager.getRingtone(this.getApplicationContext(), mRingtoneUri);
                        if (ringtone != null) {
                            ringtoneTitle = ringtone.getTitle(this);
                        }
                    }
                    ((TextView) findViewById(R.id.sound)).setText(ringtoneTitle);
                }
                break;
            default:
                break;
        }
    }

    /**
     * For the ringtone picker, the picked URI is probed by setting it as a MediaPlayer data
     * source, and it is applied and marks the screen dirty only if that succeeds. If the probe
     * throws and storage permission is missing, the URI stays queued and a non-cancelable dialog
     * requests the permission, which continues in onRequestPermissionsResult. A null intent or URI
     * changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case Constants.RESULT_CODE_RINGTONE_PICKER_RESULT:
                if (intent != null) {
                    mQueuedRingtoneUri = (Uri) intent.getExtras().get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    if (mQueuedRingtoneUri != null) {
                        // The player only probes the URI and is released in finally on every path,
                        // including the break inside the catch.
                        MediaPlayer player = new MediaPlayer();
                        try {
                            player.reset();
                            player.setDataSource(this, mQueuedRingtoneUri);
                            mRingtoneUri = mQueuedRingtoneUri;
                            mQueuedRingtoneUri = null;
                            String ringtoneTitle = "";
                            Ringtone ringtone = RingtoneManager.getRingtone(this.getApplicationContext(), mRingtoneUri);
                            if (ringtone != null) {
                                ringtoneTitle = ringtone.getTitle(this.getApplicationContext());
                            }
                            ((TextView) findViewById(R.id.sound)).setText(ringtoneTitle);
                            setDirty(true);
                            Log.d(TAG, "ringtone: url[" + mRingtoneUri + "] title[" + ringtoneTitle + "]");
                        } catch (IOException | SecurityException e) {
                            // The picked ringtone is not readable: ask for storage permission if it is missing
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                                final AlarmActivityBase self = this;
                                new AlertDialog.Builder(this)
                                        .setMessage(getString(R.string.ask_permission))
                                        .setPositiveButton(getString(R.string.inform_alarm_btn), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ActivityCompat.requestPermissions(self,
                                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                                        RESULT_CODE_PERMISSIONS_RESULT);
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                            }
                            break;
                        } finally {
                            player.release();
                        }

                    }
                }
                break;
            case RESULT_CODE_PERMISSIONS_RESULT_MUTE:
                Log.d(TAG, "granted access to do not disturb.");
                // Rebuilds the slider from the current mode and volume.
                setupVolume();
                break;
            default:
                break;
        }
    }

    /**
     * Receives the system volume broadcast and forwards the current alarm-stream level to the
     * activity; as an inner class it uses the enclosing activity's getSystemService.
     */
    public class VolumeObserver extends BroadcastReceiver {

        private AlarmActivityBase activity;

        public VolumeObserver(AlarmActivityBase inActivity) {
            super();

            activity = inActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

            activity.updateVolume(currentVolume);
        }
    }

}
