/*
 * Runs the sample-data job from the start screen and checks each table it fills, with exact counts
 * and sums. The ShadowFunctions shadow fixes Functions.getDate, and instrumentedPackages lets
 * Robolectric apply that shadow to the app's utils package. runJob starts the job with a list
 * click and polls the main looper until a toast appears. sql flattens any query into one string,
 * so each check is a single assertEquals. JUnit builds a new instance for each test, so each test
 * gets its own Database, which the @After method closes.
 */
package mic.app.gastosdiarios_clasico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Functions;

/** "Today" is fixed at 15/02/2023 (not a leap year), so the seeded figures are known. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataTest.ShadowFunctions.class, instrumentedPackages = "mic.app.gastosdiarios_clasico.utils")
public class DataTest {

    /**
     * Only getDate is shadowed. Every other Functions method runs its real code.
     */
    @Implements(Functions.class)
    public static class ShadowFunctions {
        @Implementation
        public String getDate() {
            return "15/02/2023";
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final Database database = new Database(context);

    @After
    public void close() {
        database.close();
    }

    @Test
    public void sampleDataFillsEmptyDatabaseAndSkipsDaysTheMonthLacks() throws Exception {
        runJob();

        // The success toast appears and the job's dialog is no longer showing.
        assertEquals(context.getString(R.string.message_toast_01), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("Cash", "Card", "Savings"), database.getListAccounts());
        // 9 expense categories and "Sales" for each account.
        assertEquals("30", sql("SELECT COUNT(*) FROM table_categories"));

        // 173 calls in FillDatabase; February 2023 drops days 29 and 30: 2 incomes, 6 expenses.
        assertEquals("189", sql("SELECT COUNT(*) FROM table_movements"));
        // Checks the skipped days directly, so rolling them over into another day would fail here
        // even if the total matched.
        assertEquals("0", sql("SELECT COUNT(*) FROM table_movements WHERE month=2 AND day>28 AND year=2023"));
        // Today: 1 card movement + 44 incomes + 60 expenses.
        assertEquals("105", sql("SELECT COUNT(*) FROM table_movements WHERE year=2023"));
        // The card movement dated today; fortnight and week are taken from the date.
        assertEquals("15/02/2023|Card|Clothing|-|3|7",
                sql("SELECT date, account, category, sign, fortnight, week FROM table_movements WHERE amount=45000"));
        // Sums are split by sign. Expenses are rounded to two places because a floating-point sum
        // of decimal amounts carries small errors.
        assertEquals("81650.0|71733.42", sql("SELECT SUM(CASE WHEN sign='+' THEN amount END),"
                + " ROUND(SUM(CASE WHEN sign='-' THEN amount END), 2) FROM table_movements WHERE year=2023"));
        // Trends (36 rows) plus one year of incomes and expenses for 2022, the year alone for 2021.
        assertEquals("60|195500.0|164277.0", yearFigures(2022));
        assertEquals("24|195500.0|43550.0", yearFigures(2021));
        // Savings and Card are checked across all years. Only the Savings sum needs ROUND, and
        // Card is compared as summed.
        assertEquals("14|133651.42", sql("SELECT COUNT(*), ROUND(SUM(amount), 2) FROM table_movements"
                + " WHERE account='Savings'"));
        assertEquals("29|105302.0", sql("SELECT COUNT(*), SUM(amount) FROM table_movements"
                + " WHERE account='Card'"));

        // Budgets exist only for Cash, in insertion order by _id, with periods 3 and 4 and amounts
        // as written.
        assertEquals("Cash|Groceries|3|1400.0\nCash|Rent|4|1200.0\nCash|Leisure|4|850.0",
                sql("SELECT account, category, period, amount FROM table_budgets ORDER BY _id"));
    }

    @Test
    public void sampleDataWritesNothingWhenMovementsExist() throws Exception {
        // A single existing movement makes the job refuse, so this row must still be the only one
        // afterwards.
        database.writeMovement(0, "Cash", "Rent", "10", "-", "", "01/01/2023", "09:00", "1", "", "", false, false);

        runJob();

        // The refusal toast replaces the success toast.
        assertEquals(context.getString(R.string.message_attention_20), ShadowToast.getTextOfLatestToast());
        assertEquals("1", sql("SELECT COUNT(*) FROM table_movements"));
        // The budgets table stays empty too, so the refusal covers more than movements.
        assertEquals("0", sql("SELECT COUNT(*) FROM table_budgets"));
    }

    /**
     * Filters on the year column. A year without rows gives count 0 and NULL sums, which sql
     * renders as "0|null|null".
     */
    private String yearFigures(int year) {
        return sql("SELECT COUNT(*), SUM(CASE WHEN sign='+' THEN amount END),"
                + " SUM(CASE WHEN sign='-' THEN amount END) FROM table_movements WHERE year=" + year);
    }

    /** Starts the job from the start screen's Sample data entry and waits for its toast. */
    private void runJob() throws InterruptedException {
        // setupActivity brings ActivityMain to resume. The click goes straight to the item
        // listener, so no row view is passed.
        ListView screens = Robolectric.setupActivity(ActivityMain.class).findViewById(R.id.listScreens);
        screens.performItemClick(null, 6, 6);
        // Polls for up to 30 s. Each 20 ms sleep lets other threads progress, and idling then runs
        // what they posted, such as the toast. On timeout the method simply returns and the
        // assertions fail.
        long deadline = System.currentTimeMillis() + 30000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Rows joined by "\n", columns by "|"; reals through getDouble (getString gives "%g").
    private String sql(String query) {
        // Example: rows (3, 1.5) and (4, NULL) give "3|1.5\n4|null", since getString returns null
        // for NULL and StringBuilder appends it as "null".
        StringBuilder out = new StringBuilder();
        try (Cursor c = database.getCursor(query)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // A row's first column gets a newline only when output already has text, so
                    // the result never starts with one.
                    out.append(i == 0 ? (out.length() > 0 ? "\n" : "") : "|")
                            .append(c.getType(i) == Cursor.FIELD_TYPE_FLOAT ? String.valueOf(c.getDouble(i)) : c.getString(i));
                }
            }
        }
        return out.toString();
    }
}
