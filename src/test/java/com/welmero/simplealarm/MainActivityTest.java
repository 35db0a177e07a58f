/*
 * Drives the launcher list through Robolectric as a user would: tapping the add button or a row,
 * then opening whatever screen the list asked to start from its recorded intent, filling the form,
 * saving and coming back. The helpers keep a fixed order: openStarted pauses the list before
 * building the child screen, and backToList checks the child is finishing before resuming the
 * list. Each test then checks the visible rows as well as what the manager stored and the trigger
 * time registered for the alarm.
 */
package com.welmero.simplealarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launcher screen as a user meets it: the list, and the add and edit screens it opens.
 */
public class MainActivityTest extends AlarmTestBase {

    /**
     * Controller for the list screen, set by startMain; every helper below reads it, so tests
     * store their alarms first and call startMain before touching any row.
     */
    private ActivityController<MainActivity> main;

    private void startMain() {
        // setup() takes the activity through create, start and resume, so the list is shown and
        // laid out.
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private ListView list() {
        // Every row lookup passes through here, so idle() runs before each read of the list.
        idle();
        return main.get().findViewById(R.id.alarm_list);
    }

    private View row(int index) {
        // getChildAt only covers laid-out child views, so index is a position among the rows
        // currently shown.
        return list().getChildAt(index);
    }

    private static int background(View parent, int id) {
        // Compares the resource id the background was inflated from rather than the drawable
        // itself, so a selected day yields R.drawable.day_background_selected.
        return shadowOf(parent.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** Opens the screen that the list started, as the system would. */
    private <T extends AlarmActivityBase> T openStarted(Class<T> screen) {
        // Takes the next intent the list started for a result; the assertion fails the test if the
        // list opened a different screen.
        Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The list is paused before the child is built with that same intent, as it would be when
        // covered, so the child sees the extras the list put there.
        main.pause();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private AlarmEditActivity openRow(int index) {
        row(index).performClick();
        return openStarted(AlarmEditActivity.class);
    }

    /** The screen has closed: the list is shown again. */
    private void backToList(Activity screen) {
        // The child only marks itself finishing; the list must be resumed by hand to come back on
        // screen.
        assertTrue(screen.isFinishing());
        main.resume();
    }

    private static void typeLabel(Activity screen, String label) {
        ((EditText) screen.findViewById(R.id.label)).setText(label);
    }

    private static void pickTime(Activity screen, int hour, int minute) {
        screen.findViewById(R.id.timeDisplay).performClick();
        // The latest dialog must be the picker opened by the tap above; otherwise this cast fails.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // Confirming with the positive button is what hands the chosen time back to the screen;
        // updateTime alone only moves the picker.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void addedAlarmsAreListedAndRegisteredAtTheirNextTime() {
        startMain();
        main.get().findViewById(R.id.add_alarm).performClick();
        AlarmAddActivity add = openStarted(AlarmAddActivity.class);
        assertTrue(add.findViewById(R.id.user_pref_save_btn).isEnabled());
        // The fields and buttons show inside the window, not pushed out by the ad.
        assertTrue(add.findViewById(R.id.label).getGlobalVisibleRect(new Rect()));
        assertTrue(add.findViewById(R.id.user_pref_save_btn).getGlobalVisibleRect(new Rect()));
        typeLabel(add, "Work");
        pickTime(add, 6, 30);
        // With Sunday first, button1 is Monday and button3 Wednesday.
        add.findViewById(R.id.button1).performClick();
        add.findViewById(R.id.button3).performClick();
        // button1 is searched from the add screen's window decor, since the add screen is not part
        // of the list.
        assertEquals(R.drawable.day_background_selected, background(add.getWindow().getDecorView(), R.id.button1));
        add.findViewById(R.id.user_pref_save_btn).performClick();
        backToList(add);

        // A second alarm with no label and no days picked, which the checks below expect to be a
        // one-shot alarm.
        main.get().findViewById(R.id.add_alarm).performClick();
        add = openStarted(AlarmAddActivity.class);
        pickTime(add, 22, 15);
        add.findViewById(R.id.user_pref_save_btn).performClick();
        backToList(add);

        assertEquals(2, list().getCount());
        View work = row(0);
        assertEquals("06:30", text(work, R.id.time));
        assertEquals("Work", text(work, R.id.label));
        assertEquals("Mon", text(work, R.id.button1));
        assertEquals(R.drawable.day_background_selected, background(work, R.id.button1));
        assertEquals(R.drawable.day_background_selected, background(work, R.id.button3));
        assertEquals(R.drawable.day_background, background(work, R.id.button2));
        assertTrue(((Switch) work.findViewById(R.id.is_enabled)).isChecked());
        View oneShot = row(1);
        assertEquals("22:15", text(oneShot, R.id.time));
        assertEquals("", text(oneShot, R.id.label));

        AlarmItem workItem = manager().getAlarmItemList().get(0);
        AlarmItem oneShotItem = manager().getAlarmItemList().get(1);
        assertEquals(2, workItem.getDayList().size());
        assertTrue(oneShotItem.getDayList().isEmpty());
        // Trigger times are compared in whole seconds; days 1 and 3 match the Monday and Wednesday
        // buttons tapped above.
        assertEquals(nextFireSeconds(6, 30, 1, 3), registered(workItem.getId()).triggerAtTime / 1000);
        assertEquals(nextFireSeconds(22, 15), registered(oneShotItem.getId()).triggerAtTime / 1000);
    }

    @Test
    public void editsAnAlarmFromItsRowOrFromTheAlarmClockInfo() throws Exception {
        AlarmItem item = storeAlarm("Gym", 7, 0);
        startMain();
        AlarmEditActivity edit = openRow(0);
        assertEquals("Gym", text(edit, R.id.label));
        typeLabel(edit, "Swim");
        pickTime(edit, 8, 45);
        edit.findViewById(R.id.user_pref_save_btn).performClick();
        backToList(edit);

        assertEquals("Swim", text(row(0), R.id.label));
        assertEquals("08:45", text(row(0), R.id.time));
        assertEquals(nextFireSeconds(8, 45), registered(item.getId()).triggerAtTime / 1000);

        // Takes the intent saved in the alarm clock info's show intent and delivers it to the list
        // as a new intent, as the system would when that info is tapped.
        Intent info = shadowOf(registered(item.getId()).getAlarmClockInfo().getShowIntent()).getSavedIntent();
        main.newIntent(info);
        assertEquals("Swim", text(openStarted(AlarmEditActivity.class), R.id.label));
    }

    @Test
    public void deletesAnAlarmAfterConfirming() throws Exception {
        AlarmItem keep = storeAlarm("Keep", 6, 0);
        AlarmItem gone = storeAlarm("Gone", 9, 0);
        startMain();
        AlarmEditActivity edit = openRow(1);
        edit.findViewById(R.id.user_pref_delete_btn).performClick();
        // Tapping delete only asks for confirmation; the alarm stays stored until the positive
        // answer.
        assertNotNull(manager().getAlarmItem(gone.getId()));
        answer(DialogInterface.BUTTON_POSITIVE);
        backToList(edit);

        assertEquals(1, list().getCount());
        assertEquals("Keep", text(row(0), R.id.label));
        assertNull(manager().getAlarmItem(gone.getId()));
        assertNull(registered(gone.getId()));
        assertNotNull(registered(keep.getId()));
    }

    @Test
    public void leavesWithoutSavingByCancelOrBack() throws Exception {
        AlarmItem item = storeAlarm("Nap", 13, 0);
        startMain();
        AlarmEditActivity edit = openRow(0);
        View save = edit.findViewById(R.id.user_pref_save_btn);
        // Save starts disabled and is enabled only once a field changes.
        assertFalse(save.isEnabled());
        typeLabel(edit, "Changed");
        assertTrue(save.isEnabled());
        edit.findViewById(R.id.user_pref_cancel_btn).performClick();
        backToList(edit);
        assertEquals("Nap", text(row(0), R.id.label));

        edit = openRow(0);
        typeLabel(edit, "Changed");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back returns true here because there is an unsaved change; the negative answer keeps the
        // screen open, and the second back with the positive answer leaves, dropping the change.
        assertTrue(edit.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(edit.isFinishing());
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        answer(DialogInterface.BUTTON_POSITIVE);
        backToList(edit);
        assertEquals("Nap", text(row(0), R.id.label));
        assertEquals("Nap", manager().getAlarmItem(item.getId()).getLabel());
    }

    @Test
    public void switchesAnAlarmOffAndOnFromItsRow() throws Exception {
        AlarmItem item = storeAlarm("Run", 5, 45);
        startMain();
        // Clicking the row's switch turns the alarm off and removes its registration; clicking it
        // again registers the next 05:45.
        row(0).findViewById(R.id.is_enabled).performClick();
        assertFalse(manager().getAlarmItem(item.getId()).isEnabled());
        assertNull(registered(item.getId()));

        row(0).findViewById(R.id.is_enabled).performClick();
        assertEquals(nextFireSeconds(5, 45), registered(item.getId()).triggerAtTime / 1000);

        // A one-shot alarm stopped after ringing shows off in the list too.
        manager().stopAlarm(item.getId());
        assertFalse(((Switch) row(0).findViewById(R.id.is_enabled)).isChecked());
    }
}
