/*
 * Holds one incoming message's id, type, read flag and bill token, all set once by the constructor
 * with no setters; only id and type can be read back, while toString prints all four.
 */
package app.model;

public class GcmMessage {
    public GcmMessage(String id, String type, String readFlag, String billToken) {
        this.id = id;
        this.type = type;
        this.readFlag = readFlag;
        this.billToken = billToken;
    }
    private String id;
    private String type;
    private String readFlag;
    private String billToken;
    public String getId() {
        return id;
    }
    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "GCMContent{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", readFlag='" + readFlag + '\'' +
                ", billToken='" + billToken + '\'' +
                '}';
    }
}
