/*
 * Holds one payment line. The constructor fixes the id, sequence, label and priority. Amount text,
 * reference and the active flag are edited afterwards, and active starts true.
 */
package app.model;

import app.util.AppUtils;

public class Payment2 {
    private String amountText;
    private String reference;
    private boolean active = true;
    private String label;
    private int id;
    private int priority;
    private int sequence;
    public Payment2(int id, int sequence, String label, int priority) {
        this.id = id;
        this.sequence = sequence;
        this.label = label;
        this.priority = priority;
    }
    /**
     * Converts amountText to a whole number and returns 0 when it is null or not an integer: "150"
     * gives 150, while "150.50", " 150" and "" give 0.
     */
    public int getAmount() {
        int result = 0;
        try {
            result = Integer.parseInt(amountText);
        }
        catch (NumberFormatException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
        return result;
    }
    public int getSequence() {
        return sequence;
    }
    public int getId() {
        return id;
    }
    public String getAmountText() {
        return amountText;
    }
    public String getReference() {
        return reference;
    }
    public int getPriority() {
        return priority;
    }
    public String getLabel() {
        return label;
    }
    public boolean isActive() {
        return active;
    }
    public void setActive(boolean active) {
        this.active = active;
    }
    public void setAmountText(String amountText) {
        this.amountText = amountText;
    }
    public void setReference(String reference) {
        this.reference = reference;
    }
}
