package app.model;

/**
 * Holds either a Bill or a Message2, never both; the other reference stays null. Check kind before
 * calling a getter.
 */
public class ContentRef {
    private Bill group;
    private Message2 item;
    // 0 when holding a group, 1 when holding an item
    private int kind;

    public ContentRef(Bill group){
        this.kind = 0;
        this.group = group;
    }

    public Bill getGroup() {
        return group;
    }

    public Message2 getItem() {
        return item;
    }

    public int getKind() {
        return kind;
    }

    public ContentRef(Message2 item) {
        this.kind = 1;
        this.item = item;
    }
}
