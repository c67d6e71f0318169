package com.obralia.scripturetracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shared steps of the tests: the app's database, dates relative to today, and its screens. */
final class TestGoals {
    private TestGoals() {}

    private static final ExecutorService background = Executors.newSingleThreadExecutor();
    private static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    static SQLiteDatabase db() {
        return RuntimeEnvironment.getApplication().openOrCreateDatabase("goals.db", Context.MODE_PRIVATE, null);
    }

    /** Stores a goal as GoalCreator does; each chapter is {name, day offset from today, read 0 or 1}. */
    static void insert(String title, int fromDay, int toDay, Object[]... chapters) {
        SQLiteDatabase db = db();
        db.execSQL("CREATE TABLE IF NOT EXISTS goals(Title TEXT, DateFrom TEXT, DateTo TEXT);");
        db.execSQL("INSERT INTO goals VALUES(?,?,?);", new Object[]{title, day(fromDay), day(toDay)});
        String table = DisplayGoal.quoteIdentifier(title);
        db.execSQL("CREATE TABLE " + table + "(Chapter TEXT, DayToRead INTEGER, ReadOrNot INTEGER);");
        for (Object[] chapter : chapters) {
            db.execSQL("INSERT INTO " + table + " VALUES(?,?,?);",
                    new Object[]{chapter[0], ymd((Integer) chapter[1]), chapter[2]});
        }
        db.close();
    }

    static Object[] chapter(String name, int day, int read) {
        return new Object[]{name, day, read};
    }

    private static Calendar today(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return c;
    }

    /** Today plus offset days, as MM/dd/yyyy. */
    static String day(int offset) {
        return new SimpleDateFormat("MM/dd/yyyy").format(today(offset).getTime());
    }

    /** Today plus offset days, as the yyyyMMdd number that DayToRead holds. */
    static int ymd(int offset) {
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(today(offset).getTime()));
    }

    /** The rows of a query, each row's columns joined by "|". */
    static List<String> rows(String sql, String... args) {
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(c.getString(0));
                for (int i = 1; i < c.getColumnCount(); i++) row.append('|').append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** The app's tables, goals first. */
    static List<String> tables() {
        return rows("SELECT name FROM sqlite_master WHERE type='table' AND name != 'android_metadata'");
    }

    /** The message of the latest alert. */
    static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps a date field, picks today plus offset days in the date picker, and returns the field's text. */
    static String pickDate(Activity screen, int field, int offset) {
        screen.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = today(offset);
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) screen.findViewById(field)).getText().toString();
    }

    /** Lets every AsyncTask started so far finish, then runs what they posted to the main thread. */
    static void finishTasks() throws Exception {
        background.submit(() -> null).get();
        shadowOf(Looper.getMainLooper()).idle();
        if (!crashes.isEmpty()) throw new AssertionError("an AsyncTask crashed", crashes.get(0));
    }

    /** Starts the screen that the given one asked for, with the intent that it sent. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Opens the home screen. From here on the app's AsyncTasks run on one background thread that keeps their crashes. */
    static GoalList home() {
        crashes.clear();
        ShadowPausedAsyncTask.overrideExecutor(task -> background.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                crashes.add(e);
            }
        }));
        return Robolectric.buildActivity(GoalList.class).setup().get();
    }
}
