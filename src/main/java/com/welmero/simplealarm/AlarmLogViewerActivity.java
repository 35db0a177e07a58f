/*
 * Shows the stored alarm log as numbered lines and offers a button that passes the same text to an
 * email app. The log is read once in onCreate, so entries added while the screen is open do not
 * appear until it is recreated.
 */
package com.welmero.simplealarm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class AlarmLogViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_log_viewer);

        List<String> logs = AlarmLogManager.getInstance(this).getAllLogs();

        StringBuilder sb = new StringBuilder();
        // Final so the click listener below can send exactly the text that is displayed.
        final String logsString;
        int index = 0;
        for (String item : logs) {
            sb.append("[" + index + "] " + item + "\n");
            index++;
        }
        logsString = sb.toString();
        TextView logsView = (TextView) findViewById(R.id.logs_text);
        logsView.setText(logsString);

        FloatingActionButton mailButton = findViewById(R.id.mail);
        mailButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                String[] recipient = { "feedback@mail.example" };
                // ACTION_SENDTO with a mailto: URI limits the choice to email apps.
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, recipient);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Simple Alarm Log");
                intent.putExtra(Intent.EXTRA_TEXT, logsString);
                // startActivity would throw if no app could handle the intent, so in that case the
                // tap does nothing.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }});

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
