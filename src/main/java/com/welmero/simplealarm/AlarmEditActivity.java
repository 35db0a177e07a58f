package com.welmero.simplealarm;

public class AlarmEditActivity extends AlarmActivityBase {

    private static final String TAG = AlarmEditActivity.class.toString();

    @Override
    protected int getEditType(){
        // 3 makes saving update the existing alarm.
        return 3;
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_alarm_edit;
    }

}
