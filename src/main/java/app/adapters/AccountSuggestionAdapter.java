/*
 * Supplies product suggestions for an auto-complete text field. A Filter narrows the full product
 * list to the items that match the typed text, and getView draws each match with its name, price
 * text and image. allItems keeps the list given to the constructor, while visibleItems holds the
 * current matches and is the list that getCount, getItem and getView read. performFiltering
 * records the raw query in lastQuery, publishResults refills visibleItems and notifies the view,
 * and getView then clicks any row whose barcode equals that query. The showDetails flag is read
 * from preferences at construction and again by reloadPreferences, and it decides whether discount
 * labels are appended.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorverex.billsapp.R;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.model.LineItem2;
import app.model.ProductDetails;
import app.storage.PreferenceStore;
import app.util.AppUtils;

public class AccountSuggestionAdapter extends ArrayAdapter {

    /**
     * The same list object the caller passed in. Nothing here modifies it, and every filter run
     * searches it.
     */
    private ArrayList<ProductDetails> allItems;
    private ArrayList matches;
    /**
     * Starts as a copy of all items, so the list is full before any filtering. After construction,
     * only publishResults changes it.
     */
    private ArrayList<ProductDetails> visibleItems;
    private int layoutRes;
    private boolean showDetails;
    /**
     * Raw text of the most recent non-null query, including any '#'. It becomes null after a null
     * query. It is set by performFiltering on the filter thread and read by getView.
     */
    private String lastQuery = null;

    public AccountSuggestionAdapter(Context context, int resView, ArrayList<ProductDetails> items) {
        super(context, resView, items);
        layoutRes = resView;
        matches = new ArrayList();
        visibleItems = new ArrayList<>(items);
        allItems = items;
        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        showDetails = preferenceStore.getBoolean(context.getString(R.string.pref_disp_product_details), false);
    }

    /**
     * These overrides read visibleItems rather than the list handed to the superclass, so the rows
     * shown follow the filter result.
     */
    @Override
    public ProductDetails getItem(int position) {
        return visibleItems.get(position);
    }

    /**
     * Re-reads the details preference without notifying the view, so the change only shows on rows
     * bound afterwards.
     */
    public void reloadPreferences(){
        PreferenceStore preferenceStore = PreferenceStore.getInstance(getContext());
        showDetails = preferenceStore.getBoolean(getContext().getString(R.string.pref_disp_product_details), false);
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
            TextView descTV = row.findViewById(R.id.descTV);
            ImageView imageView = row.findViewById(R.id.imageView);
            ProductDetails item = getItem(position);
            if (item!=null) {
                nameTV.setText(item.getName());
                String amountText = item.getPriceText();
                if(amountText!=null) {
                    // With details on, the discount label is appended to the price text. A null
                    // price text clears the description.
                    amountText = showDetails ? amountText.concat(item.getDiscountLabel()) : amountText;
                    descTV.setText(amountText);
                } else {
                    descTV.setText("");
                }
                // With an image URI, the bitmap is decoded synchronously through the content
                // resolver. Without one, a fixed placeholder drawable is shown.
                Uri imageUri = item.getImageUri();
                if (imageUri != null) {
                    try {
                        Bitmap image = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), imageUri);
                        imageView.setImageBitmap(image);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_event_note));
                }
                // A query that equals the item's barcode selects it right away.
                if(lastQuery!=null && lastQuery.equals(item.getBarcode()))
                    row.performClick();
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
                String value = "";
                if (resultValue instanceof LineItem2) {
                    LineItem2 nameCount = (LineItem2) resultValue;
                    String name = nameCount.getName();
                    double rate = nameCount.getRate();
                    // Uses Locale.US, exactly two decimals, no grouping and half-up rounding. For
                    // example, a rate of 12.5 on an item named Soap gives "#Soap * 12.50 * 1".
                    NumberFormat formatter = NumberFormat.getInstance(Locale.US);
                    formatter.setMaximumFractionDigits(2);
                    formatter.setMinimumFractionDigits(2);
                    formatter.setGroupingUsed(false);
                    formatter.setRoundingMode(RoundingMode.HALF_UP);
                    if(name!=null) {
                        if(rate>0) {
                            return "#"+name+" * "+formatter.format(rate)+" * 1";
                        } else {
                            value = "#" + name+" * "+"RATE"+" * 1";;
                            // Grey, bold RATE placeholder, selected so typing replaces it.
                            Spannable spanManyColors = new SpannableStringBuilder(value);
                            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.rgb(158, 158, 158));
                            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                            // end is start plus the length of "RATE". For "#Tea * RATE * 1", start
                            // is 7 and end is 11.
                            int start = value.indexOf("RATE");
                            int end = start + 4;
                            spanManyColors.setSpan(colorSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            spanManyColors.setSpan(boldSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            spanManyColors.setSpan(Selection.SELECTION_START, start, start, Spanned.SPAN_INTERMEDIATE | Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            spanManyColors.setSpan(Selection.SELECTION_END, end, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            return spanManyColors;
                        }
                    }
                }
                return value;
            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                if(charSequence != null) {
                    lastQuery = charSequence.toString();
                    // A local list, built fresh on each run and handed to publishResults through
                    // the results.
                    ArrayList matches = new ArrayList();
                    CharSequence inputText = charSequence.toString().replaceAll("#","");
                    for (ProductDetails suggestion : allItems) {
                        if (suggestion.getName().toLowerCase().contains(inputText.toString().toLowerCase()) ||
                                suggestion.getItemCode().toLowerCase().contains(inputText.toString().toLowerCase()) ||
                                inputText.toString().equals(suggestion.getBarcode())) {
                            matches.add(suggestion);
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = matches;
                    filterResults.count = matches.size();
                    return filterResults;
                } else {
                    // A null query returns empty results with count 0, which publishResults treats
                    // as a reset to all items.
                    lastQuery = null;
                    return new FilterResults();
                }
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                visibleItems.clear();
                if(filterResults != null && filterResults.count > 0) {
                    ArrayList<ProductDetails> filterList = new ArrayList<>();
                    filterList.addAll((ArrayList<ProductDetails>)filterResults.values);
                    for (Object 
                    item : filterList) {
                        if(item instanceof ProductDetails){
                            visibleItems.add((ProductDetails) item);
                        }
                    }
                } else if (charSequence == null) {
                    visibleItems.addAll(allItems);
                }

                AccountSuggestionAdapter.this.notifyDataSetChanged();
            }
        };
    }

    /**
     * The row id is the position, so ids shift whenever the filter changes the list.
     */
    @Override
    public  long getItemId(int position) {
        return position;
    }
}
