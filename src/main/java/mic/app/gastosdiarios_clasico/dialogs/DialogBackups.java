/*
 * Shows a cloud folder's backups with the account email and a service title. The choice is kept in
 * picked, which stays null unless a row is tapped, and onDismiss reports it whichever way the
 * dialog closes.
 */
package mic.app.gastosdiarios_clasico.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelFileBackup;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;

/**
 * Lists the backups of a cloud folder (name, date, type). Picking one hands it to the listener;
 * closing the dialog any other way hands null. The list and listener live in fields, so the dialog
 * is not restored after the activity is recreated.
 */
public class DialogBackups extends DialogFragment {

    public interface OnBackup {
        void onBackup(ModelFileBackup backup);
    }

    private String email;
    private List<ModelFileBackup> list;
    private OnBackup listener;
    private ModelFileBackup picked;
    /**
     * The title is Dropbox by default; setType must run before the view is created for another
     * title to show.
     */
    private int titleRes = R.string.dropbox;

    public static DialogBackups newInstance(Context context, String email, List<ModelFileBackup> list,
                                            OnBackup listener) {
        DialogBackups dialog = new DialogBackups();
        dialog.email = email;
        dialog.list = list;
        dialog.listener = listener;
        return dialog;
    }

    /** titleRes names the service; folderType is the caller's folder constant, which the list doesn't need. */
    public void setType(int titleRes, int folderType) {
        this.titleRes = titleRes;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_backups, container, false);
        ((TextView) view.findViewById(R.id.textTitle)).setText(titleRes);
        ((TextView) view.findViewById(R.id.textEmail)).setText(email);

        ListView listBackups = view.findViewById(R.id.listBackups);
        // Rows are recycled, and each getView rewrites name, date and format, so a reused row
        // shows no stale text.
        listBackups.setAdapter(new ArrayAdapter<ModelFileBackup>(inflater.getContext(), R.layout.row_backup, list) {
            @NonNull
            @Override
            public View getView(int position, View row, @NonNull ViewGroup parent) {
                row = row != null ? row : inflater.inflate(R.layout.row_backup, parent, false);
                ModelFileBackup backup = getItem(position);
                ((TextView) row.findViewById(R.id.textName)).setText(backup.getFileName());
                ((TextView) row.findViewById(R.id.textDate)).setText(backup.getFileDate());
                ((TextView) row.findViewById(R.id.textType)).setText(backup.getFileFormat());
                return row;
            }
        });
        listBackups.setOnItemClickListener((parent, row, position, id) -> {
            // The choice is stored before dismiss so that onDismiss can report it.
            picked = list.get(position);
            dismiss();
        });
        view.findViewById(R.id.buttonClose).setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog is widened in onStart, when its window exists and is about to show.
        CustomDialog.fitWidth(requireDialog());
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onBackup(picked);
            // Clearing the listener makes any later onDismiss call a no-op, so the caller hears at
            // most once.
            listener = null;
        }
    }
}
