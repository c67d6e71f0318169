/*
 * Collects a new reading goal's title, start and end dates and chosen reading lists, then stores
 * the goal in goals.db. onCreate loads the existing titles for the duplicate check, and setup
 * builds one checkbox per entry of the lists array resource; a date picker fills the two date
 * fields. If saveGoal's checks pass, it records the ticked checkbox indices in selectedLists and
 * starts SetupDBTask. The task adds a row to the goals table, creates a table named after the
 * title and inserts one row per chapter. It then gives each chapter a DayToRead from the start
 * date onward. ListIds and selectedLists must be filled before the task runs.
 */
package com.obralia.scripturetracker;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class GoalCreator extends AppCompatActivity {
    RelativeLayout.LayoutParams[] layParms;
    CheckBox[] myLists;
    /**
     * For each list checkbox, the text after ', ' in its lists entry. SetupDBTask uses it as the
     * name of the array resource that holds that list's books.
     */
    String[] ListIds;
    /**
     * Indices into myLists and ListIds of the ticked boxes. saveGoal sets it just before
     * SetupDBTask reads it.
     */
    ArrayList<Integer> selectedLists;
    ArrayList<String> GoalTitles;
    /**
     * The date field that the open picker writes to. It is reassigned each time a picker is shown.
     */
    TextView currentDate;
    public static SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
    public static SimpleDateFormat YMD = new SimpleDateFormat("yyyyMMdd");

    /**
     * Uses the same quoting as DisplayGoal: the title becomes a single-quoted table name with any
     * inner quotes doubled.
     */
    private static String quoteIdentifier(String name) {
        return "'" + name.replace("'", "''") + "'";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goal_creator);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        FloatingActionButton SaveBt = (FloatingActionButton)this.findViewById(R.id.saveBtn);
        SaveBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveGoal();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //Casts all goal Title to an ArrayList to keep track of all used titles
        SQLiteDatabase goalsDB = openOrCreateDatabase("goals.db", MODE_PRIVATE, null);
        Cursor rawQ = goalsDB.rawQuery("Select Title from goals",null);
        rawQ.moveToFirst();
        GoalTitles = new ArrayList<String>();
        for(int i=0;i<rawQ.getCount();i++){
            if (i>0) {
                rawQ.moveToNext();
            }
            String curGoal = rawQ.getString(0);
            GoalTitles.add(curGoal);
        }
        rawQ.close();
        goalsDB.close();
        setTitle(getResources().getString(R.string.strCreateGoalTitle));
        setup();
    }

    /**
     * Uses the same calculation as DisplayGoal.getDayCount. Here it gives the number of days from
     * start to end that receive chapters; the end date itself receives none.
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

    /**
     * Both date fields start at today in MM/dd/yyyy. Each lists entry has the form 'label,
     * resourceName': the checkbox shows the part before ', ' and ListIds keeps the part after it.
     */
    private void setup(){
        TextView tv = (TextView) findViewById(R.id.dateTxt);
        TextView tv2 = (TextView) findViewById(R.id.dateTxt2);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        Date date = new Date();
        Date date2 = new Date();
        tv.setText(sdf.format(date));
        tv2.setText(sdf.format(date2));
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.ChkBoxes);
        String[] myListNames = getResources().getStringArray(R.array.lists);
        ListIds = new String[myListNames.length];
        //j is the string being put into the textView of the checkbox
        for(int j = 0;j<myListNames.length;j++){
            String extInfo = myListNames[j].substring(myListNames[j].indexOf(", ") + 2, myListNames[j].length());
            ListIds[j] = extInfo;
            String toPrint = myListNames[j].substring(0,myListNames[j].indexOf(", "));
            myListNames[j] = toPrint;
        }
        layParms = new RelativeLayout.LayoutParams[myListNames.length];
        myLists = new CheckBox[myListNames.length];
        // i is to detect the element in question;
        for(int i=0;i<myListNames.length;i++)
        {
            myLists[i] = new CheckBox(this);
            layParms[i] = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            // Each box gets id i+1 so the next box's BELOW rule can refer to it. The first box has
            // no rule and sits at the top.
            myLists[i].setId(i+1);
            myLists[i].setText(myListNames[i]);
            myLists[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
            if (i!=0){
                layParms[i].addRule(RelativeLayout.BELOW, myLists[i - 1].getId());
            }
            rl.addView(myLists[i], layParms[i]);
        }
    }

    /**
     * Opens the picker for the start-date field; setDate2 does the same for the end-date field.
     */
    public void setDate1(View view){
        TextView tv = (TextView) findViewById(R.id.dateTxt);
        showDatePickerDialog(tv);
    }

    public void setDate2(View view){
        TextView tv = (TextView) findViewById(R.id.dateTxt2);
        showDatePickerDialog(tv);
    }

    public void showDatePickerDialog(TextView tv) {
        currentDate = tv; // Sets the instance variable to be the right date;
        final Calendar c = Calendar.getInstance();
        // When the field already holds text, it is split on '/' as month, day and year so the
        // picker opens on that date. The month is made 0-based for Calendar.
        if (currentDate.length()>0) {
            String text = tv.getText().toString();
            String[] prevDate = text.split("/");
            int year = Integer.parseInt(prevDate[2]);
            int day = Integer.parseInt(prevDate[1]);
            int month = Integer.parseInt(prevDate[0])-1;
            c.set(year,month,day);
        }
        DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                Calendar c = Calendar.getInstance();
                c.set(year,month,day);
                // The picker's month is 0-based, so month+1 is shown. No zero padding is added:
                // month 2, day 7 is written as 3/7 followed by the year. sdf still parses that
                // shorter form.
                String NewDate = (month+1)+"/"+day+"/"+year;
                currentDate.setText(NewDate);
            }
        };
        // Create a new instance of DatePickerDialog and show it
        DatePickerDialog datePicker = new DatePickerDialog(this, pickerListener,c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
        datePicker.show();
    }

    /**
     * Builds the Date with the Date(year, month, day) constructor, which counts year as an offset
     * from 1900. Both of saveGoal's dates pass through here the same way, so comparing them still
     * orders them correctly.
     */
    public Date convertStrToDate(String strDate){
        String[] prevDate = strDate.split("/");
        int year = Integer.parseInt(prevDate[2]);
        int day = Integer.parseInt(prevDate[1]);
        int month = Integer.parseInt(prevDate[0])-1;
        Date newDate = new Date(year, month, day);
        return newDate;
    }

    private void saveGoal(){
        TextView tv1 = (TextView) findViewById(R.id.dateTxt);
        TextView tv2 = (TextView) findViewById(R.id.dateTxt2);
        String stDate = tv1.getText().toString();
        String endDate = tv2.getText().toString();
        EditText txttitle = (EditText) findViewById(R.id.titleTxt);
        String title = txttitle.getText().toString();
        Date start = convertStrToDate(stDate);
        Date end = convertStrToDate(endDate);
        Boolean titleExists = false;
        // Date.compareTo returns 1 only when end is strictly after start, so equal dates are
        // rejected. This keeps getDayCount at 1 or more before SetupDBTask divides by it.
        if (end.compareTo(start)==1) {
            //Both dates are ok, check if goal exists. Table names ignore case, so titles do too.
            for (int i = 0; i < GoalTitles.size(); i++) {
                if (title.equalsIgnoreCase(GoalTitles.get(i))){
                    titleExists = true;
                }
            }
            // An empty title names no goal, and "goals" is the name of the master table.
            boolean reservedTitle = title.equals("")||title.equalsIgnoreCase("goals");
            if (reservedTitle) titleExists = true;
            if (!titleExists) {
                Toast.makeText(this, getResources().getString(R.string.strSavingGoalToast), Toast.LENGTH_SHORT).show();
                //Create goals and add to db
                selectedLists = new ArrayList<Integer>();
                // The ticked indices are collected here on the UI thread before the task starts,
                // because the task reads selectedLists in the background.
                for (int j = 0; j < myLists.length; j++) {
                    if (myLists[j].isChecked()) {
                        selectedLists.add(j);
                    }
                }
                // The task reads its arguments back by index as title, start date, end date. The
                // screen closes at once while the task keeps writing.
                new SetupDBTask().execute(title, stDate, endDate);
                super.onBackPressed();
                }
                else {
                    // A title that is empty or "goals" gets the choose-a-new-title message. Other
                    // duplicates get the already-exists message.
                    if (reservedTitle){
                        AlertDialog.Builder builder = new AlertDialog.Builder(GoalCreator.this);
                        builder.setMessage(getResources().getString(R.string.chooseNewTitle1)+title+getResources().getString(R.string.chooseNewTitle2));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                return;
                            }
                        });
                        builder.create().show();
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(GoalCreator.this);
                        builder.setMessage(getResources().getString(R.string.goalAlreadyExistsMsg));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                return;
                            }
                        });
                        builder.create().show();
                    }
                }
        }
        else{
                AlertDialog.Builder builder = new AlertDialog.Builder(GoalCreator.this);
                builder.setMessage(getResources().getString(R.string.endDateBadMsg));
                builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        return;
                    }
                });
                builder.create().show();
        }
    }
    private class SetupDBTask extends AsyncTask<String,Integer,Void>{

        /**
         * Inserts every chapter with DayToRead and ReadOrNot set to 0. A second pass over the new
         * table then assigns the days.
         */
        @Override
        protected Void doInBackground(String... strings) {
            SQLiteDatabase goalsDB = openOrCreateDatabase("goals.db", MODE_PRIVATE,null);
            String stDate = strings[1];
            String endDate = strings[2];
            String title = strings[0];

            //Adds the new goal to the master sheet
            String insertQuery = "INSERT INTO goals VALUES(?,?,?);";
            // Column order is title, start date, end date. DisplayGoal's recalculation reads the
            // end date as column 2.
            goalsDB.execSQL(insertQuery, new Object[]{title, stDate, endDate});

            //Creates new table and adds all chapters of new goal
            String createStr = "CREATE TABLE IF NOT EXISTS " + quoteIdentifier(title) + "(Chapter TEXT, DayToRead INTEGER, ReadOrNot INTEGER);";
            // Because of IF NOT EXISTS, a table that already carries this title is reused, and the
            // chapters below are appended to it.
            goalsDB.execSQL(createStr);
            for (int j = 0; j < selectedLists.size(); j++) {
                String entry = ListIds[selectedLists.get(j)];
                String[] entries = getResources().getStringArray(getResources().getIdentifier(entry, "array", getPackageName()));
                for (int k = 0; k < entries.length; k++) {
                    // Each item has the form 'Book, chapters', where chapters is a space-separated
                    // mix of single chapters and inclusive ranges. For example, 'Book, 1-3 5'
                    // gives the rows 'Book 1', 'Book 2', 'Book 3' and 'Book 5'.
                    String customBookInput = entries[k].substring(0, entries[k].indexOf(", "));
                    String chapterInput = entries[k].substring(entries[k].indexOf(", ") + 2, entries[k].length());
                    String[] parsedInput = chapterInput.split(" ");
                    for (int l = 0; l < parsedInput.length; l++) {
                        int dashloc = parsedInput[l].indexOf("-");
                        // l is index of current chapter, k is the index of the current book, j is the index of the current list
                        // Adding Entry to db
                        if (dashloc > -1) {
                            int startChapter = Integer.parseInt(parsedInput[l].substring(0, dashloc));
                            int endChapter = Integer.parseInt(parsedInput[l].substring(dashloc + 1, parsedInput[l].length()));
                            for (int m = startChapter; m <= endChapter; m++) {
                                String curChap = Integer.toString(m);
                                curChap = customBookInput + " " + curChap;
                                String insertQuery2 = "INSERT INTO " + quoteIdentifier(title) + " VALUES(?,0,0);";
                                goalsDB.execSQL(insertQuery2, new Object[]{curChap});

                            }
                        } else {
                            String curChap = customBookInput + " " + parsedInput[l];
                            String insertQuery2 = "INSERT INTO " + quoteIdentifier(title) + " VALUES(?,0,0);";
                            goalsDB.execSQL(insertQuery2, new Object[]{curChap});
                        }
                    }
                }
            }

            //Must now evenly space the chapters out between the start and end dates
            Cursor rawQ = goalsDB.rawQuery("SELECT * FROM " + quoteIdentifier(title) + ";",null);
            // Column 0 of this cursor is Chapter, which keys each update below.
            rawQ.moveToFirst();
            long totalChapters = rawQ.getCount();
            // With 7 chapters over 3 days, chperday is 2 and leftoverchapters is 1, so the first
            // day gets 3 chapters and the other two get 2 each.
            long totalDays = getDayCount(stDate,endDate);
            long chperday = totalChapters / totalDays;
            long leftoverchapters = totalChapters % totalDays;
            //distribute the chapters to days until the end date
            Calendar startDate = Calendar.getInstance();
            try {
                // If parsing fails, the exception is swallowed and startDate keeps the current
                // time.
                startDate.setTime(sdf.parse(stDate));
            }
            catch (Exception e){}
            Boolean nextRow;
            // The start date receives chapters but the end date does not: over 3 days starting on
            // day S, the assigned days are S, S+1 and S+2.
            for(int j=0;j<totalDays;j++) {
                int assignedDate = Integer.parseInt(YMD.format(startDate.getTime()));
                nextRow = false;
                for (int k = 0; k < chperday; k++)
                {
                    // The cursor always rests on the last row written, so every write except the
                    // very first steps forward before it writes.
                    if ((j>0)||(k>0)) {
                        rawQ.moveToNext();
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("DayToRead", assignedDate);
                    goalsDB.update(quoteIdentifier(title), cv, "Chapter=?", new String[]{rawQ.getString(0)});
                    nextRow = true;
                }
                // Each day takes one extra chapter while leftovers remain, so the extras go to the
                // earliest days. With 2 chapters over 5 days, chperday is 0, and days one and two
                // each get one chapter.
                if (leftoverchapters > 0)
                {
                    // The step is skipped only when nothing has been written yet: day 0 with
                    // chperday 0, with the cursor still on row 0.
                    if ((rawQ.getPosition()>0)||(j>0)||(nextRow)){
                        rawQ.moveToNext();
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("DayToRead", assignedDate);
                    goalsDB.update(quoteIdentifier(title), cv, "Chapter=?", new String[]{rawQ.getString(0)});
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
