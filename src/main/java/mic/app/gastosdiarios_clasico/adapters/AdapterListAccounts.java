/*
 * Binds each account's name and icon through RowAdapter and passes the model's selected state, so
 * the chosen account gets the highlighted background.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import mic.app.gastosdiarios_clasico.models.ModelAccounts;

/** Account rows: icon and name, the selected account highlighted. */
public class AdapterListAccounts extends RowAdapter<ModelAccounts> {

    public AdapterListAccounts(Context context, boolean isTablet, List<ModelAccounts> list) {
        super(context, isTablet, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ModelAccounts model = getItem(position);
        // Each row follows its own model's flag, so any number of accounts can be highlighted at
        // once.
        return bind(convertView, parent, model.getAccount(), model.getResource(), model.isSelected());
    }
}
