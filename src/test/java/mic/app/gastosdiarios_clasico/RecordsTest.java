/*
 * Exercises the movement editor ActivityEditRecords against the app's Database under Robolectric.
 * Each test writes movements with writeMovement and opens the newest one, either through the start
 * screen's Records list or directly by intent. It then changes fields, presses save and reads
 * table_movements back with SQL to check what was stored. Dialogs, toasts and started activities
 * are read from Robolectric shadows after idling the main looper, so each step finishes before the
 * next assertion. The count helper both counts rows and, given an empty condition, returns the
 * newest _id.
 */
package mic.app.gastosdiarios_clasico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import mic.app.gastosdiarios_clasico.activities.ActivityEditRecords;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.Database;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    /**
     * Application context used for the database and for looking up expected strings.
     */
    private Context ctx;
    private Database db;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = new Database(ctx);
    }

    private long insert(String account, String sign, String amount, String dateIdx, boolean transfer) {
        // Category, detail, date and time are fixed for every row; only account, sign, amount,
        // date index and transfer flag vary. Returns the new row's _id through count("").
        db.writeMovement(0, account, "Food", amount, sign, "lunch", "01/02/2024", "10:30", dateIdx, "", "", true, transfer);
        return count("");
    }

    /** Rows matching the condition, or the last _id when it is empty. */
    private long count(String where) {
        // An empty condition switches the query to MAX(_id), which right after an insert is that
        // row's id; any other text is pasted after WHERE, so count("1") counts all rows.
        Cursor c = db.getCursor(where.isEmpty() ? "SELECT MAX(_id) FROM table_movements"
                : "SELECT COUNT(*) FROM table_movements WHERE " + where);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    /** Opens the newest movement from the start screen's Records entry: a tap edits it, a long tap copies it. */
    private ActivityEditRecords start(boolean copy) {
        // Clicking position and id 7 of listScreens opens a dialog listing movements, whose list
        // is read from the latest dialog below.
        ActivityMain main = Robolectric.setupActivity(ActivityMain.class);
        ((ListView) main.findViewById(R.id.listScreens)).performItemClick(null, 7, 7);
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        if (copy) {
            // Long-tapping row 0 opens the editor in copy mode; the plain tap below opens it for
            // editing.
            rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        } else {
            rows.performItemClick(null, 0, 0);
        }
        // The list starts the editor from the main activity; that intent is replayed into an
        // editor built here.
        return open(shadowOf(main).getNextStartedActivity());
    }

    private ActivityEditRecords open(Intent intent) {
        ActivityEditRecords a = Robolectric.buildActivity(ActivityEditRecords.class, intent).setup().get();
        // Idles so work the editor posts while loading is done before callers read its fields.
        idle();
        return a;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText edit(ActivityEditRecords a, int id) {
        return a.findViewById(id);
    }

    /**
     * Sets both fields, clicks save and idles, so any attention dialog, toast or finish has
     * happened before the caller asserts.
     */
    private void save(ActivityEditRecords a, String amount, String detail) {
        edit(a, R.id.editAmount).setText(amount);
        edit(a, R.id.editDetail).setText(detail);
        a.findViewById(R.id.buttonSave).performClick();
        idle();
    }

    private String dialogLine(int line) {
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(line)).getText().toString();
    }

    private void assertRow(long id, double amount, String detail) {
        Cursor c = db.getCursor("SELECT * FROM table_movements WHERE _id = " + id);
        assertTrue(c.moveToFirst());
        // The amount is read back as a double, so it is compared with a 0.001 tolerance.
        assertEquals(amount, db.getDouble(c, "amount"), 0.001);
        assertEquals(detail, db.getString(c, "detail"));
        c.close();
    }

    @Test
    public void editsAndSavesTheMovement() {
        long id = insert(ctx.getString(R.string.cash), "-", "1500.5", "A1", false);
        ActivityEditRecords a = start(false);
        // The stored 1500.5 is shown with two decimals.
        assertEquals("1500.50", edit(a, R.id.editAmount).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.layoutBanner).getVisibility());
        // The time dialog opens at the record's time, so OK keeps it.
        a.findViewById(R.id.spinnerTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(10, shadowOf(time).getHourOfDay());
        assertEquals(30, shadowOf(time).getMinute());
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        save(a, "25.75", "dinner");

        assertRow(id, 25.75, "dinner");
        // Confirming the time dialog unchanged kept the stored time.
        assertEquals(1, count("time = '10:30'"));
        // Editing updates in place, so the table still holds one row.
        assertEquals(1, count("1"));
        assertTrue(a.isFinishing());
        assertEquals(ctx.getString(R.string.message_toast_01), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amountChecksRunInOrderAndKeepTheRow() {
        long id = insert(ctx.getString(R.string.cash), "-", "1500.5", "A1", false);
        ActivityEditRecords a = start(false);
        Button category = a.findViewById(R.id.spinnerCategory);
        String placeholder = ctx.getString(R.string.spinner_category);
        String attention01 = ctx.getString(R.string.message_attention_01);

        // With the placeholder text the category counts as not chosen.
        category.setText(placeholder);
        // The amount is checked before the category, the category before the number format.
        save(a, "-5", "x");
        // "-5" fails the amount check first and shows attention_01.
        assertEquals(attention01, dialogLine(R.id.textLine1));
        // "1.2.3" passes the amount check, but the placeholder category stops it with
        // attention_03.
        save(a, "1.2.3", "x");
        assertEquals(ctx.getString(R.string.message_attention_03), dialogLine(R.id.textLine1));

        category.setText("Food");
        // With a category set, the same "1.2.3" reaches the number format check: attention_01 on
        // the first line, attention_46 on the second.
        save(a, "1.2.3", "x");
        assertEquals(attention01, dialogLine(R.id.textLine1));
        assertEquals(ctx.getString(R.string.message_attention_46), dialogLine(R.id.textLine2));

        assertFalse(a.isFinishing());
        // None of the rejected saves touched the stored row.
        assertRow(id, 1500.5, "lunch");
    }

    @Test
    public void copyModeInsertsANewRow() {
        long id = insert(ctx.getString(R.string.cash), "-", "1500.5", "A1", false);
        ActivityEditRecords a = start(true);
        assertEquals(ctx.getString(R.string.dialog_copy_expense),
                ((TextView) a.findViewById(R.id.textTitle)).getText().toString());

        save(a, "7", "copy");

        // Copy mode inserts a second row; the original keeps its values and the copy is the
        // highest _id.
        assertEquals(2, count("1"));
        assertRow(id, 1500.5, "lunch");
        assertRow(count(""), 7, "copy");
    }

    @Test
    public void transferUpdatesBothRows() {
        // Two transfer rows share the date index T1, one out of cash and one into Card.
        long out = insert(ctx.getString(R.string.cash), "-", "100", "T1", true);
        long in = insert("Card", "+", "100", "T1", true);
        ActivityEditRecords a = start(false);
        // The photo area is hidden when the movement is a transfer.
        assertEquals(View.GONE, a.findViewById(R.id.relativeLayoutPhotos).getVisibility());

        save(a, "30", "moved");

        // Saving one side of the transfer writes the new amount and detail to both rows without
        // adding any.
        assertRow(out, 30, "moved");
        assertRow(in, 30, "moved");
        assertEquals(2, count("1"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void unknownIdShowsTheErrorAndCloses() {
        // No row has _id 999, so loading fails with the error dialog.
        ActivityEditRecords a = open(new Intent(ctx, ActivityEditRecords.class).putExtra("id", 999L));
        assertEquals(ctx.getString(R.string.message_error_try_again), dialogLine(R.id.textLine1));
        // The dialog's second line names the condition that found nothing.
        assertEquals("id = 999", dialogLine(R.id.textLine2));

        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        assertTrue(a.isFinishing());
    }

    /** Opens the calculator from the activity, presses the keys and OK; returns the amount shown then. */
    private String calculate(ActivityEditRecords a, String keys) {
        a.findViewById(R.id.imageCalculator).performClick();
        idle();
        // The calculator is a DialogFragment looked up by its tag once the click's work has been
        // idled through.
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT_CALCULATOR");
        ViewGroup grid = f.requireView().findViewById(R.id.gridKeys);
        // For each key, clicks every grid button whose label equals that character; a character
        // with no matching button is skipped without failing.
        for (char key : keys.toCharArray()) {
            for (int i = 0; i < grid.getChildCount(); i++) {
                Button b = (Button) grid.getChildAt(i);
                if (b.getText().toString().equals(String.valueOf(key))) {
                    b.performClick();
                }
            }
        }
        f.requireView().findViewById(R.id.buttonOk).performClick();
        idle();
        return edit(a, R.id.editAmount).getText().toString();
    }

    @Test
    public void calculatorAddsAndKeepsTheAmountAfterDivisionByZero() {
        insert(ctx.getString(R.string.cash), "-", "1500.5", "A1", false);
        ActivityEditRecords a = start(false);

        // Starting from the row's 1500.5, "+10=" gives 1510.5, which OK copies into the amount
        // field.
        assertEquals("1510.5", calculate(a, "+10="));
        // Dividing by zero gives no result, so the amount stays.
        assertEquals("1510.5", calculate(a, "9÷0"));
    }

    @Test
    public void cameraPhotoIsAskedForThenSavedWithTheRow() throws Exception {
        long id = insert(ctx.getString(R.string.cash), "-", "10", "P1", false);
        ActivityEditRecords a = start(false);
        a.findViewById(R.id.buttonCamera).performClick();
        // Without camera permission, the first click asks for it with request code 1003.
        assertEquals(1003, shadowOf(a).getLastRequestedPermission().requestCode);
        // Answers the request as denied; the activity then explains with the camera permission
        // text.
        a.onRequestPermissionsResult(1003, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(ctx.getString(R.string.uicore_permission_camera), dialogLine(R.id.textLine2));

        // Once the permission is granted, the next click starts the camera for result with code
        // 1001.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.findViewById(R.id.buttonCamera).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1001, shot.requestCode);
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The activity picks the file name and passes it as EXTRA_OUTPUT; the test writes a
        // picture under that name.
        String name = output.getLastPathSegment();
        // Puts real image bytes in the files directory under the chosen name, as the camera would
        // have written them.
        Files.copy(Paths.get("src/main/res/drawable/category_empty.png"), new File(a.getFilesDir(), name).toPath());
        // The result carries no data; the activity relies on the output name it chose.
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
        save(a, "10", "receipt");

        Cursor c = db.getCursor("SELECT picture FROM table_movements WHERE _id = " + id);
        assertTrue(c.moveToFirst());
        // The row stores only the file name, and the file itself ends up in the photos folder.
        assertEquals(name, c.getString(0));
        c.close();
        assertTrue(new File(new File(a.getFilesDir(), "photos"), name).exists());
    }
}
