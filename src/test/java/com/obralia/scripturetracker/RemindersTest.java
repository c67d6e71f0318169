/*
 * Tests of the daily reminder. Saving the settings screen stores the switch, hour and minute in
 * the app's SharedPreferences, then sets or cancels a single RTC_WAKEUP alarm. Firing that alarm
 * posts notification 1, which opens the home screen, and sets the next alarm for the following
 * day. A boot broadcast sets the alarm again only when the stored switch is on. nextAlarmAt is the
 * common check that exactly one alarm exists at the given hour and minute, later than now and at
 * most a day ahead.
 */
package com.obralia.scripturetracker;

import static com.obralia.scripturetracker.TestGoals.follow;
import static com.obralia.scripturetracker.TestGoals.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the shadow of the real AlarmManager, so it lists every alarm the app sets and can
     * fire them.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    private SharedPreferences prefs() {
        // The preferences file is named after the package.
        return app.getSharedPreferences("com.obralia.scripturetracker", Context.MODE_PRIVATE);
    }

    /** Opens the settings from the home menu, sets them and saves. */
    private NotificationPrefs save(boolean on, int hour, int minute) {
        GoalList home = home();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        NotificationPrefs settings = follow(home, NotificationPrefs.class);
        ((Switch) settings.findViewById(R.id.remindersEnabled)).setChecked(on);
        TimePicker picker = settings.findViewById(R.id.timePicker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        // Saving takes effect without waiting for background tasks, so tests check the stored
        // values and alarms right away.
        settings.findViewById(R.id.saveBtn).performClick();
        return settings;
    }

    /** The one alarm set, checked to be the next time at hour:minute: later than now, within a day. */
    private ScheduledAlarm nextAlarmAt(int hour, int minute) {
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Exactly one alarm must exist, so a later save replaces the earlier alarm instead of
        // adding another.
        assertEquals(1, scheduled.size());
        ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Hour and minute are compared without zero padding, so midnight reads "0:0".
        assertEquals(hour + ":" + minute, at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        long fromNow = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // A trigger later than now and no more than 24 hours ahead is the next occurrence. For
        // example, 0:00 saved at 10:00 lies 14 hours ahead.
        assertTrue("alarm " + fromNow + " ms from now", fromNow > 0 && fromNow <= 24 * 60 * 60 * 1000L);
        return alarm;
    }

    @Test
    public void savingRemindersOnStoresThemAndSetsTheAlarm() {
        // 23:59 is normally later today, and if that time has already been reached, the next one
        // still lies within a day.
        NotificationPrefs settings = save(true, 23, 59);
        assertTrue(settings.isFinishing());
        assertTrue(prefs().getBoolean("remindersEnabled", false));
        assertEquals(23, prefs().getInt("timeHour", 0));
        assertEquals(59, prefs().getInt("timeMinute", 0));
        nextAlarmAt(23, 59);
    }

    @Test
    public void aTimeThatHasPassedTodayIsSetForTomorrow() {
        // Midnight has passed at almost any run time, so the alarm falls on tomorrow's midnight.
        save(true, 0, 0);
        nextAlarmAt(0, 0);
    }

    @Test
    public void remindersOffCancelTheAlarm() {
        save(true, 7, 15);
        // Saving again with the switch off stores false and must remove the alarm set by the first
        // save.
        save(false, 7, 15);
        // The default here is true, so a missing key fails the check instead of passing by chance.
        assertFalse(prefs().getBoolean("remindersEnabled", true));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void theAlarmPostsTheReminderAndSetsTheNextForTomorrow() {
        save(true, 0, 0);
        alarms.fireAlarm(nextAlarmAt(0, 0));
        // Running the main looper until idle delivers the alarm's broadcast to the app's receiver.
        shadowOf(Looper.getMainLooper()).idle();

        Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertEquals(R.drawable.ic_notifications_black_24dp, reminder.getSmallIcon().getResId());
        // The intent stored in the notification's PendingIntent shows which screen a tap would
        // open.
        Intent opens = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(GoalList.class.getName(), opens.getComponent().getClassName());
        // Fired on the day it was set for, the next one is a day after that.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(alarms.getScheduledAlarms().get(0).getTriggerAtMs());
        // Both calendars move forward together, so comparing the day of the year also holds across
        // a year end.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void bootSetsTheAlarmAgainOnlyWhenRemindersAreOn() {
        // With the switch off, a boot must not set any alarm.
        prefs().edit().putBoolean("remindersEnabled", false).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The stored time 6:45 must be the one the boot sets.
        prefs().edit().putBoolean("remindersEnabled", true).putInt("timeHour", 6).putInt("timeMinute", 45).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        nextAlarmAt(6, 45);
    }
}
