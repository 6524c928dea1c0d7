/*
 * Lets the user edit one line item's name, quantity and rate and, in inventory mode, pick a stock
 * batch to draw from. newInstance packs the item into the arguments. onCreate unpacks it, sets up
 * a two-decimal US number format and loads the batches that still have stock, all before
 * onCreateView builds the form. Each edit of the quantity or price field is parsed straight into
 * the item, and updateTotals then redraws the summary labels. Save and Cancel each report to the
 * ItemChangeListener, if one is set, and then close the dialog.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.lorverex.billsapp.R;

import app.model.LineItem;
import app.model.Payment;
import app.storage.InventoryManager;
import app.util.AppUtils;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

public class ItemEditDialog extends DialogFragment {

    /**
     * Save passes modified as true with the edited item and the chosen batch, which is null when
     * none is selected; Cancel passes false and two nulls.
     */
    public interface ItemChangeListener {
        void onItemChanged(boolean modified, LineItem item, Payment payment);
    }

    private Context context;
    private LineItem item;

    /**
     * Read from the arguments; the batch picker is shown only when this is true and at least one
     * batch has stock left.
     */
    private boolean inventory = false;
    /**
     * Shared by every field and label for both display and parsing. onCreate pins it to exactly
     * two decimals with half-up rounding, so 0.125 shows as "0.13" and 1234.5 as "1,234.50".
     */
    private NumberFormat format = NumberFormat.getInstance(Locale.US);
    /**
     * Batches of this item with stock left; the spinner adapter reads this list directly, and the
     * spinner position on save indexes into it.
     */
    private ArrayList<Payment> payments = new ArrayList<>();

    private ItemChangeListener listener;

    private TextView priceView, totalView, subtotalView;
    private TextView costView, profitView, marginView;
    private TextView quantityView;

    /**
     * Reads the derived figures back from the item after each change and writes them to the
     * read-only summary views, so onCreateView must have bound those views before the first call.
     */
    private void updateTotals(){
        double rate = item.getRate();
        double subT = item.getSubTotal();
        double cost = item.getCost();
        double profit = item.getProfit();
        double margin = item.getMargin(true);
        // The value named quantity comes from getNetPrice and is what quantityView shows; total
        // multiplies it by getQty, so 12.50 and 2 give 25.00.
        double quantity = item.getNetPrice();
        double total = quantity * item.getQty();

        subtotalView.setText(format.format(subT));
        priceView.setText(format.format(rate));
        costView.setText(format.format(cost));
        profitView.setText(format.format(profit));
        marginView.setText(format.format(margin));
        quantityView.setText(format.format(quantity));
        totalView.setText(format.format(total));
    }

    /**
     * The item travels as a Parcelable under "item" and the mode flag under "inventory", the keys
     * onCreate reads back.
     */
    public static ItemEditDialog newInstance(LineItem item, boolean inventory){
        Bundle args = new Bundle();
        args.putParcelable("item", item);
        args.putBoolean("inventory", inventory);

        ItemEditDialog dialog = new ItemEditDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Appends rather than replaces; payments starts empty and this runs only from onCreate.
     */
    private void loadPayments(){
        InventoryManager manager = InventoryManager.getInstance(context);
        ArrayList<Payment> pList = new ArrayList<>();
        ArrayList<Payment> allPay = manager.getBatches(item.getItemToken());
        // only batches with a positive amount can be picked
        for(Payment p : allPay) if(p.getAvailableQty() > 0) pList.add(p);
        payments.addAll(pList);
    }

    public void setItemChangeListener(ItemChangeListener listener){
        this.listener = listener;
    }

    @Override
    @SuppressLint("UseRequireInsteadOfGet")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        Bundle bundle = getArguments();
        if(bundle != null) {
            item = bundle.getParcelable("item");
            inventory = bundle.getBoolean("inventory", false);
        }
        // Without an item there is nothing to edit, so the dialog is closed.
        if(item == null)
            dismiss();

        // Fixing the digits before any field is filled keeps the displayed values and the parsed
        // input at the same precision.
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        format.setRoundingMode(RoundingMode.HALF_UP);
        loadPayments();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.item_edit_card, container, false);

        Toolbar toolbar = view.findViewById(R.id.appbar_toolbar);
        toolbar.setTitle(item.getName());

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final LinearLayout paymentsLayout = view.findViewById(R.id.layoutPayments);
        final Spinner paymentSpinner = view.findViewById(R.id.spinnerPayment);
        // The adapter is an inner class that reads payments, which onCreate has already filled.
        paymentSpinner.setAdapter(new PaymentAdapter(R.layout.payment_state_item));

        final EditText quantView = view.findViewById(R.id.editTextQuantity);
        quantView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // NumberFormat.parse reads the longest valid prefix and accepts US grouping,
                    // so "1,500" gives 1500 and "3x" gives 3. An empty or non-numeric field throws
                    // ParseException, which is dropped and leaves the item's last quantity in
                    // place.
                    double qty = format.parse(s.toString()).doubleValue();
                    item.setQty(qty);
                    updateTotals();
                }catch (ParseException e){
                    if(AppUtils.debugMode) e.printStackTrace();
                }
            }
        });
        // This local EditText priceView hides the field of the same name, which is why the price
        // summary label is bound through this.priceView below.
        final EditText priceView = view.findViewById(R.id.editTextPrice);
        final EditText nameView = view.findViewById(R.id.editTextItemName);
        priceView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    double price = format.parse(s.toString()).doubleValue();
                    item.setRate(price);
                    updateTotals();
                }catch (ParseException e){
                    if(AppUtils.debugMode) e.printStackTrace();
                }
            }
        });

        final Button saveButton = view.findViewById(R.id.buttonSave);
        final Button cancelButton = view.findViewById(R.id.buttonCancel);

        // These summary views must be bound before the setText calls below, because filling the
        // fields fires the watchers, and the watchers call updateTotals.
        subtotalView = view.findViewById(R.id.textViewSubTotal);
        this.priceView = view.findViewById(R.id.textViewPrice);
        costView = view.findViewById(R.id.textViewCost);
        profitView = view.findViewById(R.id.textViewProfit);
        marginView = view.findViewById(R.id.textViewMargin);
        quantityView = view.findViewById(R.id.textViewQuantity);
        totalView = view.findViewById(R.id.textViewTotal);

        nameView.setText(item.getName());

        double quantity = item.getQty();
        // Setting the text runs the watcher, so the stored quantity is replaced by its two-decimal
        // rounding; for example, 0.125 becomes 0.13.
        quantView.setText(format.format(quantity));
        quantView.requestFocus();

        double price = item.getRate();
        priceView.setText(format.format(price));

        updateTotals();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setName(nameView.getText().toString());
                // getSelectedItemPosition gives -1 when nothing is selected, and the spinner is
                // empty when no batch has stock; either case leaves payment null.
                int index = paymentSpinner.getSelectedItemPosition();
                Payment payment = null;
                if(index >= 0 && index < payments.size())
                    payment = payments.get(index);
                // The same item object the watchers edited is handed back, with its name taken
                // from the field at this moment.
                if(listener != null)
                    listener.onItemChanged(true, item, payment);
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null)
                    listener.onItemChanged(false, null, null);
                dismiss();
            }
        });

        // Hidden outside inventory mode or when no batch has stock left.
        if(inventory && !payments.isEmpty())
            paymentsLayout.setVisibility(View.VISIBLE);
        else paymentsLayout.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if(dialog != null){

            // Both dimensions wrap the card; this is set in onStart because the dialog's window
            // exists by then.
            final int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            final int height = ViewGroup.LayoutParams.WRAP_CONTENT;

            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(width, height);
            }
        }
    }

    /**
     * Spinner adapter over the payments list; row ids are simply positions.
     */
    private class PaymentAdapter extends BaseAdapter {

        private int layoutRes;
        PaymentAdapter(int layoutRes){
            this.layoutRes = layoutRes;
        }

        @Override
        public Payment getItem(int i) { return payments.get(i); }

        @Override
        public long getItemId(int i) { return i; }

        @Override
        public int getCount() { return payments.size(); }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Reuses the recycled row when the spinner passes one and inflates a new row
            // otherwise.
            if(view == null)
                view = LayoutInflater.from(context).inflate(layoutRes, viewGroup, false);
            TextView payName = view.findViewById(R.id.paymentName);
            TextView payAmount = view.findViewById(R.id.amount);
            TextView payDate = view.findViewById(R.id.date);

            if(position < payments.size()){
                Payment payment = payments.get(position);
                String paymentName = payment.getBatchNumber();
                String paymentDate = payment.getExpiry();
                double amount = payment.getAvailableQty();
                // A batch without a number is labelled "Default".
                if(paymentName == null || paymentName.isEmpty())
                    paymentName = "Default";
                payName.setText(paymentName);
                payAmount.setText(getString(R.string.amount_label, format.format(amount)));
                // The expiry is shown through the "dd MMM yyyy" pattern, or the without label when
                // the batch has no expiry.
                payDate.setText(paymentDate != null ? getString(R.string.date_label, AppUtils.formatDateWithPattern(paymentDate, "dd MMM yyyy")) : getString(R.string.without_label));
            }
            return view;
        }

    }
}
