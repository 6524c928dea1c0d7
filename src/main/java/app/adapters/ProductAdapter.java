/*
 * Lists products in an AdapterView with their name, price, discount, image and a marker for items
 * already selected. applyFilter narrows the shown rows by name, item code or exact barcode.
 * setItems replaces the data, and setSelected records the tokens whose rows carry the marker.
 * priceMode chooses purchase-side or rate-side amounts for every row. visibleItems is the very
 * list the caller passed in, so filtering and setItems change it in place, while allItems keeps a
 * separate copy as the search source.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorverex.billsapp.R;

import java.io.File;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.model.LineItem2;
import app.model.ProductImageKey;
import app.storage.ProductImageStore;
import app.util.AppUtils;

public class ProductAdapter extends BaseAdapter {

    private Context context;
    private ArrayList allItems;
    private ArrayList visibleItems;
    /**
     * Holds product tokens. getView shows the marker when a row's token is in this list.
     */
    private ArrayList selectedItems = new ArrayList();
    private int priceMode;

    public ProductAdapter(Context context, ArrayList items, int priceMode) {
        this.context = context;
        this.visibleItems = items;
        this.allItems = new ArrayList<>(items);
        this.priceMode = priceMode;
    }

    /**
     * A null or empty search restores every item. Otherwise, items whose name or item code
     * contains the text, ignoring case, are kept until one is found whose barcode equals the text
     * exactly; that item is added and the loop stops. The method returns true only when such a
     * barcode match stopped the loop, because the flag is overwritten for each product checked.
     */
    public boolean applyFilter(String searchString) {
        visibleItems.clear();
        boolean exactMatchFound = false;
        if (searchString != null && !searchString.isEmpty()) {
            for (Object productItem : allItems) {
                LineItem2 product = (LineItem2) productItem;
                exactMatchFound = searchString.equals(product.getBarcode());
                if (product.getName().toLowerCase().contains(searchString.toLowerCase()) ||
                        product.getItemCode().toLowerCase().contains(searchString.toLowerCase()) ||
                        exactMatchFound) {
                    visibleItems.add(product);
                    if (exactMatchFound)
                        break;
                }
            }
        } else {
            visibleItems.addAll(allItems);
        }
        notifyDataSetChanged();
        return exactMatchFound;
    }

    /**
     * Returns null for a position outside the current visible rows instead of throwing.
     */
    public LineItem2 getProduct(int position) {
        if(position>=0 && position < visibleItems.size()) {
            return (LineItem2) visibleItems.get(position);
        }
        return null;
    }

    /**
     * Copies the given tokens without notifying the view, so the markers update on the next
     * redraw.
     */
    public void setSelected(ArrayList selectedItems) {
        this.selectedItems.clear();
        this.selectedItems.addAll(selectedItems);
    }

    /**
     * Refills the caller's list in place and makes a fresh copy for searching, so the next filter
     * searches the new data.
     */
    public void setItems(ArrayList items) {
        visibleItems.clear();
        visibleItems.addAll(items);
        allItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int i) {
        return visibleItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View row = view;
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.row_product_layout, viewGroup, false);
        }
        ProductImageStore imageStore = ProductImageStore.getInstance(context);

        ImageView imageTV = (ImageView) row.findViewById(R.id.productImageView);
        TextView nameTV = (TextView) row.findViewById(R.id.productNameTV);
        TextView priceTV = (TextView) row.findViewById(R.id.priceTV);
        TextView discTV = (TextView) row.findViewById(R.id.discountTV);
        ImageView madeTV = (ImageView) row.findViewById(R.id.textViewMade);

        if (i < visibleItems.size()) {
            LineItem2 item = (LineItem2) visibleItems.get(i);
            if (item != null) {
                NumberFormat formatter = NumberFormat.getInstance(Locale.US);
                formatter.setMaximumFractionDigits(2);
                formatter.setMinimumFractionDigits(2);
                formatter.setRoundingMode(RoundingMode.HALF_UP);
                nameTV.setText(item.getName());
                // An item code of "000" shows a barcode icon with no price, discount or marker.
                if("000".equals(item.getItemCode())) {
                    imageTV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_barcode));
                    discTV.setText("");
                    priceTV.setText("");
                    madeTV.setVisibility(View.GONE);
                } else {
                    // priceMode 1 uses the taxed purchase price after discount and the purchase
                    // discount. Any other value uses the rate-based amount and the item discount.
                    double amount = priceMode ==1 ? item.getTaxedPurchaseAfterDiscount() : item.getRateTaxedAmount();
                    String symbol = AppUtils.getCurrencySymbol(context);
                    priceTV.setText(context.getString(R.string.amount_x, symbol.concat(formatter.format(amount))));
                    double disc = priceMode ==1 ? item.getPurchaseDiscountValue() : item.getItemDiscountValue();
                    // The percentage is taken of the shown amount: a discount of 5 on an amount of
                    // 50 gives 10.00%. The text appears only when both values are above zero.
                    double percent = (disc/amount) * 100;
                    discTV.setText(disc>0 && amount>0 ? context.getString(R.string.discountWithValueAndDetails, symbol.concat(formatter.format(disc)), formatter.format(percent)+"%") : "");

                    String key = item.getToken();
                    // Images are looked up by the product token and only the first key found is
                    // used. A missing file or a failed decode falls back to the placeholder.
                    ArrayList keys = imageStore.getByName(key);
                    if (keys.size() > 0) {
                        ProductImageKey productKey = (ProductImageKey) keys.get(0);
                        File imgFile = productKey.getImageFile(context);
                        if(imgFile != null && imgFile.exists()){
                            Uri imageUri = Uri.fromFile(imgFile);
                            Bitmap image = null;
                            try {
                                image = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if(image != null) {
                                imageTV.setImageBitmap(image);
                            } else {
                                imageTV.setImageDrawable(ContextCompat.getDrawable(row.getContext(), R.drawable.ic_event_note));
                            }
                        } else {
                            imageTV.setImageDrawable(ContextCompat.getDrawable(row.getContext(), R.drawable.ic_event_note));
                        }
                    } else {
                        imageTV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_event_note));
                    }
                    if(selectedItems.contains(key))
                        madeTV.setVisibility(View.VISIBLE);
                    else
                        madeTV.setVisibility(View.GONE);
                }
            }
        }
        return row;
    }
}
