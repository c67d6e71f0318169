/*
 * Runs when the daily reminder alarm fires. It posts a notification that opens GoalList, then
 * schedules the same broadcast for the next day at the saved hour and minute. The reminder repeats
 * because each run schedules the next one.
 */
package com.obralia.scripturetracker;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;

public class NotificationAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent i) {

        Intent inte = new Intent(context, GoalList.class);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, inte, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notifications_black_24dp)
                        .setContentTitle("Scripture Tracker")
                        .setContentText("It's time to read your scriptures!")
                        .setContentIntent(pIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        notification.flags=Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // The fixed id 1 makes each reminder replace any earlier one still showing;
        // FLAG_AUTO_CANCEL removes it once tapped.
        mNotificationManager.notify(1, notification);
        // repeat every day
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obralia.scripturetracker", Context.MODE_PRIVATE);
        Calendar calendar = Calendar.getInstance();
        // The defaults 20 and 30 match NotificationPrefs, so with nothing saved the next alarm
        // comes at 20:30.
        calendar.set(Calendar.HOUR_OF_DAY, prefs.getInt("timeHour", 20));
        calendar.set(Calendar.MINUTE, prefs.getInt("timeMinute",30));
        calendar.set(Calendar.SECOND, 0);
        // Today's date at the chosen time, moved one day ahead.
        calendar.add(Calendar.DATE, 1);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent1 = new Intent(context, NotificationAlarmReceiver.class);
        // Same target, request code and flags as in NotificationPrefs, so cancel there finds this
        // alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, PendingIntent.FLAG_UPDATE_CURRENT, intent1, 0);
        Log.d("CalTime", Long.toString(calendar.getTimeInMillis()));
        Log.d("SysTime", Long.toString(System.currentTimeMillis()));
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }
}
