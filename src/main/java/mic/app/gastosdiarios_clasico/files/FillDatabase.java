/*
 * Seeds an empty movements table with fixed sample budgets, incomes and expenses, dated relative
 * to the current date. The constructor resolves localized account and category names and creates
 * categories for two accounts. executeOnBackground then shows a blocking progress dialog and runs
 * fillIfEmpty on a worker thread. fillIfEmpty opens the writable database into a shared field,
 * writes budgets and several batches of movements for the current month, the previous year and the
 * year before, and posts showToastAndDismiss back to the main looper. Every movement passes
 * through writeMovement, which drops dates the calendar rejects and fills the derived date columns
 * and a random detail text.
 */
package mic.app.gastosdiarios_clasico.files;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Functions;

public class FillDatabase {

    private final static String TAG = "FILL_DATABASE";
    /**
     * Written on the worker thread by fillIfEmpty just before it posts to the main looper, then
     * read by showToastAndDismiss to choose the toast. True means the seeding branch ran; false
     * means movements already existed.
     */
    private boolean finish;
    /**
     * Captured once in the constructor, so every sample movement written by this instance carries
     * the same time of day.
     */
    private final String time;
    private final Functions functions;
    /**
     * Null until fillIfEmpty opens the writable database. writeMovement inserts through this
     * field, so it can only run after that assignment, which holds for every caller here.
     */
    private SQLiteDatabase db;
    private final Database database;
    private final Context context;
    /**
     * Created by executeOnBackground and dismissed by showToastAndDismiss, so the dismissal
     * depends on executeOnBackground having run first on the same instance.
     */
    private ProgressDialog progressDialog;
    private final String accountCard, accountCash, accountSavings, income;
    /**
     * Read by fixed position, up to index 8, so the categories_expense resource must hold at least
     * nine entries or get throws IndexOutOfBoundsException during seeding.
     */
    private final List<String> listExpenses;


    /**
     * Resolves every name and the time up front on the calling thread, so the worker thread later
     * only reads fields that were assigned before it started.
     */
    public FillDatabase(Context context) {

        this.context = context;
        this.functions = new Functions(context);
        this.database = new Database(context);

        accountCash = context.getString(R.string.cash);
        accountCard = context.getString(R.string.account_name_01);
        accountSavings = context.getString(R.string.account_name_02);
        time = functions.getTime();
        income = context.getString(R.string.sales);
        listExpenses = functions.getListFromResource(R.array.categories_expense);

        // Categories for the card and savings accounts are created here, at construction and on
        // the calling thread, whether or not the movements table turns out to be empty later.
        database.createCategories(accountCard);
        database.createCategories(accountSavings);

    }


    /**
     * Shows a progress dialog the user cannot dismiss, then hands fillIfEmpty to a one-thread
     * executor so the many inserts do not run on the calling thread.
     */
    public void executeOnBackground() {

        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getString(R.string.dialog_progress));
        progressDialog.setMessage(context.getString(R.string.message_progress_01));
        // Non-cancelable, so the dialog stays on screen until showToastAndDismiss closes it after
        // the worker has finished.
        progressDialog.setCancelable(false);
        progressDialog.show();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(this::fillIfEmpty);
        // shutdown does not cancel the queued task; fillIfEmpty still runs to completion, after
        // which the executor's thread ends instead of waiting for more work.
        executor.shutdown();

    }



    /**
     * Runs on the main looper, posted from fillIfEmpty, because showing a toast and dismissing the
     * dialog are UI operations.
     */
    private void showToastAndDismiss(){

        if (finish){
            functions.toast(R.string.message_toast_01);
        } else {
            functions.toast(R.string.message_attention_20);
        }

        progressDialog.dismiss();


    }




    // Fills the database with sample data only when there are no movements yet
    private void fillIfEmpty(){

        // This check is the only guard against seeding twice: once any movement exists, nothing is
        // written and finish becomes false.
        if(database.isTableEmpty("table_movements")){

            // Kept in the field so every helper below inserts through this one writable
            // connection.
            db = database.getWritableDatabase();

            String strToday = functions.getDate();
            // Characters 3 and 4 are the month in the dd/MM/yyyy layout used for every date built
            // below; the month stays as text with its leading zero so it can be spliced straight
            // into new date strings.
            String currentMonth = strToday.substring(3, 5);

            // No transaction wraps these steps, so a NumberFormatException partway keeps the rows
            // already inserted, skips the remaining steps, and still leads to finish being true,
            // because the flag is set after the catch.
            try{

                createBudgets();
                // One large card expense dated today, using the expense category at index 8.
                writeMovement(accountCard, listExpenses.get(8), "45000", "-", functions.getDate(), time);

                // The current year drives three spans. For a current year Y, incomes and expenses
                // go into the current month of Y, setTrends gets Y-1, and the yearly totals are
                // written for both Y-1 and Y-2.
                int currentYear = functions.getYearInteger(functions.getDate());

                setMonthIncomes(currentMonth, String.valueOf(currentYear));
                setMonthExpenses(currentMonth, String.valueOf(currentYear));
                setTrends(String.valueOf(currentYear-1));
                setYearIncomes(String.valueOf(currentYear-1));
                setYearExpenses(String.valueOf(currentYear-1));
                setYearIncomes(String.valueOf(currentYear-2));
                setYearExpenses(String.valueOf(currentYear-2));

            } catch (NumberFormatException e) {
                Log.i(TAG, "error: " + e.getMessage());
            }


            finish = true;

        } else {

            finish =  false;

        }


        // A handler bound to the main looper moves the completion step from the worker thread to
        // the UI thread; it is reached on both branches, so the dialog is dismissed whether or not
        // data was written.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(this::showToastAndDismiss);



    }




    /**
     * Three budgets on the cash account, for the expense categories at positions 2, 3 and 7, with
     * amounts 1400, 1200 and 850; the other arguments are the same fixed values for each.
     */
    private void createBudgets(){

        String strCategory = functions.getElementFromResource(2, R.array.categories_expense);

        database.writeBudget(0, accountCash, strCategory, 3, 0.0, 1400.0, "", "", false);

        strCategory = functions.getElementFromResource(3, R.array.categories_expense);

        database.writeBudget(0, accountCash, strCategory, 4, 0.0, 1200.0, "", "", false);

        strCategory = functions.getElementFromResource(7, R.array.categories_expense);

        database.writeBudget(0, accountCash, strCategory, 4, 0.0, 850.0, "", "", false);


    }




    /**
     * First pass: one movement for each day 01 to 30 of the given month, alternating cash and
     * card. A day the month lacks, such as 30 in February, fails isValid and that movement is
     * silently dropped. Days later than today are still written, so the current month can hold
     * future-dated rows.
     */
    private void setMonthExpenses(String strMonth, String strYear){

        writeMovement(accountCash, listExpenses.get(2), "50", "-", "01/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(0), "150", "-", "02/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(5), "500", "-", "03/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(5), "250", "-", "04/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(2), "50", "-", "05/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(3), "500", "-", "06/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(2), "50", "-", "07/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(0), "150", "-", "08/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(3), "550", "-", "09/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(2), "500", "-", "10/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(5), "543", "-", "11/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(0), "150", "-", "12/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(2), "450", "-", "13/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(1), "10", "-", "14/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(2), "150", "-", "15/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(0), "250", "-", "16/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(5), "990", "-", "17/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(2), "650", "-", "18/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(3), "150", "-", "19/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(0), "350", "-", "20/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(2), "250", "-", "21/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(3), "750", "-", "22/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(2), "150", "-", "23/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(0), "550", "-", "24/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(2), "350", "-", "25/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(5), "789", "-", "26/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(3), "450", "-", "27/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(0), "350", "-", "28/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(2), "250", "-", "29/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(5), "567", "-", "30/" + strMonth + "/" + strYear, time);

        // Second pass over the same days 01 to 30, adding a second expense per day with a
        // different mix of categories, including positions 4, 6 and 7.
        writeMovement(accountCash, listExpenses.get(0), "50", "-", "01/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(5), "950", "-", "02/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(6), "500", "-", "03/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(7), "250", "-", "04/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(5), "550", "-", "05/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(0), "500", "-", "06/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(6), "50", "-", "07/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(7), "150", "-", "08/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(4), "250", "-", "09/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(5), "900", "-", "10/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(6), "150", "-", "11/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(0), "150", "-", "12/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(4), "420", "-", "13/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(5), "950", "-", "14/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(0), "150", "-", "15/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(7), "250", "-", "16/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(5), "1500", "-", "17/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(5), "990", "-", "18/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(0), "150", "-", "19/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(7), "350", "-", "20/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(5), "2500", "-", "21/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(1), "10", "-", "22/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(6), "150", "-", "23/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(7), "550", "-", "24/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(4), "630", "-", "25/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(0), "150", "-", "26/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(6), "450", "-", "27/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(7), "350", "-", "28/" + strMonth + "/" + strYear, time);
        writeMovement(accountCard, listExpenses.get(5), "2500", "-", "29/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(1), "15", "-", "30/" + strMonth + "/" + strYear, time);

        // Savings-account expenses with cents on days 25 to 30; amounts are passed as text, so the
        // decimals are stored exactly as written here.
        writeMovement(accountSavings, listExpenses.get(2), "350.25", "-", "25/" + strMonth + "/" + strYear, time);
        writeMovement(accountSavings, listExpenses.get(4), "1500.44", "-", "26/" + strMonth + "/" + strYear, time);
        writeMovement(accountSavings, listExpenses.get(3), "450.17", "-", "27/" + strMonth + "/" + strYear, time);
        writeMovement(accountSavings, listExpenses.get(2), "350.56", "-", "28/" + strMonth + "/" + strYear, time);
        writeMovement(accountSavings, listExpenses.get(2), "677.99", "-", "29/" + strMonth + "/" + strYear, time);
        writeMovement(accountSavings, listExpenses.get(4), "150.81", "-", "30/" + strMonth + "/" + strYear, time);


    }






    /**
     * Every income goes to the cash account under the sales category, with several entries on some
     * days; for example day 01 gets 3800 and 1700, 5500 in total. Days 29 and 30 are dropped in
     * months that lack them.
     */
    private void setMonthIncomes(String strMonth, String strYear){

        writeMovement(accountCash, income, "3800", "+", "01/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "1700", "+", "01/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "1200", "+", "02/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "2500", "+", "03/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "3560", "+", "03/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "800", "+", "04/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "1600", "+", "05/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "800", "+", "06/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "2280", "+", "06/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "600", "+", "07/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "1200", "+", "08/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "400", "+", "09/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "1100", "+", "10/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "500", "+", "11/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "800", "+", "12/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "700", "+", "13/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "2790", "+", "13/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "1300", "+", "14/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "800", "+", "15/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "1300", "+", "16/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "400", "+", "17/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "2650", "+", "17/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "500", "+", "18/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "5750", "+", "18/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "600", "+", "19/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "8900", "+", "19/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "700", "+", "20/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "500", "+", "20/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "400", "+", "20/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "800", "+", "21/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "2840", "+", "21/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "1860", "+", "21/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "1900", "+", "22/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "800", "+", "23/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "1500", "+", "23/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "3400", "+", "23/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "900", "+", "24/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "4960", "+", "24/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "2780", "+", "24/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "600", "+", "25/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "6580", "+", "25/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "800", "+", "26/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "500", "+", "27/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "1300", "+", "28/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "1200", "+", "29/" + strMonth + "/" + strYear, time);
        writeMovement(accountCash, income, "800", "+", "30/" + strMonth + "/" + strYear, time);

    }




    /**
     * One movement per category on the first of each month of the given year, giving the
     * categories at positions 0, 1 and 2 a month-by-month series; the local names are only aliases
     * for those three positions.
     */
    private void setTrends(String strYear){

        String gastosComunes = listExpenses.get(0);
        String electronica = listExpenses.get(1);
        String subsistencia = listExpenses.get(2);


        // January totals 1516 + 3819 + 3474 = 8809 across the three categories; each later block
        // follows the same pattern for its month.
        writeMovement(accountCash, gastosComunes, "1516", "-", "01/01/" + strYear, time);
        writeMovement(accountCash, electronica, "3819", "-", "01/01/" + strYear, time);
        writeMovement(accountCash, subsistencia, "3474", "-", "01/01/" + strYear, time);

        writeMovement(accountCash, gastosComunes, "623", "-", "01/02/" + strYear, time);
        writeMovement(accountCash, electronica, "4450", "-", "01/02/" + strYear, time);
        writeMovement(accountCash, subsistencia, "2739", "-", "01/02/" + strYear, time);

        writeMovement(accountCash, gastosComunes, "697", "-", "01/03/" + strYear, time);
        writeMovement(accountCash, electronica, "5646", "-", "01/03/" + strYear, time);
        writeMovement(accountCash, subsistencia, "5081", "-", "01/03/" + strYear, time);

        writeMovement(accountCash, gastosComunes, "1529", "-", "01/04/" + strYear, time);
        writeMovement(accountCash, electronica, "6452", "-", "01/04/" + strYear, time);
        writeMovement(accountCash, subsistencia, "3600", "-", "01/04/" + strYear, time);

        writeMovement(accountCash, gastosComunes, "554", "-", "01/05/" + strYear, time);
        writeMovement(accountCash, electronica, "7702", "-", "01/05/" + strYear, time);
        writeMovement(accountCash, subsistencia, "3821", "-", "01/05/" + strYear, time);

        writeMovement(accountCash, gastosComunes, "1005", "-", "01/06/" + strYear, time);
        writeMovement(accountCash, electronica, "5875", "-", "01/06/" + strYear, time);
        writeMovement(accountCash, subsistencia, "2700", "-", "01/06/" + strYear, time);

        writeMovement(accountCash, gastosComunes, "2738", "-", "01/07/" + strYear, time);
        writeMovement(accountCash, electronica, "5289", "-", "01/07/" + strYear, time);
        writeMovement(accountCash, subsistencia, "2780", "-", "01/07/" + strYear, time);

        writeMovement(accountCash, gastosComunes, "2318", "-", "01/08/" + strYear, time);
        writeMovement(accountCash, electronica, "4989", "-", "01/08/" + strYear, time);
        writeMovement(accountCash, subsistencia, "1981", "-", "01/08/" + strYear, time);

        writeMovement(accountCash, gastosComunes, "3183", "-", "01/09/" + strYear, time);
        writeMovement(accountCash, electronica, "5550", "-", "01/09/" + strYear, time);
        writeMovement(accountCash, subsistencia, "2504", "-", "01/09/" + strYear, time);

        writeMovement(accountCash, gastosComunes, "1233", "-", "01/10/" + strYear, time);
        writeMovement(accountCash, electronica, "6912", "-", "01/10/" + strYear, time);
        writeMovement(accountCash, subsistencia, "4332", "-", "01/10/" + strYear, time);

        writeMovement(accountCash, gastosComunes, "2760", "-", "01/11/" + strYear, time);
        writeMovement(accountCash, electronica, "1878", "-", "01/11/" + strYear, time);
        writeMovement(accountCash, subsistencia, "2002", "-", "01/11/" + strYear, time);

        writeMovement(accountCash, gastosComunes, "3875", "-", "01/12/" + strYear, time);
        writeMovement(accountCash, electronica, "2760", "-", "01/12/" + strYear, time);
        writeMovement(accountCash, subsistencia, "2360", "-", "01/12/" + strYear, time);


    }





    /**
     * One income on the first of every month, spread across the cash, savings and card accounts,
     * 195500 in total for the year. fillIfEmpty calls this for two different years, so both years
     * get identical figures.
     */
    private void setYearIncomes(String strYear){

        writeMovement(accountCash, income, "15000", "+", "01/01/" + strYear, time);
        writeMovement(accountSavings, income, "17500", "+", "01/02/" + strYear, time);
        writeMovement(accountSavings, income, "18000", "+", "01/03/" + strYear, time);
        writeMovement(accountCash, income, "16000", "+", "01/04/" + strYear, time);
        writeMovement(accountSavings, income, "13000", "+", "01/05/" + strYear, time);
        writeMovement(accountCash, income, "17000", "+", "01/06/" + strYear, time);
        writeMovement(accountSavings, income, "8000", "+", "01/07/" + strYear, time);
        writeMovement(accountSavings, income, "9000", "+", "01/08/" + strYear, time);
        writeMovement(accountCash, income, "14000", "+", "01/09/" + strYear, time);
        writeMovement(accountCash, income, "13000", "+", "01/10/" + strYear, time);
        writeMovement(accountCard, income, "25000", "+", "01/11/" + strYear, time);
        writeMovement(accountCash, income, "30000", "+", "01/12/" + strYear, time);


    }





    /**
     * One cash expense on the first of every month, all in the category at position 5, totalling
     * 43550 for the year; combined with setYearIncomes this leaves 195500 - 43550 = 151950 net for
     * each seeded year.
     */
    private void setYearExpenses(String strYear){

        writeMovement(accountCash, listExpenses.get(5), "3000", "-", "01/01/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(5), "1750", "-", "01/02/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(5), "2800", "-", "01/03/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(5), "1000", "-", "01/04/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(5), "2300", "-", "01/05/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(5), "7500", "-", "01/06/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(5), "2800", "-", "01/07/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(5), "3900", "-", "01/08/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(5), "3000", "-", "01/09/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(5), "2300", "-", "01/10/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(5), "8700", "-", "01/11/" + strYear, time);
        writeMovement(accountCash, listExpenses.get(5), "4500", "-", "01/12/" + strYear, time);


    }





    // Picks the text of a random string resource as the movement detail
    private String getDetailRandom(){

        String strReturn;
        // Reads every public static field of the generated string resource class; each holds a
        // resource id that getString accepts. The order of getFields is unspecified, so which text
        // a given index maps to can differ between runs.
        final Field[] fields = R.string.class.getFields();

        Random random = new Random();
        // nextInt(n) returns 0 to n-1, so with fields.length - 1 as the bound the index spans 0 to
        // length-2. A new Random is created on every call.
        int index = random.nextInt(fields.length - 1);

        try {
            // getInt reads the static int id; for a static field the object argument is ignored.
            strReturn = context.getString(fields[index].getInt(R.string.class));
        } catch (IllegalAccessException e){
            // On a reflection failure the detail falls back to empty text, so the movement is
            // still inserted, just without a detail.
            strReturn = "";
            Log.i(TAG, "error: " + e.getMessage());
        }

        return strReturn;

    }




    /**
     * Reports whether the day, month and year extracted from the text by Functions form a real
     * calendar date.
     */
    private boolean isValid(String strDate) {

        int year = functions.getYearInteger(strDate);
        int month = functions.getMonthInteger(strDate);
        int day = functions.getDayInteger(strDate);

        try {
            Calendar calendar = Calendar.getInstance();
            // Non-lenient mode turns out-of-range fields into an error instead of rolling them
            // over; leniently, day 30 of month 2 would silently move into the following month.
            calendar.setLenient(false);
            // Calendar months are zero-based, hence month - 1.
            calendar.set(year, month - 1, day);
            // set only stores the fields; getTime forces the calculation, and that is where a
            // non-lenient calendar throws IllegalArgumentException for an impossible date.
            calendar.getTime();

            return true;

        } catch (Exception e) {
            // The rejected day, month and year are logged, and the method falls through to return
            // false.
            Log.i(TAG, "date: " + day + "/" + month + "/" + year);
        }

        return false;
    }




    /**
     * Inserts one row into table_movements, or nothing when the date fails isValid. Amount, sign
     * and date are stored as the text passed in, while the numeric day, week, fortnight, month and
     * year columns are derived from that date text by Functions.
     */
    private void writeMovement(String strAccount, String strCategory, String movementPrice, String strSign, String strDate, String strTime) {

        if(isValid(strDate)){

            // The time index and the date together build date_idx, so both values must be in the
            // formats Functions expects.
            String timeIdx = functions.getTimeIdx(strTime);
            String dateIndex = functions.getDateIdxRandom(strDate, timeIdx);

            ContentValues movement = new ContentValues();

            movement.put("account", strAccount);
            movement.put("category", strCategory);
            movement.put("amount", movementPrice);
            movement.put("sign", strSign);
            movement.put("time", strTime);
            movement.put("date", strDate);
            movement.put("date_idx", dateIndex);
            movement.put("day", functions.getDayInteger(strDate));
            movement.put("week", functions.getWeekInteger(strDate));
            movement.put("fortnight", functions.getBiweekInteger(strDate));
            movement.put("month", functions.getMonthInteger(strDate));
            movement.put("year", functions.getYearInteger(strDate));
            // Sample rows are never transfers, and they start unconfirmed and unselected.
            movement.put("transfer", false);
            movement.put("confirmed", false);
            movement.put("selected", false);
            // getDetailRandom runs once per row, so each movement gets its own independently
            // chosen detail text.
            movement.put("detail", getDetailRandom());


            // Goes through the db field opened in fillIfEmpty. The row id returned by insert is
            // not checked, so a failed insert does not stop the rest of the batch.
            db.insert("table_movements", null, movement);

        }


    }



}
