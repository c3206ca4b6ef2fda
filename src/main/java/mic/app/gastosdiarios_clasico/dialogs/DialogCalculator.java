/*
 * Works as a left-to-right calculator over the display text. entry is both what is shown and the
 * number being typed, total holds the left operand, and operator holds the pending operation, 0
 * when there is none. press handles every key: digits edit entry, and operators fold entry into
 * total. OK presses "=" first, so a pending operation is finished before entry is handed over.
 */
package mic.app.gastosdiarios_clasico.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.math.BigDecimal;
import java.math.RoundingMode;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;

/**
 * A small calculator starting from the given amount. Each operator (or "=") applies the pending one
 * left to right; OK hands the result to the listener, "" when there is none (e.g. after ÷ 0).
 */
public class DialogCalculator extends DialogFragment {

    public interface OnResult {
        void onResult(String value);
    }

    /**
     * The minus key is the Unicode minus sign "−", which apply matches; "÷" has no case and falls
     * to the default division.
     */
    private static final String KEYS = "789÷456×123−C0.+=";

    private OnResult listener;
    private String entry;
    private double total;
    private char operator;
    /**
     * True right after opening, an operator or "=", so the first digit typed replaces the starting
     * amount instead of appending to it.
     */
    private boolean fresh = true;
    private TextView textDisplay;

    public static DialogCalculator newInstance(Context context, String amount, OnResult listener) {
        DialogCalculator dialog = new DialogCalculator();
        dialog.entry = amount;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_calculator, container, false);
        textDisplay = view.findViewById(R.id.textDisplay);
        textDisplay.setText(entry);
        GridLayout grid = view.findViewById(R.id.gridKeys);
        for (char key : KEYS.toCharArray()) {
            Button button = new Button(getContext());
            button.setText(String.valueOf(key));
            button.setOnClickListener(v -> press(key));
            // Four columns sharing the dialog's width.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            grid.addView(button, params);
        }
        view.findViewById(R.id.buttonOk).setOnClickListener(v -> {
            press('=');
            listener.onResult(entry);
            dismiss();
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        CustomDialog.fitWidth(requireDialog());
    }

    private void press(char key) {
        if (Character.isDigit(key) || key == '.') {
            // After an operator or a result the next digit starts a new number.
            if (fresh) {
                entry = "";
                fresh = false;
            }
            if (key != '.') {
                entry += key;
            } else if (!entry.contains(".")) {
                // A dot on an empty entry gives "0."; a second dot is ignored.
                entry = (entry.isEmpty() ? "0" : entry) + ".";
            }
        } else if (key == 'C') {
            // C clears entry and the pending operator but leaves fresh false, so an operator
            // pressed next takes 0 as its left operand.
            entry = "";
            operator = 0;
            fresh = false;
        } else {
            // The pending operation runs only when a number was typed after it, so pressing "+"
            // then "×" just swaps the operator. For 2 + 3 × 4 =, the "×" turns entry into "5" and
            // "=" then gives "20", with no precedence.
            if (operator != 0 && !fresh) {
                entry = format(apply(total, operator, value(entry)));
            }
            total = value(entry);
            operator = key == '=' ? 0 : key;
            fresh = true;
        }
        textDisplay.setText(entry);
    }

    private static double apply(double a, char op, double b) {
        switch (op) {
            case '+':
                return a + b;
            case '−':
                return a - b;
            case '×':
                return a * b;
            default:
                return a / b;
        }
    }

    /**
     * Empty or unparsable text counts as 0.
     */
    private static double value(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Plain text with up to 8 decimals and no trailing zeros ("12", "0.3"); "" for ÷ 0. */
    private static String format(double number) {
        try {
            // Rounds half up to 8 decimals and drops trailing zeros, so 0.1 + 0.2, held as
            // 0.30000000000000004, shows "0.3". Infinity or NaN from a division by zero makes
            // BigDecimal.valueOf throw, which is caught as an empty result.
            return BigDecimal.valueOf(number).setScale(8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return "";
        }
    }
}
