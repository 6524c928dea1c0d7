/*
 * Binds Payment2 entries to status rows that show a label, an amount text, a reference note, an
 * optional icon and a progress bar for active entries. The sequence value is used as a drawable
 * resource id and the priority value as a text colour, and -1 in either means none. Each new row
 * keeps its text views' original colours in view tags, so a recycled row can get them back.
 */
package app.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorverex.billsapp.R;

import java.util.ArrayList;

import app.model.Payment2;

public class StatusRowAdapter extends BaseAdapter {
    private ArrayList items;
    private Context context;

    public StatusRowAdapter(Context context, ArrayList items) {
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
        if(row==null){
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.row_status_layout, parent, false);
            // Each text view's original ColorStateList is stored as a tag keyed by that view's own
            // id. This happens only when the row is inflated, so the tag holds the layout's colour
            // and not one set later.
            TextView newValueTV = (TextView) row.findViewById(R.id.valueTV);
            newValueTV.setTag(R.id.valueTV, newValueTV.getTextColors());
            TextView newDetailsTV = (TextView) row.findViewById(R.id.noteTV);
            newDetailsTV.setTag(R.id.noteTV, newDetailsTV.getTextColors());
        }
        ImageView imageView = (ImageView) row.findViewById(R.id.imageView);
        TextView labelTV = (TextView) row.findViewById(R.id.labelTV);
        TextView valueTV = (TextView) row.findViewById(R.id.valueTV);
        TextView detailsTV = (TextView) row.findViewById(R.id.noteTV);
        ProgressBar syncProgress = (ProgressBar) row.findViewById(R.id.syncProgress);
        Payment2 payment = (Payment2)items.get(position);
        if(payment.isActive())
            syncProgress.setVisibility(View.VISIBLE);
        else
            syncProgress.setVisibility(View.INVISIBLE);
        String label = payment.getLabel();
        String details = payment.getReference();
        String value = payment.getAmountText();
        int resId = payment.getSequence();
        int color = payment.getPriority();
        labelTV.setText(label);
        valueTV.setText(value);
        detailsTV.setText(details);
        // -1 hides the icon. Any other value is passed to ContextCompat.getDrawable as a resource
        // id.
        if (resId!=-1) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, payment.getSequence()));
            imageView.setVisibility(View.VISIBLE);
        } else
            imageView.setVisibility(View.GONE);

        // As an ARGB int, -1 is opaque white, so a white priority takes the default-colour branch.
        // Both views are reset in the else branch, so a recycled row does not keep a colour set
        // for an earlier entry.
        if (color!=-1) {
            valueTV.setTextColor(color);
            detailsTV.setTextColor(color);
        } else {
            valueTV.setTextColor((ColorStateList) valueTV.getTag(R.id.valueTV));
            detailsTV.setTextColor((ColorStateList) detailsTV.getTag(R.id.noteTV));
        }
        return row;
    }
}
