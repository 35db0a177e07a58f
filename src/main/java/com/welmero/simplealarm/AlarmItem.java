/*
 * Holds one alarm's settings and converts them to and from a JSONObject with the keys id, label,
 * hour, minute, is_enabled, days, ringtone and volume. toJsonObject writes what the JSON
 * constructor reads, so the key names must stay in sync between the two. Days are a list of
 * integers, and the list must be set before toJsonObject or toString iterates it.
 */
package com.welmero.simplealarm;

import android.content.Context;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmItem {

    private long id;
    private String label;
    private int hour;
    private int minute;
    private boolean isEnabled;
    private List<Integer> dayList;
    private String ringtoneUriString;
    private int volume;

    /**
     * A new item's id is the creation time in milliseconds; the other fields keep Java defaults
     * until set.
     */
    public AlarmItem() {
        id = System.currentTimeMillis();
    }

    /**
     * Calls super() rather than this(), so id starts at 0, not at a timestamp. A missing or
     * mistyped required key stops reading at that key: earlier fields keep their values, later
     * ones stay at defaults, and the exception is only printed.
     */
    public AlarmItem(Context context, JSONObject jsonObject) {
        super();

        try {
            id = jsonObject.getLong("id");
            label = jsonObject.getString("label");
            hour = jsonObject.getInt("hour");
            minute = jsonObject.getInt("minute");
            isEnabled = jsonObject.getBoolean("is_enabled");

            dayList = new ArrayList<>();
            JSONArray jsonArray = jsonObject.getJSONArray("days");
            for (int i = 0; i < jsonArray.length(); i++) {
                dayList.add(jsonArray.getInt(i));
            }

            // A record saved without a ringtone has no "ringtone" key and reads back as null.
            ringtoneUriString = jsonObject.optString("ringtone", null);
            // Records without a volume fall back to the alarm stream's current level, which is why
            // the context is needed.
            volume = jsonObject.optInt("volume", ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", id);
            jsonObject.put("label", label);
            jsonObject.put("hour", hour);
            jsonObject.put("minute", minute);
            jsonObject.put("is_enabled", isEnabled);

            JSONArray jsonArray = new JSONArray();
            for (Integer day : dayList) {
                jsonArray.put(day);
            }
            jsonObject.put("days", jsonArray);

            // A null value removes the "ringtone" key.
            jsonObject.put("ringtone", ringtoneUriString);

            jsonObject.put("volume", volume);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String inLabel) {
        label = inLabel;
    }

    public Integer getHour() {
        return hour;
    }

    public void setHour(Integer inHour) {
        hour = inHour;
    }

    public Integer getMinute() {
        return minute;
    }

    public void setMinute(Integer inMinute) {
        minute = inMinute;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean inEnabled) {
        isEnabled = inEnabled;
    }

    public List<Integer> getDayList() {
        return dayList;
    }

    public void setDayList(List<Integer> inDayList) {
        dayList = inDayList;
    }

    public String getRingtoneUriString() {
        return ringtoneUriString;
    }

    public void setRingtoneUriString(String inRingtoneUriString) {
        ringtoneUriString = inRingtoneUriString;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int newVolume) {
        volume = newVolume;
    }

    @Override
    public String toString() {
        // Example: id 5 at 7:05, enabled, days [0,4] gives "item[5]: 7:5 true [0,4] " followed by
        // the URI and ", vol: " with the level; minutes are not zero-padded.
        String str = "item[" + id + "]: " + hour + ":" + minute + " " + isEnabled() + " [";
        for (Iterator<Integer> it = dayList.iterator(); it.hasNext(); ) {
            Integer dayInt = it.next();
            str += dayInt;
            if (it.hasNext()) {
                str += ",";
            }
        }
        str += "] ";
        str += ringtoneUriString;
        str += ", vol: " + volume;

        return str;
    }

    /**
     * Matches by id alone; the other fields are ignored.
     */
    public boolean compareId(long inId) {
        return id == inId;
    }
}
