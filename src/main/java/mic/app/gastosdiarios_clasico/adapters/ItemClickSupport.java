/*
 * Gives every RecyclerView child a click listener as it attaches to the window. Each click is
 * forwarded, with the child's adapter position, to one replaceable listener.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Item clicks for a RecyclerView: each attached item view reports its adapter position. */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View view);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener listener;

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Any click listener already on the item view is replaced, and this one stays on
                // the view after it detaches, since nothing is removed there.
                view.setOnClickListener(v -> onClick(v));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        return new ItemClickSupport(recyclerView);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private void onClick(View view) {
        // With no listener set, clicks are ignored; getChildAdapterPosition may return
        // RecyclerView.NO_POSITION, which is passed on unchanged.
        if (listener != null)
            listener.onItemClicked(recyclerView, recyclerView.getChildAdapterPosition(view), view);
    }
}
