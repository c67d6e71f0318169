/*
 * Tests of the home screen. They cover the first start, the card drawn for each goal with its
 * progress and dates, and how the menu, the create button and the up arrow of every sub-screen
 * lead to other screens. Screens are checked by the class of the intent that was started, because
 * Robolectric only records an intent and does not switch activities.
 */
package com.obralia.scripturetracker;

import static com.obralia.scripturetracker.TestGoals.alert;
import static com.obralia.scripturetracker.TestGoals.chapter;
import static com.obralia.scripturetracker.TestGoals.day;
import static com.obralia.scripturetracker.TestGoals.follow;
import static com.obralia.scripturetracker.TestGoals.home;
import static com.obralia.scripturetracker.TestGoals.insert;
import static com.obralia.scripturetracker.TestGoals.tables;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GoalListTest {

    /**
     * Reads the text of a child TextView of a card.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartCreatesTheTableShowsHelpAndTheNoGoalsMessage() {
        GoalList home = home();
        // The home screen alone creates the goals table, before any goal exists.
        assertEquals(Arrays.asList("goals"), tables());
        assertEquals(home.getString(R.string.helpMessage), alert());
        LinearLayout list = home.findViewById(R.id.relLayout);
        // With no goals, the list's only child is the message that says so.
        assertEquals(home.getString(R.string.noGoalsExistMsg), ((TextView) list.getChildAt(0)).getText().toString());

        // The recorded latest dialog is cleared so that the next check sees only dialogs shown by
        // the second start.
        ShadowDialog.reset();
        home();
        // A second home screen in the same test counts as a later start, so no help dialog
        // appears.
        assertNull("help shows on the first start only", ShadowDialog.getLatestDialog());
    }

    @Test
    public void homeShowsACardPerGoalWithItsProgress() {
        insert("Psalms", -2, 5, chapter("Psalms 1", 0, 1), chapter("Psalms 2", 0, 0),
                chapter("Psalms 3", 1, 0));
        LinearLayout list = home().findViewById(R.id.relLayout);

        assertEquals(1, list.getChildCount());
        View card = list.getChildAt(0);
        assertEquals("Psalms", text(card, R.id.goalTitle));
        // 1 of 3 chapters read is 33.3%, which is shown as 33%. The progress bar holds the same
        // whole number.
        assertEquals("Read 1/3, 33%", text(card, R.id.goalProgress));
        // The dates line joins the stored start and end texts with " - ".
        assertEquals(day(-2) + " - " + day(5), text(card, R.id.goalDates));
        assertEquals(33, ((ProgressBar) card.findViewById(R.id.progressBar)).getProgress());
    }

    @Test
    public void aTitleWithADoubleQuoteStillShows() {
        // The title contains double quotes, which quoteIdentifier has to handle when the chapter
        // table is named.
        insert("Say \"amen\"", 0, 3, chapter("Jude 1", 0, 0));
        LinearLayout list = home().findViewById(R.id.relLayout);
        assertEquals("Read 0/1, 0%", text(list.getChildAt(0), R.id.goalProgress));
    }

    @Test
    public void menuAndFabOpenTheirScreens() {
        GoalList home = home();
        shadowOf(home).clickMenuItem(R.id.action_help);
        assertEquals(home.getString(R.string.helpMessage), alert());
        shadowOf(home).clickMenuItem(R.id.action_settings);
        // follow asserts that the settings item started NotificationPrefs.
        follow(home, NotificationPrefs.class);
        home.findViewById(R.id.CreateGoal).performClick();
        // Likewise, the floating button must start GoalCreator.
        follow(home, GoalCreator.class);
    }

    @Test
    public void upArrowOnEachSubScreenReturnsToGoalList() {
        insert("Acts", 0, 9, chapter("Acts 1", 0, 0));
        // Every screen gets the same intent, with a goalTitle extra naming the existing goal Acts.
        for (Class<? extends Activity> screen : new Class[]{DisplayGoal.class, GoalCreator.class,
                GoalEditor.class, NotificationPrefs.class}) {
            Intent intent = new Intent().putExtra("goalTitle", "Acts");
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Robolectric has no task stack to navigate up in: the arrow is handled, and the
            // parent that it goes up to is GoalList.
            assertTrue(screen.getSimpleName(), shadowOf(activity).clickMenuItem(android.R.id.home));
            // NavUtils takes the parent activity declared in the manifest, and that parent must be
            // GoalList.
            assertEquals(GoalList.class.getName(),
                    NavUtils.getParentActivityIntent(activity).getComponent().getClassName());
        }
    }
}
