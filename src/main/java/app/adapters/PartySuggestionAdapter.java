/*
 * Supplies contact suggestions for an auto-complete field, showing each contact's name and
 * telephone. A Filter strips '@' from the typed text and keeps the contacts whose name or
 * telephone contains it. publishResults copies the matches into visibleItems, which the count,
 * item and view methods read. allItems, the caller's list, stays the search source for every run,
 * and choosing a suggestion inserts '@' followed by the contact's name.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.lorverex.billsapp.R;

import java.util.ArrayList;

import app.model.ContactKey;
import app.util.AppUtils;

public class PartySuggestionAdapter extends ArrayAdapter {

    private ArrayList<ContactKey> allItems;
    private ArrayList matches;
    /**
     * Starts as a full copy of the contacts. After that, only publishResults changes it.
     */
    private ArrayList<ContactKey> visibleItems;
    private int layoutRes;

    public PartySuggestionAdapter(Context context, int resView, ArrayList<ContactKey> items) {
        super(context, resView, items);
        layoutRes = resView;
        matches = new ArrayList();
        visibleItems = new ArrayList<>(items);
        allItems = items;
    }

    @Override
    public ContactKey getItem(int position) {
        return visibleItems.get(position);
    }

    @Override
    public  long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public  View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        try {
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row =  inflater.inflate(layoutRes, parent, false);
            }
            TextView nameTV = row.findViewById(R.id.nameTV);
            TextView contactTV = row.findViewById(R.id.descTV);
            ContactKey party = getItem(position);
            if (party!=null) {
                nameTV.setText(party.getName());
                contactTV.setText(party.getTelephone());
                if(party.getSortOrder()==0){
                    nameTV.setTypeface(null, Typeface.BOLD);
                    contactTV.setTypeface(null, Typeface.BOLD);
                } else {
                    nameTV.setTypeface(null, Typeface.NORMAL);
                    contactTV.setTypeface(null, Typeface.NORMAL);
                }

            }
        } catch (Exception e) {
            if(AppUtils.debugMode)  e.printStackTrace();
        }
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof ContactKey) {
                    String name = ((ContactKey) resultValue).getName();
                    if (name != null) {
                        // A chosen suggestion is inserted as "@" plus its name. A null
                        // name or a non-ContactKey value inserts an empty string.
                        return "@".concat(name);
                    }
                }
                return "";
            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                if(charSequence != null) {
                    // A new matches list is built on every run. publishResults copies
                    // it into visibleItems.
                    ArrayList matches = new ArrayList();
                    CharSequence inputText = charSequence.toString().replaceAll("@","");
                    for (ContactKey suggestion : allItems) {
                        // The match is a case-insensitive substring test on name or telephone, so
                        // both must be non-null for every entry.
                        if (suggestion.getName().toLowerCase().contains(inputText.toString().toLowerCase()) ||
                                suggestion.getTelephone().toLowerCase().contains(inputText.toString().toLowerCase())) {
                            matches.add(suggestion);
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = matches;
                    filterResults.count = matches.size();
                    return filterResults;
                } else
                    return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                visibleItems.clear();
                if(filterResults != null && filterResults.count > 0) {
                    ArrayList<ContactKey> filterList = new ArrayList<>();
                    filterList.addAll((ArrayList<ContactKey>)filterResults.values);
                    for (Object 
                    item : filterList) {
                        if(item instanceof ContactKey){
                            visibleItems.add((ContactKey) item);
                        }
                    }
                } else if (charSequence == null) {
                    visibleItems.addAll(allItems);
                }

                PartySuggestionAdapter.this.notifyDataSetChanged();
            }
        };
    }

}
