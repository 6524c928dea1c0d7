/*
 * Renders bill line items as rows showing name, rate with tax, discounted rate with tax, quantity
 * and line total, and lets the user delete or select a row. The items list belongs to the caller,
 * so a delete removes the element from that shared list, refreshes the rows and then reports
 * through ItemActionListener.onListChanged. Tapping a row reports onItemSelected with that row's
 * position.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorverex.billsapp.R;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.model.LineItem;

public class ItemListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Holds LineItem objects (getView casts each one) and is the caller's own list, so removals
     * here change it for the caller as well.
     */
    private ArrayList items;
    /**
     * May be null; both callbacks are skipped in that case.
     */
    private ItemActionListener listener;

    public ItemListAdapter(Context context, ArrayList items, ItemActionListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        View rowView = convertView;
        // A new row is inflated only when there is no recycled view to reuse.
        if(convertView == null) {
            // If system does not have any view to reuse, create a new view.
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.bill_row_entry, viewGroup, false);
        }

        if(position < items.size()) {
            // Set number formatter context.
            NumberFormat formatter = NumberFormat.getInstance(Locale.US);
            formatter.setMaximumFractionDigits(2);
            formatter.setMinimumFractionDigits(2);
            formatter.setRoundingMode(RoundingMode.HALF_UP);

            TextView itemName = rowView.findViewById(R.id.item);
            TextView itemRate = rowView.findViewById(R.id.rate);
            TextView itemUserRate = rowView.findViewById(R.id.amount);
            TextView itemQty = rowView.findViewById(R.id.qty);
            TextView itemTotal = rowView.findViewById(R.id.total);
            ImageButton deleteButton = rowView.findViewById(R.id.delete);

            LineItem bill = (LineItem) items.get(position);

            if(bill != null) {
                String itemNameVal = bill.getName();
                double itemRateVal = bill.getRateWithTax();
                double itemUserRateVal = bill.getDiscountedRateWithTax();
                double itemQtyVal = bill.getQty();

                itemName.setText(itemNameVal);
                itemRate.setText(formatter.format(itemRateVal));
                itemUserRate.setText(formatter.format(itemUserRateVal));
                itemQty.setText(formatter.format(itemQtyVal));
                // The line total is the discounted rate times the quantity, for example 12.5 × 3
                // shown as "37.50".
                itemTotal.setText(formatter.format(itemUserRateVal * itemQtyVal));

                // Set action listener.
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position captured at bind time may be stale once the list has
                        // shrunk, so it is checked against the current size before removing.
                        if(position < items.size()) {
                            // Remove item from list.
                            items.remove(position);
                            notifyDataSetChanged();

                            // Notify listener.
                            if(listener != null) listener.onListChanged();
                        }
                    }
                });

                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Notify listener.
                        if(listener != null) listener.onItemSelected(position);
                    }
                });
            }

            // Set alternate color for list.
            rowView.setBackgroundColor(position % 2 != 0 ?
                    androidx.core.content.ContextCompat.getColor(context, R.color.lightgrey) :
                    androidx.core.content.ContextCompat.getColor(context, R.color.white));
        }

        return rowView;
    }

    public interface ItemActionListener {
        void onListChanged();
        void onItemSelected(int position);
    }
}
