/*
 * Drives the categories screen through Robolectric the way a user does, and checks each result
 * both in the database and in the list. Before each test a fresh activity is built, along with a
 * Database on the same context. Helpers click buttons, fill the edit dialog's field and pick
 * entries from a row's menu. Every helper reaches the dialog the last click opened through
 * ShadowDialog.getLatestDialog, so helpers must be called in the order the screen opens its
 * dialogs. rowId maps a category name to its table _id, and position maps that _id to a list
 * position.
 */
package mic.app.gastosdiarios_clasico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import mic.app.gastosdiarios_clasico.activities.ActivityEditCategories;
import mic.app.gastosdiarios_clasico.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.server.LicenseServerStandIn;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;

/** The categories screen: add, rename (movements follow), delete, and the name checks of Save. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    private ActivityEditCategories activity;
    private Database database;
    private ListView list;
    /**
     * Localised name of the cash account. rowId filters on it, so every category the tests look up
     * belongs to that account.
     */
    private String cash;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so the list is filled before
        // the first click.
        activity = Robolectric.buildActivity(ActivityEditCategories.class).setup().get();
        database = new Database(activity);
        list = activity.findViewById(R.id.listCategories);
        cash = activity.getString(R.string.cash);
    }

    @Test
    public void addRenameAndDeleteCategory() {
        // A successful save closes the add dialog. assertAttention covers the refused case, where
        // the dialog stays open.
        Dialog edit = openAdd();
        save(edit, "Gym");
        assertFalse(edit.isShowing());
        // A positive _id shows the row was inserted with the cash account and sign '-', because
        // rowId matches only that combination.
        int id = rowId("Gym");
        assertTrue(id > 0);
        // A movement filed under the old name lets the rename be checked in table_movements as
        // well as in table_categories.
        database.writeMovement(0, cash, "Gym", "10.00", "-", "", "01/01/2024", "10:00",
                "20240101100000", "", "USD", true, false);

        chooseAction("Gym", 0);
        save(ShadowDialog.getLatestDialog(), "Fitness");
        // The new name carries the same _id, so the rename updates the row in place instead of
        // deleting it and inserting a new one.
        assertEquals(id, rowId("Fitness"));
        assertEquals(-1, rowId("Gym"));
        try (Cursor c = database.getCursor("SELECT category FROM table_movements")) {
            assertTrue(c.moveToFirst());
            assertEquals("Fitness", c.getString(0));
        }

        // Menu entry 1 asks for confirmation first, and only the OK of that dialog performs the
        // delete.
        chooseAction("Fitness", 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        // The table row is gone at once. The test then lets 600 ms of main-looper time pass before
        // it expects the list to have dropped the row as well.
        assertEquals(-1, rowId("Fitness"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(-1, position(id));
    }

    @Test
    public void saveRejectsBadNamesAndAllowsItsOwnName() {
        // Adapter items are cursors moved to the row, so the first row's name serves as an
        // existing category for the duplicate check.
        Cursor first = (Cursor) list.getAdapter().getItem(0);
        String existing = first.getString(first.getColumnIndexOrThrow("category"));
        // Row count before the three refused saves. None of them may insert anything.
        int rows = countRows();
        // Each case opens the add dialog anew: a leading space, an apostrophe and an existing
        // name, each with its own attention message.
        assertAttention(" Gym", R.string.message_attention_03);
        assertAttention("Joe's", R.string.message_attention_19);
        assertAttention(existing, R.string.message_exist_category);
        assertEquals(rows, countRows());

        int id = rowId(existing);
        chooseAction(existing, 0);
        Dialog edit = ShadowDialog.getLatestDialog();
        // In edit mode, saving the unchanged name must not count as a duplicate of itself. No
        // attention dialog appears, the dialog closes, and the row keeps its _id and the table
        // keeps its size.
        edit.findViewById(R.id.buttonSave).performClick();
        assertSame(edit, ShadowDialog.getLatestDialog());
        assertFalse(edit.isShowing());
        assertEquals(id, rowId(existing));
        assertEquals(rows, countRows());
    }

    @Test
    public void editMovedToAnotherAccountRenamesTheRecordsOfTheAccountItLeaves() throws Exception {
        buyLicence();
        // A second account to move the category into. The movement is written in cash before the
        // category itself exists.
        database.createCategories("Bank");
        database.writeMovement(0, cash, "Gym", "10.00", "-", "", "01/01/2024", "10:00",
                "20240101100000", "", "USD", true, false);
        save(openAdd(), "Gym");

        chooseAction("Gym", 0);
        Dialog edit = ShadowDialog.getLatestDialog();
        // Clicking the spinner opens a dialog listing ModelAccounts. The loop clicks the entry
        // named Bank, whatever its position.
        edit.findViewById(R.id.spinnerAccount).performClick();
        ListView accounts = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        for (int i = 0; i < accounts.getAdapter().getCount(); i++)
            if (((ModelAccounts) accounts.getAdapter().getItem(i)).getAccount().equals("Bank"))
                accounts.performItemClick(null, i, i);
        // Renaming while moving the category to Bank must still rename the movement left in cash,
        // the account the category leaves.
        save(edit, "Fitness");
        try (Cursor c = database.getCursor("SELECT category FROM table_movements")) {
            assertTrue(c.moveToFirst());
            assertEquals("Fitness", c.getString(0));
        }
    }

    /** Buys the licence as a user does; only a licensed edit dialog offers the account picker. */
    private void buyLicence() throws Exception {
        // The server and test purchases are both switched off in finally, so a failed wait does
        // not leave them on for later tests.
        LicenseServerStandIn server = new LicenseServerStandIn(RuntimeEnvironment.getApplication());
        BillingClient.acceptPurchasesForTest(true);
        try {
            ActivityLicensePurchase purchase = Robolectric.buildActivity(ActivityLicensePurchase.class).setup().get();
            LicenseTest.clickAndSignIn(purchase, R.id.buttonPurchase);
            // Polls a new PurchaseManager on the purchase activity until it reports the licence.
            LicenseTest.waitFor(() -> new PurchaseManager(purchase).isLicensed());
        } finally {
            server.stop();
            BillingClient.acceptPurchasesForTest(false);
        }
    }

    /**
     * Expects save to be refused. A second dialog appears on top of the still-open edit dialog,
     * and its first line holds the given message. Both dialogs are dismissed so the next openAdd
     * starts a new one.
     */
    private void assertAttention(String name, int message) {
        Dialog edit = openAdd();
        save(edit, name);
        Dialog attention = ShadowDialog.getLatestDialog();
        assertNotSame(edit, attention);
        assertEquals(activity.getString(message),
                ((TextView) attention.findViewById(R.id.textLine1)).getText().toString());
        assertTrue(edit.isShowing());
        attention.dismiss();
        edit.dismiss();
    }

    private Dialog openAdd() {
        activity.findViewById(R.id.buttonAdd).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private void save(Dialog edit, String name) {
        ((EditText) edit.findViewById(R.id.editCategory)).setText(name);
        edit.findViewById(R.id.buttonSave).performClick();
        // Runs whatever the save click posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the category's row, then the menu entry (0 edit, 1 delete). */
    private void chooseAction(String category, int action) {
        // The row is found by its _id, so the click reaches the row wherever the list has placed
        // it.
        int position = position(rowId(category));
        ListAdapter adapter = list.getAdapter();
        // getView builds the row view to pass as the clicked view, and the id passed is the row's
        // _id, as a real tap would supply.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // The row menu is the latest dialog, and its list position equals the action number.
        menu.performItemClick(null, action, action);
    }

    /**
     * Linear search over the adapter's item ids. It returns -1 when no row has this id, which the
     * delete check relies on.
     */
    private int position(long id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItemId(i) == id)
                return i;
        return -1;
    }

    /** The _id of the expense category in the cash account, or -1. */
    private int rowId(String category) {
        try (Cursor c = database.getCursorWhere("table_categories", "_id",
                "category='" + category + "' AND account='" + cash + "' AND sign='-'", "")) {
            // Only the first matching row is read, so a second row with the same name, account and
            // sign would go unseen.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private int countRows() {
        // Counts category rows of every account and sign, so an insert by any refused save would
        // change the number.
        try (Cursor c = database.getCursor("SELECT _id FROM table_categories")) {
            return c.getCount();
        }
    }
}
