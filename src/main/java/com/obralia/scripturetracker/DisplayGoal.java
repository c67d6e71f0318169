/*
 * Shows one reading goal's chapters, taken from that goal's own table in goals.db, as a checkbox
 * list in three sections: read, due today or earlier, and later. It also lets the user spread the
 * unread chapters again over the days left. onCreate takes the goal title from the intent and
 * starts dbQueryAS, which fills allChaps in the background; onPostExecute hands that array to
 * simpleArrayAdapter. Each chapter string starts with 't' or 'f' for its read state, and header
 * strings have no such prefix. Checkbox clicks write ReadOrNot back to the table and update
 * allChaps. RunReCalc rewrites DayToRead for the unread chapters.
 */
package com.obralia.scripturetracker;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DisplayGoal extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Row strings in display order: 't' plus the chapter for read, 'f' plus the chapter for
     * unread, and the two header labels with no prefix. The loader task, the adapter and the click
     * listener all share this array.
     */
    String[] allChaps;
    ListView listView;
    /**
     * List position to scroll to once the list is loaded. It is the last read chapter, or 0 when
     * no chapter is read.
     */
    int readTodayPos;
    String goalTitle;
    /**
     * Format of the start and end dates stored in the goals table, which getDayCount parses.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
    /**
     * Day format whose digits are parsed to an int and stored as DayToRead. Year, month and day
     * are zero-padded in that order, so a later day always gives a larger number and the SQL can
     * compare days numerically.
     */
    public static SimpleDateFormat YMD = new SimpleDateFormat("yyyyMMdd");

    /**
     * Wraps a goal title in single quotes and doubles any quote inside it, so SQLite accepts the
     * title as a table name: Kid's list becomes 'Kid''s list'.
     */
    static String quoteIdentifier(String name) {
        return "'" + name.replace("'", "''") + "'";
    }

    /**
     * Writes the button's checked state to ReadOrNot on every row whose Chapter text equals the
     * button's label.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SQLiteDatabase goalsDB = openOrCreateDatabase("goals.db", MODE_PRIVATE, null);
        if (isChecked) {
            String checkedText = buttonView.getText().toString();
            ContentValues read = new ContentValues();
            read.put("ReadOrNot", 1);
            goalsDB.update(quoteIdentifier(goalTitle),read, "Chapter=?", new String[]{checkedText});
        } else {
            String checkedText = buttonView.getText().toString();
            ContentValues dontRead = new ContentValues();
            dontRead.put("ReadOrNot", 0);
            goalsDB.update(quoteIdentifier(goalTitle),dontRead, "Chapter=?", new String[]{checkedText});
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_display_goal, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // reCalcBtn does not use the view it is given. This branch has no return of its own, so
        // control falls through to the superclass call.
        if (id == R.id.action_reCalc) {
            reCalcBtn(item.getActionView());
        }
        if (id == R.id.action_help){
            AlertDialog.Builder builder = new AlertDialog.Builder(DisplayGoal.this);
            builder.setMessage(getResources().getString(R.string.strRecalcChaptersHelp));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                    return;
                }
            });
            // Create the AlertDialog
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * goalTitle names both the goal's row in the goals table and its chapter table. It must be set
     * before dbQueryAS starts, because the task reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setProgressBarIndeterminateVisibility(true);
        setContentView(R.layout.activity_display_goal);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        goalTitle = getIntent().getStringExtra("goalTitle");
        setTitle(goalTitle);
        new dbQueryAS().execute();
    }

    /**
     * Whole days from firstDate to secondDate, both in MM/dd/yyyy. Rounding the millisecond
     * difference absorbs a daylight-saving hour: 23 hours gives 0.958 days, which rounds to 1. The
     * result is -1 when either string fails to parse, and negative when secondDate comes first.
     */
    public static long getDayCount(String firstDate, String secondDate){
        long diff = -1;
        try
        {
            Date date1 = sdf.parse(firstDate);
            Date date2 = sdf.parse(secondDate);
            long diff1 = date2.getTime() - date1.getTime();
            diff = Math.round(diff1 / (1000.0 * 60 * 60 * 24));
        }
        catch (Exception e){}
        return diff;
    }

    // Sorts Array into Read and Unread
    private class dbQueryAS extends AsyncTask<String, Integer,Integer>{
        @Override
        protected void onPreExecute(){
            // no need to use this

        }
        /**
         * Runs three queries in turn and fills allChaps in this order: read chapters, the
         * read-today header, unread chapters with DayToRead up to today, the read-later header,
         * then unread chapters from tomorrow on.
         */
        @Override
        protected Integer doInBackground(String... strings) {
            SQLiteDatabase goalsDB = openOrCreateDatabase("goals.db", MODE_PRIVATE, null);
            Cursor rawQ = goalsDB.rawQuery("SELECT Count(*) FROM " + quoteIdentifier(goalTitle) + ";", null);
            rawQ.moveToFirst();
            int counter = rawQ.getInt(0);
            // Sized to the table's row count plus one slot for each of the two headers.
            allChaps = new String[counter + 2];
            rawQ.close();
            rawQ = goalsDB.rawQuery("SELECT Chapter FROM "+quoteIdentifier(goalTitle)+" WHERE ReadOrNot=1;",null);
            rawQ.moveToFirst();
            counter = 0;

            // moveToFirst already placed the cursor on the first row, so the cursor advances only
            // from the second pass on. When there are no rows, the loop body never runs.
            for (int i = 0; i < rawQ.getCount(); i++) {
                if (i>0) {
                    rawQ.moveToNext();
                }
                allChaps[counter] = "t"+rawQ.getString(0);
                counter += 1;
            }
            rawQ.close();
            Calendar today = Calendar.getInstance();
            int todayInt = Integer.parseInt(YMD.format(today.getTime()));
            //Add Header to List
            allChaps[counter] = getResources().getString(R.string.strReadTodayLabel);
            //Set Today Position to scroll to after items are given
            if (counter == 0){
                readTodayPos = 0;
            }
            else{
                // With 3 read chapters at positions 0 to 2, the header lands at 3 and readTodayPos
                // is 2. The list then opens with the last read chapter at the top and the header
                // just below it.
                readTodayPos = counter-1;
            }
            counter += 1;
            //Grab all reading assigned today that isn't read
            rawQ = goalsDB.rawQuery("SELECT Chapter FROM "+quoteIdentifier(goalTitle)+" WHERE DayToRead<=" + Integer.toString(todayInt) + " AND ReadOrNot=0;",null);
            rawQ.moveToFirst();
            for (int i = 0; i < rawQ.getCount(); i++) {
                //I'm including smaller dates so that if people back date things, they still show
                if (i>0) {
                    rawQ.moveToNext();
                }
                allChaps[counter] = "f"+rawQ.getString(0);
                counter += 1;
            }
            rawQ.close();
            //Add header for future reading
            today.add(Calendar.DATE,1);
            // This moves today forward in place, so after this line it holds tomorrow's date.
            String tomorrow = YMD.format(today.getTime());
            allChaps[counter] = getResources().getString(R.string.strReadLaterLabel);
            counter += 1;
            //Add all Future reading
            rawQ = goalsDB.rawQuery("SELECT Chapter FROM "+quoteIdentifier(goalTitle)+" WHERE DayToRead>=? AND ReadOrNot=0;",new String[]{tomorrow});
            // tomorrow is bound as text. DayToRead has INTEGER affinity, so SQLite applies numeric
            // affinity to the bound value and the comparison is numeric, the same as the spliced
            // todayInt above.
            rawQ.moveToFirst();
            for (int i = 0; i < rawQ.getCount(); i++) {
                if (i>0) {
                    rawQ.moveToNext();
                }
                allChaps[counter] = "f"+rawQ.getString(0);
                counter += 1;
            }
            rawQ.close();
            goalsDB.close();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            listView = (ListView)findViewById(R.id.myListView);
            // The adapter holds a reference to the allChaps array itself. When the click listener
            // writes into the array later, rows built afterwards show the new state.
            simpleArrayAdapter adapter = new simpleArrayAdapter(DisplayGoal.this,allChaps);
            listView.setAdapter(adapter);
            listView.setSelection(readTodayPos);
        }
    }

    /**
     * Builds each row from its string: a string prefixed with 't' or 'f' becomes a checkbox, and
     * any other string becomes a header TextView. The -1 resource id works only because getView
     * inflates its own layouts and never calls the superclass version.
     */
    private class simpleArrayAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final String[] values;

        public simpleArrayAdapter(Context context, String[] values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            //grab label text and if it is read or not
            String label = values[position];
            // Header labels come from string resources and are told apart from chapters only by
            // this first character.
            Character indicator = label.charAt(0);
            View rowView;

            //if read or not is not defined then we have a header, otherwise, we checkboxes;
            if ((indicator == 't')||(indicator == 'f')){
                // The one-character prefix is stripped before the label is shown. The click
                // listener strips allChaps entries the same way so it can compare them with the
                // label.
                Boolean done = false;
                if (indicator == 't'){
                    done = true;
                }
                label = label.substring(1);
                rowView = inflater.inflate(R.layout.chkboxrow, parent, false);
                CheckBox chkBx = (CheckBox)rowView.findViewById(R.id.chkBoxLV);
                // A click listener is used instead of a checked-change listener, so the setChecked
                // call below, made while the row is built, triggers no database write.
                chkBx.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckBox b = (CheckBox) view;
                        Boolean isChecked = b.isChecked();
                        int counter=-1;
                        // Finds the allChaps slot whose text after the first character equals the
                        // label. If chapter names repeat, the last match wins.
                        for(int i=0;i<allChaps.length;i++){
                            String chapterNoIndicator = allChaps[i].substring(1);
                            String printedName = b.getText().toString();
                            if (chapterNoIndicator.equals(printedName)) {
                                counter = i;
                            }
                        }
                        SQLiteDatabase goalsDB = openOrCreateDatabase("goals.db", MODE_PRIVATE, null);
                        if (isChecked) {
                            String checkedText = b.getText().toString();
                            ContentValues read = new ContentValues();
                            read.put("ReadOrNot", 1);
                            // The prefix in the array changes together with the table row, so the
                            // row shows the same state when it is inflated again on scroll.
                            allChaps[counter] = "t"+checkedText;
                            goalsDB.update(quoteIdentifier(goalTitle),read, "Chapter=?", new String[]{checkedText});
                        } else {
                            String checkedText = b.getText().toString();
                            ContentValues dontRead = new ContentValues();
                            allChaps[counter] = "f"+checkedText;
                            dontRead.put("ReadOrNot", 0);
                            goalsDB.update(quoteIdentifier(goalTitle),dontRead, "Chapter=?", new String[]{checkedText});
                        }
                        goalsDB.close();
                    }
                });
                chkBx.setText(label);
                chkBx.setChecked(done);
            }
            else{
                rowView = inflater.inflate(R.layout.headerrow, parent, false);
                TextView headerTxt = (TextView)rowView.findViewById(R.id.txtHeader);
                headerTxt.setText(label);
            }

            return rowView;
        }
    }
    //BELOW IS THE CODE FOR THE RE-CALCULATE PROGRESS BUTTON
    public void reCalcBtn(View view){
        // Starts the recalculation and goes back at once. The task runs on its own after the
        // screen is left, so this list is not reloaded with the new days.
        new RunReCalc().execute();
        super.onBackPressed();
    }

    /**
     * Spreads the goal's unread chapters again, one DayToRead each, over the days from today up to
     * the goal's end date. Read chapters keep the day they had.
     */
    private class RunReCalc extends AsyncTask<String,Integer,Void>{
        @Override
        protected Void doInBackground(String... strings) {
            SQLiteDatabase goalsDB = openOrCreateDatabase("goals.db", MODE_PRIVATE, null);
            //Grab the ending date from the db
            Cursor rawQ = goalsDB.rawQuery("SELECT * FROM goals WHERE Title=?;",new String[]{goalTitle});
            // Column index 2 of the goals row is the end date, since GoalCreator inserts each row
            // as title, start date, end date.
            rawQ.moveToFirst();
            Date today = new Date(); // new Date is current date/time;
            String endDate = rawQ.getString(2);
            rawQ.close();

            //find how many chapters are left to be read
            rawQ = goalsDB.rawQuery("SELECT * FROM "+quoteIdentifier(goalTitle)+" WHERE ReadOrNot=0;",null);
            rawQ.moveToFirst();
            // The cursor stays open across the day loop below. Its column 0 is Chapter, which
            // serves as the key for each update.
            long totalChapters = rawQ.getCount();

            //Get the total number of days left
            long totalDays = getDayCount(sdf.format(today.getTime()),endDate);
            //No days left to spread the chapters over
            if (totalDays <= 0) {
                rawQ.close();
                goalsDB.close();
                return null;
            }

            //determine the number of chapters to read per day
            long chperday = totalChapters / totalDays;

            // With 10 unread chapters over 4 days, chperday is 2 and leftoverchapters is 2. The
            // first two days then get 3 chapters each and the last two get 2 each.
            long leftoverchapters = totalChapters % totalDays;
            //distribute the chapters to days until the end date
            Calendar startDate = Calendar.getInstance();
            try {
                startDate.setTime(today);
            }
            catch (Exception e){}
            Boolean nextRow;
            // totalDays counts from today to the end date, so the loop assigns today through the
            // day before the end date. With an end date of tomorrow, only today receives chapters.
            for(int j=0;j<totalDays;j++)
            {
                int assignedDate = Integer.parseInt(YMD.format(startDate.getTime()));
                nextRow = false;
                for (int k = 0; k < chperday; k++)
                {
                    // Only the first chapter of the first day is written without a step, because
                    // moveToFirst already put the cursor on it. After that, the cursor always
                    // rests on the last row written.
                    if ((j>0)||(k>0)) {
                        rawQ.moveToNext();
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("DayToRead", assignedDate);
                    // Rows are updated by their Chapter text, not by cursor position.
                    goalsDB.update(quoteIdentifier(goalTitle), cv, "Chapter=?", new String[]{rawQ.getString(0)});
                    nextRow = true;
                }
                // isLast stops a leftover from stepping past the final row, unless that row is
                // row 0 and still unwritten.
                if ((leftoverchapters > 0)&&(!rawQ.isLast()||((j==0)&&(!nextRow))))
                {
                    // The cursor steps forward unless nothing has been written yet. That happens
                    // on day 0 when chperday is 0, and then row 0 is the chapter this leftover
                    // should take.
                    if ((rawQ.getPosition()>0)||(j>0)||(nextRow)){
                        rawQ.moveToNext();
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("DayToRead", assignedDate);
                    goalsDB.update(quoteIdentifier(goalTitle), cv, "Chapter=?", new String[]{rawQ.getString(0)});
                    leftoverchapters -= 1;
                }
                startDate.add(Calendar.DATE,1);// increment date by one
            }

            rawQ.close();
            goalsDB.close();
            return null;
        }
    }

}
