/*
 * Binds a list of InvoiceField columns to rows and turns row events into ColumnAdapterListener
 * calls. Each bind fills the value and label texts and the visibility check box, then wires the
 * box and the rename button to report through the listener by the row's current adapter position.
 * Drag moves arrive from SwipeCallback in onItemMoved, which swaps both the list entries and their
 * order numbers. When the drag ends, onDragClear restores the row and calls onItemsChanged once.
 * The list is the caller's own reference, so moves reorder it in place.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;

import java.util.ArrayList;
import java.util.Collections;

import app.model.InvoiceField;

/**
 * Rows of an invoice format's item columns: a visibility check box, the shown name with a rename
 * button, and drag to reorder (through SwipeCallback). Row changes are reported to the listener.
 */
public class ColumnAdapter extends RecyclerView.Adapter<ColumnAdapter.ColumnViewHolder> implements SwipeCallback.SwipeActionListener {
    /**
     * The caller's list itself, not a copy: swaps in onItemMoved reorder it, and setOrder changes
     * the caller's InvoiceField objects.
     */
    private ArrayList<InvoiceField> items;
    private ColumnAdapterListener listener;

    public interface ColumnAdapterListener {
        void onItemCheckedChanged(boolean isChecked, int position);
        void onItemRenamed(String name, int position);
        void onItemsChanged();
    }

    static class ColumnViewHolder extends RecyclerView.ViewHolder {
        final CheckBox visibleBox;
        final TextView nameView;
        final TextView labelView;
        final ImageButton renameButton;

        ColumnViewHolder(View view) {
            super(view);
            visibleBox = view.findViewById(R.id.column_visible);
            nameView = view.findViewById(R.id.column_name);
            labelView = view.findViewById(R.id.column_label);
            renameButton = view.findViewById(R.id.column_rename);
        }
    }

    public ColumnAdapter(ArrayList<InvoiceField> items, ColumnAdapterListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ColumnViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_column_item, parent, false);
        return new ColumnViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ColumnViewHolder holder, int position) {
        InvoiceField item = items.get(position);
        holder.nameView.setText(item.getValue());
        holder.labelView.setText(item.getLabel());
        // The listener is removed first, so setting the bound value reports no change.
        holder.visibleBox.setOnCheckedChangeListener(null);
        holder.visibleBox.setChecked(item.isVisible());
        holder.visibleBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The adapter position is read at event time because the position argument of
                // onBindViewHolder goes stale once rows are dragged. NO_POSITION means the row is
                // being removed or is not yet laid out, so the event is dropped.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                listener.onItemCheckedChanged(isChecked, pos);
            }
        });
        holder.renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // Hands over the column's current value, read from the list at click time,
                // together with its position.
                listener.onItemRenamed(items.get(pos).getValue(), pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Swaps the two rows and their order numbers, so the orders follow the new positions. */
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        InvoiceField from = items.get(fromPosition);
        InvoiceField to = items.get(toPosition);
        // Example: dragging the row at 0 (order 3) onto 1 (order 5) gives the first item order 5
        // and the second order 3. After the swap, position 0 holds order 3 and position 1 holds
        // order 5, so order values stay tied to positions.
        int order = from.getOrder();
        from.setOrder(to.getOrder());
        to.setOrder(order);
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onDragStart(RecyclerView.ViewHolder viewHolder) {
        viewHolder.itemView.setAlpha(0.6f);
    }

    @Override
    public void onDragClear(RecyclerView.ViewHolder viewHolder) {
        viewHolder.itemView.setAlpha(1f);
        // The listener hears about reordering only here, once per finished drag, and not on every
        // step of onItemMoved.
        listener.onItemsChanged();
    }
}
