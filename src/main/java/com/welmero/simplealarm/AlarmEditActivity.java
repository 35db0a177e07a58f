/*
 * Edit variant of the alarm screen: supplies the edit layout and ALARM_EDIT_TYPE_EDIT, so saving
 * updates the stored alarm.
 */
package com.welmero.simplealarm;

public class AlarmEditActivity extends AlarmActivityBase {

    private static final String TAG = AlarmEditActivity.class.toString();

    @Override
    protected int getEditType(){
        return Constants.ALARM_EDIT_TYPE_EDIT;
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_alarm_edit;
    }

}
