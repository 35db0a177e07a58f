/*
 * Keeps the app's alarms in memory, stores them as JSON in a private preferences file, and keeps
 * the system alarm-clock schedule in step with each item's time and enabled state. A single
 * instance is built from a context, and its constructor loads the saved alarms through
 * addAlarmItem, which schedules each enabled one. Remove, update and enable changes first cancel
 * the item's broadcast, then schedule it again if it is enabled, then rewrite the whole stored
 * list and send an analytics event. Snooze and stop act on a firing alarm, and both tell the stop
 * listener first. Each alarm's pending intents are keyed by its id, so later calls with the same
 * id reach the same scheduled broadcast.
 */
package com.welmero.simplealarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleAlarmManager {
    private final static String TAG = SimpleAlarmManager.class.toString();

    /**
     * Holds the application context rather than the caller's, so the long-lived instance does not
     * keep an activity alive.
     */
    private Context mContext;
    private Tracker mTracker;
    /**
     * Created in loadAlarms; getAlarmItemList hands out this same list, so sorting or edits by
     * callers change what saveAlarms writes.
     */
    private List<AlarmItem> mAlarmItemList;
    /**
     * Compared by identity on register and unregister, so one listener object is stored at most
     * once.
     */
    private List<AlarmItemEnabledChangedListener> mAlarmItemEnabledChangedListenerList
            = new ArrayList<AlarmItemEnabledChangedListener>();
    /**
     * Only one stop listener at a time; null means snooze and stop notify nobody.
     */
    private AlarmStopListerner mAlarmStopListener = null;

    /**
     * ------------------------------------------------------------<br>
     * singleton.<br>
     * ------------------------------------------------------------
     */
    private static SimpleAlarmManager gInstance = null;

    private SimpleAlarmManager() {
    }

    private SimpleAlarmManager(Context context) {
        mContext = context.getApplicationContext();

        // google analytics
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        mTracker = analytics.newTracker(R.xml.global_tracker);

        // Must come after mContext and mTracker are set, because addAlarmItem uses both for every
        // loaded alarm.
        loadAlarms();
    }

    /**
     * The context is only read on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static synchronized SimpleAlarmManager getInstance(Context context) {
        if (gInstance == null) gInstance = new SimpleAlarmManager(context);
        return gInstance;
    }

    /**
     * Writes {"alarms":[...]} under key alarm_list; commit writes synchronously, so the data is
     * stored when this returns.
     */
    private void saveAlarms() {
        Log.d(TAG, "save data.");

        JSONObject jsonObj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for (AlarmItem item : mAlarmItemList) {
                jsonArray.put(item.toJsonObject());
            }
            jsonObj.put("alarms", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences
                = mContext.getSharedPreferences("alarm_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("alarm_list", jsonObj.toString());
        editor.commit();
    }

    private void loadAlarms() {
        mAlarmItemList = new ArrayList<AlarmItem>();

        SharedPreferences sharedPreferences
                = mContext.getSharedPreferences("alarm_preference", Context.MODE_PRIVATE);
        String dataStr = sharedPreferences.getString("alarm_list", "");

        // No stored data leaves an empty list.
        if (dataStr.equals("")) return;

        try {
            JSONObject jsonObj = new JSONObject(dataStr);

            // load alarm elements.
            JSONArray jsonArray = jsonObj.optJSONArray("alarms");

            if (jsonArray == null) return;

            JSONObject alarmElement = null;
            for (int i = 0; i < jsonArray.length(); i++) {
                // A malformed element is skipped, so the alarms after it still load and are saved.
                alarmElement = jsonArray.optJSONObject(i);
                if (alarmElement == null) continue;

                AlarmItem item = new AlarmItem(mContext, alarmElement);
                // Going through addAlarmItem means a repeated id in the stored data is dropped,
                // enabled alarms are scheduled, and the store is rewritten once per loaded item.
                addAlarmItem(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getAlarmNum() {
        return mAlarmItemList.size();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<AlarmItem> getAlarmItemList() { return mAlarmItemList; }

    /**
     * Sorts the shared list in place: the first value of pref_sort_list_values orders by id, any
     * other stored value orders by time of day.
     */
    public void sortAlarms() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String sortValue = sharedPref.getString("sort", "0");

        String[] sorts = mContext.getResources().getStringArray(R.array.pref_sort_list_values);

        if (sorts[0].equals(sortValue)) {
            Collections.sort(mAlarmItemList, new Comparator<AlarmItem>() {
                @Override
                public int compare(AlarmItem lhs, AlarmItem rhs) {
                    if (lhs.getId() < rhs.getId()) return -1;
                    if (lhs.getId() > rhs.getId()) return 1;
                    return 0;
                }
            });
        } else {
            Collections.sort(mAlarmItemList, new Comparator<AlarmItem>() {
                @Override
                public int compare(AlarmItem lhs, AlarmItem rhs) {
                    // Encodes time of day as one number, e.g. 7:05 becomes 705 and 13:30 becomes
                    // 1330, so ordering by it orders by hour then minute.
                    int lVal = lhs.getHour() * 100 + lhs.getMinute();
                    int rVal = rhs.getHour() * 100 + rhs.getMinute();
                    if (lVal < rVal) return -1;
                    if (lVal > rVal) return 1;
                    return 0;
                }
            });
        }
    }

    public void addAlarmItem(AlarmItem newItem) {
        // 同じIDがあるときは追加しない.
        for (AlarmItem item : mAlarmItemList) {
            if (item.compareId(newItem.getId())) return;
        }

        // A duplicate id returns above with nothing saved, scheduled or reported.
        mAlarmItemList.add(newItem);

        if (newItem.isEnabled()) {
            registerAlarm(newItem);
        }

        saveAlarms();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("add_alarm")
                .build());
    }

    /**
     * An unknown id does nothing.
     */
    public void removeAlarm(long id) {
        AlarmItem item = getAlarmItem(id);
        if (item == null) return;

        mAlarmItemList.remove(item);
        Log.d(TAG, "unregister alarm at remove alarm.");
        unregisterAlarm(item);

        saveAlarms();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("remove_alarm")
                .build());
    }

    /**
     * Cancelling first lets a changed time replace the old schedule; a disabled item ends up with
     * no pending alarm.
     */
    public void updateAlarmItem(AlarmItem item) {
        // re-add alarm to register.
        Log.d(TAG, "unregister alarm at update alarm.");
        unregisterAlarm(item);
        if (item.isEnabled()) {
            registerAlarm(item);
        }

        saveAlarms();

        // report to GA.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("update_alarm")
                .build());
    }

    /*
    snooze current firing alarm to:
    current date + current time + snooze minutes.
     */
    public void snoozeAlarm(long alarmId) {
        // Reschedules to now plus the snooze setting with seconds zeroed, e.g. 7:00:40 with 5
        // minutes fires at 7:05:00; the item and the stored list are left unchanged.
        Log.d(TAG, "snooze id: " + alarmId);

        // stop alarm.
        AlarmItem alarmItem = getAlarmItem(alarmId);
        if (alarmItem == null) return;

        if (mAlarmStopListener != null) {
            mAlarmStopListener.onAlarmStopped(alarmItem.getId());
        }

        Log.d(TAG, "unregister alarm at snooze alarm.");
        unregisterAlarm(alarmItem);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The snooze preference is kept as a string, defaulting to 5 minutes.
        int snoozeMinutes = Integer.valueOf(sharedPref.getString("snooze", "5"));

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, snoozeMinutes);
        calendar.set(Calendar.SECOND, 0);
        registerAlarm(alarmItem, calendar.getTimeInMillis());

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("snooze_alarm")
                .build());
    }

    /**
     * A one-shot alarm (no days) is disabled, which also saves and notifies enable listeners; a
     * repeating one is rescheduled for its next day.
     */
    public void stopAlarm(long alarmId) {
        AlarmItem alarmItem = getAlarmItem(alarmId);
        if (alarmItem == null) return;

        if (mAlarmStopListener != null) {
            mAlarmStopListener.onAlarmStopped(alarmItem.getId());
        }

        if (alarmItem.getDayList().size() == 0) {
            Log.d(TAG, "set alarm disabled at stop alarm.");
            setAlarmEnabled(alarmItem.getId(), false);
        } else {
            updateAlarmItem(alarmItem);
        }

        String str = mContext.getString(R.string.stop_alarm_toast);
        // A non-empty label is added on a second line of the toast, in quotes.
        String label = alarmItem.getLabel();
        if (label != null && !label.equals("")) {
            str += "\n\"" + label + "\"";
        }
        Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("stop_alarm")
                .build());
    }

    /**
     * Linear search by id; returns null before the list exists or when no item matches.
     */
    public AlarmItem getAlarmItem(long id) {

        if (mAlarmItemList == null) {
            return null;
        }

        for (AlarmItem item : mAlarmItemList) {
            if (item.compareId(id)) return item;
        }

        return null;
    }

    public void setAlarmEnabled(long id, boolean enabled) {
        // The id must belong to a loaded alarm, since the result is used without a null check.
        AlarmItem item = getAlarmItem(id);
        item.setEnabled(enabled);

        Log.d(TAG, "unregister alarm at set alarm enabled.");
        unregisterAlarm(item);
        if (enabled) {
            registerAlarm(item);
        }

        saveAlarms();

        // notify change listeners.
        for (AlarmItemEnabledChangedListener listener : mAlarmItemEnabledChangedListenerList) {
            // Listeners are told after the new state has been saved.
            listener.onAlarmItemEnabledChanged(item.getId(), enabled);
        }

        if (enabled) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction("enable_alarm")
                    .build());
        } else {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction("disable_alarm")
                    .build());
        }
    }

    /**
     * Each item goes through updateAlarmItem, so the list is saved and an update event sent once
     * per item, and disabled items are only cancelled.
     */
    public void registerAllAlarm() {
        for (AlarmItem item : mAlarmItemList) {
            updateAlarmItem(item);
        }
    }

    private void registerAlarm(final AlarmItem item) {
        registerAlarm(item, getFireTimeMillis(item));
    }

    private void registerAlarm(AlarmItem item, long millis) {
        AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // for info intent.
        Intent editIntent = new Intent(mContext, MainActivity.class);
        // The id as type, along with the request code, makes each alarm's intent distinct when the
        // system matches intents.
        editIntent.setType(Long.toString(item.getId()));
        editIntent.setAction("edit_alarm_action");
        editIntent.putExtra("alarm_id", item.getId());
        editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the id cast to int.
        int requestCode = (int) item.getId();
        PendingIntent infoPendingIntent = PendingIntent
                .getActivity(mContext, requestCode, editIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // param alarm.
        String timeStr = AlarmLogManager.getInstance(mContext).getTimeStr(millis);
        String msg = "set alarm to be fired at " + timeStr;
        Log.d(TAG, msg);
        // The system shows the trigger time and uses infoPendingIntent to open the alarm's edit
        // screen.
        AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(millis, infoPendingIntent);
        PendingIntent pendingIntent = getAlarmIntent(mContext, item);
        AlarmLogManager.getInstance(mContext).addLog(
                "ALARM ID[" + item.getId() +  "] LABEL[" + item.getLabel() + "] " + msg);
        alarm.setAlarmClock(info, pendingIntent);
    }

    public void unregisterAlarm(AlarmItem item) {
        // The returned PendingIntent matches the one made when scheduling, since action, type and
        // request code come from the same id.
        PendingIntent pendingIntent = getAlarmIntent(mContext, item);

        // need cancel on the PendingIntent and the system.
        pendingIntent.cancel();
        AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        AlarmLogManager.getInstance(mContext).addLog(
                "ALARM ID[" + item.getId() + "] LABEL[" + item.getLabel() + "] canceled.");
        alarm.cancel(pendingIntent);
    }

    /**
     * Day values are DAY_OF_WEEK minus one (0 = Sunday). Today is used only if listed and the time
     * is still ahead; otherwise the first listed day later in the week is taken, e.g. Tuesday (3)
     * with days [1, 4] gives 5 - 3 = 2 days ahead, Thursday.
     */
    private long getFireTimeMillis(AlarmItem item) {
        Log.d(TAG, "get next fire time: " + item.getLabel());

        Calendar alarmCal = Calendar.getInstance();
        Calendar nowCal = (Calendar)alarmCal.clone();
        alarmCal.set(Calendar.HOUR_OF_DAY, item.getHour());
        alarmCal.set(Calendar.MINUTE, item.getMinute());
        alarmCal.set(Calendar.SECOND, 0);

        List<Integer> dayList = item.getDayList();

        if (dayList.size() == 0) {
            Log.d(TAG, "one shot case.");

            // one shot case.
            if (alarmCal.before(nowCal)) {
                // alarm calendar to the next day, if the time is before current.
                alarmCal.add(Calendar.DATE, 1);
            }
        } else {
            Log.d(TAG, "repeat case.");

            // repeat case.
            int nowDay = nowCal.get(Calendar.DAY_OF_WEEK);
            if (dayList.contains(nowDay - 1) && alarmCal.after(nowCal)) {
                Log.d(TAG, "today.");
            } else {
                for (Integer day : dayList) {
                    Log.d(TAG, "days: " + day);
                }

                int addDays = 0;
                int tmpDay = 0;

                for (Integer day : dayList) {
                    tmpDay = day + 1; // for calendar.
                    if (nowDay < tmpDay) {
                        addDays = tmpDay - nowDay;
                        Log.d(TAG, tmpDay + " - " + nowDay + " = "
                                + addDays + " days later (1 start values). (1)");
                        break;
                    }
                }

                if (addDays == 0) {
                    // Wraps into next week using the first listed day, e.g. Saturday (7) with [1]
                    // gives 7 - 7 + 1 + 1 = 2 days, Monday; a Wednesday-only alarm already past
                    // today gives 7 - 4 + 3 + 1 = 7 days.
                    addDays = 7 - nowDay + dayList.get(0) + 1;  // +1 : start from '1'.
                    Log.d(TAG, addDays + " days later. (2)");
                }
                alarmCal.add(Calendar.DATE, addDays);
            }
        }

        return alarmCal.getTime().getTime();
    }

    /**
     * The extras carry the item's current JSON and id; FLAG_UPDATE_CURRENT replaces the extras of
     * an existing matching intent, so the receiver gets the latest data.
     */
    public PendingIntent getAlarmIntent(Context context, AlarmItem item) {
        Log.d(TAG, "get an alarm intent");
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setType(Long.toString(item.getId()));
        intent.setAction("alarm_action");
        intent.putExtra("alarm_data", item.toJsonObject().toString());
        intent.putExtra("alarm_id", item.getId());
        int requestCode = (int)item.getId();
        PendingIntent pendingIntent
                = PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    // listener members.

    public interface AlarmItemEnabledChangedListener {
        /**
         * Called by setAlarmEnabled with the alarm id and its new state.
         */
        public void onAlarmItemEnabledChanged(long alarmId, boolean isEnabled);
    }

    public void registerItemEnabledChangeListener(AlarmItemEnabledChangedListener listener) {
        for (Object listenerObj : mAlarmItemEnabledChangedListenerList) {
            if (listener == listenerObj) return;
        }

        mAlarmItemEnabledChangedListenerList.add(listener);
    }

    /**
     * A listener that was never registered is ignored.
     */
    public void unregisterItemEnabledChangeListener(AlarmItemEnabledChangedListener listener) {
        boolean isContained = false;
        for (Object listenerObj : mAlarmItemEnabledChangedListenerList) {
            if (listener == listenerObj) {
                isContained = true;
                break;
            }
        }

        if (!isContained) return;

        mAlarmItemEnabledChangedListenerList.remove(listener);
    }

    /**
     * Called by snoozeAlarm and stopAlarm with the alarm id before the alarm is rescheduled or
     * disabled.
     */
    public interface AlarmStopListerner {
        public void onAlarmStopped(long id);
    }

    /**
     * Replaces any previous listener; null clears it.
     */
    public void setAlarmStopListener(AlarmStopListerner listener) {
        mAlarmStopListener = listener;
    }
}
