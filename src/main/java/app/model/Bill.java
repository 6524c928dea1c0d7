/*
 * Holds one bill record as mostly string fields (amount, status, dates and JSON text) and carries
 * it between Android components as a Parcelable. Amounts are stored as text: setAmount writes a
 * US-formatted number and getAmountValue parses it back after removing commas. The details JSON is
 * parsed again on every call by the currency, payer and inventory lookups; nothing parsed is kept.
 * The size checks compare UTF-8 byte lengths of the JSON text fields against fixed limits.
 * writeToParcel and the Parcel constructor must list the fields in the same order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class Bill implements Parcelable {

    /**
     * Copies each argument into its field with no parsing or validation. The argument order
     * differs from the field order: syncType comes before _id, and _id is stored in recordId.
     */
    public Bill(String billToken, String description, String date, String amount, String dueDate,
                String status, String details, String paidDate, String billNumber, String tags,
                String type, String deliveryFlag, String syncType, String _id, String generateType,
                String generatorId,String localDate, String payments, boolean isOwned,
                String profileDetail, String formatDetail,String customerToken) {
        this.billToken = billToken;
        this.description = description;
        this.date = date;
        this.amount = amount;
        this.dueDate = dueDate;
        this.status = status;
        this.details = details;
        this.paidDate = paidDate;
        this.billNumber = billNumber;
        this.tags = tags;
        this.type = type;
        this.deliveryFlag = deliveryFlag;
        this.recordId = _id;
        this.syncType = syncType;
        this.generateType = generateType;
        this.generatorId = generatorId;
        this.localDate = localDate;
        this.payments = payments;
        owned = isOwned;
        this.profileDetail = profileDetail;
        this.formatDetail = formatDetail;
        this.customerToken = customerToken;
    }

    private String billToken = "";
    private String description;
    private String date;
    /**
     * Amount as text; it may hold comma grouping, which getAmountValue strips before parsing.
     */
    private String amount;
    private String dueDate;
    private String status;
    /**
     * JSON text read by the currency, payer and inventory lookups, through keys such as "currency"
     * and "payerdetails".
     */
    private String details;
    private String paidDate;
    private String billNumber;
    private String tags;
    private String type;
    private String deliveryFlag;
    private String recordId;
    private String syncType;
    private String generateType;
    private String generatorId;
    private String localDate;
    /**
     * JSON text whose numeric "total" key BillList treats as the amount already paid.
     */
    private String payments;
    private boolean owned;
    private String profileDetail;
    private String formatDetail;
    private String customerToken;

    public String getType() {
        return type;
    }

    /**
     * A null details counts as oversized, as does text over 10 * 1024 = 10240 UTF-8 bytes. Bytes
     * are counted, not characters, so a character that takes three bytes in UTF-8 uses three of
     * the limit.
     */
    public boolean isDetailsOversized(){
        return details == null || details.getBytes(StandardCharsets.UTF_8).length > (10 * 1024);
    }

    /**
     * Unlike the details check, null passes here; the limit is 2048 UTF-8 bytes, so exactly 2048
     * still passes.
     */
    public boolean isFormatDetailOversized(){
        return formatDetail != null && formatDetail.getBytes(StandardCharsets.UTF_8).length > 2048;
    }

    /**
     * Returns false without parsing when details is null; otherwise builds a new InvoiceDocument
     * from the details text on each call and returns its answer.
     */
    public boolean isInventoryEnabled(){
        if(getDetails() != null){
            InvoiceDocument document = new InvoiceDocument(getDetails());
            return document.isInventoryEnabled();
        }
        return false;
    }

    public boolean isOwned() {
        return owned;
    }

    /**
     * Null passes; text counts as oversized from 2500 UTF-8 bytes, because the test is greater
     * than 2499.
     */
    public boolean isPaymentsOversized(){
        return payments != null && payments.getBytes(StandardCharsets.UTF_8).length > 2499;
    }

    public boolean isProfileDetailOversized(){
        return profileDetail != null && profileDetail.getBytes(StandardCharsets.UTF_8).length > 2048;
    }

    /**
     * Formats with US symbols, no grouping and the default limit of three fraction digits,
     * rounding half up: 1234.5678 becomes "1234.568" and 1234.5 stays "1234.5". getAmountValue
     * parses this text later.
     */
    public void setAmount(double amount) {
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setGroupingUsed(false);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        this.amount = numberFormat.format(amount);
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public void setBillToken(String billToken) {
        this.billToken = billToken;
    }

    public void setCustomerToken(String customerToken) {
        this.customerToken = customerToken;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDeliveryFlag(String deliveryFlag) {
        this.deliveryFlag = deliveryFlag;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public void setFormatDetail(String formatDetail) {
        this.formatDetail = formatDetail;
    }

    /**
     * Removes commas, writes the stripped text back to amount, then parses it with US rules:
     * "1,234.50" gives 1234.5 and leaves the field as "1234.50". Only the leading number is read,
     * so "12abc" gives 12. Text with no leading number, including an empty string, raises
     * ParseException and the method returns 0.
     */
    public Double getAmountValue(){
        double total = 0;
        amount = amount.replaceAll(",","");
        try {
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
            numberFormat.setRoundingMode(RoundingMode.HALF_UP);
            total = numberFormat.parse(amount).doubleValue();
        }catch (ParseException exception){
            if(AppUtils.debugMode)
                exception.printStackTrace();
        }
        return total;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setPaidDate(String paidDate) {
        this.paidDate = paidDate;
    }

    public String getBillToken() {
        return billToken;
    }

    public void setPayments(String payments) {
        this.payments = payments;
    }

    /**
     * The "currency" value is turned into a string and parsed again as a JSON array, so it works
     * whether the value is an array or a string holding array text. The symbol of the first
     * element is returned. An absent or null key, malformed details, an empty array or a missing
     * symbol all give defaultValue.
     */
    public String getCurrencySymbol(String defaultValue){
        String currency;
        String jsonString = details;
        try{
            JSONObject mainObj = new JSONObject(jsonString);
            if(!mainObj.isNull("currency")){
                currency = mainObj.get("currency").toString();
                JSONArray currencyArray = new JSONArray(currency);
                currency = currencyArray.getJSONObject(0).get("symbol").toString();
            }else{
                currency = defaultValue;
            }
        } catch (Exception e) {
            if(AppUtils.debugMode)
                e.printStackTrace();
            currency = defaultValue;
        }
        return currency;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCustomerToken() {
        return customerToken;
    }

    public String getDate() {
        return date;
    }

    public String getDeliveryFlag() {
        return deliveryFlag;
    }

    public String getDescription() {
        return description;
    }

    public String getDetails() {
        return details;
    }

    /**
     * Maps the raw status text to coarse codes: "1", "2" or "3" give 1, "101" to "103" give 2,
     * "201" gives 3, "301" gives 4, and anything else, null included, gives -1. Matching is exact,
     * so "01" also gives -1.
     */
    public int getStatusCode(){
        if("1".equals(status) || "2".equals(status) || "3".equals(status))
            return 1;
        else if("101".equals(status) || "103".equals(status) || "102".equals(status))
            return 2;
        else if("201".equals(status))
            return 3;
        else if("301".equals(status))
            return 4;
        else
            return -1;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getFormatDetail() {
        return formatDetail;
    }

    public String getGenerateType() {
        return generateType;
    }

    public String getGeneratorId() {
        return generatorId;
    }

    public String getRecordId() {
        return recordId;
    }

    public String getLocalDate() {
        return localDate;
    }

    public String getPaidDate() {
        return paidDate;
    }

    public String getPayments() {
        return payments;
    }

    public String getProfileDetail() {
        return profileDetail;
    }

    /**
     * Reads the email of the first entry in "payerdetails". The result is null when details is
     * null, the key is absent or null, the array is empty, the entry has no email, or parsing
     * fails, for example when payerdetails is not an array.
     */
    public String getPayerEmail(){
        String payerEmail = null;
        if(getDetails() == null)
            return null;
        try{
            JSONObject mainObj = new JSONObject(getDetails());
            if(!mainObj.isNull("payerdetails")){
                JSONArray payerArray = mainObj.getJSONArray("payerdetails");
                if(payerArray != null && payerArray.length() > 0){
                    JSONObject payerObj = payerArray.getJSONObject(0);
                    if(!payerObj.isNull("email"))
                        payerEmail = payerObj.getString("email");
                }
            }
        } catch (JSONException ignored) {
            if(AppUtils.debugMode)
                ignored.printStackTrace();
        }
        return payerEmail;
    }

    /**
     * Lists every field, including the full details text; recordId is shown under the label _id.
     */
    @Override
    public String toString() {
        return "BillContent{" +
                "billToken='" + billToken + '\'' +
                ", description='" + description + '\'' +
                ", date='" + date + '\'' +
                ", amount='" + amount + '\'' +
                ", dueDate='" + dueDate + '\'' +
                ", status='" + status + '\'' +
                ", details='" + details + '\'' +
                ", paidDate='" + paidDate + '\'' +
                ", billNumber='" + billNumber + '\'' +
                ", tags='" + tags + '\'' +
                ", type='" + type + '\'' +
                ", deliveryFlag='" + deliveryFlag + '\'' +
                ", _id='" + recordId + '\'' +
                ", syncType='" + syncType + '\'' +
                ", generateType='" + generateType + '\'' +
                ", generatorId='" + generatorId + '\'' +
                ", localDate='" + localDate + '\'' +
                ", payments='" + payments + '\'' +
                ", isOwned=" + owned +
                ", profileDetail='" + profileDetail + '\'' +
                ", formatDetail='" + formatDetail + '\'' +
                ", customerToken='" + customerToken + '\'' +
                '}';
    }

    /**
     * Same lookup as getPayerEmail, but for the "phone" key of the first payer entry, with the
     * same null cases.
     */
    public String getPayerPhone(){
        String payerPhone = null;
        if(getDetails() == null)
            return null;
        try{
            JSONObject mainObj = new JSONObject(getDetails());
            if(!mainObj.isNull("payerdetails")){
                JSONArray payerArray = mainObj.getJSONArray("payerdetails");
                if(payerArray != null && payerArray.length() > 0){
                    JSONObject payerObj = payerArray.getJSONObject(0);
                    if(!payerObj.isNull("phone"))
                        payerPhone = payerObj.getString("phone");
                }
            }
        } catch (JSONException ignored) {
            if(AppUtils.debugMode)
                ignored.printStackTrace();
        }
        return payerPhone;
    }

    /**
     * Writes each field in a fixed order that the Parcel constructor reads back one for one; owned
     * is sent as a byte, 1 for true and 0 for false. Adding, removing or moving a field needs the
     * same change in both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(billToken);
        dest.writeString(description);
        dest.writeString(date);
        dest.writeString(amount);
        dest.writeString(dueDate);
        dest.writeString(status);
        dest.writeString(details);
        dest.writeString(paidDate);
        dest.writeString(billNumber);
        dest.writeString(tags);
        dest.writeString(type);
        dest.writeString(deliveryFlag);
        dest.writeString(recordId);
        dest.writeString(syncType);
        dest.writeString(generateType);
        dest.writeString(generatorId);
        dest.writeString(localDate);
        dest.writeString(payments);
        dest.writeByte((byte) (owned ? 1 : 0));
        dest.writeString(profileDetail);
        dest.writeString(formatDetail);
        dest.writeString(customerToken);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; owned is true only when the
     * byte equals 1.
     */
    protected Bill(Parcel in) {
        billToken = in.readString();
        description = in.readString();
        date = in.readString();
        amount = in.readString();
        dueDate = in.readString();
        status = in.readString();
        details = in.readString();
        paidDate = in.readString();
        billNumber = in.readString();
        tags = in.readString();
        type = in.readString();
        deliveryFlag = in.readString();
        recordId = in.readString();
        syncType = in.readString();
        generateType = in.readString();
        generatorId = in.readString();
        localDate = in.readString();
        payments = in.readString();
        owned = in.readByte() == 1;
        profileDetail = in.readString();
        formatDetail = in.readString();
        customerToken = in.readString();
    }

    public String getStatus() {
        return status;
    }

    public String getSyncType() {
        return syncType;
    }

    public String getTags() {
        return tags;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild a Bill from a parcel through the protected constructor and create typed
     * arrays.
     */
    public static final Parcelable.Creator<Bill> CREATOR = new Parcelable.Creator<Bill>() {
        @Override
        public Bill createFromParcel(Parcel in) {
            return new Bill(in);
        }

        @Override
        public Bill[] newArray(int size) {
            return new Bill[size];
        }
    };


}
