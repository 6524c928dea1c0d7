/*
 * Binds quick-bill contact rows. keys is the caller's list of shown tokens, which this adapter
 * rewrites in place, and contacts maps each token to a ContactEntry. filter rebuilds keys from a
 * full token list and a search text, updateContact refreshes one entry's counts and balances and
 * redraws its row if shown, and onBindViewHolder words the balance for each row.
 */
package listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.btprinter.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import app.model.ContactEntry;
import app.util.AppUtils;

/**
 * Rows of the quick-bill contact list: the contact's name and the balance with it. keys is the
 * caller's list of customer tokens, shown in its order; contacts maps each token to its entry.
 */
public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactHolder> {

    private final ArrayList<String> keys;
    private final HashMap<String, ContactEntry> contacts;
    /**
     * US format with exactly two decimals: 1234.5 becomes "1,234.50".
     */
    private final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    public ContactListAdapter(ArrayList<String> keys, HashMap<String, ContactEntry> contacts) {
        this.keys = keys;
        this.contacts = contacts;
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
    }

    /**
     * Shows the tokens of all whose contact's name, phone, email or a bill number contains text
     * (any case); empty text shows all. Returns true when the shown list changed.
     */
    public boolean filter(ArrayList<String> all, String text) {
        // Lowercased with the ROOT locale here and in matches, so the comparison ignores case the
        // same way on every device.
        String query = text == null ? "" : text.toLowerCase(Locale.ROOT);
        ArrayList<String> shown = new ArrayList<>();
        for (String key : all) {
            ContactEntry contact = contacts.get(key);
            // A token missing from contacts passes only when the query is empty.
            if (query.isEmpty() || (contact != null && matches(contact, query))) shown.add(key);
        }
        synchronized (keys) {
            // An unchanged result returns false with no redraw. Otherwise the caller's list is
            // refilled in place under its lock, and all rows are redrawn.
            if (shown.equals(keys)) return false;
            keys.clear();
            keys.addAll(shown);
        }
        notifyDataSetChanged();
        return true;
    }

    private static boolean matches(ContactEntry contact, String query) {
        // Each field and bill number is matched through toString, and null entries are skipped;
        // any one containing the query is enough.
        ArrayList<Object> texts = new ArrayList<>(Arrays.asList(contact.getName(), contact.getTelephone(), contact.getEmail()));
        if (contact.getBillNumbers() != null) texts.addAll(contact.getBillNumbers());
        for (Object text : texts) {
            if (text != null && text.toString().toLowerCase(Locale.ROOT).contains(query)) return true;
        }
        return false;
    }

    public void updateContact(int receivableCount, int payableCount, double payableBalance, double receivableBalance, String key) {
        ContactEntry contact = contacts.get(key);
        if (contact == null) return;
        contact.setReceivableCount(receivableCount);
        contact.setPayableCount(payableCount);
        // The payable balance comes before the receivable one, both here and in setBalances.
        contact.setBalances(payableBalance, receivableBalance);
        // Only a token currently in keys has a row to redraw.
        int position = keys.indexOf(key);
        if (position >= 0) notifyItemChanged(position);
    }

    @NonNull
    @Override
    public ContactHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_item, parent, false);
        return new ContactHolder(view);
    }

    /**
     * Worded as BillConversationFragment words the balance with one customer.
     */
    @Override
    public void onBindViewHolder(@NonNull ContactHolder holder, int position) {
        ContactEntry contact = contacts.get(keys.get(position));
        if (contact == null) return;
        Context context = holder.itemView.getContext();
        // Falls back to the telephone when the contact has no name.
        String name = contact.getName() != null ? contact.getName() : contact.getTelephone();
        // The absolute difference: payable 150.25 and receivable 100 give 50.25, worded with
        // receivable_msg because payable is larger.
        double owing = Math.abs(contact.getPayableBalance() - contact.getReceivableBalance());
        String currency = AppUtils.getCurrencySymbol(context);
        String balance;
        // Under one cent after truncation, as with 0.004 times 100 giving 0, counts as settled.
        if ((int) (owing * 100) == 0) balance = context.getString(R.string.balance_equal_msg, name);
        else if (contact.getPayableBalance() > contact.getReceivableBalance())
            balance = context.getString(R.string.receivable_msg, name, currency, numberFormat.format(owing));
        else balance = context.getString(R.string.payable_msg, name, currency, numberFormat.format(owing));
        holder.nameText.setText(name);
        holder.balanceText.setText(balance);
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    static class ContactHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView balanceText;

        ContactHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.nameTV);
            // descTV shows the balance sentence.
            balanceText = view.findViewById(R.id.descTV);
        }
    }
}
