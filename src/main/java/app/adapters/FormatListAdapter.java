/*
 * Shows the available print formats in a RecyclerView, one row per format with its number, an
 * asset thumbnail and a radio button. The selected format is whichever token is stored under the
 * print-format preference; tapping a radio button stores that token and redraws every row. The
 * apply button sets the format's sync state and queues a sync job through SyncDataService. The
 * edit button appears only on the selected row and opens CreateFormatActivity for that token.
 * onCreateViewHolder loads the thumbnail asset names and the FormatInfo store that bindFormat
 * later relies on.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.InvoiceTemplate2;
import app.storage.FormatInfo;
import app.storage.PreferenceStore;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.CreateFormatActivity;
import com.lorverex.billsapp.services.SyncDataService;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import app.util.AppUtils;
import analytics.Analytics;

public class FormatListAdapter extends RecyclerView.Adapter {

    /**
     * A private copy of the caller's list, so later changes to that list do not reach the adapter.
     * Each entry is cast to InvoiceTemplate2 when bound.
     */
    private ArrayList formats;
    private FormatInfo dataStore;
    private PreferenceStore prefs;
    private FormatListener listener;
    /**
     * Names in the "formatthumbnails" assets folder. They are listed again each time a holder is
     * created, and the field is left unassigned if listing throws.
     */
    private String[] thumbnailNames;

    /**
     * Called when a row's apply button is pressed, before the sync job is queued.
     */
    public interface FormatListener {
        void onFormatSynced();
    }

    public FormatListAdapter(ArrayList formats, FormatListener listener) {
        this.formats = new ArrayList<>();
        this.formats.addAll(formats);
        this.listener = listener;
    }

    public class FormatViewHolder extends RecyclerView.ViewHolder {
        final View root;
        final TextView indexText;
        final FrameLayout editButton;
        final RadioButton selectRadio;
        final ImageView thumbnail;
        final ImageButton applyButton;
        boolean changedFlag = false;

        public FormatViewHolder(View view) {
            super(view);
            root = view;
            indexText = (TextView) view.findViewById(R.id.indexText);
            editButton = (FrameLayout) view.findViewById(R.id.editButton);
            selectRadio = (RadioButton) view.findViewById(R.id.selectRadio);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            applyButton = (ImageButton) view.findViewById(R.id.applyButton);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    @Override
    public FormatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Also sets dataStore and thumbnailNames, which bindFormat reads. RecyclerView creates a
        // holder before binding it, so both are set by the time a row binds.
        Context context = parent.getContext();
        View row = LayoutInflater.from(context).inflate(R.layout.row_format_layout, parent, false);
        dataStore = FormatInfo.getInstance(context);
        try {
            thumbnailNames = context.getAssets().list("formatthumbnails");
        } catch (Exception e) {
            if (AppUtils.debugMode)    e.printStackTrace();
        }
        return new FormatViewHolder(row);
    }

    public void bindFormat(FormatViewHolder holder, int position) {
        String formatType = ((InvoiceTemplate2) formats.get(position)).getFormatType();
        final String formatToken = ((InvoiceTemplate2) formats.get(position)).getFormatToken();
        final Context context = holder.root.getContext();
        prefs = PreferenceStore.getInstance(context);
        // Rows are numbered from one: position 0 passes 1 to the format_x string.
        holder.indexText.setText(context.getString(R.string.format_x, position + 1));
        // Every asset whose file name contains the lowercased format type is loaded. When several
        // match, the last one listed is the one shown.
        for (String formatThumbnail : thumbnailNames) {
            // Only the format type is lowercased, so an asset name must contain the type in
            // lowercase to match.
            if (formatThumbnail.contains(formatType.toLowerCase())) {
                // try-with-resources closes each asset stream after decoding. A decode failure is
                // caught and printed only in debug mode.
                try (InputStream in = context.getAssets().open("formatthumbnails" + File.separator + formatThumbnail)) {
                    Drawable d = Drawable.createFromStream(in, null);
                    holder.thumbnail.setImageDrawable(d);
                } catch (Exception e) {
                    if (AppUtils.debugMode)    e.printStackTrace();
                }
            }
        }

        // Only the stored format token selects a row. Selected rows hide apply and show edit,
        // unselected rows do the reverse.
        if (prefs.getString(context.getString(R.string.pref_print_format), "").equals(formatToken)) {
            holder.selectRadio.setChecked(true);
            holder.applyButton.setVisibility(View.GONE);
        } else {
            holder.selectRadio.setChecked(false);
            holder.applyButton.setVisibility(View.VISIBLE);
        }
        if (holder.selectRadio.isChecked()) {
            holder.editButton.setVisibility(View.VISIBLE);
        } else {
            holder.editButton.setVisibility(View.GONE);
        }

        // Selecting stores the token and rebinds every row, so only one radio button stays checked.
        holder.selectRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.putString(context.getString(R.string.pref_print_format), formatToken);
                holder.changedFlag = true;
                Analytics.getInstance(context).logEvent("change_format", null);
                FormatListAdapter.this.notifyDataSetChanged();
            }
        });

        holder.applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores sync state 2 for this token, then calls the listener, then queues the
                // SYNC_FORMAT action on SyncDataService.
                dataStore.setSyncState(formatToken, 2);
                if (FormatListAdapter.this.listener != null) {
                    FormatListAdapter.this.listener.onFormatSynced();
                }
                Intent messageIntent = new Intent(context, SyncDataService.class);
                messageIntent.setAction("com.lorverex.billsapp.services.action.SYNC_FORMAT");
                SyncDataService.enqueue(context, messageIntent);
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The format token travels to the editor as the "format_token" extra.
                Intent intent = new Intent(context, CreateFormatActivity.class);
                intent.putExtra("format_token", formatToken);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return formats.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, so this cast always holds.
        bindFormat((FormatViewHolder) holder, position);
    }
}
