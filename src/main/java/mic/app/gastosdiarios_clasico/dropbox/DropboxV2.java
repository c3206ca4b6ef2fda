/*
 * Runs Dropbox file actions: uploading a document, uploading a manual or automatic database
 * backup, downloading a backup and listing the backups in the app's Dropbox folder. Each public
 * start method stores the action, local file and remote name in fields and calls start. With a
 * stored token, start opens a progress dialog and runs the action on a single-thread executor;
 * without one, it saves the pending action to preferences and opens ActivityDropboxLogin. The
 * background task sets message and errorOccurred, then posts onBackgroundActionComplete to the
 * main thread, which updates the dialog and may open the backup chooser or the restore
 * confirmation.
 */
package mic.app.gastosdiarios_clasico.dropbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.dialogs.DialogBackups;
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.models.ModelFileBackup;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;

public class DropboxV2 {
    
    private DbxClientV2 client;
    private final Context context;
    private final SharedPreferences preferences;
    private Dialog dlgProgress;
    private ProgressBar progressAction;
    private TextView textMessage, textFileName;
    private Button buttonClose;

    private final Functions functions;
    private final BackupManager backupManager;

    /**
     * Remote folder, taken from preference dropbox_folder_name or else the app name; every remote
     * path is built as "/" + this + "/" + file name.
     */
    private final String folderAppName;
    /**
     * message holds the text shown when the action ends; it starts as the message_drive_01 text
     * and is replaced by results or errors.
     */
    private String fileName, message;

    /**
     * Local file: the source for uploads, the target for downloads, and the source that restore
     * copies over the database.
     */
    private File file;
    /**
     * Filled by setListFiles, which appends without clearing, and trimmed by cleanBackupFolder.
     */
    private final List<ModelFileBackup> listFiles = new ArrayList<>();

    /**
     * Folder codes; in this class only FOLDER_IOS is used, passed to DialogBackups.setType and
     * BackupManager.saveBackupDate.
     */
    public final static int FOLDER_V2 = 0;
    public final static int FOLDER_V3 = 1;
    public final static int FOLDER_IOS = 3;

    private final static String TAG = "DROPBOX_V2";
    /**
     * Action codes stored in action and dispatched by onExecuteInBackground; they also pick the
     * progress text and what the completion step shows.
     */
    private final static int UPLOAD_DOCUMENT = 1;
    private final static int UPLOAD_BACKUP = 2;
    private final static int DOWNLOAD_BACKUP = 3;
    private final static int GET_BACKUPS_LIST = 4;
    private final static int UPLOAD_AUTOMATIC_BACKUP = 5;
    private final static String ACCESS_TOKEN = "ACCESS_KEY";
    /**
     * Written by the start methods on the calling thread and read by both the background task and
     * the main-thread completion step.
     */
    private int action;

    /**
     * Set only in the error branch and never reset; it decides whether an automatic upload's
     * dialog closes and whether a restore is offered.
     */
    private boolean errorOccurred = false;

    public DropboxV2(Context context) {
        this.context = context;
        functions = new Functions(context);
        preferences = functions.getSharedPreferences();
        backupManager = new BackupManager(context);

        message = context.getString(R.string.message_drive_01);

        folderAppName = preferences.getString("dropbox_folder_name",
                context.getString(R.string.app_name));
    }

    /**
     * Entries are sorted newest date first. Indices 0–7 are always kept, whatever their type.
     * After that, only "automatic" entries are deleted. Example: with 10 files where indices 8 and
     * 9 are automatic, both are deleted and taken out of listFiles.
     */
    private void cleanBackupFolder() {
        logMessage("cleanBackupFolder()");

        sortListFiles();
        ModelFileBackup model;

        for (int i = 0; i < listFiles.size(); i++) {
            model = listFiles.get(i);

            if (i > 7 && model.getFileFormat().equals(context.getString(R.string.automatic))) {
                deleteFile(model.getFileName());
                // Decrementing after removal makes the loop look at index i again, which now holds
                // the next entry, so consecutive automatic files are each deleted.
                listFiles.remove(i--);
            }
        }
    }

    /**
     * Marks Dropbox as unlinked and removes the token, so the next start opens
     * ActivityDropboxLogin instead of running the action.
     */
    private void clearKeyToken() {
        preferences.edit()
                .putInt("dropbox", 0)
                .apply();

        preferences.edit()
                .remove(ACCESS_TOKEN)
                .apply();
    }

    /**
     * Closes the progress dialog and, if a login screen was created, finishes it too.
     */
    private void close() {
        hideDialogConnection();

        Activity activity = ActivityDropboxLogin.getInstance();
        if(activity != null) {
            activity.finish();
        }
    }

    public void requestBackupList() {
        action = GET_BACKUPS_LIST;
        start();
    }

    public void startDownloadBackup(File file) {
        action = DOWNLOAD_BACKUP;

        this.file = file;
        fileName = file.getName();

        start();
    }

    /**
     * A manual backup is always stored remotely as database.sqlite, which getFileType labels as
     * user. An automatic one keeps the local name, which is labelled automatic when it has 26
     * characters and ends in sqlite.
     */
    public void startUploadBackup(File file, boolean automatic) {
        this.file = file;

        action = automatic ?
                UPLOAD_AUTOMATIC_BACKUP :
                UPLOAD_BACKUP;

        fileName = automatic ?
                file.getName() :
                "database.sqlite";

        start();
    }

    public void startUploadFile(File file) {
        action = UPLOAD_DOCUMENT;

        this.file = file;
        fileName = file.getName();

        start();
    }

    private void start() {
        // permitAll turns off StrictMode thread checks for the calling thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Only the presence of a token is tested; a rejected token shows up later as an error in
        // onExecuteInBackground.
        if(isLogged()) {
            executeOnBackground();
            logMessage("Dropbox: app is linked.");
        } else {
            // The pending action is only saved to preferences here; it is not run on this instance
            // after the login.
            startActivityLogin(context, action, file, fileName);
            logMessage("Dropbox: app isn't linked, open the ActivityLogin.");
        }
    }

    private void deleteFile(String fileName) {
        logMessage("deleteFile(): " + fileName);

        try {
            // Delete file.
            String path = "/" + folderAppName + "/" + fileName;
            // getMetadata throws when the path does not exist; that exception is only logged, so
            // cleanBackupFolder goes on with the next entry.
            Metadata metadata = client.files().getMetadata(path);
            client.files().deleteV2(metadata.getPathLower());

            logMessage("The file: " + fileName + " was successfully deleted!");
        } catch (DbxException e) {
            logMessage("error: " + e.getMessage());
        }
    }

    /**
     * A failure propagates to onExecuteInBackground, which sets errorOccurred so that no restore
     * is offered.
     */
    private void downloadBackup() throws DbxException, IOException {
        logMessage("downloadBackup(): " + fileName);

        // Create stream.
        String path = "/" + folderAppName + "/" + fileName;
        Metadata metadata = client.files().getMetadata(path);
        if(metadata != null) {
            try (OutputStream outputStream = new FileOutputStream(file)) {
                // Download the file as stream.
                client.files().download(metadata.getPathLower())
                        .download(outputStream);
            }

            message = context.getString(R.string.message_file_downloaded) + "\n\n"  + fileName;
        }
    }

    // Execute action on background.
    private void executeOnBackground() {
        // getClient returns null without a token; onExecuteInBackground then skips the action and
        // only posts the completion step.
        client = getClient();

        showDialogConnection();

        // Each call gets its own executor for a single task; shutdown lets that task finish and
        // then lets the thread end.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(this::onExecuteInBackground);
        executor.shutdown();
    }

    private void getBackups() throws DbxException {
        logMessage("getBackups()");

        // Listing also deletes old automatic backups, through cleanBackupFolder.
        setListFiles();

        if(listFiles.isEmpty()) {
            message = context.getString(R.string.message_dropbox_05);
        }
    }

    private DbxClientV2 getClient() {
        String accessToken = preferences.getString(ACCESS_TOKEN, null);
        // The string is the client identifier sent with each request.
        DbxRequestConfig config = new DbxRequestConfig("dropbox");

        return accessToken != null ?
                new DbxClientV2(config, accessToken) :
                null;
    }

    /**
     * Makes a network call; an empty string on failure makes showEmail show the connecting text
     * instead.
     */
    private String getEmail() {
        try {
            return client.users().getCurrentAccount().getEmail();
        } catch (DbxException e) {
            logMessage(e.getMessage());
            return "";
        }
    }

    private String getExtension(String fileName) {
        // Returns the text after the last dot; with no dot, lastIndexOf gives -1, so the whole
        // name is returned, e.g. "notes" gives "notes".
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    private String getFileDate(String fileName) {
        // Only names of exactly 22 characters ending in db, or 26 ending in sqlite, yield a date:
        // the ten characters at indices 9 to 18. All other names get "" and sort together by date.
        if (fileName.length() == 22 && getExtension(fileName).equals("db")) {
            return fileName.substring(9, 19);
        } else if (fileName.length() == 26 && getExtension(fileName).equals("sqlite")) {
            return fileName.substring(9, 19);
        } else {
            return "";
        }
    }

    /**
     * The 26-character sqlite label here must equal the automatic string that cleanBackupFolder
     * compares against, or old backups are never deleted. Any other name, null included, is
     * returned as its own type.
     */
    private String getFileType(String fileName) {
        if(fileName != null && fileName.equals("database.sqlite")) {
            return context.getString(R.string.user) + " sqlite";
        } else if(fileName != null && fileName.length() == 26 &&
                getExtension(fileName).equals("sqlite")) {
            return context.getString(R.string.automatic);
        } else {
            return fileName;
        }
    }

    /**
     * Text resource shown while the action runs, once the account email has loaded.
     */
    private int getMessageConnection() {
        switch (action) {
            case DOWNLOAD_BACKUP:
                return R.string.message_dropbox_02;
            case UPLOAD_DOCUMENT:
            case UPLOAD_BACKUP:
            case UPLOAD_AUTOMATIC_BACKUP:
                return R.string.message_dropbox_01;
            default:
                return R.string.message_progress_07;
        }
    }

    // Show the result on the main thread and dismiss the progress dialog when appropriate.
    private void onBackgroundActionComplete() {
        textMessage.setText(message);
        progressAction.setVisibility(View.GONE);

        // A successful automatic upload closes without user input; after a failure the dialog
        // stays open with the error text.
        if(action == UPLOAD_AUTOMATIC_BACKUP) {
            if(!errorOccurred) {
                hideDialogConnection();
            }
        } else {
            buttonClose.setVisibility(View.VISIBLE);

            // The backup chooser only opens when at least one backup file was found, and the
            // restore is only offered for a download that went through.
            if(action == GET_BACKUPS_LIST && !listFiles.isEmpty()) {
                showDialogBackups();
            }

            if(action == DOWNLOAD_BACKUP && !errorOccurred) {
                showDialogConfirmRestore();
            }
        }
    }

    // Run the requested action on background.
    private void onExecuteInBackground() {
        // With no client nothing runs and errorOccurred stays false, so the completion step shows
        // the preset message.
        if(client != null) {
            try {
                switch (action) {
                    case UPLOAD_DOCUMENT:
                        uploadDocument();
                        break;
                    // No break: an automatic upload logs and then falls through to the same
                    // uploadBackup as a manual one.
                    case UPLOAD_AUTOMATIC_BACKUP:
                        logMessage("automatic backup");
                    case UPLOAD_BACKUP:
                        uploadBackup();
                        break;
                    case DOWNLOAD_BACKUP:
                        downloadBackup();
                        break;
                    case GET_BACKUPS_LIST:
                        getBackups();
                        break;
                }
            } catch (DbxException | IOException e) {
                String message = e.getMessage();
                errorOccurred = true;

                // A not_found error text is replaced by message_dropbox_05, the same text shown
                // when the listing finds no backups.
                if(message != null && message.contains("not_found")) {
                    message = context.getString(R.string.message_dropbox_05);
                }

                this.message = context.getString(R.string.message_error_try_again) + "\n\n" + message;

                // These two texts clear the stored token so that the next action reopens the
                // login; an invalid_access_token error only rewrites the message, pointing to the
                // settings Dropbox entry.
                if(this.message.contains("token is malformed")) {
                    clearKeyToken();
                }

                if(this.message.contains("oauth2-access-token")) {
                    clearKeyToken();
                }

                if(this.message.contains("invalid_access_token")) {
                    this.message = context.getString(R.string.message_dropbox_03) + "\n\n"
                            + context.getString(R.string.title_settings)
                            + "-" + context.getString(R.string.dropbox);
                }

                logMessage("Error: " + e.getMessage());
            }
        }

        // The completion step touches views, so it is posted to the main looper; it runs after
        // success, after an error, and when there was no client.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(this::onBackgroundActionComplete);
    }

    private void hideDialogConnection() {
        if(dlgProgress != null) {
            dlgProgress.dismiss();
        }
    }

    private boolean isLogged() {
        return preferences.getString(ACCESS_TOKEN, null) != null;
    }

    // Show the current email. The message changes only while the action still runs, so a
    // finished action's result stays.
    private void showEmail(TextView textEmail) {
        // Runs on the executor started by showDialogConnection, because getEmail makes a network
        // call.
        String email = getEmail();

        if(!email.isEmpty()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                textEmail.setText(email);
                // The visibility test tells a running action from a finished one, because
                // onBackgroundActionComplete hides the progress bar.
                if(progressAction.getVisibility() == View.VISIBLE)
                    textMessage.setText(getMessageConnection());
            });
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(this::showConnecting);
        }
    }

    private void showConnecting() {
        if(progressAction.getVisibility() == View.VISIBLE)
            textMessage.setText(R.string.message_dropbox_07);
    }

    private static int compareDates(ModelFileBackup model0, ModelFileBackup model1) {
        // Ascending, ignoring case; sortListFiles reverses the result to put the newest first.
        return model0.getFileDate().compareToIgnoreCase(model1.getFileDate());
    }

    private static int compareNames(ModelFileBackup model0, ModelFileBackup model1) {
        // Arguments are swapped, so names sort in descending order.
        return model1.getFileName().compareToIgnoreCase(model0.getFileName());
    }

    private void logMessage(String message) {
        Log.i(TAG, message);
    }

    private void restore(File file) {
        logMessage("restore(): " + fileName);

        // Copies the downloaded file over the app's "database" file; the boolean result picks the
        // success or the attention message.
        boolean result = backupManager.copyFile(file, context.getDatabasePath("database"));

        if(result) {
            textMessage.setText(R.string.message_information_02);
            textFileName.setText(fileName);
            textFileName.setVisibility(View.VISIBLE);
        } else {
            textMessage.setText(R.string.message_attention_04);
        }
    }

    private void setListFiles() throws DbxException {
        String fileName;

        // Get files and folder metadata from the app folder.
        ListFolderResult result = client.files().listFolder("/" + folderAppName + "/");

        for (Metadata metadata : result.getEntries()) {
            fileName = metadata.getName();

            // Only names ending in db, sqlite or string are listed; other folder entries are
            // ignored.
            if (getExtension(fileName).equals("db") ||
                    getExtension(fileName).equals("sqlite") ||
                    getExtension(fileName).equals("string")) {
                listFiles.add(new ModelFileBackup(fileName, getFileDate(fileName), getFileType(fileName), 0));
            }
        }

        // This name order survives only among equal dates: the stable date sort in
        // cleanBackupFolder keeps it, then the reverse turns ties into ascending name order.
        Collections.sort(listFiles, DropboxV2::compareNames);

        cleanBackupFolder();
    }

    private void showDialogBackups() {
        logMessage("showDialogBackups()");

        hideDialogConnection();

        // Choosing a backup starts a new DropboxV2 that downloads it into the BackupManager
        // container for that name; a null choice closes the dialog and login screen.
        DialogBackups dialogBackups = DialogBackups.newInstance(context, getEmail(), listFiles,
                backup -> {
                    if(backup != null) {
                        File output = backupManager.getFileContainer(backup.getFileName());
                        DropboxV2 dropboxV2 = new DropboxV2(context);
                        dropboxV2.startDownloadBackup(output);
                    } else {
                        close();
                    }
                });

        dialogBackups.setType(R.string.dropbox, FOLDER_IOS);
        // The context must be a FragmentActivity here, or the cast throws.
        dialogBackups.show(((FragmentActivity) context).getSupportFragmentManager(), "");
    }

    private void showDialogConfirmRestore() {
        logMessage("showDialogConfirmRestore()");

        CustomDialog customDialog = new CustomDialog(context);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        customDialog.setTextDialog(R.id.textBody).setText(R.string.message_question_04);
        Button buttonAccept = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // Restore runs only on accept and writes its result into this instance's progress dialog,
        // which is still open with its close button.
        buttonAccept.setOnClickListener(v -> {
            dialog.dismiss();
            restore(file);
        });

        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    // Show dialog with a ProgressBar.
    private void showDialogConnection() {
        logMessage("showDialogConnection()");

        // executeOnBackground calls this before starting the task, so these views exist when
        // onBackgroundActionComplete uses them.
        dlgProgress = new Dialog(context);
        dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgProgress.setContentView(R.layout.dialog_connection);
        dlgProgress.setCancelable(true);
        dlgProgress.show();

        ImageView imageLogo = dlgProgress.findViewById(R.id.imageLogo);
        TextView textCloudDriveTitle = dlgProgress.findViewById(R.id.textTitle);

        imageLogo.setImageResource(R.drawable.dropbox);
        textCloudDriveTitle.setText(R.string.dropbox);

        TextView textEmail = dlgProgress.findViewById(R.id.textEmail);
        progressAction = dlgProgress.findViewById(R.id.progressAction);
        textMessage = dlgProgress.findViewById(R.id.textMessage);
        textFileName = dlgProgress.findViewById(R.id.textFileName);

        buttonClose = dlgProgress.findViewById(R.id.buttonClose);
        // Hidden until the completion step shows it, which it never does for automatic uploads.
        buttonClose.setVisibility(View.GONE);

        buttonClose.setOnClickListener(v -> close());

        ExecutorService executor = Executors.newSingleThreadExecutor();

        // The email loads on its own thread alongside the action, so the action does not wait for
        // it.
        executor.execute(() -> showEmail(textEmail));
        executor.shutdown();
    }

    private void sortListFiles() {
        Collections.sort(listFiles, DropboxV2::compareDates);
        Collections.reverse(listFiles);
    }

    private void startActivityLogin(Context context, int action, File file, String fileName) {
        logMessage("startActivityLogin()");

        // Save the pending action for the login activity.
        preferences.edit()
                .putInt("dropbox_action", action).apply();

        preferences.edit()
                .putString("file_name", fileName).apply();

        preferences.edit()
                .putBoolean("dropbox_show_message", false).apply();

        if(file != null) {
            preferences.edit()
                    .putString("file_output", file.getName()).apply();
        }

        // The context must be an Activity; both the cast and startActivity depend on it.
        Activity activity = (Activity)context;
        Intent intent = new Intent(activity, ActivityDropboxLogin.class);
        activity.startActivity(intent);
    }

    /**
     * OVERWRITE replaces a file with the same remote name, so repeated manual backups keep a
     * single database.sqlite.
     */
    private void uploadBackup() throws DbxException, IOException {
        logMessage("uploadBackup(): " + fileName);

        // Create stream.
        String path = "/" + folderAppName + "/" + fileName;
        try (InputStream inputStream = new FileInputStream(file)) {
            // Upload file.
            client.files().uploadBuilder(path)
                    .withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
        }

        // Update the list of backups, so old automatic backups get deleted.
        setListFiles();

        message = context.getString(R.string.message_file_uploaded) + "\n\n"  + fileName;

        // Records the backup date only after the upload and the folder cleanup succeeded, since
        // any exception skips this line.
        backupManager.saveBackupDate(FOLDER_IOS);
    }

    /**
     * The same upload as uploadBackup, without listing, cleanup or a backup date.
     */
    private void uploadDocument() throws DbxException, IOException {
        logMessage("uploadDocument(): " + fileName);

        // Create stream.
        String path = "/" + folderAppName + "/" + fileName;
        try (InputStream inputStream = new FileInputStream(file)) {
            // Upload file.
            client.files().uploadBuilder(path)
                    .withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
        }

        message = context.getString(R.string.message_file_uploaded) + "\n\n"  + fileName;
    }
}
