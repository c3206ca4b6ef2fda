package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;

import java.util.Locale;

public class Currency {

    public Currency(Context context) {
    }

    /** The amount as text with two decimals and a point, e.g. "1500.50". */
    public String roundDouble(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }
}
