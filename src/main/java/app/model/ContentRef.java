/*
 * Wraps either a bill or a message: each constructor fills one field and sets kind, and the getter
 * for the other field returns null.
 */
package app.model;

public class ContentRef {
    private Bill bill;
    private Message2 message;
    // 0 when holding a bill, 1 when holding a message
    private int kind;

    public ContentRef(Bill bill){
        this.kind = 0;
        this.bill = bill;
    }

    public Bill getBill() {
        return bill;
    }

    public Message2 getMessage() {
        return message;
    }

    public int getKind() {
        return kind;
    }

    public ContentRef(Message2 message) {
        this.kind = 1;
        this.message = message;
    }
}
