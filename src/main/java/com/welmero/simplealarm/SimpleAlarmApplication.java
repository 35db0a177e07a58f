package com.welmero.simplealarm;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities, so that AlarmService can tell whether the app is in the
 * background, and holds the id of the ringing alarm (0 when none rings).
 */
public class SimpleAlarmApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private int mStartedActivityNum = 0;
    private long mCurrentAlarmId = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    public boolean isInBackground() {
        return mStartedActivityNum == 0;
    }

    public void setCurrentAlarmId(long alarmId) {
        mCurrentAlarmId = alarmId;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedActivityNum++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedActivityNum--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
