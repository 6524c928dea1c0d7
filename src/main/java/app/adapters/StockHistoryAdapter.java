/*
 * Binds each stock entry to a row that shows its date, its description with batch, and its signed
 * quantity, and makes the whole row a tap target that reports the entry's identifying tokens. The
 * quantity formatter is set up once in the constructor and shared by every bind. For the date, the
 * local inventory date, formatted by AppUtils, is preferred over the raw inventory date.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.model.Invoice;
import app.util.AppUtils;

/**
 * Rows of an item's stock entries (Invoice vouchers from InventoryManager): date, description,
 * batch and the signed quantity. A tap hands the entry's inventory token, generator id and bill
 * token to the listener.
 */
public class StockHistoryAdapter extends RecyclerView.Adapter<StockHistoryAdapter.EntryViewHolder> {
    /**
     * The list is untyped; every entry must be an Invoice, because onBindViewHolder casts it.
     */
    private ArrayList entries;
    private EntryActionListener listener;
    /**
     * The US locale keeps a dot as the decimal separator whatever the device locale is. The
     * constructor limits output to two fraction digits and turns grouping off.
     */
    private NumberFormat quantityFormat = NumberFormat.getInstance(Locale.US);

    public interface EntryActionListener {
        void onEntryAction(String inventoryToken, String generatorId, String billToken);
    }

    static class EntryViewHolder extends RecyclerView.ViewHolder {
        final TextView dateView;
        final TextView descriptionView;
        final TextView quantityView;

        EntryViewHolder(View view) {
            super(view);
            dateView = view.findViewById(R.id.stock_entry_date);
            descriptionView = view.findViewById(R.id.stock_entry_description);
            quantityView = view.findViewById(R.id.stock_entry_quantity);
        }
    }

    public StockHistoryAdapter(ArrayList entries, EntryActionListener listener) {
        this.entries = entries;
        this.listener = listener;
        quantityFormat.setMaximumFractionDigits(2);
        quantityFormat.setGroupingUsed(false);
    }

    @NonNull
    @Override
    public EntryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_stock_history, parent, false);
        return new EntryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EntryViewHolder holder, int position) {
        final Invoice entry = (Invoice) entries.get(position);
        String localDate = entry.getLocalInventoryDate();
        holder.dateView.setText(localDate != null ? AppUtils.formatDateTime(localDate) : entry.getInventoryDate());
        String description = entry.getDescription() != null ? entry.getDescription() : "";
        // A null description becomes empty, so an entry with only a batch reads like " (B7)". An
        // empty batch adds nothing.
        if (entry.getBatchNumber() != null && !entry.getBatchNumber().isEmpty()) {
            description = description.concat(" (").concat(entry.getBatchNumber()).concat(")");
        }
        holder.descriptionView.setText(description);
        double quantity = entry.getQuantity();
        // Positive quantities get an explicit plus, negatives carry the formatter's minus, and
        // zero gets no sign. Example: 1234.567 shows as "+1234.57" and -2 shows as "-2".
        holder.quantityView.setText((quantity > 0 ? "+" : "").concat(quantityFormat.format(quantity)));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry was captured at bind time, so a tap reports the entry this row was
                // bound to.
                listener.onEntryAction(entry.getInventoryToken(), entry.getGeneratorId(), entry.getBillToken());
            }
        });
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }
}
