package app.model;

/**
 * Title, author, subtitle, description and url stay null until updateDetails is called.
 */
public class Transaction {
    private long timestamp;
    private String name;
    private String icon;
    private String title;
    private String color;
    private int level;
    private int count;
    private double amount;
    private String symbol;
    private String description;
    private String author;
    private double updatedAmount;
    private String subtitle;
    private String url;

    public Transaction(long timestamp, String name, double amount, String symbol, String icon, String color, int level, int count) {
        this.timestamp = timestamp;
        this.name = name;
        this.amount = amount;
        this.symbol = symbol;
        this.icon = icon;
        this.color = color;
        this.level = level;
        this.count = count;
    }

    public double getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getUrl() {
        return url;
    }

    public String getAuthor() {
        return author;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public String getIcon() {
        return icon;
    }

    public int getCount() {
        return count;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * The amount passed here goes to updatedAmount; getAmount still returns the constructor
     * amount.
     */
    public void updateDetails(String title, String author, String subtitle, String description, String url, double amount) {
        this.title = title;
        this.author = author;
        this.subtitle = subtitle;
        this.description = description;
        this.url = url;
        this.updatedAmount = amount;
    }
}
