/*
 * Displays themed help text for each app section and hides the PRO help block unless Functions
 * reports a PRO screen. Three text views also act as hidden maintenance triggers, each counting
 * taps in its own field. From the third tap on, they open a confirm dialog that rewrites transfer
 * records, run a background date-index fix, or open a confirm dialog that launches the week-update
 * activity. The counters are never reset, so every tap after the third triggers again. onAttach
 * must run first, because it casts the context to an Activity used for the intent.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityUpdateWeeks;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.FixDateIdx;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class FragmentHelp extends Fragment {

    /**
     * Per-action tap counters. They start at 0, only grow, and last as long as this fragment
     * instance.
     */
    private int dateIdxCount = 0;
    private int weekCount = 0;
    private int transferCount = 0;
    /**
     * Comes from casting the attached context; it is used as the source of the week-update intent.
     */
    private Activity activity;
    private Context context;
    private CustomDialog customDialog;

    /**
     * The dialog text is hardcoded English, hence the lint suppression. Yes runs the database
     * rewrite; No only dismisses.
     */
    @SuppressLint("SetTextI18n")
    private void showDialogTransfers() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        buttonOk.setText("Yes");
        buttonCancel.setText("No");
        textBody.setText("Do you want to translate transfers?");

        buttonOk.setOnClickListener(view -> handleTransfersConfirm(dialog, view));
        buttonCancel.setOnClickListener(view -> dismissTransfers(dialog, view));
    }

    /**
     * Yes launches the week-update activity; No only dismisses.
     */
    @SuppressLint("SetTextI18n")
    private void showDialogWeekNumbers() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        buttonOk.setText("Yes");
        buttonCancel.setText("No");
        textBody.setText("Do you want to update the number of weeks in the database?");

        buttonOk.setOnClickListener(view -> handleWeekConfirm(dialog, view));
        buttonCancel.setOnClickListener(view -> dismissWeeks(dialog, view));
    }

    /**
     * The two extra keys must match what ActivityUpdateWeeks reads; the values here are false for
     * start_activity_main and true for force_week_update.
     */
    private void startActivityUpdateWeeks() {
        Intent intent = new Intent(activity, ActivityUpdateWeeks.class);
        intent.putExtra("start_activity_main", false);
        intent.putExtra("force_week_update", true);
        context.startActivity(intent);
    }

    /**
     * The first two taps only count; the third and every later tap opens the dialog.
     */
    private void handleTransfersHelp(View view) {
        transferCount++;
        if (transferCount >= 3) {
            showDialogTransfers();
        }
    }

    /**
     * Unlike the other two triggers, there is no confirmation: FixDateIdx runs on the third tap
     * and again on each further tap.
     */
    private void handleDateIdxHelp(View view) {
        dateIdxCount++;
        if (dateIdxCount >= 3) {
            new FixDateIdx(context).executeOnBackground();
        }
    }

    private void handleWeekHelp(View view) {
        weekCount++;
        if (weekCount >= 3) {
            showDialogWeekNumbers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(context);
    }

    /**
     * The cast throws ClassCastException if the host context is not an Activity.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (Activity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_help, container, false);
        Functions functions = new Functions(context);
        customDialog = new CustomDialog(context);

        Theme theme = new Theme(context, root);
        theme.setScrollMain(R.id.scrollMain);
        theme.setTextView(R.id.text1);
        View text2 = theme.setTextView(R.id.text2);
        theme.setTextView(R.id.title_add_income);
        theme.setTextView(R.id.title_add_expense);
        theme.setTextView(R.id.title_movement_list);
        theme.setTextView(R.id.title_report_by_date);
        theme.setTextView(R.id.title_report_by_category);
        theme.setTextView(R.id.title_agenda);
        theme.setTextView(R.id.title_budgets);
        theme.setTextView(R.id.title_accounts);
        theme.setTextView(R.id.title_frequent_records);
        theme.setTextView(R.id.title_settings);
        theme.setTextView(R.id.text_add_income);
        theme.setTextView(R.id.text_add_expense);
        View textMovementList = theme.setTextView(R.id.text_movement_list);
        View textReportByDate = theme.setTextView(R.id.text_report_by_date);
        theme.setTextView(R.id.text_report_by_category);
        theme.setTextView(R.id.text_agenda);
        theme.setTextView(R.id.text_budgets);
        theme.setTextView(R.id.text_accounts);
        theme.setTextView(R.id.text_frequent_records);
        theme.setTextView(R.id.text_settings);

        LinearLayout layoutHelpPro = root.findViewById(R.id.layoutHelpPRO);

        // The PRO help layout is removed from the layout flow rather than made invisible, so it
        // takes no space.
        if (!functions.isScreenPRO()) {
            layoutHelpPro.setVisibility(View.GONE);
        }

        // Hidden maintenance actions, each triggered from the third tap on
        text2.setOnClickListener(this::handleTransfersHelp);
        textMovementList.setOnClickListener(this::handleDateIdxHelp);
        textReportByDate.setOnClickListener(this::handleWeekHelp);

        return root;
    }

    /**
     * Order matters. The first update marks rows whose category is 'Transfer' with transfer=1, and
     * the second renames that category to the localized transfer string. Run in reverse, the flag
     * update would match no rows unless the localized string is itself 'Transfer'.
     */
    private void handleTransfersConfirm(Dialog dialog, View view) {
        Database database = new Database(context);
        Functions functions = new Functions(context);
        database.update("table_movements", "transfer", "1",
                "category='Transfer'");
        database.update("table_movements", "category", context.getString(R.string.transfer),
                "category='Transfer'");
        functions.toast(R.string.message_toast_01);
        dialog.dismiss();
    }

    private static void dismissTransfers(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * The activity is started before the dialog is dismissed; the dialog plays no part in the
     * update itself.
     */
    private void handleWeekConfirm(Dialog dialog, View view) {
        startActivityUpdateWeeks();
        dialog.dismiss();
    }

    private static void dismissWeeks(Dialog dialog, View view) {
        dialog.dismiss();
    }
}
