/*
 * Gives its subclasses one bind step for the row_image_text layout, so each getView only picks
 * text, icon and selected state from its model.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;

/** Binds row_image_text; tablets get larger text. */
abstract class RowAdapter<T> extends ArrayAdapter<T> {

    private final boolean isTablet;

    RowAdapter(Context context, boolean isTablet, List<T> list) {
        // bind inflates row_image_text itself, so the layout resource given to ArrayAdapter is 0.
        super(context, 0, list);
        this.isTablet = isTablet;
    }

    View bind(View view, ViewGroup parent, String text, int resource, boolean selected) {
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_image_text, parent, false);
        TextView textRow = view.findViewById(R.id.textRow);
        textRow.setText(text);
        // Text sizes are in sp: 22 on tablets, 18 otherwise.
        textRow.setTextSize(isTablet ? 22 : 18);
        ((ImageView) view.findViewById(R.id.imageRow)).setImageResource(resource);
        view.setBackgroundResource(selected ? R.drawable.cell_sunday : 0);
        return view;
    }
}
