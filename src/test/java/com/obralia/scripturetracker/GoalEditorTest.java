/*
 * Tests of the edit screen, opened with a long press on the first goal's card. Each test seeds a
 * plan, then changes its title and dates or deletes it from the menu. It checks the goals row, the
 * chapter table and the list of tables. Saving reschedules the unread chapters from today up to
 * the new end date, while read chapters keep their day. A rename also renames the chapter table.
 * Titles that contain an apostrophe are queried by doubling the quote inside the SQL literal.
 */
package com.obralia.scripturetracker;

import static com.obralia.scripturetracker.TestGoals.alert;
import static com.obralia.scripturetracker.TestGoals.chapter;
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
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GoalEditorTest {

    /** Opens the editor with a long press on the first goal's card. */
    private static GoalEditor editor() {
        GoalList home = home();
        ((LinearLayout) home.findViewById(R.id.relLayout)).getChildAt(0).performLongClick();
        return follow(home, GoalEditor.class);
    }

    /** Enters a title and dates (offsets from today) and saves. */
    private static void save(GoalEditor editor, String title, int from, int to) throws Exception {
        ((EditText) editor.findViewById(R.id.titleTxt)).setText(title);
        ((TextView) editor.findViewById(R.id.dateTxt)).setText(day(from));
        ((TextView) editor.findViewById(R.id.dateTxt2)).setText(day(to));
        editor.findViewById(R.id.saveBtn).performClick();
        // Rescheduling runs in the background, so callers can only query the tables after this
        // wait.
        finishTasks();
    }

    /** Deletes the goal from the editor's menu and confirms; returns the question asked. */
    private static String delete(GoalEditor editor) {
        shadowOf(editor).clickMenuItem(R.id.action_delete);
        String question = alert();
        // Confirming means pressing the dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper until idle carries out the deletion and the finish that the
        // confirmation posted.
        shadowOf(Looper.getMainLooper()).idle();
        return question;
    }

    private static void insertPlan(String title) {
        // The plan runs from five days ago to ten days ahead. Ruth 1 is read on its day. Ruth 2 is
        // overdue by four days. Ruth 3 and Ruth 4 fall five and nine days ahead.
        insert(title, -5, 10, chapter("Ruth 1", -5, 1), chapter("Ruth 2", -4, 0), chapter("Ruth 3", 5, 0),
                chapter("Ruth 4", 9, 0));
    }

    @Test
    public void savingRenamesTheGoalAndReschedulesUnreadChaptersFromToday() throws Exception {
        insertPlan("Plan");
        GoalEditor editor = editor();
        assertEquals("Plan", ((EditText) editor.findViewById(R.id.titleTxt)).getText().toString());
        // The form is pre-filled from the goal's row in the goals table.
        assertEquals(day(-5), ((TextView) editor.findViewById(R.id.dateTxt)).getText().toString());
        String endText = pickDate(editor, R.id.dateTxt2, 2);
        // Counting from today to two days ahead gives 2 days, the number of days left for the
        // unread chapters.
        assertEquals(2, GoalEditor.getDayCount(day(0), endText));
        ((EditText) editor.findViewById(R.id.titleTxt)).setText("Year plan");
        editor.findViewById(R.id.saveBtn).performClick();
        finishTasks();

        assertTrue(editor.isFinishing());
        // The start date is kept, while the title and end date take the new values.
        assertEquals(Arrays.asList("Year plan|" + day(-5) + "|" + endText), rows("SELECT * FROM goals"));
        // 3 unread chapters over the 2 days left: 2, then 1. The read one keeps its day.
        assertEquals(Arrays.asList("Ruth 1|" + ymd(-5) + "|1", "Ruth 2|" + ymd(0) + "|0", "Ruth 3|" + ymd(0) + "|0",
                "Ruth 4|" + ymd(1) + "|0"), rows("SELECT * FROM 'Year plan'"));
        // After the rename, the chapter table exists only under the new name.
        assertEquals(Arrays.asList("goals", "Year plan"), tables());
    }

    @Test
    public void refusesABadEndDateAnotherGoalsTitleTheEmptyTitleAndGoals() throws Exception {
        insertPlan("Plan");
        insert("Acts", 0, 9);
        GoalEditor editor = editor();
        // An end date two days ahead is before the start three days ahead, so it is refused.
        save(editor, "Plan", 3, 2);
        assertEquals(editor.getString(R.string.endDateBadMsg), alert());
        // Another goal's title is refused whatever its case.
        for (String title : new String[]{"Acts", "ACTS"}) {
            save(editor, title, -5, 10);
            assertEquals(editor.getString(R.string.goalAlreadyExistsMsg), alert());
        }
        for (String title : new String[]{"", "goals", "Goals"}) {
            save(editor, title, -5, 10);
            assertEquals(editor.getString(R.string.chooseNewTitle1) + title + editor.getString(R.string.chooseNewTitle2),
                    alert());
        }
        assertFalse(editor.isFinishing());
        // After all the refusals, both goals still hold their original rows.
        assertEquals(Arrays.asList("Plan|" + day(-5) + "|" + day(10), "Acts|" + day(0) + "|" + day(9)),
                rows("SELECT * FROM goals"));
    }

    @Test
    public void deleteDropsTheGoalAfterConfirmation() throws Exception {
        insertPlan("Plan");
        GoalEditor editor = editor();
        // The question shown before the deletion must be the confirmation resource.
        assertEquals(editor.getString(R.string.deleteConfirmation), delete(editor));
        assertTrue(editor.isFinishing());
        // Deleting removes both the goal's row and its chapter table.
        assertEquals(Arrays.asList("goals"), tables());
        assertEquals(Arrays.asList(), rows("SELECT * FROM goals"));
    }

    @Test
    public void aTitleWithAnApostropheCanBeEditedAndDeleted() throws Exception {
        // The apostrophe is in the title, and so also in the name of the chapter table.
        insertPlan("Mom's plan");
        save(editor(), "Mom's year", -5, 10);
        // Inside the SQL string literal the apostrophe is written twice. The overdue Ruth 2 moved
        // to today under the new name.
        assertEquals(Arrays.asList("Ruth 2|" + ymd(0)), rows("SELECT Chapter, DayToRead FROM 'Mom''s year'"
                + " WHERE Chapter = 'Ruth 2'"));

        // A second editor is opened on the renamed goal, which is still the first card.
        delete(editor());
        assertEquals(Arrays.asList("goals"), tables());
    }

    @Test
    public void theOneUnreadChapterLeftIsSetForToday() throws Exception {
        // There is a single unread chapter, overdue by four days, inside a goal that still has ten
        // days left.
        insert("Ruth", -5, 10, chapter("Ruth 1", -5, 1), chapter("Ruth 2", -4, 0));
        save(editor(), "Ruth", -5, 10);
        // Ruth 1 is read and stays on its own day, while the unread Ruth 2 moves to today.
        assertEquals(Arrays.asList("Ruth 1|" + ymd(-5), "Ruth 2|" + ymd(0)), rows("SELECT Chapter, DayToRead FROM Ruth"));
    }

    @Test
    public void anEndDateOfTodaySavesTheGoalAndLeavesTheDays() throws Exception {
        insertPlan("Plan");
        // An end date of today is accepted and saved to the goals row.
        save(editor(), "Short plan", -5, 0);
        assertEquals(Arrays.asList("Short plan|" + day(-5) + "|" + day(0)), rows("SELECT * FROM goals"));
        // Ruth 2 keeps the day it had, four days ago, so no rescheduling happened.
        assertEquals(Arrays.asList("Ruth 2|" + ymd(-4)), rows("SELECT Chapter, DayToRead FROM 'Short plan'"
                + " WHERE Chapter = 'Ruth 2'"));
    }
}
