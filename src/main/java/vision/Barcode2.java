package vision;

/** A barcode read from a camera frame: its decoded text. */
public class Barcode2 {
    private final String value;

    public Barcode2(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
