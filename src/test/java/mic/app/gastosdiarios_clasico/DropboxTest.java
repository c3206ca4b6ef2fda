/*
 * Exercises the app's Dropbox features against a LocalDropboxServer whose root is a temporary
 * folder, so uploads and downloads can be checked as plain files. setUp starts the server, opens
 * ActivityMain and stores an access key in the app's preferences. Each test therefore starts
 * linked unless it removes the key. Actions go through run, which steps the main looper until the
 * connection dialog hides its progress bar. listShown opens the restore screen and returns its
 * backup list, and row reads each entry as name, date and type. tearDown stops the server after
 * each test.
 */
package mic.app.gastosdiarios_clasico;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.local.LocalDropboxServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import mic.app.gastosdiarios_clasico.activities.ActivityDropboxSettings;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.dialogs.DialogBackups;
import mic.app.gastosdiarios_clasico.dropbox.ActivityDropboxLogin;
import mic.app.gastosdiarios_clasico.dropbox.DropboxV2;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Functions;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private LocalDropboxServer server;
    /**
     * Folder on the server side named after the app. Tests look here for what the app uploaded.
     */
    private File folder;
    private ActivityMain activity;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        File root = temp.newFolder();
        // The second argument is the account email the server reports, which the restore test
        // reads back from the dialog.
        server = LocalDropboxServer.start(root, "user@example.com");
        activity = Robolectric.setupActivity(ActivityMain.class);
        preferences = new Functions(activity).getSharedPreferences();
        // A stored ACCESS_KEY is what the tests treat as linked, and unlinkedStartOpensLogin
        // removes it.
        preferences.edit().putString("ACCESS_KEY", "token").apply();
        folder = new File(root, activity.getString(R.string.app_name));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void settingsTurnOffDropsTokenAndStoresFolder() {
        ActivityDropboxSettings settings = Robolectric.setupActivity(ActivityDropboxSettings.class);
        // Tapping the disabled text removes the stored key.
        settings.findViewById(R.id.textDisabled).performClick();
        assertNull(preferences.getString("ACCESS_KEY", null));

        ((RadioGroup) settings.findViewById(R.id.radioDropbox)).check(R.id.radioFolderApp);
        assertEquals(1, preferences.getInt("dropbox_folder_position", -1));
        assertEquals(settings.getString(R.string.app_folder_v3), preferences.getString("dropbox_folder_name", ""));
    }

    @Test
    public void loginStoresReturnedTokenOrClearsIt() {
        // On setup, login starts the SDK's AuthActivity. The static AuthActivity.result is read
        // back on resume, so each pause/resume below replays whatever result is set.
        ActivityController<ActivityDropboxLogin> login = Robolectric.buildActivity(ActivityDropboxLogin.class).setup();
        Intent started = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), started.getComponent().getClassName());

        // The key stored is the ACCESS_SECRET value, not the ACCESS_TOKEN value.
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:")
                .putExtra("ACCESS_SECRET", "new-token").putExtra("UID", "1");
        login.pause().resume();
        assertEquals("new-token", preferences.getString("ACCESS_KEY", null));

        // With no result, resume clears the key and shows message_dropbox_03.
        AuthActivity.result = null;
        login.pause().resume();
        assertNull(preferences.getString("ACCESS_KEY", null));
        assertEquals(activity.getString(R.string.message_dropbox_03),
                ((TextView) login.get().findViewById(R.id.textMessage)).getText().toString());
    }

    @Test
    public void startScreenBacksUpAndRestoresTheDatabase() throws Exception {
        Database database = new Database(activity);
        // The detail "kept" marks this movement, so the restored database can be told apart from
        // the emptied one.
        database.writeMovement(0, "Cash", "Rent", "10", "-", "kept", "01/01/2024", "09:00", "1", "", "", false, false);
        // Entry 8 uploads the database as database.sqlite into folder.
        run(() -> screen(8));
        File backup = new File(folder, "database.sqlite");
        assertTrue(backup.exists());
        // A second file goes into folder. The list must still show database.sqlite in row 0.
        File notes = file("notes.string", "text");
        run(() -> new DropboxV2(activity).startUploadFile(notes));
        // Movements are emptied after the backup, so only a restore can bring the "kept" row back.
        database.delete("table_movements", "");

        ListView list = listShown();
        // The email view sits beside the list in the same layout and is reached through the list's
        // parent.
        TextView email = ((View) list.getParent()).findViewById(R.id.textEmail);
        assertEquals("user@example.com", email.getText().toString());
        assertEquals("database.sqlite", row(list, 0)[0]);

        // Clicking row 0 downloads into files/backups, and the downloaded bytes must equal the
        // server copy.
        Dialog connection = run(() -> list.performItemClick(null, 0, 0));
        File downloaded = new File(activity.getFilesDir(), "backups/database.sqlite");
        assertArrayEquals(Files.readAllBytes(backup.toPath()), Files.readAllBytes(downloaded.toPath()));

        // Once the email field is filled, the OK of the latest dialog restores the download. The
        // connection dialog then shows message_information_02.
        LicenseTest.waitFor(() -> text(connection, R.id.textEmail).length() > 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        assertEquals(activity.getString(R.string.message_information_02), text(connection, R.id.textMessage));
        // A new Database instance reads the restored file.
        try (Cursor c = new Database(activity).getCursor("SELECT detail FROM table_movements")) {
            assertTrue(c.moveToFirst());
            assertEquals("kept", c.getString(0));
        }
    }

    @Test
    public void listShowsNewestFirstWithDateAndTypeFromName() throws Exception {
        // Five one-byte files are written straight into folder. Only four appear in the list, and
        // photo.jpg is the one left out.
        folder.mkdirs();
        for (String name : new String[]{"notes.string", "backup_0_2024-03-05.sqlite", "photo.jpg",
                "database.sqlite", "backup_0_2024-03-06.db"}) {
            Files.write(new File(folder, name).toPath(), new byte[]{1});
        }
        ListView list = listShown();
        assertEquals(4, list.getAdapter().getCount());
        // A dated name ending in .db gets its date from the name, and shows its full name as its
        // type.
        assertArrayEquals(new String[]{"backup_0_2024-03-06.db", "2024-03-06", "backup_0_2024-03-06.db"}, row(list, 0));
        // A dated .sqlite backup shows the automatic label as its type.
        assertArrayEquals(new String[]{"backup_0_2024-03-05.sqlite", "2024-03-05",
                activity.getString(R.string.automatic)}, row(list, 1));
        // database.sqlite has no date, and its type is the user label plus the extension.
        assertArrayEquals(new String[]{"database.sqlite", "", activity.getString(R.string.user) + " sqlite"}, row(list, 2));
        // Any other file has no date and shows its name as its type.
        assertArrayEquals(new String[]{"notes.string", "", "notes.string"}, row(list, 3));
    }

    @Test
    public void automaticUploadKeepsEightNewestAndOtherBackups() throws Exception {
        // A manual upload lands as database.sqlite whatever its local name, as names[8] below
        // confirms.
        File manual = file("old", "manual");
        run(() -> new DropboxV2(activity).startUploadBackup(manual, false));
        // Ten automatic backups for days 10 to 19. Pruning keeps the eight newest, days 12 to 19,
        // so sorted names run from day 12 to database.sqlite, nine names in all.
        for (int day = 10; day < 20; day++) {
            File backup = file("backup_0_2024-01-" + day + ".sqlite", "auto" + day);
            run(() -> new DropboxV2(activity).startUploadBackup(backup, true));
        }
        String[] names = folder.list();
        Arrays.sort(names);
        assertEquals(9, names.length);
        assertEquals("backup_0_2024-01-12.sqlite", names[0]);
        assertEquals("database.sqlite", names[8]);
    }

    @Test
    public void failedActionsKeepTheirErrorAndOfferNoRestore() throws Exception {
        // Downloading a name the server lacks ends with the retry error plus message_dropbox_05 in
        // the same dialog, and no restore prompt opens on top.
        Dialog connection = run(() -> new DropboxV2(activity).startDownloadBackup(new File(temp.getRoot(), "x.sqlite")));
        LicenseTest.waitFor(() -> text(connection, R.id.textEmail).length() > 0);
        assertSame(connection, ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.message_error_try_again) + "\n\n"
                + activity.getString(R.string.message_dropbox_05), text(connection, R.id.textMessage));

        // A missing document fails before any request, so the email lookup answers after it.
        Dialog upload = run(() -> new DropboxV2(activity).startUploadFile(new File(temp.getRoot(), "none")));
        LicenseTest.waitFor(() -> text(upload, R.id.textEmail).length() > 0);
        // Only the error prefix is checked here.
        assertTrue(text(upload, R.id.textMessage).startsWith(activity.getString(R.string.message_error_try_again)));
    }

    @Test
    public void unlinkedStartOpensLogin() throws Exception {
        // Without a key, entry 8 starts the login activity and stores database.sqlite under
        // file_name.
        preferences.edit().remove("ACCESS_KEY").apply();
        screen(8);
        assertEquals(ActivityDropboxLogin.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("database.sqlite", preferences.getString("file_name", ""));
    }

    private File file(String name, String content) throws Exception {
        File file = new File(temp.newFolder(), name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    /** Starts an action and runs main-thread tasks one by one until its connection dialog shows the result. */
    private Dialog run(Runnable start) throws InterruptedException {
        // The dialog is taken right after start, so the action must open it synchronously. Tasks
        // run one at a time so the loop can test the progress bar between them. When the queue is
        // empty the thread sleeps so background work can post its result. The assertion fails
        // after 10 s.
        start.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10000;
        while (dialog.findViewById(R.id.progressAction).getVisibility() != View.GONE) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        return dialog;
    }

    /** Clicks the start screen's entry at this position (8 Dropbox backup, 9 Dropbox restore). */
    private void screen(int position) {
        ((ListView) activity.findViewById(R.id.listScreens)).performItemClick(null, position, position);
    }

    private ListView listShown() throws InterruptedException {
        run(() -> screen(9));
        shadowOf(Looper.getMainLooper()).idle();
        // DialogBackups is looked up under the empty tag.
        DialogBackups dialog = (DialogBackups) activity.getSupportFragmentManager().findFragmentByTag("");
        return dialog.requireDialog().findViewById(R.id.listBackups);
    }

    private static String[] row(ListView list, int position) {
        // A fresh row view is built for the position, so the text reflects the adapter rather than
        // what is on screen.
        View row = list.getAdapter().getView(position, null, list);
        return new String[]{text(row, R.id.textName), text(row, R.id.textDate), text(row, R.id.textType)};
    }

    private static String text(Object parent, int id) {
        // Accepts a Dialog or a View, because findViewById is not declared on a type the two
        // share.
        View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
