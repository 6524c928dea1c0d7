/*
 * Wraps one category name, set at construction, with a getter and a toString that shows it.
 */
package app.model;

public class BillCategory {
    private String categoryName;

    public BillCategory(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    @Override
    public String toString() {
        return "BillCategoryContent{" +
                "categoryName='" + categoryName + '\'' +
                '}';
    }
}
