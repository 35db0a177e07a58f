/*
 * Opens the settings screen from the list's menu, picks entries in the sort and snooze list
 * settings, then returns and checks that the list order and a snooze use the new choices.
 */
package com.welmero.simplealarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings screen, opened from the list's menu; its choices take effect in the list and when
 * snoozing.
 */
public class SettingsActivityTest extends AlarmTestBase {

    /** Taps the list setting with this key and picks the entry at this index. */
    private static void choose(SettingsActivity settings, String key, int index) {
        // Finds the preference row whose key matches, clicks it to open its choice dialog, then
        // clicks the entry at index; idle() between steps lets each dialog appear before it is
        // read. Rows are matched through getChildAt, so the setting must be among the laid-out
        // rows.
        idle();
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        idle();
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        entries.performItemClick(entries.getChildAt(index), index, entries.getItemIdAtPosition(index));
        idle();
    }

    @Test
    public void theSortAndSnoozeSettingsTakeEffect() throws Exception {
        storeAlarm("Late", 9, 0);
        AlarmItem early = storeAlarm("Early", 7, 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        ListView alarms = main.get().findViewById(R.id.alarm_list);
        // Before any setting changes, the alarm stored first is shown first.
        assertEquals("Late", text(alarms.getChildAt(0), R.id.label));

        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        // The test expects sort entry 1 to list alarms by earliest time and snooze entry 3 to
        // snooze for 15 minutes.
        choose(settings, Constants.PREFERENCES_KEY_SORT, 1);
        choose(settings, Constants.PREFERENCES_KEY_SNOOZE, 3);
        settings.finish();
        main.resume();
        idle();
        assertEquals("Early", text(alarms.getChildAt(0), R.id.label));
        assertEquals("Late", text(alarms.getChildAt(1), R.id.label));

        // Clock reads bracket the snooze call so the expected minute falls between before + 15 and
        // after + 15; whole minutes absorb the seconds, e.g. before 10:00:40 and after 10:00:41
        // both give 10:15.
        long before = System.currentTimeMillis();
        manager().snoozeAlarm(early.getId());
        long after = System.currentTimeMillis();
        long minute = registered(early.getId()).triggerAtTime / 60000;
        assertTrue(minute >= (before + 15 * 60000) / 60000 && minute <= (after + 15 * 60000) / 60000);
    }
}
