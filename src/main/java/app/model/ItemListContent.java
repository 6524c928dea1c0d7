/*
 * Pairs a raw list of items with a boxed total, and the pair can be replaced together through
 * setContent.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serialization succeeds only if the list elements are serializable too.
 */
public class ItemListContent implements Serializable {
    private ArrayList items;
    private Double total;

    public ItemListContent(ArrayList items, Double total) {
        this.items = items;
        this.total = total;
    }

    public ArrayList getItems() {
        return items;
    }

    public Double getTotal() {
        return total;
    }

    public void setContent(ArrayList items, Double total) {
        this.items = items;
        this.total = total;
    }

    @Override
    public String toString() {
        return "ItemFragmentContent{" +
                "items=" + items +
                ", mTotal=" + total +
                '}';
    }
}
