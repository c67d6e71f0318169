/*
 * Edits one reading goal, picked by the "goalTitle" intent extra. onCreate loads the goal's start
 * and end dates from the goals table and caches every goal title. The two date fields are filled
 * through a shared date picker, and saveGoal checks the input before handing it to SetupDBTask.
 * That task renames the goal's own chapter table, rewrites its row in goals, and spreads the still
 * unread chapters over the days from today to the end date. The field goalTitle keeps the title
 * the screen was opened with, and both the save and the delete paths use it to find the stored
 * rows.
 */
package com.obralia.scripturetracker;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class GoalEditor extends AppCompatActivity {
    /**
     * Every title in goals at the time onCreate ran; saveGoal checks new titles against this list.
     */
    ArrayList<String> GoalTitles;
    /**
     * The date field that the open picker writes into; showDatePickerDialog sets it before showing
     * the dialog, and the dialog's listener reads it.
     */
    TextView currentDate;
    String goalTitle;

    /**
     * Format of the dates shown in the two fields and stored in DateFrom and DateTo; parsing also
     * accepts a month or day without a leading zero, because slashes separate the fields.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
    /**
     * Turns a day into an eight digit number, year then month then day, which is stored in each
     * chapter's DayToRead.
     */
    public static SimpleDateFormat YMD = new SimpleDateFormat("yyyyMMdd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goal_editor);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.saveBtn);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveGoal();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        goalTitle = intent.getStringExtra("goalTitle");

        SQLiteDatabase myDB;

        myDB = openOrCreateDatabase("goals.db", MODE_PRIVATE, null);

        // Columns 1 and 2 are read below as the start and end date; this expects a row with the
        // passed title to exist.
        Cursor resultSet = myDB.rawQuery("SELECT * FROM goals WHERE Title=?;", new String[]{goalTitle});
        resultSet.moveToFirst();
        String currGoalSD = "";
        String currGoalED = "";

        //read info
        currGoalSD = resultSet.getString(1);
        currGoalED = resultSet.getString(2);

        EditText tb = (EditText) findViewById(R.id.titleTxt);
        tb.setText(goalTitle);
        resultSet.close();

        TextView tv = (TextView) findViewById(R.id.dateTxt);
        TextView tv2 = (TextView) findViewById(R.id.dateTxt2);

        tv.setText(currGoalSD);
        tv2.setText(currGoalED);

        resultSet = myDB.rawQuery("SELECT Title FROM goals", null);
        resultSet.moveToFirst();
        GoalTitles = new ArrayList<>();
        int i;
        // moveToFirst already placed the cursor on row 0, so the cursor only moves from the second
        // pass on.
        for (i=0;i<resultSet.getCount();i++) {
            if (i>0) resultSet.moveToNext();
            String name = resultSet.getString(0);
            GoalTitles.add(name);
        }
        resultSet.close();
        myDB.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_goal_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_delete) {
            // The delete item leads to the confirmation dialog in deleteGoal.
            deleteGoal(item.getActionView());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setDate1(View view){
        showDatePickerDialog((TextView)findViewById(R.id.dateTxt));
    }

    public void setDate2(View view){
        showDatePickerDialog((TextView)findViewById(R.id.dateTxt2));
    }

    /**
     * Returns the whole days from first to last, both in MM/dd/yyyy, or -1 when either fails to
     * parse. The millisecond difference is divided by one day and rounded, so a one-day span that
     * crosses a daylight saving change (23 or 25 hours) still counts as 1. A last date before
     * first gives a negative count.
     */
    public static long getDayCount(String first, String last) {
        long days=-1;
        try {
            Date date1 = sdf.parse(first);
            Date date2 = sdf.parse(last);

            long diff = date2.getTime() - date1.getTime();

            days = Math.round(diff / (1000.0 * 60 * 60 * 24));
        }
        catch (Exception e) {}
        return days;
    }

    /**
     * Opens a picker preset to the date in TB, or to today when TB is empty, and writes the chosen
     * date back into TB.
     */
    public void showDatePickerDialog(TextView TB) {
        currentDate = TB;
        //get current date
        final Calendar c = Calendar.getInstance();
        if (currentDate.length()>0) {
            String input = TB.getText().toString();
            String[] dateArr = input.split("/");
            int day = Integer.parseInt(dateArr[1]);
            // The text is split as month/day/year. Calendar months start at 0, so the month is
            // lowered by one; for example, "3/15/…" sets month index 2.
            c.set(Integer.parseInt(dateArr[2]), Integer.parseInt(dateArr[0]) - 1,
                    day);
        }
        //launch the actual datepicker dialog
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                Calendar c = Calendar.getInstance();
                c.set(year, month, day);
                // The picker's month is zero-based, so one is added back. No zero padding is
                // added, and sdf still parses the result.
                String toPut = Integer.toString(month+1) + '/' + Integer.toString(day) + '/' +
                        Integer.toString(year);
                currentDate.setText(toPut);
            }
        };

        DatePickerDialog datePicker = new DatePickerDialog(GoalEditor.this, listener,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));

        datePicker.show();
    }

    /**
     * Reads the title and both dates and starts SetupDBTask, or shows one of three dialogs. If
     * either date fails to parse, date1 and date2 keep the current time they were built with.
     */
    private void saveGoal() {
        String d1 = ((TextView)findViewById(R.id.dateTxt)).getText().toString();
        String d2 = ((TextView)findViewById(R.id.dateTxt2)).getText().toString();
        String t = ((EditText)findViewById(R.id.titleTxt)).getText().toString();
        Date date1 = new Date();
        Date date2 = new Date();
        Boolean alreadyExists = false;
        try {
            date1 = sdf.parse(d1);
            date2 = sdf.parse(d2);
        }
        catch (Exception e) {}

        // Only an end date strictly after the start passes; equal dates lead to the bad end date
        // dialog.
        if (date2.compareTo(date1)==1) {
            // Table names ignore case, so another goal's title in any case is taken.
            for (int j=0;j<GoalTitles.size();j++) {
                if (t.equalsIgnoreCase(GoalTitles.get(j))) {
                    alreadyExists = true;
                }
            }

            // Saving the goal under its own unchanged title is allowed. Only an exact match clears
            // the flag, so a title that differs from the goal's own only in letter case stays
            // marked as taken.
            if (t.equals(goalTitle)) alreadyExists=false;
            // An empty title names no goal, and "goals" is the name of the master table.
            boolean reservedTitle = t.equals("") || t.equalsIgnoreCase("goals");
            if (reservedTitle) alreadyExists = true;
            if (!alreadyExists) {
                Toast.makeText(GoalEditor.this, getResources().getString(R.string.strSavingGoalToast), Toast.LENGTH_SHORT).show();
                // Arguments go in the order title, start, end, which doInBackground reads as
                // params[0], [1], [2]. The activity closes right away while the task runs, and the
                // task reads goalTitle from this activity to get the old name.
                new SetupDBTask().execute(t, d1, d2);
                super.onBackPressed();
            }
            else {
                if (reservedTitle) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GoalEditor.this);
                    builder.setMessage(getResources().getString(R.string.chooseNewTitle1) + t +
                            getResources().getString(R.string.chooseNewTitle2));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog alert11 = builder.create();
                    alert11.show();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GoalEditor.this);
                    builder.setMessage(getResources().getString(R.string.goalAlreadyExistsMsg));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog alert11 = builder.create();
                    alert11.show();
                }
            }
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(GoalEditor.this);
            builder.setMessage(getResources().getString(R.string.endDateBadMsg));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

    /**
     * Applies a save in the background: it renames the chapter table, updates the goal row, then
     * sets DayToRead on every unread chapter so they are spread over the remaining days.
     */
    private class SetupDBTask extends AsyncTask<String, Integer, Void> {

        @Override
        protected Void doInBackground(String... params) {
            SQLiteDatabase myDB;

            myDB = openOrCreateDatabase("goals.db", MODE_PRIVATE, null);

            String d1 = params[1];
            String d2 = params[2];
            String t = params[0];

            String sql;

            // Renaming the chapter table first keeps it matched to the title written into goals
            // just below.
            if (!t.equals(goalTitle)) {
                sql = "ALTER TABLE " + DisplayGoal.quoteIdentifier(goalTitle) + " RENAME TO " + DisplayGoal.quoteIdentifier(t) + ";";
                myDB.execSQL(sql);
            }

            ContentValues newInfo = new ContentValues();
            newInfo.put("Title", t);
            newInfo.put("DateFrom", d1);
            newInfo.put("DateTo", d2);
            // The row is found by the old title, goalTitle, since its Title column still holds
            // that name at this point.
            myDB.update("goals", newInfo, "Title=?", new String[]{goalTitle});

            // Reads the end date back from the row just saved, column 2 being DateTo.
            Cursor resultSet = myDB.rawQuery("SELECT * FROM goals WHERE Title=?;", new String[]{t});
            resultSet.moveToFirst();
            Date currGoalSD;
            String currGoalED;

            //read info
            currGoalSD = new Date(); //current date is my start date
            currGoalED = resultSet.getString(2);
            resultSet.close();

            // Only unread chapters are rescheduled; read chapters keep their DayToRead.
            resultSet = myDB.rawQuery("SELECT * FROM " + DisplayGoal.quoteIdentifier(t) + " WHERE ReadOrNot=0;",
                    null);
            resultSet.moveToFirst();
            long numChapters = resultSet.getCount();
            // Counts the days from today to the end date. For example, an end date three days
            // after today gives 3, so chapters land on today and the next two days and none on the
            // end day itself.
            long dateCount = getDayCount(sdf.format(currGoalSD.getTime()), currGoalED);
            //No days left to spread the chapters over
            if (dateCount <= 0) {
                resultSet.close();
                myDB.close();
                return null;
            }
            // Example: 10 unread chapters over 3 days give chapsPerDay 3 and extraProgress 1. The
            // loop gives the first day 4 chapters and each later day 3, using all 10 rows in
            // order. With 2 chapters over 5 days, chapsPerDay is 0 and the two extras go to the
            // first two days.
            long chapsPerDay = numChapters / dateCount;
            long extraProgress = numChapters - (dateCount*chapsPerDay);

            //set day for first chapter to the current day, but only if it's unread
            Calendar c = Calendar.getInstance();
            try { c.setTime(currGoalSD); }
            catch (Exception e) {}
            // Each pass fills one day. The cursor walks the unread rows strictly forward, and c
            // moves ahead one day per pass.
            for (long i=0;i<dateCount;i++) {
                int currDate = Integer.parseInt(YMD.format(c.getTime()));
                boolean noMove = false;
                for (int j=0; j<chapsPerDay; j++) {
                    // The very first row is already current after moveToFirst, so it is the only
                    // row written without a move.
                    if (!(i==0 && j==0)) {
                        resultSet.moveToNext();
                    }
                    // Records that this day already wrote a row, so the extra step below must move
                    // past that row.
                    noMove = true;
                    ContentValues chapter = new ContentValues();
                    chapter.put("DayToRead", currDate);
                    myDB.update(DisplayGoal.quoteIdentifier(t), chapter, "Chapter=?", new String[]{resultSet.getString(0)});
                }
                // The row moveToFirst selected may be the last one too, and is still unwritten.
                if (extraProgress>0 && (!resultSet.isLast() || (i==0 && !noMove))) {
                    // The move is skipped only while nothing has been written yet, that is on the
                    // first day with chapsPerDay 0 and the cursor still on row 0.
                    if (resultSet.getPosition()>0 || i>0 || noMove) resultSet.moveToNext();
                    ContentValues chapter = new ContentValues();
                    chapter.put("DayToRead", currDate);
                    myDB.update(DisplayGoal.quoteIdentifier(t), chapter, "Chapter=?", new String[]{resultSet.getString(0)});
                    extraProgress--;
                }
                c.add(Calendar.DATE, 1);

            }
            resultSet.close();
            myDB.close();
            return null;
        }
    }
    /**
     * Lets the dialog listener in deleteGoal reach the activity's own back handling.
     */
    public void goBack() {
        super.onBackPressed();
    }

    /**
     * Asks for confirmation, then drops the goal's chapter table and deletes its row from goals,
     * both by goalTitle, and leaves the screen. "No" closes the dialog and changes nothing.
     */
    public void deleteGoal(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(GoalEditor.this);
        builder.setMessage(getResources().getString(R.string.deleteConfirmation));
        builder.setPositiveButton(getResources().getString(R.string.yesButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SQLiteDatabase myDB = openOrCreateDatabase("goals.db", MODE_PRIVATE, null);
                myDB.execSQL("DROP TABLE " + DisplayGoal.quoteIdentifier(goalTitle) + ";");
                myDB.execSQL("DELETE FROM goals WHERE Title=?;", new Object[]{goalTitle});
                myDB.close();
                goBack();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }
}
