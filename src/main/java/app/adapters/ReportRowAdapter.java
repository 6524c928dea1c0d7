/*
 * Binds a list of Invoice2 records to report rows, one per invoice, showing its number, issue and
 * due dates, status, currency, title and subject. The adapter keeps the caller's list itself, so
 * changes the caller makes show once the view is refreshed.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorverex.billsapp.R;

import java.util.ArrayList;

import app.model.Invoice2;

public class ReportRowAdapter extends BaseAdapter {
    /**
     * Each entry must be an Invoice2, because getView casts without checking.
     */
    private ArrayList items;
    private Context context;

    public ReportRowAdapter(Context context, ArrayList items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A recycled row is reused as it is. Every field is set again below, so no values from the
        // previous invoice remain.
        if(row==null){
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.row_report_layout, parent, false);
        }
        TextView numberTV = (TextView) row.findViewById(R.id.numberTV);
        TextView issueDateTV = (TextView) row.findViewById(R.id.issueDateTV);
        TextView dueDateTV = (TextView) row.findViewById(R.id.dueDateTV);
        TextView statusTV = (TextView) row.findViewById(R.id.statusTV);
        TextView currencyTV = (TextView) row.findViewById(R.id.currencyTV);
        TextView currencySymbolTV = (TextView) row.findViewById(R.id.currencySymbolTV);
        TextView nameTV = (TextView) row.findViewById(R.id.titleTV);
        TextView detailsTV = (TextView) row.findViewById(R.id.detailsTV);
        ProgressBar syncProgress = (ProgressBar) row.findViewById(R.id.syncProgress);

        Invoice2 invoice = (Invoice2)items.get(position);
        // The progress bar shows for enabled invoices. INVISIBLE keeps its space in the layout,
        // unlike GONE.
        syncProgress.setVisibility(invoice.isEnabled() ? View.VISIBLE : View.INVISIBLE);
        String invoiceNumber = invoice.getInvoiceNumber();
        String issueDate = invoice.getIssueDate();
        String dueDate = invoice.getDueDate();
        String status = invoice.getStatus();
        String currency = invoice.getCurrency();
        String symbol = invoice.getCurrencySymbol();
        String title = invoice.getTitle();
        String details = invoice.getSubject();
        int docType = invoice.getType();
        numberTV.setText(invoiceNumber);
        issueDateTV.setText(issueDate);
        dueDateTV.setText(dueDate);
        statusTV.setText(status);
        currencyTV.setText(currency);
        currencySymbolTV.setText(symbol);
        nameTV.setText(title);
        detailsTV.setText(details);
        return row;
    }
}
