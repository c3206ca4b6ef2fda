package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelImageText;

public class Functions {

    private static final String LICENSE_PACKAGE = "mic.app.gastosdiarios_clasico.license";
    private static final String DATE_APP = "dd/MM/yyyy";
    private static final String TIME_APP = "HH:mm";
    private static final String DATE_DISPLAY = "EEE, MMM d, yyyy";
    private static final String TIME_DISPLAY = "h:mm a";

    private final Context context;
    private final Random random = new Random();

    public Functions(Context context) {
        this.context = context;
    }

    public SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public void toast(int res) {
        Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
    }

    /** Today as dd/MM/yyyy. */
    public String getDate() {
        return format(DATE_APP, new Date());
    }

    /** Now as HH:mm. */
    public String getTime() {
        return format(TIME_APP, new Date());
    }

    // Dates are "dd/MM/yyyy": day, month and year sit at fixed positions.
    public int getDayInteger(String date) {
        return Integer.parseInt(date.substring(0, 2));
    }

    public int getMonthInteger(String date) {
        return Integer.parseInt(date.substring(3, 5));
    }

    public int getYearInteger(String date) {
        return Integer.parseInt(date.substring(6, 10));
    }

    /** Week of the year, as Calendar counts it. */
    public int getWeekInteger(String date) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(getYearInteger(date), getMonthInteger(date) - 1, getDayInteger(date));
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /** Fortnight of the year, 1..24: days 1-15 are the month's first, 16-31 its second. */
    public int getBiweekInteger(String date) {
        return (getMonthInteger(date) - 1) * 2 + (getDayInteger(date) <= 15 ? 1 : 2);
    }

    /** "HH:mm" to "HHmm". */
    public String getTimeIdx(String time) {
        return time.replace(":", "");
    }

    /** yyyyMMdd + timeIdx + three random digits: sorts by date and time. */
    public String getDateIdxRandom(String date, String timeIdx) {
        return date.substring(6, 10) + date.substring(3, 5) + date.substring(0, 2) + timeIdx
                + String.format(Locale.US, "%03d", random.nextInt(1000));
    }

    public List<String> getListFromResource(int arrayRes) {
        return new ArrayList<>(Arrays.asList(context.getResources().getStringArray(arrayRes)));
    }

    public String getElementFromResource(int index, int arrayRes) {
        return context.getResources().getStringArray(arrayRes)[index];
    }

    /** dd/MM/yyyy to a display form; text that is no such date comes back as given. */
    public String getDateToDisplay(String date) {
        return convert(date, DATE_APP, DATE_DISPLAY);
    }

    /** HH:mm to "h:mm a". */
    public String getTimeToDisplay(String time) {
        return convert(time, TIME_APP, TIME_DISPLAY);
    }

    /** "h:mm a" back to HH:mm. */
    public String getTimeApp(String displayedTime) {
        return convert(displayedTime, TIME_DISPLAY, TIME_APP);
    }

    public boolean isNotValidDouble(String value) {
        try {
            double d = Double.parseDouble(value);
            return Double.isNaN(d) || Double.isInfinite(d);
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /** A valid amount as a plain decimal ("012.50" gives "12.5"); anything else as given. */
    public String getFormattedValue(String amount) {
        if (isNotValidDouble(amount)) {
            return amount;
        }
        return BigDecimal.valueOf(Double.parseDouble(amount)).stripTrailingZeros().toPlainString();
    }

    /** Photo names joined with ";" to a list; "" or null gives an empty list. */
    public List<String> stringToList(String picture) {
        List<String> list = new ArrayList<>();
        if (picture != null) {
            for (String s : picture.split(";")) {
                if (!s.isEmpty()) {
                    list.add(s);
                }
            }
        }
        return list;
    }

    /** The duration of anim/delete, in milliseconds. */
    public int getAnimationDelay() {
        return 500;
    }

    public boolean isTablet() {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Edit (entry 0) and delete (entry 1); the flag adds nothing to this list. */
    public List<ModelImageText> getListActions(boolean flag) {
        List<ModelImageText> list = new ArrayList<>();
        list.add(new ModelImageText(context.getString(R.string.action_edit), R.drawable.action_edit));
        list.add(new ModelImageText(context.getString(R.string.action_delete), R.drawable.action_delete));
        return list;
    }

    /** Keeps button enabled only while edit holds text. */
    public TextWatcher getWatcher(EditText edit, View button) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                button.setEnabled(edit.getText().length() > 0);
            }
        };
    }

    public boolean isScreenPRO() {
        return new PurchaseManager(context).isLicensed();
    }

    public String trimEnd(String text) {
        return text.replaceAll("\\s+$", "");
    }

    public void openFAQ() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://" + context.getString(R.string.website) + "/"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public String getDeviceInfo() {
        return "Manufacturer: " + Build.MANUFACTURER + "\nModel: " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public String getAppNameAndVersion() {
        return context.getString(R.string.app_name) + " " + getPackage(context.getPackageName()).versionName;
    }

    /** The text of every string resource of the app, sorted. */
    public List<String> getListStrings() {
        List<String> list = new ArrayList<>();
        for (Field field : R.string.class.getFields()) {
            try {
                list.add(context.getString(field.getInt(null)));
            } catch (IllegalAccessException e) {
                // R fields are public: not reached.
            }
        }
        Collections.sort(list);
        return list;
    }

    /** Whether the separate legacy licence package is installed. */
    public boolean existPackageLicence() {
        return getPackage(LICENSE_PACKAGE) != null;
    }

    /** Whether the legacy licence package is installed with versionName v. */
    public boolean licenseVersion(String v) {
        PackageInfo info = getPackage(LICENSE_PACKAGE);
        return info != null && v.equals(info.versionName);
    }

    private PackageInfo getPackage(String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    private String convert(String value, String from, String to) {
        try {
            return format(to, new SimpleDateFormat(from, Locale.US).parse(value));
        } catch (ParseException e) {
            return value;
        }
    }
}
