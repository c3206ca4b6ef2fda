/*
 * Fills the shared image-and-text row from a ModelImageText, never highlighted, and hides or shows
 * its image for the whole adapter.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelImageText;

/** Rows of an image and a text; the image is shown only when showImage is true. */
public class AdapterImageText extends RowAdapter<ModelImageText> {

    private final boolean showImage;

    public AdapterImageText(Context context, boolean isTablet, List<ModelImageText> list, boolean showImage) {
        super(context, isTablet, list);
        this.showImage = showImage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ModelImageText model = getItem(position);
        View view = bind(convertView, parent, model.getText(), model.getResource(), false);
        // bind still sets the image resource, and only its visibility changes here; it is set on
        // every call because the flag applies to every row.
        view.findViewById(R.id.imageRow).setVisibility(showImage ? View.VISIBLE : View.GONE);
        return view;
    }
}
