/*
 * Serves as the entry screen: a list whose tap position picks a screen, action or test, a Google
 * sign-in button, and a fragment container that starts with Help. A tap on a list row goes through
 * openScreen, which swaps the fragment in R.id.container, starts another activity, or runs a
 * database or Dropbox task directly. The sign-in flow leaves through ButtonGoogleLogin and comes
 * back through onActivityResult. The account is passed to the same ButtonGoogleLogin instance, so
 * its callback can put the email on the button.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.dropbox.DropboxV2;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.files.FillDatabase;
import mic.app.gastosdiarios_clasico.fragments.FragmentDevelopment;
import mic.app.gastosdiarios_clasico.fragments.FragmentHelp;
import mic.app.gastosdiarios_clasico.google.ButtonGoogleLogin;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;

/**
 * The start: the Google sign-in button and a list naming the project's screens above a container that
 * shows Help or Development. Positions follow R.array.main_screens.
 */
public class ActivityMain extends FragmentActivity {

    /**
     * Kept in a field because onActivityResult must hand the sign-in result to the same instance
     * that started the flow.
     */
    private ButtonGoogleLogin buttonGoogleLogin;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ListView listScreens = findViewById(R.id.listScreens);
        listScreens.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.main_screens)));
        listScreens.setOnItemClickListener((parent, view, position, id) -> openScreen(position));

        Button buttonGoogle = findViewById(R.id.buttonGoogle);
        buttonGoogleLogin = new ButtonGoogleLogin(this, this, (isSigned, email) -> {
            // Only a signed-in result changes the button; a signed-out callback leaves its
            // previous text.
            if (isSigned) buttonGoogle.setText(email);
        });

        // On recreation the fragment manager restores the fragment that was showing, so Help is
        // added only on a first start.
        if (savedInstanceState == null)
            showFragment(new FragmentHelp());
    }

    /** The Google sign-in screen answers under ButtonGoogleLogin's request code 1001. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // A failed or cancelled sign-in is passed on as a null account rather than reaching
            // getResult.
            buttonGoogleLogin.authWithGoogle(task.isSuccessful() ? task.getResult() : null);
        }
    }

    /**
     * Each case number must match the row order of R.array.main_screens; a position with no case
     * does nothing.
     */
    private void openScreen(int position) {
        switch (position) {
            case 0:
                showFragment(new FragmentHelp());
                break;
            case 1:
                showFragment(new FragmentDevelopment());
                break;
            case 2:
                // ActivityEditRecords hides the tabs before it opens the categories; shown from here they are visible.
                new Functions(this).getSharedPreferences().edit().putBoolean("hide_tab_layout", false).apply();
                startActivity(new Intent(this, ActivityEditCategories.class));
                break;
            case 3:
                startActivity(new Intent(this, ActivityStore.class));
                break;
            case 4:
                startActivity(new Intent(this, ActivityLicensePurchase.class));
                break;
            case 5:
                startActivity(new Intent(this, ActivityDropboxSettings.class));
                break;
            case 6:
                new FillDatabase(this).executeOnBackground();
                break;
            case 7:
                showRecords();
                break;
            case 8:
                // Uploads the app's SQLite file named "database" from the app's database
                // directory.
                new DropboxV2(this).startUploadBackup(getDatabasePath("database"), false);
                break;
            case 9:
                new DropboxV2(this).requestBackupList();
                break;
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /** The movements, newest first: a tap opens one in the record editor, a long tap opens a copy of it. */
    private void showRecords() {
        Database database = new Database(this);
        Currency currency = new Currency(this);
        List<Long> ids = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        // Sorting by date_idx and then _id, both descending, puts the newest date first and,
        // within one date, the highest _id first.
        try (Cursor cursor = database.getCursor("SELECT _id, date, category, sign, amount FROM table_movements"
                + " ORDER BY date_idx DESC, _id DESC")) {
            while (cursor.moveToNext()) {
                // ids and rows are filled in step, so one list position indexes both; the rows
                // hold only the text that is shown.
                ids.add(cursor.getLong(0));
                // Each label is date, category and amount separated by three spaces, with the sign
                // text placed directly before the amount as rounded by Currency.
                rows.add(database.getString(cursor, "date") + "   " + database.getString(cursor, "category") + "   "
                        + database.getString(cursor, "sign") + currency.roundDouble(database.getDouble(cursor, "amount")));
            }
        }
        CustomDialog customDialog = new CustomDialog(this);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener((parent, view, position, id) -> editRecord(dialog, ids.get(position), false));
        listView.setOnItemLongClickListener((parent, view, position, id) -> editRecord(dialog, ids.get(position), true));
    }

    /**
     * Dismisses the list before opening the editor. It returns true so that a long tap is consumed
     * and does not also fire as a tap; the tap listener ignores the value.
     */
    private boolean editRecord(Dialog dialog, long id, boolean copy) {
        dialog.dismiss();
        startActivity(new Intent(this, ActivityEditRecords.class).putExtra("id", id).putExtra("copy_record", copy));
        return true;
    }
}
