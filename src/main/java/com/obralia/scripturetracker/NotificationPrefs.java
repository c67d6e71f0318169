/*
 * Lets the user turn the daily reminder on or off and pick its time; onCreate shows the saved
 * values, defaulting to off and 20:30. The save button stores the values and cancels any pending
 * reminder alarm. When reminders are on, it sets one alarm at the next occurrence of the chosen
 * time, and NotificationAlarmReceiver then sets the following one each day.
 */
package com.obralia.scripturetracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Switch;
import android.widget.TimePicker;

import java.util.Calendar;

public class NotificationPrefs extends AppCompatActivity {
    /**
     * Same preferences file that GoalList and NotificationAlarmReceiver open.
     */
    SharedPreferences thePrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_prefs);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.notificationSettingsTitle));

        //load preferences
        thePrefs = getSharedPreferences(
                "com.obralia.scripturetracker", Context.MODE_PRIVATE);
        boolean reminders = thePrefs.getBoolean("remindersEnabled", false);
        int hours = thePrefs.getInt("timeHour", 20);
        int minutes = thePrefs.getInt("timeMinute", 30);
        TimePicker tp = (TimePicker)findViewById(R.id.timePicker);
        tp.setCurrentMinute(minutes);
        tp.setCurrentHour(hours);
        Switch thisSwitch = (Switch) findViewById(R.id.remindersEnabled);
        thisSwitch.setChecked(reminders);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.saveBtn);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor prefs = thePrefs.edit();
                TimePicker tp = (TimePicker) findViewById(R.id.timePicker);
                Switch thisSwitch = (Switch) findViewById(R.id.remindersEnabled);
                prefs.putInt("timeHour", tp.getCurrentHour());
                prefs.putInt("timeMinute", tp.getCurrentMinute());
                prefs.putBoolean("remindersEnabled", thisSwitch.isChecked());
                // apply writes in the background; the alarm below takes its time from the picker,
                // not from preferences.
                prefs.apply();

                try {
                    // cancel first
                    Intent myIntent = new Intent(NotificationPrefs.this, NotificationAlarmReceiver.class);
                    // Built with the same target, request code and flags as when scheduling, so
                    // cancel matches an alarm set earlier here or by NotificationAlarmReceiver.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(NotificationPrefs.this,
                            PendingIntent.FLAG_UPDATE_CURRENT, myIntent, 0);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(pendingIntent);
                }
                catch (Exception e) {e.printStackTrace();}

                // With reminders off, nothing more is done after the cancel above, so no alarm
                // remains.
                if (thisSwitch.isChecked()) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
                    calendar.set(Calendar.MINUTE, tp.getCurrentMinute());
                    calendar.set(Calendar.SECOND, 0);

                    Calendar cal = Calendar.getInstance();
                    // Example: saving at 21:00 with 20:30 chosen puts the time in the past, so the
                    // alarm moves to tomorrow at 20:30; saving at 19:00 sets it for today.
                    if (calendar.compareTo(cal)<0) { // if the time is in the past
                        calendar.add(Calendar.DATE, 1); // make alarm for next day
                    }

                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                    Intent myIntent = new Intent(NotificationPrefs.this, NotificationAlarmReceiver.class);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(NotificationPrefs.this,
                            PendingIntent.FLAG_UPDATE_CURRENT, myIntent, 0);

                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                }
                // Leaves the screen once the settings are saved.
                onBackPressed();
            }
        });
    }
}
