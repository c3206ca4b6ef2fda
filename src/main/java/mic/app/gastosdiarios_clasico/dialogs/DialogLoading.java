/*
 * Builds a progress dialog that shows one message and can't be closed by the user, so code must
 * dismiss it. Each factory builds its message from a string resource and hands it to create.
 * Create stores it in the argument bundle, and onCreateView reads it back from there, so the text
 * is still present if the fragment is recreated.
 */
package mic.app.gastosdiarios_clasico.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;

/** A small non-cancelable progress dialog with a message. */
public class DialogLoading extends DialogFragment {

    /**
     * Bundle key written by create and read by onCreateView.
     */
    private static final String MESSAGE = "message";

    /** While the licence of the given email is asked on the licence server. */
    public static DialogLoading initServer(Context context, String email) {
        // The email is passed as the format argument of the loading_server string.
        return create(context.getString(R.string.loading_server, email));
    }

    /** While the Google sign-in runs. */
    public static DialogLoading initGoogle(Context context) {
        return create(context.getString(R.string.loading_google));
    }

    private static DialogLoading create(String message) {
        DialogLoading dialog = new DialogLoading();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        dialog.setArguments(args);
        // Non-cancelable, so a back press or outside tap can't close it while the work runs.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_loading, container, false);
        ((TextView) view.findViewById(R.id.textMessage)).setText(requireArguments().getString(MESSAGE));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart because the dialog window exists by then; requireDialog throws if there
        // is none.
        CustomDialog.fitWidth(requireDialog());
    }
}
