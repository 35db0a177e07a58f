/*
 * Shared string keys, ids and codes used across the app: intent extra names, edit result types,
 * activity result codes, the notification channel id, and preference file and key names.
 */
package com.welmero.simplealarm;

import android.graphics.Color;

public class Constants {
    public static final int COLOR_BLUE_DARK = Color.rgb(48, 63, 159);

    // About alarm edit action, used for edit and create alarm.
    public static final String ALARM_ACTION = "alarm_action";
    public static final String EDIT_ALARM_ACTION = "edit_alarm_action";

    // Used to differentiate Extras in intent.
    public static final String INTENT_EXTRAS_ALARM_ID = "alarm_id";
    public static final String INTENT_EXTRAS_ALARM_DATA = "alarm_data";
    public static final String INTENT_EXTRAS_ALARM_EDIT_RESULT_TYPE = "edit_result_type";

    /**
     * Distinct values 0 to 3, so each edit outcome can be told apart in an int extra.
     */
    public static final int ALARM_EDIT_TYPE_DELETE = 0;
    public static final int ALARM_EDIT_TYPE_CANCEL = 1;
    public static final int ALARM_EDIT_TYPE_ADD = 2;
    public static final int ALARM_EDIT_TYPE_EDIT = 3;

    // Result codes.
    public static final int RESULT_CODE_ALARM_EDIT_RESULT = 1234;
    public static final int RESULT_CODE_RINGTONE_PICKER_RESULT = 4321;

    // Invalid alarm id.
    public static final long ALARM_ID_INVALID = Long.MAX_VALUE;

    // Notification channel id.
    public static final String NOTIFICATION_CHANNEL_ID = "simple_alarm_channel";

    // Sharedprefernce keys.
    public static final String PREFERENCES_NAME = "alarm_preference";
    public static final String PREFERENCES_KEY_ALARMLIST = "alarm_list";
    public static final String PREFERENCES_KEY_SORT = "sort";
    /**
     * AlarmService reads this from the default preferences, defaulting to false; when true a
     * ten-minute timeout is scheduled.
     */
    public static final String PREFERENCES_KEY_TIMEOUT = "timeout_switch";
    /**
     * Read from the default preferences with a default of true.
     */
    public static final String PREFERENCES_KEY_VIBRATION = "vibration_switch";
    /**
     * Read from the default preferences with a default of false; when true, each alarm's volume
     * sets the alarm stream.
     */
    public static final String PREFERENCES_KEY_VOLUME_EACH = "volume_each_switch";
    public static final String PREFERENCES_KEY_SNOOZE = "snooze";
    public static final String PREFERENCES_KEY_EDIT_NUM = "edit_num";
    /**
     * Counter kept in the PREFERENCES_NAME file, not the default preferences; each timeout adds
     * one.
     */
    public static final String PREFERENCES_KEY_TIMEOUT_NUM = "timeout_num";
    public static final String PREFERENCES_KEY_FEEDBACK_LATER_NUM = "later_num";
    public static final String PREFERENCES_KEY_FEEDBACK_COMPLTED = "feedback_completed";
    public static final String PREFERENCES_KEY_ASKED_PERMISSIONS = "asked_permissions";
}
