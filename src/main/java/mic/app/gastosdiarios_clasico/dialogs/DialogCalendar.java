/*
 * Shows a date picker in a dialog, preset from a "dd/MM/yyyy" string, and reports the picked date
 * back in the same format through the OnDate callback when OK is tapped. The date and listener are
 * held in plain fields that newInstance sets, and the dialog widens itself once it starts.
 */
package mic.app.gastosdiarios_clasico.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Locale;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;

/** A date picker preset to a "dd/MM/yyyy" date (today if none); OK hands back the chosen one. */
public class DialogCalendar extends DialogFragment {

    /**
     * Receives the chosen date as zero-padded "dd/MM/yyyy" text.
     */
    public interface OnDate {
        void onDate(String date);
    }

    private String date;
    private OnDate listener;

    /**
     * The context argument is not used; date may be null or empty, and the picker then starts at
     * today.
     */
    public static DialogCalendar newInstance(Context context, String date, OnDate listener) {
        DialogCalendar dialog = new DialogCalendar();
        dialog.date = date;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_calendar, container, false);
        DatePicker picker = view.findViewById(R.id.datePicker);
        Calendar c = Calendar.getInstance();
        // Splits on "/" into day, month and year; Calendar months are 0-based, so "d/m/y" is set
        // as year y, month m−1, day d.
        if (date != null && !date.isEmpty()) {
            String[] p = date.split("/");
            c.set(Integer.parseInt(p[2]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[0]));
        }
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        view.findViewById(R.id.buttonOk).setOnClickListener(v -> {
            // The picker's month is 0-based, hence +1; Locale.US keeps ASCII digits, and day 5 of
            // month 3 comes out as "05/03/" followed by the four-digit year.
            listener.onDate(String.format(Locale.US, "%02d/%02d/%04d",
                    picker.getDayOfMonth(), picker.getMonth() + 1, picker.getYear()));
            dismiss();
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        CustomDialog.fitWidth(requireDialog());
    }
}
