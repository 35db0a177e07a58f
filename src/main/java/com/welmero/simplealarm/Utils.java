/*
 * Static helpers for day-of-week labels, time strings, the system 24-hour setting, ringtone lookup
 * and am/pm string ids. One static Calendar is shared by resetCalendar and getTimeStrToDisplay,
 * and resetCalendar fills the day labels that getDayLabel reads, so it must run first. Ringtone
 * helpers turn a stored URI string into a Uri or Ringtone, with a fallback chain for a playable
 * alarm sound.
 */
package com.welmero.simplealarm;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Locale;

public class Utils {
    private final static String TAG = Utils.class.toString();

    // static calendar and day labels.
    private static Calendar sCalendar = null;
    /**
     * -1 marks values not yet computed; getFirstDayOfWeek then calls resetCalendar.
     */
    private static int sFirstDayOfWeek = -1;
    /**
     * Index 0 holds Sunday's label, index 6 Saturday's.
     */
    private static String[] sDayLabelList = new String[7]; // 0 start values.

    /**
     * Rebuilds the calendar, first day of week and labels from the current default locale; labels
     * use the short day-name pattern "E".
     */
    public static void resetCalendar() {
        sCalendar = Calendar.getInstance();
        sFirstDayOfWeek = sCalendar.getFirstDayOfWeek();
        // Values below 1 are raised to 1, Calendar.SUNDAY.
        if (sFirstDayOfWeek < 1) {
            sFirstDayOfWeek = 1;
        }

        int day = 1;
        for (int i = 0; i < sDayLabelList.length; i++) {
            sCalendar.set(Calendar.DAY_OF_WEEK, day++);
            sDayLabelList[i] = DateFormat.format("E", sCalendar).toString();
        }
    }

    /**
     * Created lazily, so formatting works even if resetCalendar never ran.
     */
    private static Calendar getCalender() {
        if(sCalendar == null) {
            sCalendar = Calendar.getInstance();
        }
        return sCalendar;
    }

    public static int getFirstDayOfWeek() {
        if(sFirstDayOfWeek == -1) resetCalendar();
        return sFirstDayOfWeek;
    }

    /**
     * Takes a Calendar DAY_OF_WEEK value, 1 to 7; entries stay null until resetCalendar has run.
     */
    public static String getDayLabel(int day_of_week) { return sDayLabelList[day_of_week - 1]; }

    /**
     * With showAmPm, a locale pattern is used, with AM/PM letters stripped from the 24-hour one;
     * otherwise 24-hour gives "07:05" and 12-hour gives hour % 12 unpadded, e.g. 13:05 as "1:05"
     * and 12:00 as "0:00".
     */
    public static String getTimeStrToDisplay(int hour, int minute, boolean is24Display, boolean showAmPm) {
        if (showAmPm) {
            String format = is24Display
                    ? DateFormat.getBestDateTimePattern(Locale.getDefault(), "HH mm").replaceAll("A", "").replaceAll("a", "")
                    : DateFormat.getBestDateTimePattern(Locale.getDefault(), "K mm");
            Calendar cal = getCalender();
            // A fixed date is set, so only hour and minute affect the output.
            cal.set(2000, 1, 1, hour, minute);
            return DateFormat.format(format, cal).toString();
        } else {
            if (is24Display) {
                return String.format("%02d", hour) + ":" + String.format("%02d", minute);
            } else {
                return hour % 12 + ":" + String.format("%02d", minute);
            }
        }
    }

    public static boolean is24Display(Context context) {
        String date_format = Settings.System.getString(context.getContentResolver(),
                Settings.System.TIME_12_24);
        // An unset system value counts as 24-hour.
        return (date_format != null) ? date_format.equals("24") : true;
    }

    /**
     * Null or empty input gives null instead of a parsed Uri.
     */
    public static Uri getRingtoneUri(String ringtoneUriStr) {
        if (ringtoneUriStr != null && !ringtoneUriStr.equals("")) {
            return Uri.parse(ringtoneUriStr);
        } else {
            return null;
        }
    }

    public static Ringtone getRingtone(Context context, String ringtoneUriStr) {
        Uri ringtoneUri = getRingtoneUri(ringtoneUriStr);
        if (ringtoneUri != null) {
            return RingtoneManager.getRingtone(context, ringtoneUri);
        } else {
            return null;
        }
    }

    /**
     * Tries the given URI, else the current default alarm sound; then the default alarm URI, then
     * the current default again, then the first valid ringtone. A SQLite or security error returns
     * whatever URI was reached, possibly null.
     */
    public static Uri getValidRingtoneUri(Context context, String ringtoneUriStr) {
        Uri ringtoneUri = null;
        Ringtone ringtone = null;
        try {
            if (ringtoneUriStr != null && !ringtoneUriStr.equals("")) {
                ringtoneUri = Uri.parse(ringtoneUriStr);
                ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
            } else {
                ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context,
                        RingtoneManager.TYPE_ALARM);
                ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
            }
            if (ringtone == null) {
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
            }
            if (ringtone == null) {
                ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context,
                        RingtoneManager.TYPE_ALARM);
                ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
            }
            if (ringtone == null) {
                ringtoneUri = RingtoneManager.getValidRingtoneUri(context);
            }
        } catch (SQLiteException sqle) {
            sqle.printStackTrace();
        } catch (SecurityException se) {
            se.printStackTrace();
        }
        return ringtoneUri;
    }

    public static int getAmPmStrId(int hourOfDay) {
        int amPmResId;
        // Hours 12 to 23 map to pm, 0 to 11 to am.
        if (hourOfDay >= 12) {
            amPmResId = R.string.pm;
        } else {
            amPmResId = R.string.am;
        }
        return amPmResId;
    }
}
