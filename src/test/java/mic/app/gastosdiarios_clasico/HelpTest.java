/*
 * Checks repair actions started from the help screen, and the mail dialogs of the development
 * screen, through ActivityMain. Each repair is reached by three clicks on one help text (tap3),
 * followed by the OK of its confirmation dialog where one appears. The results are checked in
 * table_movements through the Database opened in setUp. The week repair runs through
 * ActivityUpdateWeeks, whose extras decide whether it recomputes and whether it opens ActivityMain
 * afterwards. The mail tests read the ACTION_SEND intent wrapped in the chooser the activity
 * started last.
 */
package mic.app.gastosdiarios_clasico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.activities.ActivityUpdateWeeks;
import mic.app.gastosdiarios_clasico.files.Database;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private ActivityMain activity;
    private Database database;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Runs work posted during start before the first test step.
        idle();
        database = new Database(activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every row is a cash expense of 10 at the same time, so only category and date vary between
     * rows.
     */
    private void write(String category, String date) {
        database.writeMovement(0, "Cash", category, "10", "-", "", date, "10:30", "1",
                "", "USD", true, false);
    }

    private void tap3(int id) {
        View view = activity.findViewById(id);
        // Three clicks with no idling between them, then a single idle.
        for (int i = 0; i < 3; i++) view.performClick();
        idle();
    }

    /**
     * Dialogs are reached only as the latest one, so the helpers depend on the order in which
     * dialogs open.
     */
    private static View inDialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static void click(int id) {
        inDialog(id).performClick();
        idle();
    }

    private String attentionTitle() {
        return ((TextView) inDialog(R.id.textLine1)).getText().toString();
    }

    private void showDevelopment() {
        ListView list = activity.findViewById(R.id.listScreens);
        // Position 1 of the start screen list shows the section holding the suggestion and
        // translation buttons.
        list.performItemClick(null, 1, 1);
        idle();
    }

    /** Text of the mail inside the chooser the fragment started last. */
    private String sentMail() {
        // getNextStartedActivity consumes the intent, so each call reads the next one started. The
        // chooser carries the send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(activity.getString(R.string.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        return mail.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void helpHidesProSectionUnlicensed() {
        // Unlicensed, the basic help text is visible while the PRO section is GONE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_add_income).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutHelpPRO).getVisibility());
    }

    @Test
    public void transfersFixMarksTransferRows() {
        // After three taps on text2 and OK, a movement named Transfer takes the localised transfer
        // string and transfer=1, while other rows keep 0.
        write("Transfer", "05/03/2024");
        write("Food", "05/03/2024");
        tap3(R.id.text2);
        click(R.id.buttonOk);

        Cursor c = database.getCursor("SELECT category, transfer FROM table_movements ORDER BY _id");
        c.moveToFirst();
        assertEquals(activity.getString(R.string.transfer), c.getString(0));
        assertEquals(1, c.getInt(1));
        c.moveToNext();
        assertEquals("Food", c.getString(0));
        assertEquals(0, c.getInt(1));
        c.close();
    }

    @Test
    public void dateIdxFixGivesEveryRowItsOwnIndexAndBothRowsOfATransferOne() throws InterruptedException {
        // Two rows share a date, one row is older, and a transfer is written as two rows, one in
        // Cash and one in Card.
        write("Food", "05/03/2024");
        write("Food", "05/03/2024");
        write("Food", "17/11/2023");
        for (String account : new String[]{"Cash", "Card"})
            database.writeMovement(0, account, "Transfer", "10", "-", "", "06/03/2024", "10:30", "T", "", "", true, true);
        tap3(R.id.text_movement_list);
        // This repair reports success through message_toast_01 and closes its dialog.
        LicenseTest.waitFor(() -> activity.getString(R.string.message_toast_01).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Set<String> seen = new HashSet<>();
        Cursor c = database.getCursor("SELECT date, date_idx, transfer FROM table_movements");
        while (c.moveToNext()) {
            String[] d = c.getString(0).split("/");
            // date_idx must begin with the date reordered. dd/MM/yyyy splits into day, month and
            // year, which are joined as year, month, day.
            assertTrue(c.getString(1).startsWith(d[2] + d[1] + d[0]));
            // A repeated date_idx is accepted only on transfer rows.
            assertTrue(seen.add(c.getString(1)) || c.getInt(2) == 1);
        }
        c.close();
        // Five rows, four indexes: the transfer's two rows still share one, so an edit updates both.
        assertEquals(4, seen.size());
    }

    private Activity runUpdateWeeks(Intent intent) throws InterruptedException {
        Activity update = Robolectric.buildActivity(ActivityUpdateWeeks.class, intent).setup().get();
        // Waits until the activity finishes by itself.
        LicenseTest.waitFor(update::isFinishing);
        return update;
    }

    /**
     * Renders week,fortnight for each row in _id order, each pair ended by ';', so one string
     * compares all rows.
     */
    private String weeks() {
        Cursor c = database.getCursor("SELECT week, fortnight FROM table_movements ORDER BY _id");
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(c.getInt(0)).append(',').append(c.getInt(1)).append(';');
        c.close();
        return s.toString();
    }

    @Test
    public void weekNumbersRecomputedFromHelp() throws InterruptedException {
        write("Food", "05/03/2024");
        write("Food", "20/12/2023");
        // right keeps the values writeMovement produced before both columns are set to 77 for the
        // repair to undo.
        String right = weeks();
        database.update("table_movements", "week", "77", "");
        database.update("table_movements", "fortnight", "77", "");

        tap3(R.id.text_report_by_date);
        click(R.id.buttonOk);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityUpdateWeeks.class.getName(), intent.getComponent().getClassName());
        // From help, the update is forced and must not reopen ActivityMain. Both extras are
        // checked before the intent is run.
        assertFalse(intent.getBooleanExtra("start_activity_main", true));
        assertTrue(intent.getBooleanExtra("force_week_update", false));

        Activity update = runUpdateWeeks(intent);
        assertEquals(right, weeks());
        // The forced run starts no activity afterwards.
        assertNull(shadowOf(update).getNextStartedActivity());
    }

    @Test
    public void weekUpdateRunsOnceUnlessForced() throws InterruptedException {
        write("Food", "05/03/2024");
        String right = weeks();
        database.update("table_movements", "week", "77", "");
        Intent intent = new Intent(activity, ActivityUpdateWeeks.class).putExtra("start_activity_main", true);

        // Unforced, the first run recomputes and starts ActivityMain.
        Activity first = runUpdateWeeks(intent);
        assertEquals(right, weeks());
        assertEquals(ActivityMain.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        database.update("table_movements", "week", "77", "");
        // A second unforced run leaves the 77 in place. Only force_week_update makes it recompute
        // again.
        runUpdateWeeks(intent);
        assertTrue(weeks().startsWith("77,"));
        runUpdateWeeks(intent.putExtra("force_week_update", true));
        assertEquals(right, weeks());
    }

    @Test
    public void suggestionMailCarriesTypedText() {
        showDevelopment();
        activity.findViewById(R.id.buttonSuggestions).performClick();
        idle();
        click(R.id.buttonCancel);
        ((EditText) inDialog(R.id.editBody)).setText("Please add charts");
        click(R.id.buttonSend);
        // The mail text begins with the typed body.
        assertTrue(sentMail().startsWith("Please add charts"));
    }

    @Test
    public void translationRefusesEmptyAndUnchangedThenSends() {
        showDevelopment();
        // Text typed without picking a string is sent as it is.
        activity.findViewById(R.id.buttonTranslations).performClick();
        idle();
        ((EditText) inDialog(R.id.editString)).setText("Own words");
        click(R.id.buttonSend);
        // Typed text ends the mail, wrapped in single quotes.
        assertTrue(sentMail().endsWith("'Own words'"));

        activity.findViewById(R.id.buttonTranslations).performClick();
        idle();
        Dialog translate = ShadowDialog.getLatestDialog();
        EditText edit = translate.findViewById(R.id.editString);
        // buttonString opens a list of strings. Picking item 0 fills the field with that string,
        // which is kept as original.
        click(R.id.buttonString);
        ListView list = (ListView) inDialog(R.id.listView);
        list.performItemClick(null, 0, 0);
        idle();
        String original = edit.getText().toString();
        assertEquals(list.getAdapter().getItem(0), original);

        // Sending the picked string unchanged shows message_attention_15, and an empty field shows
        // message_attention_36. Neither starts a mail.
        translate.findViewById(R.id.buttonSend).performClick();
        idle();
        assertEquals(activity.getString(R.string.message_attention_15), attentionTitle());
        edit.setText("");
        translate.findViewById(R.id.buttonSend).performClick();
        idle();
        assertEquals(activity.getString(R.string.message_attention_36), attentionTitle());
        assertNull(shadowOf(activity).getNextStartedActivity());

        edit.setText("Better words");
        translate.findViewById(R.id.buttonSend).performClick();
        idle();
        // Changed text sends the mail with the original and the new text both quoted, the new one
        // last, and closes the dialog.
        String mail = sentMail();
        assertTrue(mail.contains("'" + original + "'"));
        assertTrue(mail.endsWith("'Better words'"));
        assertFalse(translate.isShowing());
    }
}
