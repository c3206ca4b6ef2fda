package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelCategories;

/** Rows of category icon and name; larger text on tablets. */
public class AdapterListCategories extends BaseAdapter {

    private final Context context;
    private final boolean isTablet;
    private final List<ModelCategories> list;

    public AdapterListCategories(Context context, boolean isTablet, List<ModelCategories> list) {
        this.context = context;
        this.isTablet = isTablet;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_list_categories, parent, false);
        }
        ModelCategories model = list.get(position);
        ImageView image = view.findViewById(R.id.imageRow);
        TextView text = view.findViewById(R.id.textRow);
        image.setImageResource(model.getResource());
        text.setText(model.getCategory());
        text.setTextSize(isTablet ? 22 : 16);
        return view;
    }
}
