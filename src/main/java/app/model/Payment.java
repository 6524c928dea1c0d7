package app.model;

/** One stock batch of a product, as InventoryManager.getBatches sums it per hash id. */
public class Payment {
    private String batchNumber;
    private double availableQty;
    private String expiry;

    public Payment(String batchNumber, double availableQty, String expiry, String hashId) {
        this.batchNumber = batchNumber;
        this.availableQty = availableQty;
        this.expiry = expiry;
    }

    public String getBatchNumber() { return batchNumber; }

    public double getAvailableQty() { return availableQty; }

    public String getExpiry() { return expiry; }
}
