/*
 * When reminders are switched on in the app's shared preferences, schedules one wake-up alarm that
 * broadcasts to NotificationAlarmReceiver at the saved hour and minute, which default to 20:30. If
 * that time has already passed today, the alarm is set for tomorrow. Nothing is scheduled when
 * reminders are off.
 */
package com.obralia.scripturetracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obralia.scripturetracker", Context.MODE_PRIVATE);
        if(prefs.getBoolean("remindersEnabled", false)){
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, prefs.getInt("timeHour", 20));
            calendar.set(Calendar.MINUTE, prefs.getInt("timeMinute", 30));
            calendar.set(Calendar.SECOND, 0);
            // Comparing against the current instant keeps the alarm in the future: at 21:00 with a
            // saved time of 20:30, the calendar moves to 20:30 on the next day.
            if (calendar.compareTo(Calendar.getInstance()) < 0)
                calendar.add(Calendar.DAY_OF_MONTH, 1);

            // Schedule the next reminder at the saved time
            AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent NotificationAlarmIntent = new Intent(context, NotificationAlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    PendingIntent.FLAG_UPDATE_CURRENT, NotificationAlarmIntent,
                    0);
            Log.d("CalTime",Long.toString(calendar.getTimeInMillis()));
            Log.d("SysTime",Long.toString(System.currentTimeMillis()));
            manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }
}
