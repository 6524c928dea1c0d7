/*
 * Drives drag-to-reorder for a RecyclerView through ItemTouchHelper: long-press dragging up or
 * down is on and swiping is off. Each move is passed to SwipeActionListener as adapter positions,
 * and the listener is told when a drag starts and when the dragged view is released.
 */
package app.adapters;

import androidx.recyclerview.widget.RecyclerView;

public class SwipeCallback extends androidx.recyclerview.widget.ItemTouchHelper.Callback {
    private final SwipeActionListener callback;

    public interface SwipeActionListener {
        void onItemMoved(int fromPosition, int toPosition);
        void onDragStart(RecyclerView.ViewHolder viewHolder);
        void onDragClear(RecyclerView.ViewHolder viewHolder);
    }

    public SwipeCallback(SwipeActionListener cb) {
        callback = cb;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper the move was done, so the listener must move the
        // item in its data and notify the adapter.
        callback.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Enable long press based reordering support.
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The value 3 is ItemTouchHelper UP (1) combined with DOWN (2), so rows can only be
        // dragged vertically.
        int moveFlags = 3; // up and down
        int swipeFlags = 0;
        return androidx.recyclerview.widget.ItemTouchHelper.Callback.makeMovementFlags(moveFlags, swipeFlags);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Fires when the drag state of a view changes; 0 means idle.
        if (actionState != 0) {
            // Because swiping is disabled, any non-idle state here is a drag start.
            callback.onDragStart(viewHolder);
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Fires when a dragged view is released.
        super.clearView(recyclerView, viewHolder);

        callback.onDragClear(viewHolder);
    }
}
