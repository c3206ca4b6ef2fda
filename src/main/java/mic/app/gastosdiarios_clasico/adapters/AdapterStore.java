/*
 * Shows the icon packs in a RecyclerView and reports a tapped row to the context that created the
 * adapter. Each holder gets its click handler once, when it is created, and the position is read
 * at click time. This keeps the handler correct as holders are rebound to other rows.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelIconStore;

/** The store's icon packs: image, name and "buy" or "purchased"; a row click calls back the creating activity. */
public class AdapterStore extends RecyclerView.Adapter<AdapterStore.ViewHolder> {

    public interface OnPurchaseListener {
        void OnPurchaseClick(int position, ModelIconStore model);
    }

    private final List<ModelIconStore> list;
    private final OnPurchaseListener listener;

    public AdapterStore(Context context, List<ModelIconStore> list) {
        this.list = list;
        // The cast fails at construction if the context does not implement OnPurchaseListener.
        this.listener = (OnPurchaseListener) context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_store, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            // NO_POSITION appears when the holder is being removed or its position is not yet
            // known; such clicks are dropped.
            if (position != RecyclerView.NO_POSITION) listener.OnPurchaseClick(position, list.get(position));
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ModelIconStore model = list.get(position);
        holder.image.setImageResource(model.getImage());
        holder.name.setText(model.getName());
        // The state goes into the view with id textPrice; a purchased pack shows store_purchased
        // and any other shows store_buy.
        holder.state.setText(model.isPurchased() ? R.string.store_purchased : R.string.store_buy);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final TextView state;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.imagePack);
            name = view.findViewById(R.id.textName);
            state = view.findViewById(R.id.textPrice);
        }
    }
}
