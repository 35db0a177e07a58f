/*
 * Checks that alarms survive a fresh start through the manager's stored list, and that a malformed
 * entry in that list does not lose the others. It also checks that AlarmLogManager's log is shown
 * by the viewer, handed to a mail app and capped at fifty lines. startFresh drops the singletons,
 * so the next manager() or getInstance call reads storage anew.
 */
package com.welmero.simplealarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Alarms kept across starts, and the alarm log with its viewer.
 */
public class AlarmStorageAndLogTest extends AlarmTestBase {

    @Test
    public void storedAlarmsAreReadBackByTheNextStart() throws Exception {
        // Days 1 and 5 are Monday and Friday.
        AlarmItem weekly = storeAlarm("Weekly", 6, 30, 1, 5);
        AlarmItem off = storeAlarm("Off", 21, 5);
        manager().setAlarmEnabled(off.getId(), false);
        // Saved without a ringtone, it keeps its volume.
        off.setRingtoneUriString(null);
        // The update saves the null ringtone; the alarm's volume is checked after the reload.
        manager().updateAlarmItem(off);

        startFresh();
        List<AlarmItem> loaded = manager().getAlarmItemList();
        assertEquals(2, loaded.size());
        // Comparing the JSON text checks every stored field, and the order of the list, at once.
        assertEquals(weekly.toJsonObject().toString(), loaded.get(0).toJsonObject().toString());
        assertEquals(off.toJsonObject().toString(), loaded.get(1).toJsonObject().toString());

        // A malformed record between them costs neither alarm, at this start or the next.
        SharedPreferences store = app.getSharedPreferences("alarm_preference", Context.MODE_PRIVATE);
        // Puts a string element between two alarm objects in the stored array, turning [{…},{…}]
        // into [{…},"bad",{…}].
        store.edit().putString("alarm_list", store.getString("alarm_list", "").replace("},{", "},\"bad\",{")).commit();
        startFresh();
        // This start loads the list containing the bad entry. The next start checks that whatever
        // that load left in storage still yields both alarms.
        manager();
        startFresh();
        assertEquals(2, manager().getAlarmNum());
    }

    @Test
    public void theLogViewerShowsTheLogAndHandsItToAMailApp() throws Exception {
        AlarmItem item = storeAlarm("Logged", 6, 0);
        manager().removeAlarm(item.getId());
        AlarmLogViewerActivity viewer = Robolectric.buildActivity(AlarmLogViewerActivity.class).setup().get();
        String shown = text(viewer, R.id.logs_text);
        // Log lines are numbered from [0]; adding then removing the alarm gives two entries.
        assertTrue(shown.startsWith("[0] "));
        assertTrue(shown.contains("LABEL[Logged] set alarm to be fired at "));
        assertTrue(shown.contains("[1] "));
        assertTrue(shown.contains("LABEL[Logged] canceled."));

        // With no mail app the button does nothing.
        viewer.findViewById(R.id.mail).performClick();
        // No activity resolves the SENDTO intent, so nothing starts.
        assertNull(shadowOf(viewer).getNextStartedActivity());

        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(mailApp);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        // A DEFAULT-category mailto filter for ACTION_SENDTO makes the shadow package manager
        // resolve the mail intent to this activity.
        packages.addIntentFilterForActivity(mailApp, mailto);
        viewer.findViewById(R.id.mail).performClick();
        Intent mail = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The whole displayed log goes into the mail text.
        assertEquals(shown, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theLogKeepsTheLatestFiftyLines() {
        for (int i = 0; i < 60; i++) {
            AlarmLogManager.getInstance(app).addLog("line " + i);
        }
        // Reloading after a fresh start shows the cap holds in storage, not only in memory.
        startFresh();
        List<String> logs = AlarmLogManager.getInstance(app).getAllLogs();
        assertEquals(50, logs.size());
        assertTrue(logs.get(0).endsWith(": line 10"));
        assertTrue(logs.get(49).endsWith(": line 59"));
    }
}
