package mic.app.gastosdiarios_clasico.utils;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios_clasico.files.Database;

/**
 * Builds and shows the app's dialogs; the set*Dialog finders look up views in the last dialog
 * built.
 */
public class CustomDialog {

    private final Context context;
    private Dialog dialog;

    public CustomDialog(Context context) {
        this.context = context;
    }

    /** Builds a dialog with this layout, shows it as wide as the screen and remembers it for the finders. */
    public Dialog buildDialog(int layout, boolean cancelable) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCancelable(cancelable);
        dialog.show();
        fitWidth(dialog);
        return dialog;
    }

    /** A dialog window wraps the content it had when shown; texts set later need the whole width. */
    public static void fitWidth(Dialog dialog) {
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public TextView setTextDialog(int id) {
        return dialog.findViewById(id);
    }

    public Button setButtonDialog(int id) {
        return dialog.findViewById(id);
    }

    public Button setSpinnerDialog(int id) {
        return dialog.findViewById(id);
    }

    public ListView setListViewDialog(int id) {
        return dialog.findViewById(id);
    }

    public RecyclerView setRecyclerViewDialog(int id) {
        return dialog.findViewById(id);
    }

    /** A dialog with a title, a text and an OK button that closes it. */
    public void showDialog(int titleRes, String text, int layout) {
        Dialog shown = buildDialog(layout, true);
        setTextDialog(R.id.textLine1).setText(titleRes);
        setTextDialog(R.id.textLine2).setText(text);
        setButtonDialog(R.id.buttonOk).setOnClickListener(v -> shown.dismiss());
    }

    /** A time picker starting at the time shown on the button; the picked time is written on it. */
    public void showDialogTime(Button button) {
        Functions functions = new Functions(context);
        String[] shown = functions.getTimeApp(button.getText().toString()).split(":");
        new TimePickerDialog(context, (view, hour, minute) -> {
            String time = String.format(Locale.US, "%02d:%02d", hour, minute);
            button.setText(functions.getTimeToDisplay(time));
        }, Integer.parseInt(shown[0]), Integer.parseInt(shown[1]),
                DateFormat.is24HourFormat(context)).show();
    }

    /** Tells that the camera (1001) or gallery (1002) permission is needed. */
    public void showDialogPermission(int code) {
        int text = code == 1001 ? R.string.uicore_permission_camera : R.string.uicore_permission_gallery;
        showDialog(R.string.uicore_permission_title, context.getString(text), R.layout.dialog_attention);
    }

    /** Offers to create the default categories in an account that has none. */
    public void showDialogCreateCategories(String account) {
        Dialog shown = confirm(R.string.uicore_create_categories);
        setButtonDialog(R.id.buttonOk).setOnClickListener(v -> {
            new Database(context).createCategories(account);
            shown.dismiss();
        });
    }

    /** Tells that a licence is needed; OK opens the licence screen. */
    public void showDialogLicenseRequired() {
        Dialog shown = confirm(R.string.uicore_license_required);
        setButtonDialog(R.id.buttonOk).setOnClickListener(v -> {
            context.startActivity(new Intent(context, ActivityLicensePurchase.class));
            shown.dismiss();
        });
    }

    private Dialog confirm(int question) {
        Dialog shown = buildDialog(R.layout.dialog_confirm, true);
        setTextDialog(R.id.textBody).setText(question);
        setButtonDialog(R.id.buttonCancel).setOnClickListener(v -> shown.dismiss());
        return shown;
    }
}
