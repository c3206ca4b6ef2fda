/*
 * Shows each contribution as one row_contribution view whose only filled field is the model's
 * text.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelContribution;

public class AdapterContribution extends ArrayAdapter<ModelContribution> {

    public AdapterContribution(Context context, List<ModelContribution> list) {
        super(context, R.layout.row_contribution, list);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row is reused as is, since getView overwrites its one text field on every
        // call; only a missing row is inflated.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.row_contribution, parent, false);
        TextView text = view.findViewById(R.id.textContribution);
        text.setText(getItem(position).getText());
        return view;
    }
}
