/*
 * Covers Google sign-in from the start screen and the DriveService wrapper. The sign-in tests
 * start ActivityMain with a shadow network set online or offline and click buttonGoogle. They
 * answer the SignInHubActivity request themselves with an ID token built from a JSON payload, then
 * read the button label and the error dialogs. The Drive test points a Drive client at a
 * LocalDrive server and runs DriveService's folder and file calls in sequence. Each call is
 * awaited by polling, and ids and bytes are checked after every step.
 */
package mic.app.gastosdiarios_clasico.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.drive.local.LocalDrive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;

@RunWith(RobolectricTestRunner.class)
public class GoogleTest {
    private static final String EMAIL = "user@example.com";

    private ActivityMain activity;
    /**
     * buttonGoogle, whose label switches to the signed-in email.
     */
    private Button button;

    @Test
    public void signInFromTheStartScreenShowsTheEmailOfTheIdToken() {
        startScreen(true);
        String label = button.getText().toString();
        button.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The start screen asks for sign-in with request code 1001 through SignInHubActivity.
        assertEquals(1001, started.requestCode);
        assertEquals(SignInHubActivity.class.getName(), started.intent.getComponent().getClassName());

        // A cancelled sign-in hands no account; a token naming no user fails in Firebase.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The error dialog's second line reports the missing account, and no progress dialog is
        // left showing.
        assertEquals("account is null", dialogText(R.id.textLine2));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        signIn(started, "{\"sub\":\"1\"}");
        // The failure text is prefixed with the method name, and the button keeps its original
        // label.
        assertTrue(dialogText(R.id.textLine2).startsWith("authWithGoogle(): "));
        assertEquals(label, button.getText().toString());
        // With an email claim in the token the sign-in completes, and the button shows that email.
        signIn(started, "{\"sub\":\"1\",\"email\":\"" + EMAIL + "\"}");
        assertEquals(EMAIL, button.getText().toString());

        // Signed in: a new start screen shows the email and a click signs in again without a sign-in screen.
        startScreen(true);
        assertEquals(EMAIL, button.getText().toString());
        button.performClick();
        assertEquals(EMAIL, button.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void offlineClickTellsThereIsNoNetwork() {
        startScreen(false);
        button.performClick();
        // With no network the click shows this message and starts no sign-in.
        assertEquals("No network connection", dialogText(R.id.textLine1));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void driveServiceKeepsFoldersAndFiles() throws Exception {
        try (LocalDrive server = new LocalDrive()) {
            // The null request initializer sends requests without credentials, and the root URL
            // sends every call to the local server.
            Drive drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                    .setRootUrl(server.getRootUrl()).setApplicationName("test").build();
            DriveService service = new DriveService(drive);
            File dir = RuntimeEnvironment.getApplication().getCacheDir();
            File local = new File(dir, "backup.txt");
            File copy = new File(dir, "copy.txt");
            // The content includes non-ASCII characters, so the byte comparison checks that upload
            // and download keep UTF-8 bytes intact.
            byte[] first = "01/02/2024;Food;-12.50\n€ ñ".getBytes(StandardCharsets.UTF_8);
            Files.write(local.toPath(), first);

            String folderId = await(service.createFolder("Backups"));
            String fileId = await(service.createFile("backup.txt", local.getPath(), folderId));
            assertEquals(List.of(fileId), ids(await(service.queryFiles(folderId))));
            await(service.downloadFile(copy, fileId));
            assertArrayEquals(first, Files.readAllBytes(copy.toPath()));
            // A missing local file makes createFile complete with null rather than fail.
            assertNull(await(service.createFile("none.txt", new File(dir, "none").getPath(), folderId)));

            byte[] second = "02/02/2024;Salary;+900.00\n".getBytes(StandardCharsets.UTF_8);
            Files.write(local.toPath(), second);
            // overwriteFile returns a new id, and afterwards the folder lists only that id, so the
            // old file is gone.
            String newId = await(service.overwriteFile("backup.txt", local.getPath(), folderId, fileId));
            assertEquals(List.of(newId), ids(await(service.queryFiles(folderId))));
            await(service.downloadFile(copy, newId));
            assertArrayEquals(second, Files.readAllBytes(copy.toPath()));
            // Overwriting from a missing local file yields null and leaves the existing file in
            // place.
            assertNull(await(service.overwriteFile("backup.txt", new File(dir, "none").getPath(), folderId, newId)));
            assertEquals(List.of(newId), ids(await(service.queryFiles(folderId))));

            // renameFolder completes with the folder's own id, and the folder list then holds just
            // the renamed folder.
            assertEquals(folderId, await(service.renameFolder(folderId, "Renamed")));
            FileList folders = await(service.queryFolders());
            assertEquals("Renamed", folders.getFiles().get(0).getName());
            assertEquals(1, folders.getFiles().size());

            await(service.deleteFile(newId));
            // Deleting the only file leaves the folder query empty.
            assertTrue(await(service.queryFiles(folderId)).getFiles().isEmpty());
        }
    }

    private void startScreen(boolean online) {
        activity = Robolectric.setupActivity(ActivityMain.class);
        button = activity.findViewById(R.id.buttonGoogle);
        // Both states use a Wi-Fi network; only the connection state differs.
        NetworkInfo info = online
                ? ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** Hands the sign-in screen's answer back as Google sign-in does: an account whose ID token carries payload. */
    private void signIn(ShadowActivity.IntentForResult started, String payload) {
        // Header and payload are base64url without padding, joined by dots like a JWT; the third
        // part is fixed text, not computed from the others.
        String idToken = base64("{\"alg\":\"RS256\"}") + "." + base64(payload) + ".sig";
        // The account also carries EMAIL, yet the test without an email claim still fails, so the
        // token payload is what decides the result.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", idToken, EMAIL, null, null, null, null, 0L, "1",
                new HashSet<>());
        Intent data = new Intent().putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
                .putExtra("googleSignInAccount", account);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String base64(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static List<String> ids(FileList list) {
        return list.getFiles().stream().map(com.google.api.services.drive.model.File::getId).collect(Collectors.toList());
    }

    /** Tasks.await refuses the main thread, which the test runs on: poll with a deadline. */
    private static <T> T await(Task<T> task) throws Exception {
        // Ten-second limit with 10 ms sleeps; the task completes on another thread, so sleeping on
        // the test thread does not block it.
        long deadline = System.currentTimeMillis() + 10000;
        while (!task.isComplete() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue("task timed out", task.isComplete());
        if (!task.isSuccessful()) {
            // Rethrows the task's own exception so the test fails with the underlying cause.
            throw task.getException();
        }
        return task.getResult();
    }
}
