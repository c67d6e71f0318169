/*
 * Tests of the new-goal form, opened from the home screen's create button. The save helper fills
 * in the title, both date fields and the chosen testament boxes, taps save and waits for
 * background work to finish. The tests then read the goals table, the goal's own chapter table,
 * the list of tables and the latest alert. A refused save is recognised by three signs together:
 * the alert message, the form staying open, and no new row or table appearing.
 */
package com.obralia.scripturetracker;

import static com.obralia.scripturetracker.TestGoals.alert;
import static com.obralia.scripturetracker.TestGoals.day;
import static com.obralia.scripturetracker.TestGoals.finishTasks;
import static com.obralia.scripturetracker.TestGoals.follow;
import static com.obralia.scripturetracker.TestGoals.home;
import static com.obralia.scripturetracker.TestGoals.insert;
import static com.obralia.scripturetracker.TestGoals.pickDate;
import static com.obralia.scripturetracker.TestGoals.rows;
import static com.obralia.scripturetracker.TestGoals.tables;
import static com.obralia.scripturetracker.TestGoals.ymd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GoalCreatorTest {

    /** Opens the creator from the home screen's FAB. */
    private static GoalCreator creator() {
        GoalList home = home();
        home.findViewById(R.id.CreateGoal).performClick();
        // follow also asserts that the button started GoalCreator and no other screen.
        return follow(home, GoalCreator.class);
    }

    /** Fills in the form; list 0 is the Old Testament, 1 the New. Days are offsets from today. */
    private static void save(GoalCreator creator, String title, int from, int to, int... lists) throws Exception {
        ((EditText) creator.findViewById(R.id.titleTxt)).setText(title);
        ((TextView) creator.findViewById(R.id.dateTxt)).setText(day(from));
        ((TextView) creator.findViewById(R.id.dateTxt2)).setText(day(to));
        RelativeLayout boxes = creator.findViewById(R.id.ChkBoxes);
        // Only the listed boxes are ticked here. Boxes that are not listed keep whatever state the
        // form already gave them.
        for (int list : lists) ((CheckBox) boxes.getChildAt(list)).setChecked(true);
        creator.findViewById(R.id.saveBtn).performClick();
        // The chapter table is filled in the background, so tests may only query it after this
        // wait.
        finishTasks();
    }

    @Test
    public void savesAGoalWithItsChaptersSpreadOverTheDays() throws Exception {
        GoalCreator creator = creator();
        // The end date is chosen through the real date picker, so the field text is in whatever
        // format the screen itself writes.
        String endText = pickDate(creator, R.id.dateTxt2, 100);
        // Counting from today to a date 100 days ahead gives 100, the number of days the chapters
        // are spread over.
        assertEquals(100, GoalCreator.getDayCount(day(0), endText));
        ((EditText) creator.findViewById(R.id.titleTxt)).setText("Gospels");
        CheckBox newTestament = (CheckBox) ((RelativeLayout) creator.findViewById(R.id.ChkBoxes)).getChildAt(1);
        // This checks that box 1 is really the New Testament, which the index-based save helper
        // depends on.
        assertEquals("New Testament", newTestament.getText().toString());
        newTestament.setChecked(true);
        creator.findViewById(R.id.saveBtn).performClick();
        finishTasks();

        assertTrue(creator.isFinishing());
        // The goals row stores the title and the two date texts exactly as they appear in the
        // fields.
        assertEquals(Arrays.asList("Gospels|" + day(0) + "|" + endText), rows("SELECT * FROM goals"));
        // 260 chapters over 100 days: the first 60 days get 3, the other 40 get 2.
        assertEquals(Arrays.asList("260|" + ymd(0) + "|" + ymd(99)),
                rows("SELECT COUNT(*), MIN(DayToRead), MAX(DayToRead) FROM Gospels"));
        // The inner query counts the chapters on each day, and the outer query counts how many
        // days share each count. 260 / 100 is 2 with 60 left over, so 60 days take one extra
        // chapter: 60 × 3 + 40 × 2 = 260.
        assertEquals(Arrays.asList("3|60", "2|40"), rows("SELECT n, COUNT(*) FROM (SELECT COUNT(*) n FROM Gospels"
                + " GROUP BY DayToRead) GROUP BY n ORDER BY n DESC"));
        // Both ranges ("Matthew, 1-28") and single chapters ("Jude, 1") are read from the lists.
        assertEquals(Arrays.asList("Matthew 1", "Matthew 28", "Jude 1"), rows("SELECT Chapter FROM Gospels"
                + " WHERE Chapter IN ('Matthew 1', 'Matthew 28', 'Matthew 29', 'Jude 1', 'Jude 2')"));
    }

    @Test
    public void fewerChaptersThanDaysGetOneADay() throws Exception {
        // 260 chapters over 300 days: each day gets one chapter, ending on day 259, and the last
        // 40 days stay empty.
        save(creator(), "Slow", 0, 300, 1);
        // COUNT(DISTINCT DayToRead) equal to COUNT(*) shows that no day received two chapters.
        assertEquals(Arrays.asList("260|260|" + ymd(0) + "|" + ymd(259)),
                rows("SELECT COUNT(*), COUNT(DISTINCT DayToRead), MIN(DayToRead), MAX(DayToRead) FROM Slow"));
    }

    @Test
    public void refusesAnEndDateNotAfterTheStartAndATitleInUse() throws Exception {
        insert("Acts", 0, 9);
        GoalCreator creator = creator();
        // An end date equal to the start date is refused in the same way as an earlier one.
        save(creator, "Soon", 0, 0, 1);
        assertEquals(creator.getString(R.string.endDateBadMsg), alert());
        // The title check ignores case, so "acts" collides with the stored "Acts".
        for (String title : new String[]{"Acts", "acts"}) {
            save(creator, title, 0, 5, 1);
            assertEquals(creator.getString(R.string.goalAlreadyExistsMsg), alert());
        }
        // The form stays open after every refusal, which is why the same creator is reused for
        // each attempt.
        assertFalse(creator.isFinishing());
        assertEquals(Arrays.asList("Acts"), rows("SELECT Title FROM goals"));
        // A refused title must leave no chapter table behind, so the only tables are goals and
        // Acts.
        assertEquals(Arrays.asList("goals", "Acts"), tables());
    }

    @Test
    public void refusesTheEmptyTitleAndGoals() throws Exception {
        GoalCreator creator = creator();
        // The empty title and the goals table's own name, in any case, are refused with a message
        // that quotes the title between two string resources.
        for (String title : new String[]{"", "goals", "Goals"}) {
            save(creator, title, 0, 5, 1);
            assertEquals(creator.getString(R.string.chooseNewTitle1) + title + creator.getString(R.string.chooseNewTitle2),
                    alert());
        }
        assertFalse(creator.isFinishing());
        assertEquals(Collections.emptyList(), rows("SELECT Title FROM goals"));
        // Not even a chapter table named after the empty title may be created.
        assertEquals(Arrays.asList("goals"), tables());
    }
}
