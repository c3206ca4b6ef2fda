package mic.app.gastosdiarios_clasico.utils;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;

/**
 * Gives every movement a new date_idx, built from its date and time, that no other row has.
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
        progressDialog.setMessage(context.getString(R.string.message_progress_07));
        progressDialog.setCancelable(false);
        progressDialog.show();

        Executors.newSingleThreadExecutor().execute(this::fixAll);
    }

    private void fixAll() {
        // The rows are read first, so no cursor is open on the table while it is updated.
        List<String[]> rows = new ArrayList<>();
        Cursor cursor = database.getCursor("SELECT _id, date, time FROM table_movements");
        while (cursor.moveToNext()) {
            rows.add(new String[] {database.getString(cursor, "_id"),
                    database.getString(cursor, "date"), database.getString(cursor, "time")});
        }
        cursor.close();

        SQLiteDatabase db = database.getWritableDatabase();
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("date_idx", database.getUniqueDateIdx(row[1], row[2]));
            db.update("table_movements", values, "_id=?", new String[] {row[0]});
        }

        new Handler(Looper.getMainLooper()).post(this::showToastAndDismiss);
    }

    private void showToastAndDismiss() {
        functions.toast(R.string.message_toast_01);
        progressDialog.dismiss();
    }
}
