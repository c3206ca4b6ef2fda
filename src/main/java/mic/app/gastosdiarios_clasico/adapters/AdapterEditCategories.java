/*
 * Binds each category row from a cursor whose rows must carry icon, category, account and selected
 * columns. The icon name is mapped to a drawable through IconFactory.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.IconFactory;

/**
 * Category rows: icon, name, the row's account when all accounts are shown, and a highlighted
 * background when the row is selected.
 */
public class AdapterEditCategories extends CursorAdapter {

    private final Database database;
    private final IconFactory iconFactory;
    private boolean allAccounts;

    public AdapterEditCategories(Context context, Cursor cursor, Database database, IconFactory iconFactory) {
        // Flags of 0 set no auto-requery and no content observer, so new data appears only when
        // the owner swaps or changes the cursor.
        super(context, cursor, 0);
        this.database = database;
        this.iconFactory = iconFactory;
    }

    /**
     * Only rows bound after this call follow the new value; visible rows keep their account
     * visibility until they are bound again.
     */
    public void setAllAccounts(boolean allAccounts) {
        this.allAccounts = allAccounts;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_edit_category, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView image = view.findViewById(R.id.imageIcon);
        TextView category = view.findViewById(R.id.textCategory);
        TextView account = view.findViewById(R.id.textAccount);
        image.setImageResource(iconFactory.getCategoryResource(database.getString(cursor, "icon")));
        category.setText(database.getString(cursor, "category"));
        account.setText(database.getString(cursor, "account"));
        account.setVisibility(allAccounts ? View.VISIBLE : View.GONE);
        // The background is set in both cases because rows are recycled; without the reset to 0,
        // an unselected row could keep a highlight from an earlier bind.
        view.setBackgroundResource(database.getBoolean(cursor, "selected") ? R.drawable.cell_sunday : 0);
    }
}
