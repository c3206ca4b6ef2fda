package mic.app.gastosdiarios_clasico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mic.app.gastosdiarios_clasico.activities.ActivityDropboxSettings;
import mic.app.gastosdiarios_clasico.activities.ActivityEditCategories;
import mic.app.gastosdiarios_clasico.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.activities.ActivityStore;
import mic.app.gastosdiarios_clasico.fragments.FragmentDevelopment;
import mic.app.gastosdiarios_clasico.fragments.FragmentHelp;
import mic.app.gastosdiarios_clasico.utils.Functions;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Test
    public void startShowsHelpAndEachEntryOpensItsScreen() throws InterruptedException {
        ActivityMain activity = Robolectric.setupActivity(ActivityMain.class);
        ListView list = activity.findViewById(R.id.listScreens);
        assertTrue(fragmentShown(activity) instanceof FragmentHelp);

        click(list, 1);
        assertTrue(fragmentShown(activity) instanceof FragmentDevelopment);
        click(list, 0);
        assertTrue(fragmentShown(activity) instanceof FragmentHelp);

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

        click(list, 6);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        String done = activity.getString(R.string.message_toast_01);
        for (int i = 0; i < 600 && !done.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(done, ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void click(ListView list, int position) {
        list.performItemClick(null, position, position);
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
