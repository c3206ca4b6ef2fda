package mic.app.gastosdiarios_clasico.files;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import mic.app.gastosdiarios_clasico.utils.Functions;

/** Local side of the backups: the backup folder, file copies and the time of the last backup. */
public class BackupManager {

    private final Context context;

    public BackupManager(Context context) {
        this.context = context;
    }

    /** Copies over any existing target; false when the copy fails. */
    public boolean copyFile(File from, File to) {
        try {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A file of this name in the app's backup folder, which is created if missing. */
    public File getFileContainer(String name) {
        File folder = new File(context.getFilesDir(), "backups");
        folder.mkdirs();
        return new File(folder, name);
    }

    /** Stores now as the time of the last backup of this type (a cloud folder constant). */
    public void saveBackupDate(int type) {
        new Functions(context).getSharedPreferences().edit()
                .putLong("backup_date_" + type, System.currentTimeMillis()).apply();
    }
}
