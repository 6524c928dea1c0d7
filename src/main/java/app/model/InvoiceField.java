/*
 * Holds one labelled invoice value with a code, a display order and a visibility flag; value,
 * order and visibility have setters, while label has none and code is final.
 */
package app.model;

public class InvoiceField {
    private String value, label;
    private int order;
    private boolean visible;
    private final String code;

    /**
     * Parameters run code, label, value, order, visible, which differs from the field declaration
     * order.
     */
    public InvoiceField(String code,String label, String value, int order, boolean visible) {
        this.code = code;
        this.label = label;
        this.value = value;
        this.order = order;
        this.visible = visible;
    }

    public String getValue() { return value; }

    public String getLabel() { return label; }

    public String getCode() { return code; }

    public int getOrder() { return order; }

    public boolean isVisible() { return visible; }

    public void setValue(String value) { this.value = value; }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setOrder(int order) { this.order = order; }

}
