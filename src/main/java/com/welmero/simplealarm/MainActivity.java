/*
 * Lists the alarms from SimpleAlarmManager in a ListView and leads the user to the add, edit, log
 * and settings screens. The adapter reports row selections and checked changes back to this
 * activity, which passes enabled changes on to the manager. The manager's enabled-change callback
 * then redraws the list. On every resume the list is sorted and read again, so changes made on the
 * add and edit screens show when the user comes back.
 */
package com.welmero.simplealarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * The launcher screen: the alarm list, and the way into adding, editing, the log and the
 * settings. The system's alarm-clock info opens it with EDIT_ALARM_ACTION and an alarm id.
 */
public class MainActivity extends AppCompatActivity implements AlarmListAdapter.OnListSelectedListener,
        SimpleAlarmManager.AlarmItemEnabledChangedListener {

    private SimpleAlarmManager mAlarmManager;
    private AlarmListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAlarmManager = SimpleAlarmManager.getInstance(this);
        // This activity is both the adapter's context and its listener for row selections and
        // checked changes.
        mAdapter = new AlarmListAdapter(this, this);
        // The first fill; onResume sets the list again after sorting.
        mAdapter.setAlarmList(mAlarmManager.getAlarmItemList());
        ((ListView) findViewById(R.id.alarm_list)).setAdapter(mAdapter);

        FloatingActionButton addButton = findViewById(R.id.add_alarm);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding and editing share one request code. This class has no result handling, so
                // the list is refreshed by onResume rather than by the result.
                startActivityForResult(new Intent(MainActivity.this, AlarmAddActivity.class),
                        Constants.RESULT_CODE_ALARM_EDIT_RESULT);
            }
        });

        // The manager is a shared instance from getInstance and outlives this screen. This
        // registration is paired with the removal in onDestroy, so the manager never calls back
        // into a destroyed activity.
        mAlarmManager.registerItemEnabledChangeListener(this);
        // A recreated screen has opened its intent's alarm already.
        if (savedInstanceState == null) {
            openEditIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike onCreate, there is no saved-state check here, because each new intent is a fresh
        // request. setIntent is not called, so getIntent() still returns the first intent.
        openEditIntent(intent);
    }

    private void openEditIntent(Intent intent) {
        // Any other action, such as the launcher's, only shows the list.
        if (Constants.EDIT_ALARM_ACTION.equals(intent.getAction())) {
            // Opens the edit screen the same way a row tap does; a missing extra passes
            // ALARM_ID_INVALID on to it.
            onListSelected(intent.getLongExtra(Constants.INTENT_EXTRAS_ALARM_ID, Constants.ALARM_ID_INVALID));
        }
    }

    /**
     * Sorted again at every return, so that a changed sort setting shows too.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mAlarmManager.sortAlarms();
        // setAlarmList is called again before notifying, so the adapter holds the list as it
        // stands after sorting.
        mAdapter.setAlarmList(mAlarmManager.getAlarmItemList());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAlarmManager.unregisterItemEnabledChangeListener(this);
    }

    @Override
    public void onListSelected(long id) {
        Intent intent = new Intent(this, AlarmEditActivity.class);
        intent.putExtra(Constants.INTENT_EXTRAS_ALARM_ID, id);
        startActivityForResult(intent, Constants.RESULT_CODE_ALARM_EDIT_RESULT);
    }

    @Override
    public void onCheckedChanged(long id, boolean isChecked) {
        // The row is not redrawn here; onAlarmItemEnabledChanged does that when the manager
        // reports the change.
        mAlarmManager.setAlarmEnabled(id, isChecked);
    }

    @Override
    public void onAlarmItemEnabledChanged(long alarmId, boolean isEnabled) {
        // Redraws every row rather than only the changed alarm, so alarmId and isEnabled are not
        // used.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_log) {
            startActivity(new Intent(this, AlarmLogViewerActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        // Any other item falls back to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
