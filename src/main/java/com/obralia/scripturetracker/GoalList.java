/*
 * Shows every goal in the goals table as a card with its read progress and dates. onResume
 * rebuilds the cards each time, so changes made on other screens appear on return. On the first
 * run, onResume also creates the goals table, saves "firstrun" as false in shared preferences and
 * shows the help dialog. Tapping a card opens DisplayGoal and a long press opens GoalEditor, both
 * passing the card's title as "goalTitle". The button opens GoalCreator, and the menu leads to
 * NotificationPrefs or the help text.
 */
package com.obralia.scripturetracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class GoalList extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Same preferences file the notification classes use; onCreate sets it, and onCreate runs
     * before onResume reads it.
     */
    SharedPreferences prefs = null;

    /**
     * onResume gives the cards ids 1 to n, so the clicked view's id finds its card and the title
     * shown on it.
     */
    public void onClick(View src) {
        CardView cv = (CardView)findViewById(src.getId());
        TextView tv = (TextView)cv.findViewById(R.id.goalTitle);
        String goalTitle = tv.getText().toString();
        Intent intent = new Intent(getApplicationContext(), DisplayGoal.class);
        intent.putExtra("goalTitle", goalTitle);
        startActivity(intent);
    }

    /**
     * Same lookup as onClick; returning true consumes the long press, so no click follows it.
     */
    public boolean onLongClick(View src) {
        CardView cv = (CardView)findViewById(src.getId());
        TextView tv = (TextView)cv.findViewById(R.id.goalTitle);
        String goalTitle = tv.getText().toString();
        Intent intent = new Intent(getApplicationContext(), GoalEditor.class);
        intent.putExtra("goalTitle", goalTitle);
        startActivity(intent);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goal_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.CreateGoal);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), GoalCreator.class);
                startActivity(intent);
            }
        });
        prefs = getSharedPreferences(
                "com.obralia.scripturetracker", Context.MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing key defaults to true, so this block runs until the flag has been saved as
        // false.
        if (prefs.getBoolean("firstrun", true)) {
            // Do first run stuff here then set 'firstrun' as false
            SQLiteDatabase myDB = openOrCreateDatabase("goals.db", MODE_PRIVATE, null);
            // Column order Title, DateFrom, DateTo; GoalEditor reads the columns by these
            // positions.
            myDB.execSQL("CREATE TABLE IF NOT EXISTS goals(Title TEXT, DateFrom TEXT, DateTo TEXT);");
            myDB.close();

            prefs.edit().putBoolean("firstrun", false).apply();

            showHelpMessage();
        }

        SQLiteDatabase myDB = openOrCreateDatabase("goals.db", MODE_PRIVATE, null);

        Cursor resultSet = myDB.rawQuery("Select * from goals", null);
        resultSet.moveToFirst();
        View[] btnArr = new View[resultSet.getCount()];

        LinearLayout relLayout = (LinearLayout)findViewById(R.id.relLayout);
        // Old cards are cleared first; otherwise each resume would add another copy of every card.
        relLayout.removeAllViews();

        if (resultSet.getCount()==0) {
            TextView tb = new TextView(this);
            tb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            tb.setText(getResources().getString(R.string.noGoalsExistMsg));
            relLayout.addView(tb);
        }
        else {
            int i;
            // The cursor is already on row 0 after moveToFirst, so it only moves from the second
            // pass on.
            for (i = 0; i < resultSet.getCount(); i++) {
                if (i > 0) resultSet.moveToNext();
                String name = resultSet.getString(0);
                String dateFrom = resultSet.getString(1);
                String dateTo = resultSet.getString(2);
                // Each goal's chapters live in a table named by its title; two counts give the
                // read chapters and the total.
                String command = "SELECT COUNT(*) FROM " + DisplayGoal.quoteIdentifier(name) + " WHERE ReadOrNot = 1";
                Cursor counterQuery = myDB.rawQuery(command, null);
                counterQuery.moveToFirst();
                int readChaps = counterQuery.getInt(0);
                counterQuery.close();
                command = "SELECT COUNT(*) FROM " + DisplayGoal.quoteIdentifier(name) + ";";
                counterQuery = myDB.rawQuery(command, null);
                counterQuery.moveToFirst();
                int totalChaps = counterQuery.getInt(0);
                counterQuery.close();
                Log.d("readChaps", Integer.toString(readChaps));
                Log.d("totalChaps", Integer.toString(totalChaps));
                // The percentage is truncated: 7 of 30 gives 23.33 and shows "23%". A goal with no
                // chapters divides 0 by 0, giving NaN, which casts to 0.
                double d = (double) readChaps / (double) totalChaps;
                d *= 100;
                Log.d("Percentage", Double.toString(d));
                String percentage = Integer.toString((int)d) + "%";
                LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                btnArr[i] = layoutInflater.inflate(R.layout.goal_btn, null);
                CardView newCard = (CardView)btnArr[i].findViewById(R.id.cardView);
                // The id goes on the card itself, the view that gets both listeners, so
                // src.getId() in the handlers matches it.
                newCard.setId(i + 1);
                newCard.setOnClickListener(this);
                newCard.setOnLongClickListener(this);
                TextView goalTitle = (TextView) newCard.findViewById(R.id.goalTitle);
                goalTitle.setText(name);
                TextView goalTxt = (TextView) newCard.findViewById(R.id.goalProgress);
                String msg = getResources().getString(R.string.readLabel) + " " + Integer.toString(readChaps) + "/" +
                        Integer.toString(totalChaps) + ", " + percentage;
                goalTxt.setText(msg);
                TextView goalDates = (TextView) newCard.findViewById(R.id.goalDates);
                goalDates.setText(dateFrom + " - " + dateTo);
                relLayout.addView(btnArr[i]);
                ProgressBar progressBar = (ProgressBar)newCard.findViewById(R.id.progressBar);
                progressBar.setProgress((int)d);
            }
        }
        resultSet.close();
        myDB.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_goal_list, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishing and then ending the process means back on this screen leaves the app instead
        // of returning to an earlier screen.
        finish();
        System.exit(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Handles options for the options menu.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, NotificationPrefs.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_help) {
            showHelpMessage();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void showHelpMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(GoalList.this);
        builder.setMessage(getResources().getString(R.string.helpMessage));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }
}
