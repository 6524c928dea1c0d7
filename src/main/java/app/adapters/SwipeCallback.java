package app.adapters;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag-only callback: rows move up and down, and swiping is turned off.
 */
public class SwipeCallback extends androidx.recyclerview.widget.g_2.e_2 {
    private final SwipeActionListener callback;

    public interface SwipeActionListener {
        void onItemMoved(int fromPosition, int toPosition);
        void onDragStart(RecyclerView.E_2 viewHolder);
        void onDragClear(RecyclerView.E_2 viewHolder);
    }

    public SwipeCallback(SwipeActionListener cb) {
        callback = cb;
    }

    @Override
    public boolean y(RecyclerView recyclerView, RecyclerView.E_2 viewHolder, RecyclerView.E_2 target) {
        // Every move is accepted. Reordering the data is left to the listener.
        callback.onItemMoved(viewHolder.k(), target.k());
        return true;
    }

    @Override
    public void B(RecyclerView.E_2 viewHolder, int direction) {
    }

    @Override
    public boolean r() {
        // Enable long press based reordering support.
        return true;
    }

    @Override
    public boolean q() {
        return false;
    }

    @Override
    public int k(RecyclerView recyclerView, RecyclerView.E_2 viewHolder) {
        // 3 combines the up (1) and down (2) direction bits. A swipe value of 0 allows no swiping.
        int moveFlags = 3; // up and down
        int swipeFlags = 0;
        return androidx.recyclerview.widget.g_2.e_2.t(moveFlags, swipeFlags);
    }

    @Override
    public void A(RecyclerView.E_2 viewHolder, int actionState) {
        // Fires when the drag state of a view changes; 0 means idle.
        if (actionState != 0) {
            // Every non-idle state reaches onDragStart before the superclass sees the change.
            callback.onDragStart(viewHolder);
        }

        super.A(viewHolder, actionState);
    }

    @Override
    public void c(RecyclerView recyclerView, RecyclerView.E_2 viewHolder) {
        // Fires when a dragged view is released.
        super.c(recyclerView, viewHolder);

        // onDragClear runs only after the superclass has finished clearing the view.
        callback.onDragClear(viewHolder);
    }
}
