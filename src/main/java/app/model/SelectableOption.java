/*
 * Holds one option for a selection list: a code, a label, a description, a sort position, a
 * selected flag and an item count. Every value is set once in the constructor, and the class has
 * no setters.
 */
package app.model;

public class SelectableOption {
    private boolean selected ;
    private String code;
    private int sortOrder;
    private String description;
    private String label;
    private int count;

    public SelectableOption(String code, String label, String description, int sortOrder, boolean selected, int itemCount) {
        this.code = code;
        this.label = label;
        this.description = description;
        this.sortOrder = sortOrder;
        this.selected = selected;
        // The itemCount argument is stored as count and returned by getCount.
        this.count = itemCount;
    }


    public boolean isSelected() {
        return selected;
    }

    public String getCode() {
        return code;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getDescription() {
        return description;
    }

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }

}
