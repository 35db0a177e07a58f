/*
 * Add variant of the alarm screen: supplies the add layout and ALARM_EDIT_TYPE_ADD, so saving
 * inserts a new alarm and the save button starts enabled.
 */
package com.welmero.simplealarm;

import android.os.Bundle;

public class AlarmAddActivity extends AlarmActivityBase {

    private static final String TAG = AlarmAddActivity.class.toString();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hogy a save gomb ne legyen disabled.
        setDirty(true);
    }

    @Override
    protected int getEditType(){
        return Constants.ALARM_EDIT_TYPE_ADD;
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_alarm_add;
    }

}
