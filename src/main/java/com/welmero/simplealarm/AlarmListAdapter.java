/*
 * Backs a list of alarms in which each row is inflated anew, its seven day buttons are labelled in
 * week order starting from the first day given by Utils, and a holder fills in the time, AM/PM
 * marker, label and on/off switch from one AlarmItem. Toggling the switch recolors the row through
 * setEnabled and reports the alarm id and new state to the OnListSelectedListener, and tapping a
 * row reports its id. setAlarmList must be called before the adapter is queried, because getCount
 * reads the list it stores and getView appends to the holder list it creates.
 */
package com.welmero.simplealarm;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AlarmListAdapter extends BaseAdapter {
    private static final String TAG = AlarmListAdapter.class.toString();

    private Context mContext = null;
    private LayoutInflater mLayoutInflater = null;
    private List<AlarmItem> mAlarmList;
    private List<AlarmItemViewHolder> mViewHolderList;
    private OnListSelectedListener mListener;

    public AlarmListAdapter(Context context, OnListSelectedListener listener) {
        mContext = context;
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListener = listener;
    }

    /**
     * Must run before the adapter is attached or queried, since getCount and getView dereference
     * both lists set here.
     */
    public void setAlarmList(List<AlarmItem> list) {
        mAlarmList = list;
        mViewHolderList = new ArrayList<AlarmItemViewHolder>();
    }

    @Override
    public int getCount() {
        return mAlarmList.size();
    }

    @Override
    public Object getItem(int i) {
        return mAlarmList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are the alarms' own ids, the same values later passed to the listener.
        return mAlarmList.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final View rootView = mLayoutInflater.inflate(R.layout.fragment_alarm_item, viewGroup, false);

        // setup day button
        int firstDayOfWeek = Utils.getFirstDayOfWeek();
        // The buttons button0 to button6 are looked up by name through getIdentifier and labelled
        // in display order.
        for (int index = 0; index < 7; ++index) {
            // Maps a display position to a 1-based day number that starts at firstDayOfWeek: with
            // firstDayOfWeek 2, index 0 gives day 2, index 5 gives day 7 and index 6 wraps to day
            // 1.
            int day = ((firstDayOfWeek - 1 + index) % 7) + 1;
            TextView buttonView = (TextView) rootView.findViewById(mContext.getResources().getIdentifier("button" + index, "id", mContext.getPackageName()));
            buttonView.setText(Utils.getDayLabel(day));
            buttonView.setAllCaps(true);
            // Every button starts with the plain background, and setEnabled later overwrites only
            // the selected days, so this must happen before the holder is built.
            buttonView.setBackgroundResource(R.drawable.day_background);
        }

        final AlarmItem item = mAlarmList.get(i);
        final AlarmItemViewHolder holder = new AlarmItemViewHolder(item, rootView);
        mViewHolderList.add(holder);
        rootView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onListSelected(item.getId());
                }
            });

        return rootView;
    }

    private class AlarmItemViewHolder {
        public final AlarmItem alarmItem;
        public final View rootView;
        public final TextView timeView;
        public final TextView titleView;
        public final TextView ampmView;
        public final Switch switchView;

        public AlarmItemViewHolder(final AlarmItem item, View itemRootView) {
            alarmItem = item;
            rootView = itemRootView;
            boolean enabled = item.isEnabled();

            ampmView = (TextView) rootView.findViewById(R.id.ampm);
            ampmView.setText(rootView.getResources().getString(Utils.getAmPmStrId(item.getHour().intValue())));
            timeView = (TextView) rootView.findViewById(R.id.time);

            String title = item.getLabel();
            titleView = (TextView) rootView.findViewById(R.id.label);
            titleView.setText(title);

            switchView = (Switch) rootView.findViewById(R.id.is_enabled);
            switchView.setChecked(item.isEnabled());
            // timeView and titleView are already assigned at this point, which setEnabled needs
            // because it colors both.
            setEnabled(item.isEnabled());
            // The listener is attached after setChecked, so setting the initial state does not
            // report a change back to the listener.
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    setEnabled(isChecked);
                    mListener.onCheckedChanged(item.getId(), isChecked);
                }
            });
            setupTimeDisplay();
        }

        private void setupTimeDisplay() {
            boolean is24d = Utils.is24Display(mContext);
            boolean showAmPm = ! Locale.getDefault().equals(Locale.JAPAN);  // Only the Japanese locale uses the separate AM/PM view.
            // The separate marker is shown only in 12-hour mode when showAmPm is false.
            if (is24d || showAmPm) {
                ampmView.setVisibility(View.GONE);
            } else {
                ampmView.setVisibility(View.VISIBLE);
            }
            String timeStr = Utils.getTimeStrToDisplay(alarmItem.getHour(), alarmItem.getMinute(), is24d, showAmPm);
            timeView.setText(timeStr);
        }

        public void setEnabled(boolean enabled) {
            // Enabled rows use dark gray rgb(64,64,64) and disabled rows light gray
            // rgb(191,191,191).
            int colorVal = enabled ? 64 : 191;
            int colorCode = Color.rgb(colorVal, colorVal, colorVal);
            timeView.setTextColor(colorCode);

            List<Integer> dayList = alarmItem.getDayList();
            int firstDayOfWeek = Utils.getFirstDayOfWeek();
            for (Integer day : dayList) {
                day = day + 1;  // Calendar definition
                // Reverses the mapping in getView: stored day 0 becomes day 1, and with
                // firstDayOfWeek 2 that gives (1 + 7 - 2) % 7 = 6, the last button, which getView
                // labelled day 1.
                int index = (day + 7 - firstDayOfWeek) % 7;
                Log.d(TAG, "day: " + day + " index: " + index);
                int btnId = mContext.getResources().getIdentifier("button" + index, "id", mContext.getPackageName());
                TextView buttonView = (TextView) rootView.findViewById(btnId);
                if (enabled) {
                    buttonView.setBackgroundResource(R.drawable.day_background_selected);
                } else {
                    buttonView.setBackgroundResource(R.drawable.day_background_selected_disabled);
                }
            }

            titleView.setTextColor(colorCode);
        }
    }

    /**
     * Both callbacks receive the alarm id: onListSelected on a row tap and onCheckedChanged with
     * the switch's new state.
     */
    public interface OnListSelectedListener {
        void onListSelected(long id);
        void onCheckedChanged(long id, boolean isChecked);
    }
}
