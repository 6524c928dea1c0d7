/*
 * Collects line items under one integer category id and keeps a separate product counter that
 * callers bump themselves.
 */
package app.model;

import java.util.ArrayList;

public class CategoryNode {

    private int id;
    private ArrayList products;
    private int totalProducts;

    public CategoryNode(int id) {
        this.products = new ArrayList();
        // The counter starts at 1 and changes only through incrementTotalProducts; it does not
        // follow the size of products.
        this.totalProducts = 1;
        this.id = id;
    }

    public void addProduct(LineItem2 product) {
        this.products.add(product);
    }

    public int getId() {
        return id;
    }

    public ArrayList getProducts() { return products; }

    public int getTotalProducts() { return this.totalProducts; }

    public void incrementTotalProducts() { this.totalProducts += 1; }

    @Override
    public String toString() {
        return "CategoryNodeContent{" +
                "id=" + id +
                ", products=" + products +
                ", totalProducts=" + totalProducts +
                '}';
    }
}
