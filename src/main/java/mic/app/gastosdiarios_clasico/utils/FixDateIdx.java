/*
 * Rewrites the date_idx column of every row in table_movements on a worker thread while a
 * non-cancelable progress dialog blocks the screen. executeOnBackground shows the dialog and
 * starts fixAll. fixAll reads all rows, assigns each a fresh index from Database.getUniqueDateIdx,
 * and then posts back to the main thread to toast and dismiss. The dialog field links the two
 * ends, so executeOnBackground has to run on the main thread first.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;

/**
 * Gives every movement a new date_idx, built from its date and time, that no other row has; the two
 * rows of a transfer share theirs, since Database.updateTransfer finds both by it.
 */
public class FixDateIdx {

    private final Context context;
    private final Functions functions;
    private final Database database;
    private ProgressDialog progressDialog;

    public FixDateIdx(Context context) {
        this.context = context;
        this.functions = new Functions(context);
        this.database = new Database(context);
    }

    public void executeOnBackground() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getString(R.string.dialog_progress));
        progressDialog.setMessage(context.getString(R.string.message_progress_date_idx));
        progressDialog.setCancelable(false);
        progressDialog.show();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(this::fixAll);
        // Each call makes its own executor; shutdown lets the queued task finish and then ends the
        // thread.
        executor.shutdown();
    }

    private void fixAll() {
        // The rows are read first, so no cursor is open on the table while it is updated.
        List<String[]> rows = new ArrayList<>();
        Cursor cursor = database.getCursor("SELECT _id, date, time, date_idx, transfer FROM table_movements");
        while (cursor.moveToNext()) {
            rows.add(new String[] {database.getString(cursor, "_id"),
                    database.getString(cursor, "date"), database.getString(cursor, "time"),
                    database.getBoolean(cursor, "transfer") ? database.getString(cursor, "date_idx") : null});
        }
        cursor.close();

        SQLiteDatabase db = database.getWritableDatabase();
        Map<String, String> transfers = new HashMap<>();
        for (String[] row : rows) {
            // Example: two transfer rows both hold old index X. The first finds no entry, gets a
            // new index N and maps X to N; the second reuses N.
            String dateIdx = row[3] == null ? null : transfers.get(row[3]);
            if (dateIdx == null) {
                dateIdx = database.getUniqueDateIdx(row[1], row[2]);
                if (row[3] != null) transfers.put(row[3], dateIdx);
            }
            ContentValues values = new ContentValues();
            values.put("date_idx", dateIdx);
            db.update("table_movements", values, "_id=?", new String[] {row[0]});
        }

        // Back on the main thread, since the toast and the dialog belong to it.
        new Handler(Looper.getMainLooper()).post(this::showToastAndDismiss);
    }

    private void showToastAndDismiss() {
        functions.toast(R.string.message_toast_01);
        progressDialog.dismiss();
    }
}
