/*
 * Robolectric test that drives ActivityMain's screen list by clicking entries and checking what
 * each shows or starts. Entries 0 and 1 swap fragments in the container, and entries 2 to 5 start
 * other activities. Entry 7 opens a dialog listing the movements written just before. Each click
 * idles the main looper so posted work has run before the assertions.
 */
package mic.app.gastosdiarios_clasico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import mic.app.gastosdiarios_clasico.activities.ActivityDropboxSettings;
import mic.app.gastosdiarios_clasico.activities.ActivityEditCategories;
import mic.app.gastosdiarios_clasico.activities.ActivityEditRecords;
import mic.app.gastosdiarios_clasico.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.activities.ActivityStore;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.fragments.FragmentDevelopment;
import mic.app.gastosdiarios_clasico.fragments.FragmentHelp;
import mic.app.gastosdiarios_clasico.utils.Functions;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Test
    public void startShowsHelpAndEachEntryOpensItsScreen() {
        ActivityMain activity = Robolectric.setupActivity(ActivityMain.class);
        ListView list = activity.findViewById(R.id.listScreens);
        assertTrue(fragmentShown(activity) instanceof FragmentHelp);

        click(list, 1);
        assertTrue(fragmentShown(activity) instanceof FragmentDevelopment);
        click(list, 0);
        assertTrue(fragmentShown(activity) instanceof FragmentHelp);

        // Set to true first so the assertion below proves that opening categories wrote false; the
        // read default there is true.
        new Functions(activity).getSharedPreferences().edit().putBoolean("hide_tab_layout", true).apply();
        click(list, 2);
        assertEquals(ActivityEditCategories.class.getName(), nextStarted(activity));
        assertFalse(new Functions(activity).getSharedPreferences().getBoolean("hide_tab_layout", true));
        click(list, 3);
        assertEquals(ActivityStore.class.getName(), nextStarted(activity));
        click(list, 4);
        assertEquals(ActivityLicensePurchase.class.getName(), nextStarted(activity));
        click(list, 5);
        assertEquals(ActivityDropboxSettings.class.getName(), nextStarted(activity));

        // Records: the movements newest first; a tap edits that row, a long tap copies it.
        Database database = new Database(activity);
        // The Rent expense is written first, and the Sales income second with a later date.
        database.writeMovement(0, "Cash", "Rent", "10", "-", "", "01/01/2024", "09:00", "202401010900001", "", "", false, false);
        database.writeMovement(0, "Cash", "Sales", "900.5", "+", "", "02/01/2024", "08:00", "202401020800001", "", "", false, false);
        click(list, 7);
        ListView records = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Newest first puts the 02/01 Sales row on top, its amount shown with sign and two
        // decimals.
        assertEquals("02/01/2024   Sales   +900.50", records.getAdapter().getItem(0));
        // Position 1 is the older Rent row, written first into the fresh database, hence id 1
        // below.
        records.performItemClick(null, 1, 1);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityEditRecords.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getLongExtra("id", 0));
        // The read default is true, so false here means the intent carried false explicitly: a
        // plain tap edits rather than copies.
        assertFalse(edit.getBooleanExtra("copy_record", true));
        // Tapping a row also closes the records dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void click(ListView list, int position) {
        list.performItemClick(null, position, position);
        // Runs the fragment transactions and handler posts queued by the click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object fragmentShown(ActivityMain activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String nextStarted(ActivityMain activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }
}
