/*
 * Rewrites the week and fortnight columns of every movement on a background thread, then closes
 * itself, optionally opening the main screen. A preference flag, written after the last row, skips
 * the work on later starts unless the run is forced. The worker reads every id and date first,
 * then updates row by row and reports progress as a count over the total.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Functions;

/**
 * Recomputes week and fortnight of every movement from its date. Extras: "force_week_update"
 * runs it even when done before; "start_activity_main" opens ActivityMain when finished.
 */
public class ActivityUpdateWeeks extends Activity {

    private static final String KEY_DONE = "week_update_done";
    private boolean startActivityMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_weeks);
        startActivityMain = getIntent().getBooleanExtra("start_activity_main", false);
        Functions functions = new Functions(this);
        SharedPreferences preferences = functions.getSharedPreferences();

        // Skips only when the run is not forced and the flag is already set; a run cut short
        // before the flag is written starts over on the next launch.
        if (!getIntent().getBooleanExtra("force_week_update", false)
                && preferences.getBoolean(KEY_DONE, false)) {
            close();
            return;
        }

        ProgressBar progressBar = findViewById(R.id.progressBar);
        TextView textProgress = findViewById(R.id.textProgress);
        Database database = new Database(this);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // All ids and dates are read and the cursor is closed before any update, so no cursor
            // is open over rows being rewritten. An empty table gives a maximum of 0, sets the
            // flag and closes at once.
            List<String[]> rows = new ArrayList<>();
            Cursor cursor = database.getCursor("SELECT _id, date FROM table_movements");
            while (cursor.moveToNext()) {
                rows.add(new String[] {database.getString(cursor, "_id"), database.getString(cursor, "date")});
            }
            cursor.close();
            progressBar.setMax(rows.size());

            SQLiteDatabase db = database.getWritableDatabase();
            int done = 0;
            for (String[] row : rows) {
                ContentValues values = new ContentValues();
                values.put("week", functions.getWeekInteger(row[1]));
                values.put("fortnight", functions.getBiweekInteger(row[1]));
                db.update("table_movements", values, "_id=?", new String[] {row[0]});
                // ProgressBar may be set from any thread; the text goes through the main thread.
                progressBar.setProgress(++done);
                // The text is built in its own variable because the lambda needs a value that
                // doesn't change with done; with 120 rows the third update shows "3 / 120".
                String text = done + " / " + rows.size();
                runOnUiThread(() -> textProgress.setText(text));
            }
            preferences.edit().putBoolean(KEY_DONE, true).apply();
            runOnUiThread(this::close);
        });
        // shutdown lets the one queued task run to its end and then lets the thread exit.
        executor.shutdown();
    }

    private void close() {
        if (startActivityMain) {
            startActivity(new Intent(this, ActivityMain.class));
        }
        finish();
    }
}
