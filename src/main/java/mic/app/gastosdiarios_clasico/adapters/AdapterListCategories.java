/*
 * Binds each category's name and icon into the shared row through RowAdapter, never highlighted.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import mic.app.gastosdiarios_clasico.models.ModelCategories;

/** Rows of category icon and name; larger text on tablets. */
public class AdapterListCategories extends RowAdapter<ModelCategories> {

    public AdapterListCategories(Context context, boolean isTablet, List<ModelCategories> list) {
        super(context, isTablet, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ModelCategories model = getItem(position);
        // Passing false clears any highlight a recycled row had, because RowAdapter resets the
        // background to 0.
        return bind(convertView, parent, model.getCategory(), model.getResource(), false);
    }
}
