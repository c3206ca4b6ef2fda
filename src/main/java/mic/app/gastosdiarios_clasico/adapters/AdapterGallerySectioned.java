/*
 * Flattens the sections into one list of positions. Whether a position holds an icon is the only
 * test for header versus icon, in span size, view type and binding alike.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelIcon;
import mic.app.gastosdiarios_clasico.models.Section;

/**
 * The icon gallery: each section's title as a header spanning the whole row of the recycler's
 * GridLayoutManager, then its icons one per cell. Headers are disabled, so taps on them are not
 * clicks.
 */
public class AdapterGallerySectioned extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /** One entry per position: a String for a header, a ModelIcon for an icon. */
    private final List<Object> items = new ArrayList<>();

    public AdapterGallerySectioned(Context context, List<Section> sections, RecyclerView recyclerView) {
        this.context = context;
        // For section A with three icons and section B with two, items becomes [A, icon, icon,
        // icon, B, icon, icon], with headers at positions 0 and 4; a section without icons still
        // gets its header.
        for (Section section : sections) {
            items.add(section.getTitle());
            items.addAll(section.getIcons());
        }
        // The recycler must already have a GridLayoutManager, or the cast fails. The span lookup
        // is installed here, which ties this adapter to this recycler.
        GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With a span count of 4, a header fills all 4 cells of its row, so the next
                // section's icons start on a new row.
                return getItem(position) == null ? manager.getSpanCount() : 1;
            }
        });
    }

    /** The icon at this position, or null for a header. */
    public ModelIcon getItem(int position) {
        Object item = items.get(position);
        return item instanceof ModelIcon ? (ModelIcon) item : null;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) == null ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 56 dp in pixels: at density 2.0 this is 112, which gives icons a 112 px tall cell with
        // 14 px padding, and headers 28 px of left and top padding and 14 px below.
        int size = (int) (56 * context.getResources().getDisplayMetrics().density);
        View view;
        if (viewType == 1) {
            TextView header = new TextView(context);
            header.setTextColor(context.getColor(R.color.black));
            header.setTextSize(18);
            header.setPadding(size / 4, size / 4, 0, size / 8);
            header.setEnabled(false);
            view = header;
        } else {
            ImageView image = new ImageView(context);
            image.setPadding(size / 8, size / 8, size / 8, size / 8);
            view = image;
        }
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                viewType == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : size));
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract; the item view
        // itself is all the binding needs.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ModelIcon icon = getItem(position);
        if (icon == null)
            ((TextView) holder.itemView).setText((String) items.get(position));
        else
            ((ImageView) holder.itemView).setImageResource(icon.getResource());
    }
}
