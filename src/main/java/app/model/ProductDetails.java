/*
 * Extends a LineItem2 with three display values that the constructor computes once from a Context:
 * a price text with a currency prefix, a label showing the inventory average price or the purchase
 * price, and a file Uri for the product's first stored image. The inventory and image lookups go
 * through app-wide instances keyed by the product token. copyAsBase gives back a plain LineItem2
 * built from the inherited getters, without these display values.
 */
package app.model;

import android.content.Context;
import android.net.Uri;

import com.lorverex.billsapp.R;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.storage.InventoryManager;
import app.storage.ProductImageStore;
import app.util.AppUtils;

public class ProductDetails extends LineItem2 {
    private String priceText;
    private String discountLabel;
    private Uri imageUri;

    public ProductDetails(String itemCode, String name, Double rate, String unit, String itemDiscountJson, String taxJson, String token, String description, String hsn, boolean service, double purchasePrice, String purchaseDiscountJson, String purchaseTaxJson, boolean published, String barcode, int syncStatus, int categoryId, long accessTime, Context context) {
        super(itemCode, name, rate, unit, itemDiscountJson, taxJson, token, description, hsn, service, purchasePrice, purchaseDiscountJson, purchaseTaxJson, published, barcode, syncStatus, categoryId, accessTime);

        // Without a Context the code cannot reach the currency symbol, the strings or the stores,
        // so priceText, discountLabel and imageUri all stay null.
        if (context == null) {
            return;
        }

        String currencySymbol = AppUtils.getCurrencySymbol(context);
        NumberFormat ns = NumberFormat.getInstance(Locale.US);
        ns.setMaximumFractionDigits(2);
        ns.setMinimumFractionDigits(2);

        double customRate = super.getRate();
        // Grouping stays on here, so a rate of 1234.5 becomes the symbol followed by "1,234.50",
        // and a rate of 0 or below gives an empty string.
        priceText = customRate > 0 ? currencySymbol.concat(ns.format(customRate)) : "";

        InventoryManager inventoryManager = InventoryManager.getInstance(context);
        // With no product token, the average is 0 and the second label below is used.
        double averagePrice = token != null ? inventoryManager.getAveragePrice(token) : 0;
        // A positive average price selects the first string; otherwise the second is filled with
        // the purchase price.
        discountLabel = averagePrice > 0 ? context.getString(R.string.product_avg_price, currencySymbol, ns.format(averagePrice)) : context.getString(R.string.product_price, currencySymbol, ns.format(super.getPurchasePrice()));

        ProductImageStore productImageStore = ProductImageStore.getInstance(context);
        if (token != null) {
            // Only the first key is used, and imageUri stays null when there are no keys or the
            // key's file is missing.
            ArrayList<ProductImageKey> keys = productImageStore.getByName(token);
            if (keys.size() > 0) {
                ProductImageKey imageKey = keys.get(0);
                File imageFile = imageKey.getImageFile(context);
                if (imageFile != null && imageFile.exists()) {
                    imageUri = Uri.fromFile(imageFile);
                }
            }
        }
    }

    public LineItem2 copyAsBase() {
        return new LineItem2(super.getItemCode(), super.getName(), super.getRate(), super.getUnit(), super.getItemDiscountJson(), super.getTaxJson(), super.getToken(), super.getDescription(), super.getHsn(), super.isService(), super.getPurchasePrice(), super.getPurchaseDiscountJson(), super.getPurchaseTaxJson(), super.isPublished(), super.getBarcode(), super.getSyncStatus(), super.getCategoryId(), super.getAccessTime());
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public String getDiscountLabel() {
        return discountLabel;
    }

    public String getPriceText() {
        return priceText;
    }
}
