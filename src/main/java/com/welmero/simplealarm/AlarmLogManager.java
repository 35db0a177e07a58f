/*
 * Keeps a persistent log of timestamped messages, capped in size, in a private SharedPreferences
 * file as a JSON array of strings. A single shared instance loads the stored array once, when it
 * is first created. addLog appends to the in-memory list, trims it to the newest 50 entries and
 * rewrites the whole array. getAllLogs returns that same list object, so holders of it also see
 * later additions.
 */
package com.welmero.simplealarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AlarmLogManager {
    private static final String TAG = AlarmLogManager.class.toString();

    private static final String PREFERENCES_LOG = "alarm_preference_log";
    private static final String PREFERENCES_KEY_LOG = "alarm_log";
    private static final int MAX_LOG_LIST_SIZE = 50;

    /**
     * Created on the first getInstance call, and the context passed then is used for every later
     * write.
     */
    private static AlarmLogManager gInstatnce = null;
    private Context mContext = null;
    private ArrayList<String> logs = new ArrayList<String>();
    private Calendar mCalendar = null;

    private AlarmLogManager() {}

    private AlarmLogManager(Context context) {
        mContext = context;
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCES_LOG, Context.MODE_PRIVATE);
        String jsonStr = sharedPref.getString(PREFERENCES_KEY_LOG, "");
        if (!jsonStr.equals("")) {
            try {
                JSONArray jsonArray = new JSONArray(jsonStr);
                int size = jsonArray.length();
                for (int index = 0; index < size; index++) {
                    logs.add(jsonArray.optString(index));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static synchronized AlarmLogManager getInstance(Context context) {
        if (gInstatnce == null) {
            gInstatnce = new AlarmLogManager(context);
        }
        return gInstatnce;
    }

    public void addLog(String messege) {
        logs.add(getTimeStr(System.currentTimeMillis()) + ": " + messege);
        // Drops the oldest entries from the front so that at most 50 remain; adding a 51st entry
        // removes index 0 once.
        while (MAX_LOG_LIST_SIZE < logs.size()) {
            logs.remove(0);
        }

        JSONArray jsonArray = new JSONArray();
        int index = 0;
        int size = logs.size();
        while (index < size) {
            try {
                jsonArray.put(index, logs.get(index));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            index++;
        }

        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCES_LOG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREFERENCES_KEY_LOG, jsonArray.toString());
        // The whole array is rewritten and committed synchronously on every call.
        editor.commit();
    }

    public List<String> getAllLogs() {
        return logs;
    }

    public String getTimeStr(long timeMillis) {
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }

        mCalendar.setTimeInMillis(timeMillis);
        // MONTH is zero-based, hence the + 1; the weekday is Calendar's number, and no field is
        // zero-padded, so month index 2, day 5, weekday 5 and time 7:05 give 3/5 (5) 7:5.
        return (mCalendar.get(Calendar.MONTH) + 1) + "/" + mCalendar.get(Calendar.DAY_OF_MONTH) + " (" + mCalendar.get(Calendar.DAY_OF_WEEK) + ") " + mCalendar.get(Calendar.HOUR_OF_DAY) + ":" + mCalendar.get(Calendar.MINUTE);
    }

    public void printLogs() {
        Log.d(TAG, "========== logs start ==========");
        int index = 0;
        for (String item : logs) {
            Log.d(TAG, "[" + index + "] " + item);
            index++;
        }
        Log.d(TAG, "========== logs end   ==========");
    }
}
