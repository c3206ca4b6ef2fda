/*
 * Keeps the app's SQLite store: it creates six tables, seeds a first account with default
 * categories, and offers writes, counts, lookups and cursor helpers over them. Inserts and updates
 * share the write path, where an id of 0 means a new row. Movement rows carry their date split
 * into day, week, fortnight, month and year columns, all filled by dateValues through Functions.
 * The two rows of a transfer are tied by a common date_idx. Icons are stored as drawable names and
 * turned into resource ids when read, with fallbacks for missing names.
 */
package mic.app.gastosdiarios_clasico.files;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.IconFactory;

public class Database extends SQLiteOpenHelper {

    /**
     * Each entry is the text after "CREATE TABLE": a table name and its columns. Selected,
     * transfer and confirmed are 0/1 flags, and booleans put into ContentValues land in them as
     * integers.
     */
    private static final String[] TABLES = {
            "table_movements (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, category TEXT,"
                    + " amount REAL, sign TEXT, detail TEXT DEFAULT '', date TEXT, time TEXT, date_idx TEXT,"
                    + " day INTEGER, week INTEGER, fortnight INTEGER, month INTEGER, year INTEGER,"
                    + " transfer INTEGER DEFAULT 0, confirmed INTEGER DEFAULT 0, selected INTEGER DEFAULT 0,"
                    + " picture TEXT DEFAULT '', iso_code TEXT DEFAULT '')",
            "table_categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, category TEXT,"
                    + " icon TEXT, sign TEXT, selected INTEGER DEFAULT 0)",
            "table_accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, icon TEXT,"
                    + " selected INTEGER DEFAULT 0)",
            "table_budgets (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, category TEXT,"
                    + " period INTEGER, spent REAL, amount REAL, date_start TEXT, date_end TEXT,"
                    + " selected INTEGER DEFAULT 0)",
            "table_automatics (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, category TEXT)",
            "table_records (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, category TEXT)"};

    private final Context context;
    /**
     * Supplies date parts, default category names and date_idx values.
     */
    private final Functions functions;

    public Database(Context context) {
        // Version 1 of a file named "database"; onUpgrade is empty, so a higher version would run
        // it without changing any table.
        super(context, "database", null, 1);
        this.context = context;
        this.functions = new Functions(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table);
        }
        // The seeded account is named by the localized cash string and starts selected, so
        // getFirstSelectedAccount returns it.
        String cash = context.getString(R.string.cash);
        ContentValues values = new ContentValues();
        values.put("account", cash);
        values.put("icon", "acc_cards");
        values.put("selected", true);
        db.insert("table_accounts", null, values);
        // Passes db along, because calling getWritableDatabase from inside onCreate makes
        // SQLiteOpenHelper throw for a recursive open.
        createCategories(db, cash);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean isTableEmpty(String table) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), table) == 0;
    }

    /** Adds the account (if missing) and its default expense and income categories (those missing). */
    public void createCategories(String account) {
        createCategories(getWritableDatabase(), account);
    }

    /**
     * Every insert is guarded by a count, so calling this again for the same account adds no
     * duplicates.
     */
    private void createCategories(SQLiteDatabase db, String account) {
        if (count(db, "table_accounts", "account=?", account) == 0) {
            ContentValues values = new ContentValues();
            values.put("account", account);
            values.put("icon", "acc_cards");
            db.insert("table_accounts", null, values);
        }
        // Expense names come from a string array resource, all with sign "-"; then the one income
        // category, sales, gets "+".
        for (String category : functions.getListFromResource(R.array.categories_expense)) {
            addCategory(db, account, category, "-");
        }
        addCategory(db, account, context.getString(R.string.sales), "+");
    }

    /**
     * A category is unique per name, account and sign, so one name can exist as expense and as
     * income. New rows get the placeholder empty_image, which categoryResource maps to
     * category_empty.
     */
    private void addCategory(SQLiteDatabase db, String account, String category, String sign) {
        if (count(db, "table_categories", "category=? AND account=? AND sign=?", category, account, sign) == 0) {
            db.insert("table_categories", null, category(account, category, "empty_image", sign, false));
        }
    }

    /** Period, spent and amount, start and end date, selected; id 0 inserts, else updates that row. */
    public void writeBudget(int id, String account, String category, int period, double spent, double amount,
                            String dateStart, String dateEnd, boolean selected) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("category", category);
        values.put("period", period);
        values.put("spent", spent);
        values.put("amount", amount);
        values.put("date_start", dateStart);
        values.put("date_end", dateEnd);
        values.put("selected", selected);
        write("table_budgets", id, values);
    }

    public void writeCategory(int id, String account, String category, String icon, String sign, boolean selected) {
        write("table_categories", id, category(account, category, icon, sign, selected));
    }

    public void writeMovement(int id, String account, String category, String amount, String sign, String detail,
                              String date, String time, String dateIdx, String picture, String isoCode,
                              boolean confirmed, boolean transfer) {
        // The amount arrives as text but the column is REAL, so SQLite's affinity stores numeric
        // text such as "12.5" as a number.
        ContentValues values = dateValues(amount, detail, date, time);
        values.put("account", account);
        values.put("category", category);
        values.put("sign", sign);
        values.put("date_idx", dateIdx);
        values.put("picture", picture);
        values.put("iso_code", isoCode);
        values.put("confirmed", confirmed);
        values.put("transfer", transfer);
        write("table_movements", id, values);
    }

    /** Updates amount, detail, date and time of both rows of the transfer (they share dateIdx); isoCode is kept. */
    public void updateTransfer(String amount, String detail, String date, String time, String dateIdx,
                               String isoCode) {
        // Account, category and sign stay unchanged, since dateValues only holds amount, detail,
        // date, time and the date parts.
        getWritableDatabase().update("table_movements", dateValues(amount, detail, date, time),
                "date_idx=?", new String[]{dateIdx});
    }

    /** A date_idx for this date and time that no movement has yet. */
    public String getUniqueDateIdx(String date, String time) {
        String dateIdx;
        // Draws random candidates, one count query each, and returns the first value no movement
        // has.
        do {
            dateIdx = functions.getDateIdxRandom(date, functions.getTimeIdx(time));
        } while (count(getReadableDatabase(), "table_movements", "date_idx=?", dateIdx) > 0);
        return dateIdx;
    }

    public Cursor getCursor(String sql) {
        return getReadableDatabase().rawQuery(sql, null);
    }

    /**
     * Fields is one projection entry such as "*" or "account". An empty filter or order becomes
     * null, meaning no WHERE clause and the default order.
     */
    public Cursor getCursorWhere(String table, String fields, String filter, String order) {
        return getReadableDatabase().query(table, new String[]{fields}, emptyToNull(filter), null, null, null,
                emptyToNull(order));
    }

    /**
     * These lookups throw IllegalArgumentException when the cursor has no column of that name.
     */
    public String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    public int getInteger(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    public double getDouble(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
    }

    public boolean getBoolean(Cursor cursor, String column) {
        // Any non-zero stored value reads as true.
        return cursor.getInt(cursor.getColumnIndexOrThrow(column)) != 0;
    }

    /**
     * Where is raw SQL with no bound arguments; a null or empty one deletes every row.
     */
    public void delete(String table, String where) {
        getWritableDatabase().delete(table, where, null);
    }

    /** Sets field to value on the rows matching where; an empty where means all rows. */
    public void update(String table, String field, String value, String where) {
        ContentValues values = new ContentValues();
        values.put(field, value);
        getWritableDatabase().update(table, values, emptyToNull(where), null);
    }

    public boolean existCategory(String category, String account, String sign) {
        return count(getReadableDatabase(), "table_categories", "category=? AND account=? AND sign=?",
                category, account, sign) > 0;
    }

    /** As above, leaving out the row excludeId. */
    public boolean existCategory(String category, String account, String sign, int excludeId) {
        // Lets an edited row keep its own name without counting itself as a duplicate; the id goes
        // in as a bound text argument.
        return count(getReadableDatabase(), "table_categories", "category=? AND account=? AND sign=? AND _id<>?",
                category, account, sign, String.valueOf(excludeId)) > 0;
    }

    /** Renames oldCategory in every account and sets its icon. */
    public void updateCategories(String oldCategory, String newCategory, String icon) {
        // Matches by name alone, so the expense and income rows of that name both change.
        ContentValues values = new ContentValues();
        values.put("category", newCategory);
        values.put("icon", icon);
        getWritableDatabase().update("table_categories", values, "category=?", new String[]{oldCategory});
    }

    public void selectCategory(int id) {
        setSelected(id, true);
    }

    public void unSelectCategory(int id) {
        setSelected(id, false);
    }

    private void setSelected(int id, boolean selected) {
        ContentValues values = new ContentValues();
        values.put("selected", selected);
        // Changes only the category row with that id.
        getWritableDatabase().update("table_categories", values, "_id=?", new String[]{String.valueOf(id)});
    }

    public List<String> getListAccounts() {
        List<String> list = new ArrayList<>();
        // Ordered by _id, so accounts come in creation order.
        try (Cursor cursor = getCursorWhere("table_accounts", "account", "", "_id")) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        }
        return list;
    }

    /** All accounts, the one named account marked selected. */
    public ArrayList<ModelAccounts> getListRowAccounts(String account) {
        ArrayList<ModelAccounts> list = new ArrayList<>();
        try (Cursor cursor = getCursorWhere("table_accounts", "*", "", "_id")) {
            while (cursor.moveToNext()) {
                String name = getString(cursor, "account");
                // The flag comes from comparing names with the argument, not from the stored
                // selected column.
                list.add(new ModelAccounts(name, accountResource(getString(cursor, "icon")), name.equals(account)));
            }
        }
        return list;
    }

    /** The first account whose selected flag is set, else R.string.all. */
    public String getFirstSelectedAccount() {
        // Ordering by _id makes the earliest created account win when several are flagged.
        try (Cursor cursor = getCursorWhere("table_accounts", "account", "selected=1", "_id")) {
            return cursor.moveToFirst() ? cursor.getString(0) : context.getString(R.string.all);
        }
    }

    public int getAccountIcon(String account) {
        try (Cursor cursor = getReadableDatabase().query("table_accounts", new String[]{"icon"}, "account=?",
                new String[]{account}, null, null, null)) {
            // An unknown account yields null, which accountResource maps to acc_cards.
            return accountResource(cursor.moveToFirst() ? cursor.getString(0) : null);
        }
    }

    /** The category's icon in that account; category_empty for a transfer or a category without one. */
    public int getCategoryIcon(String category, String sign, String account, boolean isTransfer) {
        String icon = null;
        if (!isTransfer) {
            try (Cursor cursor = getReadableDatabase().query("table_categories", new String[]{"icon"},
                    "category=? AND sign=? AND account=?", new String[]{category, sign, account}, null, null, null)) {
                if (cursor.moveToFirst()) {
                    icon = cursor.getString(0);
                }
            }
        }
        return categoryResource(icon);
    }

    /** That account's categories of that sign, by name; category (the one shown) doesn't change the list. */
    public ArrayList<ModelCategories> getListRowCategories(String category, String sign, String account,
                                                           boolean isTransfer) {
        ArrayList<ModelCategories> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("table_categories", new String[]{"category", "icon"},
                "sign=? AND account=?", new String[]{sign, account}, null, null, "category")) {
            while (cursor.moveToNext()) {
                // For transfers every entry gets the empty icon; the names still come from the
                // query.
                int resource = categoryResource(isTransfer ? null : cursor.getString(1));
                list.add(new ModelCategories(cursor.getString(0), resource));
            }
        }
        return list;
    }

    private int accountResource(String icon) {
        // getIdentifier returns 0 when no drawable has that name, so unknown and null names both
        // fall back to acc_cards.
        int resource = icon == null ? 0
                : context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
        return resource == 0 ? R.drawable.acc_cards : resource;
    }

    private int categoryResource(String icon) {
        // Null, empty and the placeholder skip the lookup; any other name is resolved by
        // IconFactory.
        if (icon == null || icon.isEmpty() || icon.equals("empty_image")) {
            return R.drawable.category_empty;
        }
        return new IconFactory(context).getCategoryResource(icon);
    }

    /**
     * Shared by seeding and writeCategory, so both fill the same five columns.
     */
    private ContentValues category(String account, String category, String icon, String sign, boolean selected) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("category", category);
        values.put("icon", icon);
        values.put("sign", sign);
        values.put("selected", selected);
        return values;
    }

    // amount, detail, date and time, with day/week/fortnight/month/year taken from the date.
    private ContentValues dateValues(String amount, String detail, String date, String time) {
        ContentValues values = new ContentValues();
        values.put("amount", amount);
        values.put("detail", detail);
        values.put("date", date);
        values.put("time", time);
        values.put("day", functions.getDayInteger(date));
        values.put("week", functions.getWeekInteger(date));
        values.put("fortnight", functions.getBiweekInteger(date));
        values.put("month", functions.getMonthInteger(date));
        values.put("year", functions.getYearInteger(date));
        return values;
    }

    // id 0 inserts, any other id updates that row.
    private void write(String table, int id, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        // An update whose id matches no row changes nothing and raises no error.
        if (id == 0) {
            db.insert(table, null, values);
        } else {
            db.update(table, values, "_id=?", new String[]{String.valueOf(id)});
        }
    }

    private long count(SQLiteDatabase db, String table, String where, String... args) {
        // Arguments are bound, so names containing quotes need no escaping.
        return DatabaseUtils.queryNumEntries(db, table, where, args);
    }

    private String emptyToNull(String text) {
        // Android's query and update calls take null as "no clause"; a null argument here throws
        // NullPointerException.
        return text.isEmpty() ? null : text;
    }
}
