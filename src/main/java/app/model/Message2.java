package app.model;

import org.json.JSONArray;
import org.json.JSONException;

/** One row of message_info: a bill message, an error alert or an ad, as MessageStore keeps it. */
public class Message2 {
    private String token, title, content, date, expiry, clickDetail, type, status, billId, customerToken;

    public Message2(String token, String title, String content, String date, String expiry, String clickDetail,
                    String type, String status, String billId, String customerToken) {
        this.token = token;
        this.title = title;
        this.content = content;
        this.date = date;
        this.expiry = expiry;
        this.clickDetail = clickDetail;
        this.type = type;
        this.status = status;
        this.billId = billId;
        this.customerToken = customerToken;
    }

    public String getToken() { return token; }

    public String getTitle() { return title; }

    public String getContent() { return content; }

    public String getDate() { return date; }

    public String getExpiry() { return expiry; }

    /** The actions JSON array shown as buttons under an alert. */
    public String getClickDetail() { return clickDetail; }

    public String getType() { return type; }

    public String getStatus() { return status; }

    public String getBillId() { return billId; }

    public String getCustomerToken() { return customerToken; }

    /** The content's "text" segments joined by line breaks; content that is no JSON array as it is. */
    public String getSubtitle() {
        if (content == null) return null;
        try {
            JSONArray segments = new JSONArray(content);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < segments.length(); i++) {
                String text = segments.getJSONObject(i).optString("text", null);
                if (text != null) sb.append(sb.length() > 0 ? "<br>" : "").append(text);
            }
            return sb.toString();
        } catch (JSONException e) {
            return content;
        }
    }
}
