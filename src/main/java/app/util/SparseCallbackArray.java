/*
 * Each addListener call files a product under its integer position. The first call for a position
 * creates a CategoryNode there, and later calls add to that node.
 */
package app.util;

import android.content.Context;
import android.util.SparseArray;

import app.model.CategoryNode;
import app.model.LineItem2;
import app.storage.CategoryStore;

/**
 Groups products into category nodes keyed by position.
 **/

public class SparseCallbackArray extends SparseArray<CategoryNode> {

    private CategoryStore database;

    public SparseCallbackArray(Context context) {
        database = CategoryStore.getInstance(context);
    }

    /**
     * The first product at a position creates the node without calling incrementTotalProducts,
     * while later products call it, so the node's starting count comes from its constructor.
     */
    public void addListener(int position, LineItem2 product) {
        CategoryNode key = get(position);
        if (key != null) {
            key.addProduct(product);
            key.incrementTotalProducts();
        } else {
            CategoryNode item = new CategoryNode(position);
            item.addProduct(product);
            put(position,item);
        }
    }

}
