/*
 * Robolectric tests of the goal screen, driven the way a user reaches it. Each test seeds the
 * database with TestGoals.insert and opens a goal by tapping its card on a fresh home screen. It
 * then checks one of three things: the rows the list shows, the ReadOrNot and DayToRead values
 * stored for each chapter, or the text of the latest alert. Days are written as offsets from today
 * and compared through ymd, so the expected values hold on any run date. finishTasks must come
 * after every action that can start background work and before the database is read.
 */
package com.obralia.scripturetracker;

import static com.obralia.scripturetracker.TestGoals.alert;
import static com.obralia.scripturetracker.TestGoals.chapter;
import static com.obralia.scripturetracker.TestGoals.finishTasks;
import static com.obralia.scripturetracker.TestGoals.follow;
import static com.obralia.scripturetracker.TestGoals.home;
import static com.obralia.scripturetracker.TestGoals.insert;
import static com.obralia.scripturetracker.TestGoals.rows;
import static com.obralia.scripturetracker.TestGoals.ymd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DisplayGoalTest {

    /** Opens a goal as the user does: a tap on its card on the home screen. */
    private static DisplayGoal open(int card) throws Exception {
        GoalList home = home();
        ((LinearLayout) home.findViewById(R.id.relLayout)).getChildAt(card).performClick();
        // The screen is built from the intent that the tap started, so it receives exactly the
        // extras the home screen put there.
        DisplayGoal goal = follow(home, DisplayGoal.class);
        // This lets any AsyncTask started by the screen finish and post its results before callers
        // inspect the list.
        finishTasks();
        return goal;
    }

    /** Opens John, the second of two goals. */
    private static DisplayGoal open() throws Exception {
        insert("Other", 0, 1);
        // The goal runs from three days ago to three days ahead. John 1 was due yesterday and is
        // read. John 2 was due yesterday and is unread. John 3 is due today, John 4 tomorrow and
        // John 5 in two days.
        insert("John", -3, 3, chapter("John 1", -1, 1), chapter("John 2", -1, 0),
                chapter("John 3", 0, 0), chapter("John 4", 1, 0), chapter("John 5", 2, 0));
        return open(1);
    }

    /** The rows as shown: "[x] chapter" or "[ ] chapter", or a header's text. */
    private static List<String> shown(DisplayGoal goal) {
        ListView listView = goal.findViewById(R.id.myListView);
        ListAdapter adapter = listView.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing a null convertView makes the adapter build a new row each time. Rows that
            // are CheckBoxes are chapters, and the other TextViews are section headers.
            TextView row = (TextView) adapter.getView(i, null, listView);
            rows.add(row instanceof CheckBox
                    ? (((CheckBox) row).isChecked() ? "[x] " : "[ ] ") + row.getText() : row.getText().toString());
        }
        return rows;
    }

    @Test
    public void listsReadThenDueTodayThenLater() throws Exception {
        DisplayGoal goal = open();
        assertEquals("John", goal.getTitle().toString());
        // The overdue John 2 is listed under Read Today together with John 3, which is due today.
        assertEquals(Arrays.asList("[x] John 1", "Read Today", "[ ] John 2", "[ ] John 3", "Read Later",
                "[ ] John 4", "[ ] John 5"), shown(goal));
    }

    @Test
    public void tickingAChapterStoresItAndTheHomeCardFollows() throws Exception {
        DisplayGoal goal = open();
        ListView listView = goal.findViewById(R.id.myListView);
        // Position 3 is John 3, counting John 1, the Read Today header and John 2 before it.
        CheckBox john3 = (CheckBox) listView.getAdapter().getView(3, null, listView);
        john3.performClick();
        assertEquals(Arrays.asList("1"), rows("SELECT ReadOrNot FROM John WHERE Chapter='John 3'"));
        assertEquals("[x] John 3", shown(goal).get(3));
        LinearLayout list = home().findViewById(R.id.relLayout);
        // A new home screen reads the database again. John 1 and John 3 are now read, which gives
        // 2 of 5, or 40%.
        assertEquals("Read 2/5, 40%", ((TextView) list.getChildAt(1).findViewById(R.id.goalProgress)).getText());

        // A second click on the same box unticks the chapter and stores 0.
        john3.performClick();
        assertEquals(Arrays.asList("0"), rows("SELECT ReadOrNot FROM John WHERE Chapter='John 3'"));
    }

    @Test
    public void reCalculateSpreadsTheUnreadChaptersUpToTheEndAndCloses() throws Exception {
        DisplayGoal goal = open();
        shadowOf(goal).clickMenuItem(R.id.action_reCalc);
        finishTasks();
        // Re-calculating closes the screen once its work is done.
        assertTrue(goal.isFinishing());
        // 4 unread chapters over the 3 days left: 2, 1, 1.
        assertEquals(Arrays.asList("John 1|" + ymd(-1), "John 2|" + ymd(0), "John 3|" + ymd(0),
                "John 4|" + ymd(1), "John 5|" + ymd(2)), rows("SELECT Chapter, DayToRead FROM John"));
    }

    /** Re-calculates Jude, whose one unread chapter was due two days ago, ending toDay; returns its chapter and day. */
    private static List<String> reCalculateJude(int toDay) throws Exception {
        // The goal runs from three days ago to toDay days from now. Its only chapter was due two
        // days ago and is unread.
        insert("Jude", -3, toDay, chapter("Jude 1", -2, 0));
        // Jude is the only goal, so its card is at index 0.
        shadowOf(open(0)).clickMenuItem(R.id.action_reCalc);
        finishTasks();
        return rows("SELECT Chapter, DayToRead FROM Jude");
    }

    @Test
    public void reCalculateSetsTheOneUnreadChapterLeftForToday() throws Exception {
        // With the end three days ahead, the overdue chapter moves to today.
        assertEquals(Arrays.asList("Jude 1|" + ymd(0)), reCalculateJude(3));
    }

    @Test
    public void reCalculateStopsWhenNoDayIsLeft() throws Exception {
        // With the end date set to today, the chapter keeps its old day, two days ago.
        assertEquals(Arrays.asList("Jude 1|" + ymd(-2)), reCalculateJude(0));
    }

    @Test
    public void helpExplainsReCalculate() throws Exception {
        DisplayGoal goal = open();
        shadowOf(goal).clickMenuItem(R.id.action_help);
        // The test compares against the string resource rather than literal text, so a change of
        // wording does not break it.
        assertEquals(goal.getString(R.string.strRecalcChaptersHelp), alert());
    }
}
