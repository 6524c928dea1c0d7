/*
 * Backs an auto-complete text field with a list of strings filtered by case-insensitive substring
 * match. allItems is the caller's list, also handed to ArrayAdapter, while visibleItems is the
 * working copy that getItem and getCount read, so the dropdown shows only what the last filter run
 * published. performFiltering builds a fresh matchedItems list for each run and publishResults
 * copies it into visibleItems before notifying the view.
 */
package app.adapters;

import app.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

import app.util.AppUtils;

public class AutoCompleteStringAdapter extends ArrayAdapter<String> {
    private ArrayList<String> matchedItems, visibleItems;
    private ArrayList<String> allItems;
    private int layoutResId;

    public AutoCompleteStringAdapter(Context context, int textViewResourceId, ArrayList<String> listItems) {
        super(context, textViewResourceId, listItems);
        layoutResId = textViewResourceId;
        matchedItems = new ArrayList<>();
        // Starts as a copy of every item, so the full list shows before any filtering.
        visibleItems = new ArrayList<>(listItems);
        allItems = listItems;
    }

    @Override
    public String getItem(int position) {
        return visibleItems.get(position);
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                if(constraint != null)  {
                    matchedItems = new ArrayList<>();

                    // Dollar signs are stripped before matching, so typing "Ab$" searches for "ab"
                    // and matches "Cabbage"; an empty constraint matches every item.
                    constraint = constraint.toString().replaceAll("\\$","");

                    for(String bill: allItems) {
                        if(bill.toLowerCase().contains(constraint.toString().toLowerCase()))
                            matchedItems.add(bill);
                    }

                    FilterResults filterResults = new FilterResults();
                    // values refers to this run's matchedItems list; the next filtering run builds
                    // a new list. publishResults copies it before use.
                    filterResults.values = matchedItems;
                    filterResults.count = matchedItems.size();

                    return filterResults;
                }

                // A null constraint returns empty results with count 0, which publishResults turns
                // into the full list.
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                visibleItems.clear();

                // A non-null constraint with no matches leaves visibleItems empty; only a null
                // constraint restores every item.
                if(results != null && results.count > 0) {
                    ArrayList<Object> matchedBillsLocal = new ArrayList<>();
                    matchedBillsLocal.addAll((ArrayList<?>) results.values);

                    for (Object bill: matchedBillsLocal) {
                        if(bill instanceof String)
                            visibleItems.add((String) bill);
                    }
                } else if (constraint == null) {
                    // No filter: show the full list instead of an empty one
                    visibleItems.addAll(allItems);
                }

                notifyDataSetChanged();
            }
        };
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        try{
            if(view == null) {
                //Create view first
                LayoutInflater inflater = LayoutInflater.from(getContext());
                // Reuses the recycled view when there is one and inflates the constructor's layout
                // only on first use.
                view = inflater.inflate(layoutResId, parent, false);
            }

            // The layout must contain a TextView with the platform id text1; any failure here is
            // caught and the view is returned as it is.
            TextView acTextView = view.findViewById(android.R.id.text1);
            String billDetailString = getItem(position);

            if(billDetailString != null)
                acTextView.setText(billDetailString);
        } catch (Exception e) {
            if (AppUtils.debugMode)
                e.printStackTrace();
        }

        return view;
    }
}
