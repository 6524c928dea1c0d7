/*
 * Feeds a RecyclerView with a date-ordered mix of bill and note entries. Each entry is wrapped in
 * a ContentRef and kept in a SortedList whose callbacks forward every change to the adapter on the
 * fragment's UI thread. Public methods add, update, filter, replace and remove entries, while
 * onBindViewHolder hands each row to bindBill or bindNote depending on the entry's kind. Selection
 * state lives in a SparseBooleanArray keyed by adapter position; the fragment drives it through
 * onItemSelected and toggleSelection, and deleteSelectedBills consumes it. The context and the
 * two-decimal number format are only set once onCreateViewHolder has run, so methods that format
 * text or reach storage depend on a view holder having been created first.
 */
package app.adapters;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.ViewBillActivity;
import com.lorverex.billsapp.activities.ViewExpenseActivity;
import com.lorverex.billsapp.fragments.BillConversationFragment;
import com.lorverex.billsapp.services.SyncDataService;

import app.model.Bill;
import app.model.ProfileRecord;
import app.model.ContentRef;
import app.model.InvoiceDocument;
import app.model.InvoiceFormat;
import app.model.LineItem;
import app.model.Message2;
import app.model.PaymentLedger;
import app.storage.BillRepository;
import app.storage.MessageStore;
import app.util.AppUtils;
import analytics.Analytics;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter whose row content and click handlers are rebuilt on every bind, because RecyclerView
 * recycles the same BillViewHolder for bills and notes alike.
 */
public class BillConversationAdapter extends RecyclerView.Adapter
{
    /**
     * Taken from the parent in onCreateViewHolder; it is null before the first view holder is
     * made, and every string lookup, storage call and intent start in this adapter reads it.
     */
    private Context context;
    /**
     * Owning fragment; its activity supplies the UI thread for SortedList notifications, and its
     * onItemSelected receives selection clicks.
     */
    private BillConversationFragment fragment;
    /**
     * Positions currently selected, keyed by adapter position with value true; a non-empty array
     * puts rows into selection mode, where taps report selection instead of opening a bill.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    /**
     * Last position passed to toggleSelection, or -1 when none; highlightSelection and
     * deleteSelectedBills reset it.
     */
    private int selectedPosition = -1;
    /**
     * US-locale formatter shared by all rows; onCreateViewHolder fixes it to exactly two fraction
     * digits with HALF_UP rounding, so 12.345 becomes "12.35" and 1234.5 becomes "1,234.50".
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    // Item kinds: 0 = bill, 1 = note
    private final SortedList items = new SortedList(ContentRef.class, new SortedList.Callback()
    {
        // SortedList calls back on whatever thread changed the list, so posting through
        // runOnUiThread keeps adapter notifications on the main thread. requireNonNull throws if
        // the fragment has no activity at that moment.
        @Override
        public void onInserted(final int position, final int count)
        {
            Objects.requireNonNull(fragment.getActivity()).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    BillConversationAdapter.this.notifyItemRangeInserted(position, count);
                }
            });
        }

        // Same UI-thread hop for removals, such as those made by removeBillById, removeNoteById
        // and deleteSelectedBills.
        @Override
        public void onRemoved(final int position, final int count)
        {
            Objects.requireNonNull(fragment.getActivity()).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    BillConversationAdapter.this.notifyItemRangeRemoved(position, count);
                }
            });
        }

        // Fired when updateItemAt moves an entry to a new sorted slot because its date changed.
        @Override
        public void onMoved(final int fromPosition, final int toPosition)
        {
            Objects.requireNonNull(fragment.getActivity()).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    BillConversationAdapter.this.notifyItemMoved(fromPosition, toPosition);
                }
            });
        }

        // Ordering of the whole list: entries sort by their parsed date, ascending.
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareByDate((ContentRef) o1, (ContentRef) o2);
        }

        // SortedList asks this after matching an entry, to decide whether the row needs a redraw.
        // For bills it compares the full toString output, so any field that string includes
        // triggers onChanged when it differs; notes compare by token only.
        @Override
        public boolean areContentsTheSame(Object o1, Object o2)
        {
            return isSameItem((ContentRef) o1, (ContentRef) o2);
        }

        // Identity check SortedList uses to find an existing entry: bills match on record id and
        // notes on token. When an added entry sorts level with an existing one and this returns
        // true, SortedList replaces the existing entry rather than adding a second.
        @Override
        public boolean areItemsTheSame(Object o1, Object o2)
        {
            return isSameContent((ContentRef) o1, (ContentRef) o2);
        }

        // Forwarded on the UI thread for updateItemAt calls whose contents differ.
        @Override
        public void onChanged(final int position, final int count)
        {
            Objects.requireNonNull(fragment.getActivity()).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    BillConversationAdapter.this.notifyItemRangeChanged(position, count);
                }
            });
        }

        // Different kinds never match, and a null bill or message on either side also yields
        // false, so such a pair is always treated as changed.
        public boolean isSameItem(ContentRef item1, ContentRef item2)
        {
            if (item1.getKind() == item2.getKind())
            {
                if (item1.getKind() == 0)
                {
                    Bill bill1 = item1.getBill(), bill2 = item2.getBill();
                    // Compares the whole printed form of each bill, so any field reflected in
                    // Bill.toString counts as a content change.
                    return bill1 != null && bill2 != null && bill1.toString().equals(bill2.toString());
                }
                else
                {
                    Message2 note1 = item1.getMessage(), note2 = item2.getMessage();
                    return note1 != null && note2 != null && note1.getToken().equals(note2.getToken());
                }
            }
            else
            {
                return false;
            }
        }

        // Different kinds never match; a null bill or message makes the pair distinct.
        public boolean isSameContent(ContentRef item1, ContentRef item2)
        {
            if (item1.getKind() == item2.getKind())
            {
                if (item1.getKind() == 0)
                {
                    Bill bill1 = item1.getBill(), bill2 = item2.getBill();
                    return bill1 != null && bill2 != null && bill1.getRecordId().equals(bill2.getRecordId());
                }
                else
                {
                    Message2 note1 = item1.getMessage(), note2 = item2.getMessage();
                    return note1 != null && note2 != null && note1.getToken().equals(note2.getToken());
                }
            }
            else
                return false;
        }

        // Reads getDate from the bill or message of each side, depending on kind, and parses both
        // with AppUtils.parseDate. Two parsed dates compare naturally, e.g. an entry dated the 3rd
        // sorts before one dated the 5th. When only one side has a parsable date, that side sorts
        // after the undated one; when neither does, or parsing throws IllegalArgumentException,
        // the pair counts as equal.
        public int compareByDate(ContentRef o1, ContentRef o2)
        {
            try
            {
                String date1 = null;
                String date2 = null;
                if (o1.getKind() == 0)
                {
                    Bill bill = o1.getBill();
                    if (bill != null)
                        date1 = bill.getDate();
                }
                else
                {
                    Message2 note = o1.getMessage();
                    if (note != null)
                        date1 = note.getDate();
                }
                if (o2.getKind() == 0)
                {
                    Bill bill = o2.getBill();
                    if (bill != null)
                        date2 = bill.getDate();
                }
                else
                {
                    Message2 note = o2.getMessage();
                    if (note != null)
                        date2 = note.getDate();
                }
                // A null string, from a missing bill or message, can reach parseDate here; a null
                // result is handled by the branches below.
                Date dateKey1 = AppUtils.parseDate(date1);
                Date dateKey2 = AppUtils.parseDate(date2);
                if (dateKey1 != null && dateKey2 != null)
                    return dateKey1.compareTo(dateKey2);
                else if (dateKey1 != null)
                    return 1;
                else if (dateKey2 != null)
                    return -1;
            }
            catch (IllegalArgumentException ignored)
            {

            }
            // Reached when both dates are missing or unparsable, or when parsing throws; such
            // entries get no defined order between them.
            return 0;
        }
    });

    /**
     * Only the fragment is stored here; the context and number format are set later in
     * onCreateViewHolder.
     */
    public BillConversationAdapter(BillConversationFragment fragment)
    {
        this.fragment = fragment;
    }

    /**
     * Queues a delete sync task for the bill with this record id. Only when addSyncTask returns
     * true does it look up the bill's token, find the message linked to that token and delete it.
     * The upload service is enqueued whenever a network is connected, whether or not the delete
     * task was queued.
     */
    private void deleteBillAndSync(Context context, String _id)
    {
        BillRepository billRepository = BillRepository.getInstance(context);
        // Read before the sync task is added, so the token is available for the linked-message
        // lookup below.
        String messageId = billRepository.getBillToken(_id);
        boolean deleted = billRepository.addSyncTask(_id, context.getString(R.string.sync_action_delete));
        if (deleted)
        {
            if (messageId != null && !messageId.equals(""))
            {
                MessageStore messageStore = MessageStore.getInstance(context);
                Message2 message = messageStore.getMessageByBillId(messageId);
                if (message != null && !message.getToken().isEmpty())
                    messageStore.deleteMessage(message.getToken());
            }
        }

        // With no connection the queued task just stays in the repository; nothing here starts the
        // upload later.
        if (isNetworkConnected(context))
        {
            Intent serviceIntent = new Intent(context, SyncDataService.class);
            serviceIntent.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
            SyncDataService.enqueue(context, serviceIntent);
        }
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, which counts as disconnected.
     */
    private boolean isNetworkConnected(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Builds the plain-text share message for a bill. With three line items whose first is named
     * Rice, itemName becomes "Rice and 2 more"; with one item, just "Rice"; with none, "none". The
     * balance is the bill total minus the payment ledger total, so a total of 500 with 200
     * received gives "300.00"; without a payments string it equals the total. The template is
     * chosen by status, and the company info string is appended after three newlines.
     */
    private String buildShareMessage(Bill bill, String firmName)
    {
        Double total = bill.getAmountValue();
        String txnId = bill.getBillToken();
        String txnStatus = bill.getStatus();

        InvoiceDocument invoiceDocument = new InvoiceDocument(bill.getDetails());
        JSONArray jsonItems = invoiceDocument.getItems();

        String itemName = "none";
        int itemCount = jsonItems.length();
        if (itemCount > 0)
        {
            try
            {
                // Only the first item's name is shown; the remaining count comes from decrementing
                // itemCount once for that item.
                LineItem item = new LineItem(jsonItems.getJSONObject(0));
                itemCount--;
                if (itemCount > 0)
                    itemName = item.getName() + " and " + itemCount + " more";
                else
                    itemName = item.getName();
            }
            catch (JSONException ex)
            {

            }
        }

        // Starts as the full total and is replaced below only when a payments JSON parses.
        String balance = numberFormat.format(total);

        JSONObject jo = null;
        try
        {
            // A malformed payments string leaves jo null, so the balance stays equal to the total.
            jo = (bill.getPayments() != null) ? new JSONObject(bill.getPayments()) : null;
        }
        catch (JSONException e)
        {

        }
        if (jo != null)
        {
            PaymentLedger paymentLedger = new PaymentLedger(jo);
            Double recdAmount = paymentLedger.getTotal();
            balance = numberFormat.format((total - recdAmount));
        }

        String url = invoiceDocument.getShortUrl();
        // Stays empty when the invoice has no short URL, so the template receives an empty link
        // slot.
        String paymentLink = "";
        if (url != null && !url.isEmpty())
        {
            paymentLink = "To view the invoice - click here: " + url;
        }

        // Default template, overwritten for pending or expense statuses; the expense template
        // takes no item name.
        String message = context.getString(R.string.msg_bill, txnId, itemName, numberFormat.format((total)), balance, firmName, paymentLink);
        if (isPendingStatus(txnStatus))
            message = context.getString(R.string.msg_pending_bill, txnId, itemName, numberFormat.format((total)), balance, firmName, paymentLink);
        else if (isExpenseStatus(txnStatus))
            message = context.getString(R.string.msg_expense_bill, txnId, numberFormat.format((total)), balance, firmName, paymentLink);
        message += "\n\n\n" + context.getString(R.string.company_info);

        return message;
    }

    /**
     * The codes grouped here drive the pending branches in bindBill and buildShareMessage; a null
     * status returns false because the literal is the receiver of equals.
     */
    private boolean isPendingStatus(String txnStatus)
    {
        return "101".equals(txnStatus) || "102".equals(txnStatus) || "103".equals(txnStatus);
    }

    /**
     * Only this single code counts as cancelled; null yields false.
     */
    private boolean isCancelledStatus(String txnStatus)
    {
        return "201".equals(txnStatus);
    }

    /**
     * True when the parsed date lies before midnight at the start of today in the device time
     * zone. For example, yesterday at 23:00 is past, while today at 08:00 is not. An unparsable or
     * null date returns false, so bills without a due date never show as overdue.
     */
    private boolean isPastDate(String date)
    {
        Date d = AppUtils.parseDate(date);
        if (d == null)
            return false;
        Calendar date1 = Calendar.getInstance();
        date1.set(Calendar.HOUR_OF_DAY, 0);
        date1.set(Calendar.MINUTE, 0);
        date1.set(Calendar.SECOND, 0);
        date1.set(Calendar.MILLISECOND, 0);
        Calendar date2 = Calendar.getInstance();
        date2.setTime(d);
        return (date1.getTimeInMillis() > date2.getTimeInMillis());
    }

    /**
     * Codes treated as paid when choosing the amount label and type text in bindBill; null returns
     * false.
     */
    private boolean isPaidStatus(String txnStatus)
    {
        return "1".equals(txnStatus) || "2".equals(txnStatus) || "3".equals(txnStatus);
    }

    /**
     * Single code treated as expense; it hides the details block in bindBill and selects the
     * expense share template.
     */
    private boolean isExpenseStatus(String txnStatus)
    {
        return "301".equals(txnStatus);
    }

    /**
     * Marks that no position is focused; called after a focused row is redrawn and after each bill
     * removed by deleteSelectedBills.
     */
    private void clearFocusedPosition()
    {
        selectedPosition = -1;
    }

    /**
     * Fills a recycled row for a bill. It first reads bill fields and parses the embedded invoice,
     * profile and format JSON. It then resets shared views, sets status text and colours by status
     * code, sets labels and icons by status group and transaction type, and finally attaches click
     * handlers according to whether the bill can be opened. Later steps override earlier ones, so
     * their order matters: for example, the overdue text replaces the description chosen by
     * status.
     */
    private void bindBill(Bill bill, BillViewHolder holder)
    {
        String _id = bill.getRecordId();
        String txnType = bill.getType();
        String txnDate = AppUtils.toLocalTimestamp(bill.getDate());
        String txnDelivered = bill.getDeliveryFlag();
        String txnId = bill.getBillToken();
        String txnDueDate = AppUtils.toLocalTimestamp(bill.getDueDate());
        Double txnTotal = bill.getAmountValue();
        String txnStatus = bill.getStatus();
        String custName = bill.getBillNumber();
        String paymentsJson = bill.getPayments();

        String invoiceDetails = bill.getDetails();
        InvoiceDocument invoiceDocument = new InvoiceDocument(invoiceDetails);
        int itemCount = invoiceDocument.getItemCount();
        double itemsTotal = invoiceDocument.getItemAmountTotal();
        String shortUrl = invoiceDocument.getShortUrl();

        boolean isExpense = isExpenseStatus(txnStatus);
        boolean isCancelled = isCancelledStatus(txnStatus);
        boolean isPaid = isPaidStatus(txnStatus);
        boolean isPending = isPendingStatus(txnStatus);

        // Either object stays null when its JSON string is null or fails to parse; a null in
        // either sends paid or pending bills to the eye-disabled and delete-dialog path further
        // down.
        ProfileRecord businessProfile = null;
        InvoiceFormat invoiceFormatSettings = null;
        try
        {
            String businessProfileJson = bill.getProfileDetail();
            String invoiceFormatSettingsJson = bill.getFormatDetail();
            // If the profile parses but the format does not, the exception leaves
            // invoiceFormatSettings null while businessProfile keeps its value.
            businessProfile = (businessProfileJson != null) ? new ProfileRecord(new JSONObject(bill.getProfileDetail())) : null;
            invoiceFormatSettings = (invoiceFormatSettingsJson != null) ? new InvoiceFormat(new JSONObject(bill.getFormatDetail())) : null;
        }
        catch (JSONException e)
        {
            if (AppUtils.debugMode)
                e.printStackTrace();
        }

        // Amount already received, read from the "total" key of the payments JSON; stays 0 when
        // there is no payments string, the string fails to parse, or the key is missing.
        double receivedAmount = 0;
        if (paymentsJson != null)
        {
            try
            {
                JSONObject jo = new JSONObject(paymentsJson);
                receivedAmount = jo.getDouble("total");
            }
            catch (JSONException e)
            {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }
        String messageId = bill.getBillToken();
        // The copy-link button appears only for owned bills that have both a token and a short
        // URL.
        if (bill.isOwned() && messageId != null && shortUrl != null)
            holder.shareLinkButton.setVisibility(View.VISIBLE);
        else
            holder.shareLinkButton.setVisibility(View.GONE);

        String paidDate = AppUtils.toLocalTimestamp(bill.getPaidDate());
        String currencySymbol = bill.getCurrencySymbol(AppUtils.getCurrencySymbol(context));

        // Resets views that note rows or expense rows hide or wire up, since this holder may last
        // have shown one of those.
        holder.contentLayout.setVisibility(View.VISIBLE);
        holder.buttonLayout.setVisibility(View.VISIBLE);
        holder.detailsLayout.setVisibility(View.VISIBLE);
        holder.noteText.setVisibility(View.GONE);
        holder.expenseText.setVisibility(View.GONE);
        holder.expenseText.setOnClickListener(null);
        holder.buttonLayout.setOnClickListener(null);

        // Shows the relative date plus the time of the bill date, both taken from the local
        // timestamp.
        holder.partyText.setText(context.getString(R.string.part_date_txt, AppUtils.formatRelativeDate(txnDate), AppUtils.formatTime(txnDate)));
        holder.billNumberText.setText(custName);
        holder.amountText.setText(context.getString(R.string.total_amount_txt, "", currencySymbol, numberFormat.format(txnTotal)));
        holder.itemCountText.setText(context.getString(R.string.item_count_txt, itemCount, numberFormat.format(itemsTotal)));

        // Delivery flags 1 and 2 select the sync icon in the purchase and cancelled branches
        // below.
        boolean delivered = "1".equals(txnDelivered) || "2".equals(txnDelivered);
        // Partial-payment check: with a total of 1000 and 400 received, the row shows a pending
        // balance and a paid line with 400.00; with 1000 received it shows fully paid; with 0
        // received, or anything above the total, it falls to the generic payment-received text.
        if ("1".equals(txnStatus) || "2".equals(txnStatus))
        {
            holder.statusText.setText(context.getString(R.string.paid_in_cash_txt, AppUtils.formatRelativeDate(txnDueDate)));
            TextView partialAmountTextView = null;
            if (receivedAmount > 0 && receivedAmount < txnTotal)
            {
                holder.statusDescText.setText(context.getString(R.string.balance_pending_txt));
                holder.statusDescText.setTextColor(context.getResources().getColor(R.color.status_pending_text_focused));
                holder.statusColorBar.setBackground(context.getResources().getDrawable(R.color.status_pending_text_focused));
                partialAmountTextView = holder.partialAmountText;
                partialAmountTextView.setText(context.getString(R.string.total_amount_txt,
                        context.getString(R.string.paid_amount_txt), currencySymbol, numberFormat.format(receivedAmount)));
                partialAmountTextView.setVisibility(View.VISIBLE);
            }
            else if (receivedAmount == txnTotal)
            {
                holder.statusDescText.setText(context.getString(R.string.fully_paid_txt));
                holder.statusDescText.setTextColor(context.getResources().getColor(R.color.status_paid_text_focused));
                holder.statusColorBar.setBackground(context.getResources().getDrawable(R.color.status_paid_text_focused));
                holder.partialAmountText.setVisibility(View.GONE);
            }
            else
            {
                holder.statusDescText.setText(context.getString(R.string.payment_received_txt));
                holder.statusDescText.setTextColor(context.getResources().getColor(R.color.status_unknown_text));
                holder.statusColorBar.setBackground(context.getResources().getDrawable(R.color.status_unknown_text));
                holder.partialAmountText.setVisibility(View.GONE);
            }
            holder.statusDescText.setVisibility(View.VISIBLE);
        }
        else if ("3".equals(txnStatus) || "201".equals(txnStatus))
        {
            holder.statusText.setText(context.getString(R.string.paid_in_credit_txt, AppUtils.formatRelativeDate(paidDate)));
            holder.statusDescText.setText(context.getString(R.string.fully_paid_txt));
            holder.statusDescText.setVisibility(View.VISIBLE);
            holder.statusDescText.setTextColor(context.getResources().getColor(R.color.status_paid_text_focused));
            holder.statusColorBar.setBackground(context.getResources().getDrawable(R.color.status_paid_text_focused));
            holder.partialAmountText.setVisibility(View.GONE);
        }
        else if ("101".equals(txnStatus))
        {
            holder.statusText.setText(context.getString(R.string.unpaid_from_cash_txt, AppUtils.formatRelativeDate(txnDueDate)));
            holder.statusDescText.setText(context.getString(R.string.payment_pending_txt));
            holder.statusDescText.setVisibility(View.VISIBLE);
            holder.statusDescText.setTextColor(context.getResources().getColor(R.color.status_due_text));
            holder.statusColorBar.setBackground(context.getResources().getDrawable(R.color.status_due_text));
            holder.partialAmountText.setVisibility(View.GONE);
        }
        else if ("102".equals(txnStatus))
        {
            holder.statusText.setText(context.getString(R.string.unpaid_from_cash_txt, AppUtils.formatRelativeDate(txnDueDate)));
            holder.statusDescText.setText(context.getString(R.string.advance_payment_txt));
            holder.statusDescText.setVisibility(View.VISIBLE);
            holder.statusDescText.setTextColor(context.getResources().getColor(R.color.status_due_text));
            holder.statusColorBar.setBackground(context.getResources().getDrawable(R.color.status_due_text));
            holder.partialAmountText.setVisibility(View.GONE);
        }
        else if ("103".equals(txnStatus))
        {
            holder.statusText.setText(context.getString(R.string.unpaid_from_cash_txt, AppUtils.formatRelativeDate(txnDueDate)));
            holder.statusDescText.setText(context.getString(R.string.payment_was_due_txt));
            holder.statusDescText.setVisibility(View.VISIBLE);
            holder.statusDescText.setTextColor(context.getResources().getColor(R.color.status_due_text));
            holder.statusColorBar.setBackground(context.getResources().getDrawable(R.color.status_due_text));
            holder.partialAmountText.setVisibility(View.GONE);
        }
        else if ("301".equals(txnStatus))
        {
            // Expense rows hide the details block and show a single summary text. Tapping it opens
            // ViewExpenseActivity, or reports the row to the fragment when some row is already
            // selected.
            holder.detailsLayout.setVisibility(View.GONE);
            holder.expenseText.setVisibility(View.VISIBLE);
            holder.expenseText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (selectedItems.size() > 0)
                        fragment.onItemSelected(holder.getAdapterPosition());
                    else
                    {
                        // Read at click time from the bill captured by this listener.
                        String _id = bill.getRecordId();
                        if (_id != null && !_id.isEmpty())
                        {
                            Intent intent = new Intent(context, ViewExpenseActivity.class);
                            // REORDER_TO_FRONT brings an existing ViewExpenseActivity instance
                            // forward instead of stacking another copy.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("_id", _id);
                            context.startActivity(intent);
                        }
                    }
                }
            });
            holder.expenseText.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    fragment.onItemSelected(holder.getAdapterPosition());
                    return true;
                }
            });
            // In expense rows the button area only takes part in selection; outside selection mode
            // a tap on it does nothing.
            holder.buttonLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (selectedItems.size() > 0)
                        fragment.onItemSelected(holder.getAdapterPosition());
                }
            });
        }

        if (isPaid)
        {
            holder.txnIdText.setText(context.getString(R.string.total_bill_amt_txt, txnId));
        }
        else if (isPending)
        {
            holder.txnIdText.setText(context.getString(R.string.total_outstanding_amt_txt, txnId));
            // Overdue only when the due date falls before today; this replaces the description
            // chosen by status above.
            if (isPastDate(txnDueDate))
                holder.statusDescText.setText(context.getString(R.string.overdue_payment_txt));
        }
        else if (isCancelled)
        {
            // Cancelled bills get the bill placeholder icon, a hidden share button, the cancelled
            // border and a delivery icon. A tap opens ViewExpenseActivity with the record id
            // unless selection mode is active.
            holder.txnIdText.setText(context.getString(R.string.total_cancelled_amt_txt, txnId));
            holder.txnTypeText.setText(context.getString(R.string.cancelled_bill_txt));
            holder.shareButton.setVisibility(View.GONE);
            holder.typeIcon.setImageResource(R.drawable.ic_bill_place_holder);
            holder.buttonLayout.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.border_bottom_cancelled_bill, null));
            holder.icon.setVisibility(View.VISIBLE);
            if (delivered)
                holder.icon.setImageResource(R.drawable.ic_device_sync);
            else if ("3".equals(txnDelivered))
                holder.icon.setImageResource(R.drawable.ic_device_sync_failed);
            holder.contentLayout.setGravity(Gravity.START);
            holder.buttonLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (selectedItems.size() > 0)
                        fragment.onItemSelected(holder.getAdapterPosition());
                    else
                    {
                        String _id = bill.getRecordId();
                        if (_id != null && !_id.isEmpty())
                        {
                            Intent intent = new Intent(context, ViewExpenseActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("_id", _id);
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }

        // Type "0" rows are aligned to the end and may share a text summary. Type "1" rows below
        // are aligned to the start, never show the share button and always show the delivery icon.
        if ("0".equals(txnType))
        {
            holder.typeIcon.setImageResource(R.drawable.ic_sales_place_holder);
            if (isPaid)
            {
                holder.txnTypeText.setText(context.getString(R.string.paid_bill_txt));
                holder.buttonLayout.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.border_bottom_paid_sale, null));
            }
            else if (isPending)
            {
                holder.txnTypeText.setText(context.getString(R.string.pending_bill_txt));
                holder.buttonLayout.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.border_bottom_paid_sale, null));
            }
            else if (isExpense)
            {
                holder.expenseText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_sales_place_holder), null, null, null);
                holder.txnTypeText.setText(context.getString(R.string.expense_bill_txt));
                holder.buttonLayout.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.border_bottom_paid_sale_dark, null));
                holder.shareButton.setVisibility(View.GONE);
                holder.expenseText.setText(Html.fromHtml(context.getString(R.string.txn_exp_01_html_txt,
                        currencySymbol,
                        numberFormat.format(txnTotal),
                        AppUtils.formatDateWithPattern(paidDate, "dd-MMM-yyyy"),
                        txnId)));
            }

            // When the printops string resource equals "btprinter", sale rows show neither the
            // delivery icon nor the share button.
            if ("btprinter".equals(context.getString(R.string.printops)))
            {
                holder.icon.setVisibility(View.GONE);
                holder.shareButton.setVisibility(View.GONE);
            }
            else
            {
                // Each of the four delivery flags picks its own icon; any other flag leaves the
                // icon the view last held.
                if ("0".equals(txnDelivered))
                    holder.icon.setImageResource(R.drawable.ic_device_updating);
                else if ("1".equals(txnDelivered))
                    holder.icon.setImageResource(R.drawable.ic_device_upload);
                else if ("2".equals(txnDelivered))
                    holder.icon.setImageResource(R.drawable.ic_device);
                else if ("3".equals(txnDelivered))
                    holder.icon.setImageResource(R.drawable.ic_device_read);
                // Cancelled rows already hid the share button; this keeps it hidden for them and
                // for expenses.
                holder.shareButton.setVisibility((isExpense || isCancelled) ? View.GONE : View.VISIBLE);
            }
            holder.contentLayout.setGravity(Gravity.END);

            // Captured as final for the listener; an empty name is passed when no profile parsed.
            final String firmName = (businessProfile != null) ? businessProfile.getFirmName() : "";
            holder.shareButton.setOnClickListener(new View.OnClickListener() // onclick button action
            {
                @Override
                public void onClick(View v)
                {
                    // Logs a share event before opening the chooser.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("activity_name", this.getClass().getSimpleName());
                    Analytics.getInstance(context).logEvent("share", params);

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // Without a token, or for bills not owned, the chooser opens with no text
                    // attached.
                    if (bill.getBillToken() != null && bill.isOwned())
                    {
                        String message = buildShareMessage(bill, firmName);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    context.startActivity(Intent.createChooser(sendIntent, "Share using"));
                }
            });
        }
        else if ("1".equals(txnType))
        {
            holder.shareButton.setVisibility(View.GONE);
            holder.typeIcon.setImageResource(R.drawable.ic_bill_place_holder);
            if (isPaid)
            {
                holder.txnTypeText.setText(context.getString(R.string.paid_txn_bill));
                holder.buttonLayout.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.border_bottom_paid_bill, null));
            }
            else if (isPending)
            {
                holder.txnTypeText.setText(context.getString(R.string.pending_purchase_txt));
                holder.buttonLayout.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.border_bottom_paid_bill, null));
            }
            else if (isExpense)
            {
                holder.txnTypeText.setText(context.getString(R.string.expense_purchase_txt));
                holder.buttonLayout.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.border_bottom_paid_bill_dark, null));
                holder.expenseText.setText(Html.fromHtml(context.getString(R.string.txn_exp_02_html_txt,
                        currencySymbol,
                        numberFormat.format(txnTotal),
                        AppUtils.formatDateWithPattern(paidDate, "dd-MMM-yyyy"),
                        txnId)
                ));
                holder.expenseText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_bill_place_holder), null, null, null);
            }
            // Purchase rows show the delivery icon: sync for flags 1 and 2, sync-failed for 3,
            // otherwise the icon the view last held.
            holder.icon.setVisibility(View.VISIBLE);
            if (delivered)
                holder.icon.setImageResource(R.drawable.ic_device_sync);
            else if ("3".equals(txnDelivered))
                holder.icon.setImageResource(R.drawable.ic_device_sync_failed);
            holder.contentLayout.setGravity(Gravity.START);
        }

        // Paid or pending bills open in ViewBillActivity only when the profile and format both
        // parsed, the profile has an address line or firm name, and the format has a type.
        // Otherwise the eye-disabled icon is shown. If the profile or format is missing, a tap
        // offers to delete the invoice, with error code 0 when the profile is missing and 1 when
        // only the format is.
        if (isPaid || isPending)
        {
            if (businessProfile != null && invoiceFormatSettings != null)
            {
                if (businessProfile.getAddress1() != null || businessProfile.getFirmName() != null)
                {
                    if (invoiceFormatSettings.getFormatType() != null)
                    {
                        holder.buttonLayout.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Selection mode takes priority over opening the bill.
                                if (selectedItems.size() > 0)
                                    fragment.onItemSelected(holder.getAdapterPosition());
                                else
                                {
                                    String _id = bill.getRecordId();
                                    if (_id != null && !_id.isEmpty())
                                    {
                                        Intent intent = new Intent(context, ViewBillActivity.class);
                                        intent.putExtra("_id", _id);
                                        context.startActivity(intent);
                                    }
                                }
                            }
                        });
                    }
                    else
                        holder.icon.setImageResource(R.drawable.ic_eye_disabled);
                }
                else
                    holder.icon.setImageResource(R.drawable.ic_eye_disabled);
            }
            else
            {
                // The dialog message shown on tap depends on which part is missing; see
                // showDeleteConfirmDialog.
                holder.icon.setImageResource(R.drawable.ic_eye_disabled);
                if (businessProfile == null)
                {
                    holder.buttonLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showDeleteConfirmDialog(context, 0, _id);
                        }
                    });
                }
                else
                {
                    holder.buttonLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showDeleteConfirmDialog(context, 1, _id);
                        }
                    });
                }
            }
        }

        // Set for every bill row, although the button is hidden unless the bill is owned and has a
        // token and short URL.
        holder.shareLinkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Copies the link to the clipboard and confirms with a toast, then opens a share
                // chooser with the same link, and logs the event last.
                if (shortUrl != null)
                {
                    ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("shorturl", shortUrl);
                    clipboardManager.setPrimaryClip(clipData);
                    Toast.makeText(context, context.getString(R.string.copied_link_to_clipboard), Toast.LENGTH_SHORT).show();

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share link to any app");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shortUrl);
                    context.startActivity(Intent.createChooser(sendIntent, "Share link to any app"));

                    Analytics.getInstance(context).logEvent("get_share_link", null);
                }
                else
                {
                    Toast.makeText(context, context.getString(R.string.no_payment_details_available), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Note rows show only the text of the first JSON object in the message content. Listeners are
     * cleared first so handlers from a bill previously bound to this holder cannot fire on the
     * note. When the content is an empty array nothing else changes; when it is not a JSON array
     * or the first entry lacks "text", the exception is swallowed.
     */
    private void bindNote(Message2 note, BillViewHolder holder)
    {
        holder.rootView.setOnClickListener(null);
        holder.rootView.setOnLongClickListener(null);
        holder.buttonLayout.setOnClickListener(null);
        holder.buttonLayout.setOnLongClickListener(null);
        try
        {
            JSONArray lines = new JSONArray(note.getContent());
            if (lines.length() > 0)
            {
                holder.noteText.setText(lines.getJSONObject(0).getString("text"));
                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.buttonLayout.setVisibility(View.VISIBLE);
                holder.detailsLayout.setVisibility(View.GONE);
                holder.expenseText.setVisibility(View.GONE);
                // Notes are centred, unlike sale rows (end) and purchase rows (start).
                holder.contentLayout.setGravity(Gravity.CENTER);
                holder.noteText.setVisibility(View.VISIBLE);
                holder.buttonLayout.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.border_bottom_note, null));
            }
        }
        catch (Exception e)
        {
            if (AppUtils.debugMode)
                e.printStackTrace();
        }
    }

    /**
     * Confirmation dialog for deleting a bill whose invoice cannot be shown. errCode 1 selects the
     * message for an existing profile, and any other value selects the one asking to add a
     * profile. Confirming calls deleteBillAndSync with the record id; Cancel only closes the
     * dialog.
     */
    private void showDeleteConfirmDialog(final Context context, int errCode, final String _id)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String dialogMessage = context.getString((errCode == 1) ? R.string.err_bus_profile_msg : R.string.err_add_bus_profile_msg);
        String dialogTitle = context.getString(R.string.err_bus_profile_head_msg);

        builder.setMessage(dialogMessage);
        builder.setTitle(dialogTitle);
        builder.setPositiveButton("Delete Invoice", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                deleteBillAndSync(context, _id);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Colours the row by whether its position is selected, and clears the focused position once
     * that row has been redrawn, whether or not it ended up selected.
     */
    private void highlightSelection(BillViewHolder holder, int position)
    {
        if (selectedItems.get(position, false))
        {
            holder.rootView.setBackgroundColor(ContextCompat.getColor(context, R.color.selected_item_highlight));
            if (selectedPosition == position)
                clearFocusedPosition();
        }
        else
        {
            holder.rootView.setBackgroundColor(ContextCompat.getColor(context, R.color.selected_item_highlight_transparent));
            if (selectedPosition == position)
                clearFocusedPosition();
        }
    }

    /**
     * Wraps the bill and inserts it at the slot chosen by compareByDate; SortedList may instead
     * replace an existing entry, as described at areItemsTheSame. The lock guards the insert
     * against concurrent adds.
     */
    public int addBill(Bill bill)
    {
        synchronized (items)
        {
            items.add(new ContentRef(bill));
        }
        return items.size() - 1;
    }

    /**
     * Same as addBill for a note, which is matched to existing entries by token.
     */
    public int addNote(Message2 note)
    {
        synchronized (items)
        {
            items.add(new ContentRef(note));
        }
        return items.size() - 1;
    }

    /**
     * Drops every selection and rebinds all rows so their highlights clear.
     */
    public void clearSelection()
    {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Walks from the end so a removal does not shift indices still to be visited; every bill with
     * this record id is removed, and notes are skipped.
     */
    public void removeBillById(String _id)
    {
        for (int i = items.size() - 1; i >= 0; i--)
        {
            if (((ContentRef) items.get(i)).getKind() == 0)
            {
                if (_id.equals(((ContentRef) items.get(i)).getBill().getRecordId()))
                {
                    synchronized (items)
                    {
                        items.removeItemAt(i);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the shown list from the given source. An empty query restores the whole source.
     * Otherwise only bill entries that have a token are kept, and only when that token or the
     * details text contains the lowercased query, so notes and token-less bills are dropped. For
     * example, the query "RICE" matches a bill whose details contain "rice".
     */
    public void filterItems(ArrayList filteredList, String filterText)
    {
        filterText = filterText.toLowerCase();
        List<ContentRef> searchList = new ArrayList<>();
        if (!filterText.isEmpty())
        {
            for (Object item : filteredList)
            {
                Bill bill = ((ContentRef) item).getBill();
                if (bill != null)
                {
                    String txnId, productName, jsonDocument;
                    if (bill.getBillToken() != null)
                    {
                        txnId = bill.getBillToken().toLowerCase();
                        jsonDocument = bill.getDetails().toLowerCase();
                        productName = bill.getDetails().toLowerCase();
                        if (txnId.contains(filterText) || jsonDocument.contains(filterText) || productName.equals(filterText))
                        {
                            searchList.add((ContentRef) item);
                        }
                    }
                }
            }
        }
        else
            searchList.addAll(filteredList);

        // Replaces the SortedList contents, which re-sorts the kept entries by date.
        replaceItems(searchList);
    }

    public int getSelectedCount()
    {
        return selectedItems.size();
    }

    /**
     * SparseBooleanArray keeps its keys in ascending order, so the returned positions are
     * ascending; deleteSelectedBills relies on this to remove from the highest position down.
     */
    public List getSelectedPositions()
    {
        List items = new ArrayList(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++)
        {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    /**
     * Binds the entry at this position. For bills it sets the activated state from the selection,
     * binds the content, wires long-press and selection-mode taps to the fragment, then applies
     * the highlight. Note entries go to bindNote with no selection handling. A position at or past
     * the end is ignored.
     */
    public void bindItem(BillViewHolder holder, final int position)
    {
        if (position >= items.size())
            return;
        if (((ContentRef) items.get(position)).getKind() == 0)
        {
            Bill bill = ((ContentRef) items.get(position)).getBill();
            if (bill != null)
            {
                holder.rootView.setActivated(selectedItems.get(position, false));
                bindBill(bill, holder);
            }
            // Long-press reports this row's position to the fragment's onItemSelected, whether or
            // not any row is already selected.
            holder.rootView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    fragment.onItemSelected(position);
                    return true;
                }
            });

            holder.rootView.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(android.view.View v)
                {
                    if (selectedItems.size() > 0)
                    {
                        fragment.onItemSelected(position);
                    }
                }
            });

            // buttonLayout receives its own click listener from bindBill, so long-press is wired
            // here too in order to reach the same selection path.
            holder.buttonLayout.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    fragment.onItemSelected(position);
                    return true;
                }
            });

            // Runs after bindBill so the selection colour is applied last.
            highlightSelection(holder, position);
        }
        else if (1 == ((ContentRef) items.get(position)).getKind())
        {
            Message2 note = ((ContentRef) items.get(position)).getMessage();
            if (note != null)
                bindNote(note, holder);
        }
    }

    /**
     * Every holder uses the same layout regardless of viewType. The context and formatter settings
     * are assigned here on each creation, which is where two-decimal formatting first takes
     * effect.
     */
    @Override
    public BillViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.convo_list_item, parent, false);
        context = parent.getContext();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        return new BillViewHolder(view);
    }

    /**
     * Removes every selected entry in one batch, from the highest position to the lowest so lower
     * indices stay valid; selected positions 2 and 5 remove 5 first, then 2. For each removed
     * bill, a delete sync task is queued and, when that succeeds, the linked message is deleted
     * from MessageStore. Selected notes are only removed from the list. This method does not start
     * the upload service, unlike deleteBillAndSync.
     */
    public void deleteSelectedBills()
    {
        List selectedItemPositions = getSelectedPositions();

        BillRepository billRepository = BillRepository.getInstance(context);
        // Batching holds back SortedList notifications until endBatchedUpdates, so the
        // RecyclerView receives combined change events.
        items.beginBatchedUpdates();

        for (int i = selectedItemPositions.size() - 1; i >= 0; i--)
        {
            ContentRef item = ((ContentRef) items.removeItemAt(((Integer) selectedItemPositions.get(i)).intValue()));
            if (item.getKind() == 0)
            {
                Bill bill = item.getBill();
                boolean deleted = billRepository.addSyncTask(bill.getRecordId(), context.getString(R.string.sync_action_delete));
                if (deleted)
                {
                    String messageId = bill.getBillToken();
                    if (messageId != null && !messageId.equals(""))
                    {
                        MessageStore messageStore = MessageStore.getInstance(context);
                        Message2 message = messageStore.getMessageByBillId(messageId);
                        if (message != null && !message.getToken().isEmpty())
                            messageStore.deleteMessage(message.getToken());
                    }
                }
                clearFocusedPosition();
            }
        }
        items.endBatchedUpdates();
    }

    /**
     * Removes the highest-positioned note whose token equals the id and returns its index, or
     * returns -1 when no note matches. Only one note is removed, even if several share the token.
     */
    public int removeNoteById(String _id)
    {
        for (int i = items.size() - 1; i >= 0; i--)
        {
            if (((ContentRef) items.get(i)).getKind() == 1)
            {
                String id = ((ContentRef) items.get(i)).getMessage().getToken();
                synchronized (items)
                {
                    if (id.equals(_id))
                    {
                        items.removeItemAt(i);
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Clearing and adding inside one batch yields a single set of notifications. The finally block
     * ends the batch even if addAll throws, so the SortedList is not left in batch mode.
     */
    public void replaceItems(List itemList)
    {
        synchronized (items)
        {
            items.beginBatchedUpdates();
            try
            {
                items.clear();
                items.addAll(itemList);
            }
            finally
            {
                items.endBatchedUpdates();
            }
        }
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    /**
     * Marks each position from 0 to the current count minus one, then rebinds every row.
     */
    public void selectAll()
    {
        for (int i = 0; i < getItemCount(); i++)
        {
            selectedItems.put(i, true);
        }
        notifyDataSetChanged();
    }

    /**
     * Flips one position and remembers it as focused; the rebind triggered by notifyItemChanged
     * runs highlightSelection, which clears the focus again.
     */
    public void toggleSelection(int pos)
    {
        selectedPosition = pos;
        if (selectedItems.get(pos, false))
            selectedItems.delete(pos);
        else
            selectedItems.put(pos, true);
        notifyItemChanged(pos);
    }

    /**
     * Replaces every bill entry with a matching record id with a fresh ContentRef. SortedList then
     * moves the entry if its date changed, or reports a change if areContentsTheSame finds the
     * contents differ.
     */
    public void updateBill(Bill bill)
    {
        for (int i = items.size() - 1; i >= 0; i--)
        {
            if (((ContentRef) items.get(i)).getKind() == 0)
            {
                if (bill.getRecordId().equals(((ContentRef) items.get(i)).getBill().getRecordId()))
                {
                    synchronized (items)
                    {
                        items.updateItemAt(i, new ContentRef(bill));
                    }
                }
            }
        }
    }

    /**
     * Edits the matching bill objects in place and redraws only their rows; the SortedList is not
     * told, so entry order stays as it was.
     */
    public void updateBillDetails(String _id, String txnStatus, String custName, String txnId, String txnPaidDate)
    {
        for (int i = items.size() - 1; i >= 0; i--)
        {
            if (((ContentRef) items.get(i)).getKind() == 0)
            {
                if (_id.equals(((ContentRef) items.get(i)).getBill().getRecordId()))
                {
                    ((ContentRef) items.get(i)).getBill().setStatus(txnStatus);
                    ((ContentRef) items.get(i)).getBill().setPaidDate(custName);
                    ((ContentRef) items.get(i)).getBill().setDueDate(txnPaidDate);
                    ((ContentRef) items.get(i)).getBill().setPayments(txnId);
                    // Only this row is rebound; neither areContentsTheSame nor compare is
                    // consulted.
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Stores the given string as the delivery flag of each matching bill, which bindBill reads to
     * pick the sync icon, and redraws those rows.
     */
    public void updateBillNote(String _id, String billNotes)
    {
        for (int i = items.size() - 1; i >= 0; i--)
        {
            if (((ContentRef) items.get(i)).getKind() == 0)
            {
                if (_id.equals(((ContentRef) items.get(i)).getBill().getRecordId()))
                {
                    ((ContentRef) items.get(i)).getBill().setDeliveryFlag(billNotes);
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Every row is created as a BillViewHolder by onCreateViewHolder, so this cast holds for each
     * bind.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        bindItem((BillViewHolder) holder, position);
    }

    /**
     * Holds the view lookups for one row so binding does not search the view tree each time; the
     * same holder type serves both bills and notes.
     */
    public static class BillViewHolder extends RecyclerView.ViewHolder
    {
        final View rootView;
        final ImageView icon;
        final TextView noteText;
        final TextView txnIdText;
        final TextView txnTypeText;
        final TextView amountText;
        final TextView partyText;
        final TextView statusText;
        final TextView expenseText;
        final TextView billNumberText;
        final TextView itemCountText;
        final RelativeLayout detailsLayout;
        final LinearLayout contentLayout;
        final LinearLayout buttonLayout;
        final LinearLayout footerLayout;
        final ImageView typeIcon;
        final ImageView shareButton;
        final TextView statusDescText;
        final ImageView shareLinkButton;
        final View statusColorBar;
        final TextView partialAmountText;

        /**
         * Each field is looked up once by id in the inflated row layout.
         */
        public BillViewHolder(View view)
        {
            super(view);
            rootView = view;

            buttonLayout = (LinearLayout) view.findViewById(R.id.button_layout);
            contentLayout = (LinearLayout) view.findViewById(R.id.content_layout);
            detailsLayout = (RelativeLayout) view.findViewById(R.id.details_layout);
            footerLayout = (LinearLayout) view.findViewById(R.id.footer_layout);

            typeIcon = (ImageView) view.findViewById(R.id.type_icon);
            icon = (ImageView) view.findViewById(R.id.icon);

            noteText = (TextView) view.findViewById(R.id.note_text);
            txnIdText = (TextView) view.findViewById(R.id.convo_txn_id_text);
            txnTypeText = (TextView) view.findViewById(R.id.convo_txn_type_text);
            partyText = (TextView) view.findViewById(R.id.party_text);
            statusText = (TextView) view.findViewById(R.id.status_text);
            amountText = (TextView) view.findViewById(R.id.amount_text);
            expenseText = (TextView) view.findViewById(R.id.expense_text);
            billNumberText = (TextView) view.findViewById(R.id.bill_number_text);
            itemCountText = (TextView) view.findViewById(R.id.item_count_text);

            shareButton = (ImageView) view.findViewById(R.id.share_bill);
            statusDescText = (TextView) view.findViewById(R.id.status_description_text);
            shareLinkButton = (ImageView) view.findViewById(R.id.share_link_btn);

            statusColorBar = view.findViewById(R.id.status_color_bar);
            partialAmountText = (TextView) view.findViewById(R.id.partially_paid_amount_text);

        }

        @Override
        public String toString()
        {
            return super.toString();
        }

    }

}
