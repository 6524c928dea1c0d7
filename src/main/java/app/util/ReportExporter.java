package app.util;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import analytics.Analytics;
import app.model.AccountSummary;
import app.model.Customer;
import app.model.InvoiceDocument;
import app.model.LedgerEntry;
import app.model.LineItem2;
import app.model.TaxEntry;
import app.model.Transaction;
import app.storage.CustomerStore;
import app.storage.ItemStore;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.ReportsActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This task writes one CSV report, chosen by exportType, to outputUri off the main thread and then
 * reports back through ExportCallback. Every report starts with a header row, and most add a
 * totals row at the end.
 */
public class ReportExporter extends AsyncTask {

    /**
     * The order of these columns must match the values partiesCsv adds to each row.
     */
    public static final ArrayList PARTY_COLUMNS = new ArrayList<>(Arrays.asList(
            "Name",
            "Mobile",
            "Address Line 1",
            "Address Line 2",
            "City",
            "State",
            "PIN",
            "State Code",
            "Email",
            "TAGs",
            "GSTIN"
    ));
    private Context context;
    private ExportCallback callback;
    private int exportType;
    /**
     * This is a US locale with no grouping, so amounts always use '.' and never contain ',', which
     * would split CSV fields. With two fixed decimals and HALF_UP, 1234.5 becomes "1234.50", 7
     * becomes "7.00", and 12345.678 becomes "12345.68".
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    private String dateRange = null;
    private Uri outputUri;
    private boolean gstEnabled;
    ArrayList excludedColumnIndexes = new ArrayList<>();

    /**
     * This constructor sets neither callback nor outputUri, nor any hidden columns. The public
     * build*Rows methods need only the context, exportType and dateRange it does set.
     */
    public ReportExporter(Context context, int exportType, String dateRange) {
        this.context = context;
        this.exportType = exportType;
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        gstEnabled = AppUtils.isIndiaRegion(context);
        this.dateRange = dateRange;
    }

    /**
     * The fixed columns must stay in the same order as the values buildRegisterRows adds. The tax
     * names are appended last, in list order, to match the per-row tax loop.
     */
    private ArrayList buildInvoiceHeaders(ArrayList taxNames) {
        ArrayList header = new ArrayList(Arrays.asList(
                "id",
                "SR",
                "Date",
                "Days Past",
                "Firm Name",
                "Customer Name",
                gstEnabled ? "GSTIN" : "TIN",
                "Address",
                "City",
                "State",
                "Mobile",
                "Type",
                "Doc No",
                "Description",
                "Taxable Amount",
                "Total Tax",
                "Invoice Amount",
                "Status",
                "Payment on Invoice"
        ));
        header.addAll(taxNames);
        return header;
    }

    /**
     * All the *Csv wrappers share this pattern: build the rows including the header and totals
     * rows, blank the excluded columns, and join the CSV lines. Output is empty when the builder
     * returns no rows.
     */
    private String summaryCsv(String s, String e, boolean unpaid) {
        JSONArray rows = buildSummaryRows(s, e, unpaid);
        StringBuilder rb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            try {
                JSONArray row = rows.getJSONArray(i);
                for (int j = 0; j < excludedColumnIndexes.size(); j++) {
                    int idx = (int)excludedColumnIndexes.get(j);
                    // Indexes past the end of a row are skipped, because JSONArray.put at a larger
                    // index would pad the row with nulls and lengthen it. The header row is the
                    // first element of the row array, so hidden columns are blanked there too.
                    if (idx < row.length()) {
                        row.put(idx, JSONObject.NULL);
                    }
                }
                // A row that throws JSONException is dropped and the export continues. The trace
                // is printed only in debug mode.
                rb.append(AppUtils.jsonArrayToCsvLine(row));
            } catch (JSONException je) {
                if (AppUtils.debugMode) {
                    je.printStackTrace();
                }
            }

        }
        return rb.toString();
    }

    private String hsnCsv(String s, String e) {
        JSONArray rows = buildHsnRows(s, e);
        StringBuilder rb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            try {
                JSONArray row = rows.getJSONArray(i);
                for (int j = 0; j < excludedColumnIndexes.size(); j++) {
                    int idx = (int)excludedColumnIndexes.get(j);
                    if (idx < row.length()) {
                        row.put(idx, JSONObject.NULL);
                    }
                }
                rb.append(AppUtils.jsonArrayToCsvLine(row));
            } catch (JSONException je) {
                if (AppUtils.debugMode) {
                    je.printStackTrace();
                }
            }

        }
        return rb.toString();
    }

    private ArrayList hsnHeaders() {
        return new ArrayList(Arrays.asList(
                "id",
                "HSN",
                "Description",
                "UQC",
                "Total Quantity",
                "Total Value",
                "Taxable Value",
                "Integrated Tax Amount",
                "Central Tax Amount",
                "State/UT Tax Amount",
                "Cess Amount"
        ));
    }

    /**
     * This layout is used by buildSalesRegisterRows, so its 18 fixed columns must keep the order
     * of the values added there.
     */
    private ArrayList receiptHeaders(ArrayList taxNames) {
        ArrayList header = new ArrayList(Arrays.asList(
                "id",
                "SR",
                "Date",
                "Firm Name",
                "Customer Name",
                gstEnabled ? "GSTIN" : "TIN",
                "Address",
                "City",
                "State",
                "Mobile",
                "Type",
                "Receipt No/Invoice No",
                "Description",
                "Taxable Amount",
                "Total Tax",
                "Invoice Amount",
                "Status",
                "Payment on Invoice"
        ));
        header.addAll(taxNames);
        return header;
    }

    private String stockCsv(String s, String e) {
        JSONArray rows = buildStockRows(s, e);
        StringBuilder rb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            try {
                JSONArray row = rows.getJSONArray(i);
                for (int j = 0; j < excludedColumnIndexes.size(); j++) {
                    int idx = (int)excludedColumnIndexes.get(j);
                    if (idx < row.length()) {
                        row.put(idx, JSONObject.NULL);
                    }
                }
                rb.append(AppUtils.jsonArrayToCsvLine(row));
            } catch (JSONException je) {
                if (AppUtils.debugMode) {
                    je.printStackTrace();
                }
            }

        }
        return rb.toString();
    }

    private ArrayList stockHeaders() {
        return new ArrayList(Arrays.asList(
                "id",
                "SR",
                "Code",
                "Item Name",
                "DESC(HSN)",
                "Opening Stock",
                "Opening Stock Value",
                "Purchase",
                "Purchase Value",
                "Sale",
                "Sale Value",
                "Available Stock",
                "Value",
                "Profit"
        ));
    }

    private ArrayList ledgerHeaders() {
        return new ArrayList(Arrays.asList(
                "id",
                "Date",
                "Client",
                "Description",
                "Type",
                "Invoice Number",
                "Receipt No",
                "Payment Ref",
                "Debit",
                "Credit",
                "Balance"
        ));
    }

    private String ledgerCsv(String s, String e) {
        JSONArray rows = buildLedgerRows(s, e);
        StringBuilder rb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            try {
                JSONArray row = rows.getJSONArray(i);
                for (int j = 0; j < excludedColumnIndexes.size(); j++) {
                    int idx = (int)excludedColumnIndexes.get(j);
                    if (idx < row.length()) {
                        row.put(idx, JSONObject.NULL);
                    }
                }
                rb.append(AppUtils.jsonArrayToCsvLine(row));
            } catch (JSONException je) {
                if (AppUtils.debugMode) {
                    je.printStackTrace();
                }
            }

        }
        return rb.toString();
    }

    private ArrayList paymentHeaders() {
        return new ArrayList(Arrays.asList(
                "id",
                "Payment Date",
                "Payment Mode",
                "Firm Name",
                "Payment Amt",
                "Receipt No",
                "Payment Ref",
                "Invoice Number",
                "Invoice Date",
                "Invoice Type",
                "Invoice Status",
                "Invoice Amt"
        ));
    }

    private String paymentCsv(String s, String e, String type) {
        JSONArray rows = buildPaymentRows(s, e, type);
        StringBuilder rb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            try {
                JSONArray row = rows.getJSONArray(i);
                for (int j = 0; j < excludedColumnIndexes.size(); j++) {
                    int idx = (int)excludedColumnIndexes.get(j);
                    if (idx < row.length()) {
                        row.put(idx, JSONObject.NULL);
                    }
                }
                rb.append(AppUtils.jsonArrayToCsvLine(row));
            } catch (JSONException je) {
                if (AppUtils.debugMode) {
                    je.printStackTrace();
                }
            }

        }
        return rb.toString();
    }

    private String itemTemplateCsv(String amountFormat, String discountSignal, String taxData) {
        ArrayList taxNames;
        // An empty string gives no tax columns. Otherwise the names are split on single spaces, so
        // "CGST SGST" gives two columns, and a name such as "Service Tax" also becomes two
        // columns.
        if (taxData.isEmpty()) {
            taxNames = new ArrayList();
        } else {
            taxNames = new ArrayList(Arrays.asList(taxData.split(" ")));
        }

        ArrayList csvHeaders = new ArrayList<>(Arrays.asList(
                "Item Code",
                "Name",
                "Desc",
                "Barcode",
                "Unit"
        ));

        csvHeaders.add("Sale Rate");
        csvHeaders.add("Sale Discount " + amountFormat);
        for (String taxName : (ArrayList<String>) taxNames) {
            // The same heading format is built in itemsCsv and the collect methods, so a template
            // column matches an export column only while all three build it the same way.
            csvHeaders.add(context.getString(R.string.csv_item_tax_heading, taxName, discountSignal));
        }

        csvHeaders.add("Purchase Rate");
        csvHeaders.add("Purchase Discount " + amountFormat);
        for (String taxName : (ArrayList<String>) taxNames) {
            csvHeaders.add(context.getString(R.string.csv_item_tax_heading, taxName, discountSignal));
        }
        // HSN/SAC appears only for the India region, both here and in itemHeaders and itemsCsv.
        if (AppUtils.isIndiaRegion(context)) {
            csvHeaders.add("HSN/SAC");
        }
        csvHeaders.add("Service(Y/N)");
        csvHeaders.add("Published(Y/N)");
        return AppUtils.listToCsvLine(csvHeaders);
    }

    /**
     * The two branches differ only in the HSN/SAC column. The first tax list follows the sale
     * discount and the second follows the purchase discount; itemsCsv fills them in the same
     * order.
     */
    private String itemHeaders(ArrayList taxNames, ArrayList aDTaxNames) {
        ArrayList models;
        if (AppUtils.isIndiaRegion(context)) {
            models = new ArrayList<>(Arrays.asList(
                    "Item Code",
                    "Name",
                    "Desc",
                    "Barcode",
                    "Unit",
                    "Sale Rate",
                    "Sale Discount Percent"
            ));
            models.addAll(taxNames);
            models.add("Purchase Rate");
            models.add("Purchase Discount Percent");
            models.addAll(aDTaxNames);
            models.add("HSN/SAC");
        } else {
            models = new ArrayList<>(Arrays.asList(
                    "Item Code",
                    "Name",
                    "Desc",
                    "Barcode",
                    "Unit",
                    "Sale Rate",
                    "Sale Discount Percent"
            ));
            models.addAll(taxNames);
            models.add("Purchase Rate");
            models.add("Purchase Discount Percent");
            models.addAll(aDTaxNames);
        }
        models.add("Service(Y/N)");
        models.add("Published(Y/N)");
        return AppUtils.listToCsvLine(models);
    }

    private String hsnSummaryCsv(String s, String e) {
        JSONArray rows = buildHsnSummaryRows(s, e);
        StringBuilder rb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            try {
                JSONArray row = rows.getJSONArray(i);
                for (int j = 0; j < excludedColumnIndexes.size(); j++) {
                    int idx = (int)excludedColumnIndexes.get(j);
                    if (idx < row.length()) {
                        row.put(idx, JSONObject.NULL);
                    }
                }
                rb.append(AppUtils.jsonArrayToCsvLine(row));
            } catch (JSONException je) {
                if (AppUtils.debugMode) {
                    je.printStackTrace();
                }

            }
        }
        return rb.toString();
    }

    private ArrayList hsnSummaryHeaders() {
        return new ArrayList(Arrays.asList(
                "id",
                "HSN",
                "Description",
                "UQC",
                "Total Quantity",
                "Total Value",
                "Taxable Value",
                "Integrated Tax Amount",
                "Central Tax Amount",
                "State/UT Tax Amount",
                "Cess Amount"
        ));
    }

    private String itemsCsv() {
        ArrayList items = ItemStore.getInstance(context).getActiveItems();
        StringBuilder cb = new StringBuilder();
        String[] discountOptions = context.getResources().getStringArray(R.array.discount_amount_array);
        // The getTaxes() names head the columns after the sale discount, and the
        // getSecondaryTaxes() names head those after the purchase discount. The lookups below read
        // the same getters, so the values line up.
        ArrayList taxNames = collectPurchaseTaxNames(items);
        ArrayList aDTaxNames = collectSaleTaxNames(items);
        cb.append(itemHeaders(taxNames, aDTaxNames));

        for (Object item : items) {
            ArrayList row = new ArrayList();
            LineItem2 item2 = (LineItem2) item;
            JSONArray tax1 = null;
            JSONArray tax2;
            String code = item2.getItemCode();
            String name = item2.getName();
            String desc = item2.getDescription();
            String hsn = item2.getHsn();
            String bcode = item2.getBarcode();
            String unit = item2.getUnit();
            String price = numberFormat.format(item2.getRate());
            String dper1 = numberFormat.format(item2.getItemDiscountValue());
            tax1 = item2.getTax();
            String dper2 = numberFormat.format(item2.getPurchasePrice());
            String dper3 = numberFormat.format(item2.getPurchaseDiscountValue());
            tax2 = item2.getPurchaseTax();
            String saleType = item2.isService() ? "Y" : "N";
            String onlineType = item2.isPublished() ? "Y" : "N";
            row.add(null == code ? "" : code);
            row.add(null == name ? "" : name);
            row.add(null == desc ? "" : desc);
            row.add(null == bcode ? "" : bcode);
            row.add(null == unit ? "" : unit);
            row.add(null == price ? "" : price);
            row.add(dper1);

            // For each heading, the first of the item's taxes whose rebuilt heading is equal to it
            // is used. Type 1 maps to the second discount label, and type 0 or any other type maps
            // to the first, the same rule the collect methods use.
            for (String tax1Name : (ArrayList<String>) taxNames) {

                boolean isFound = false;
                if (null != tax1) {
                    for (int j = 0; j < tax1.length(); j++) {
                        try {
                            JSONObject taxJson = tax1.getJSONObject(j);
                            TaxEntry taxEntry = new TaxEntry(taxJson);
                            // R.array.discount_amount_array must hold at least two entries here
                            // and in the collect methods.
                            String csvTax1Name = discountOptions[0];

                            if (taxEntry.getType() == 0) {
                                csvTax1Name = discountOptions[0];
                            } else if (taxEntry.getType() == 1) {
                                csvTax1Name = discountOptions[1];
                            }
                            if (tax1Name.equals(context.getString(R.string.csv_item_tax_heading, taxEntry.getName(), csvTax1Name))) {
                                row.add(taxEntry.getPercentText());
                                isFound = true;
                                break;
                            }

                        } catch (JSONException je) {
                            if (AppUtils.debugMode) {
                                je.printStackTrace();
                            }
                        }

                    }
                }
                // An item without this tax gets "0.00", so every row keeps the header's column
                // count.
                if (!isFound) {
                    row.add(numberFormat.format(0));
                }

            }
            row.add(dper2);
            row.add(dper3);

            for (String tax2Name : (ArrayList<String>) aDTaxNames) {
                boolean isFound = false;
                if (null != tax2) {
                    for (int j = 0; j < tax2.length(); j++) {
                        try {
                            JSONObject taxJson = tax2.getJSONObject(j);
                            TaxEntry taxEntry = new TaxEntry(taxJson);
                            String csvTax2Name = discountOptions[0];

                            if (taxEntry.getType() == 0) {
                                csvTax2Name = discountOptions[0];
                            } else if (taxEntry.getType() == 1) {
                                csvTax2Name = discountOptions[1];
                            }

                            if (tax2Name.equals(context.getString(R.string.csv_item_tax_heading, taxEntry.getName(), csvTax2Name))) {
                                row.add(taxEntry.getPercentText());
                                isFound = true;
                                break;
                            }
                        } catch (JSONException je) {
                            if (AppUtils.debugMode) {
                                je.printStackTrace();
                            }
                        }
                    }
                }
                if (!isFound) {
                    row.add(numberFormat.format(0));
                }
            }

            if (AppUtils.isIndiaRegion(context)) {
                row.add(null == hsn ? "" : hsn);
            }
            row.add(saleType);
            row.add(onlineType);

            cb.append(AppUtils.listToCsvLine(row));
        }
        return cb.toString();
    }

    private String salesRegisterCsv(String s, String e) {
        JSONArray rows = buildSalesRegisterRows(s, e);
        StringBuilder rb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            try {
                JSONArray row = rows.getJSONArray(i);
                for (int j = 0; j < excludedColumnIndexes.size(); j++) {
                    int idx = (int)excludedColumnIndexes.get(j);
                    if (idx < row.length()) {
                        row.put(idx, JSONObject.NULL);
                    }
                }
                rb.append(AppUtils.jsonArrayToCsvLine(row));
            } catch (JSONException je) {
                if (AppUtils.debugMode) {
                    je.printStackTrace();
                }
            }

        }
        return rb.toString();
    }

    // Normalize tax names to handle variations and duplicates
    private ArrayList normalizeTaxNames(JSONArray taxNamesJson) {
        // A HashSet removes duplicates, so the returned column order is the set's iteration order,
        // not input order. The header and each row's tax loop both walk this same list, so they
        // stay aligned within one export.
        Set uniqueNames = new HashSet<>();
        for (int i = 0; i < taxNamesJson.length(); i++) {
            try {
                String name = taxNamesJson.getString(i);
                if (name != null) {
                    String upper = name.toUpperCase();
                    // The checks run in this order and the first one that matches wins. A name
                    // containing both "CGST" and "SGST" maps to CGST. Any name containing the
                    // letters "VAT" anywhere, in any case, maps to VAT. A name matching none of
                    // them is kept upper-cased, for example "Cess" becomes "CESS". Both "cgst 9%"
                    // and "Output CGST" become "CGST".
                    if (upper.contains("CGST")) {
                        uniqueNames.add("CGST");
                    } else if (upper.contains("SGST")) {
                        uniqueNames.add("SGST");
                    } else if (upper.contains("IGST")) {
                        uniqueNames.add("IGST");
                    } else if (upper.contains("VAT")) {
                        uniqueNames.add("VAT");
                    } else {
                        uniqueNames.add(upper);
                    }
                }
            } catch (JSONException e) {
                // Ignore
            }
        }
        return new ArrayList<>(uniqueNames);
    }

    private ArrayList collectSaleTaxNames(ArrayList items) {
        ArrayList taxNames = new ArrayList();
        String[] discountAmt = context.getResources().getStringArray(R.array.discount_amount_array);
        for (Object item : items) {
            LineItem2 item2 = (LineItem2) item;
            JSONArray taxsa = item2.getPurchaseTax();

            if (null != taxsa) {
                for (int i = 0; i < taxsa.length(); i++) {
                    try {
                        JSONObject taxJson = taxsa.getJSONObject(i);
                        TaxEntry taxEntry = new TaxEntry(taxJson);
                        String tax1sName = taxEntry.getName();

                        String discountAmtName = null;
                        // Only type 1 uses the second label; every other type uses the first.
                        switch (taxEntry.getType()) {

                            case 1:
                                discountAmtName = discountAmt[1];
                                break;

                            default:
                                discountAmtName = discountAmt[0];
                                break;
                        }

                        String csvTaxName = context.getString(R.string.csv_item_tax_heading, tax1sName, discountAmtName);
                        // Each heading is kept once, in the order it is first seen across the
                        // items.
                        if (!taxNames.contains(csvTaxName)) {
                            taxNames.add(csvTaxName);
                        }
                    } catch (JSONException je) {
                        if (AppUtils.debugMode) {
                            je.printStackTrace();
                        }
                    }
                }
            }

        }
        return taxNames;
    }

    private ArrayList collectPurchaseTaxNames(ArrayList items) {
        ArrayList taxNames = new ArrayList();
        String[] discountAmt = context.getResources().getStringArray(R.array.discount_amount_array);
        for (Object item : items) {
            LineItem2 item2 = (LineItem2) item;
            JSONArray taxsa = item2.getTax();

            if (null != taxsa) {
                for (int i = 0; i < taxsa.length(); i++) {
                    try {
                        JSONObject taxJson = taxsa.getJSONObject(i);
                        TaxEntry taxEntry = new TaxEntry(taxJson);
                        String tax1sName = taxEntry.getName();

                        String discountAmtName = null;
                        switch (taxEntry.getType()) {

                            case 1:
                                discountAmtName = discountAmt[1];
                                break;

                            default:
                                discountAmtName = discountAmt[0];
                                break;
                        }

                        String csvTaxName = context.getString(R.string.csv_item_tax_heading, tax1sName, discountAmtName);
                        if (!taxNames.contains(csvTaxName)) {
                            taxNames.add(csvTaxName);
                        }
                    } catch (JSONException je) {
                        if (AppUtils.debugMode) {
                            je.printStackTrace();
                        }
                    }
                }
            }

        }
        return taxNames;
    }

    private String headerCsv() {
        // Type 10 writes only the party header line, with no data rows.
        return AppUtils.listToCsvLine(partyHeaders());
    }

    private String b2bCsv(String s, String e) {
        JSONArray rows = buildB2bRows(s, e);
        StringBuilder rb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            try {
                JSONArray row = rows.getJSONArray(i);
                for (int j = 0; j < excludedColumnIndexes.size(); j++) {
                    int idx = (int)excludedColumnIndexes.get(j);
                    if (idx < row.length()) {
                        row.put(idx, JSONObject.NULL);
                    }
                }
                rb.append(AppUtils.jsonArrayToCsvLine(row));
            } catch (JSONException je) {
                if (AppUtils.debugMode) {
                    je.printStackTrace();
                }
            }

        }
        return rb.toString();
    }

    private ArrayList b2bHeaders() {
        return new ArrayList(Arrays.asList(
                "id",
                "GSTIN/UIN of Recipient",
                "Receiver Name",
                "Invoice Number",
                "Invoice date",
                "Invoice Value",
                "Place Of Supply",
                "Reverse Charge",
                "Applicable % of Tax Rate",
                "Invoice Type",
                "E-Commerce GSTIN",
                "Rate",
                "Taxable Value",
                "Cess Amount"
        ));
    }

    private String b2clCsv(String s, String e) {
        JSONArray rows = buildB2clRows(s, e);
        StringBuilder rb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            try {
                JSONArray row = rows.getJSONArray(i);
                for (int j = 0; j < excludedColumnIndexes.size(); j++) {
                    int idx = (int)excludedColumnIndexes.get(j);
                    if (idx < row.length()) {
                        row.put(idx, JSONObject.NULL);
                    }
                }
                rb.append(AppUtils.jsonArrayToCsvLine(row));
            } catch (JSONException je) {
                if (AppUtils.debugMode) {
                    je.printStackTrace();
                }
            }

        }
        return rb.toString();
    }

    private ArrayList b2clHeaders() {
        return new ArrayList(Arrays.asList(
                "id",
                "Invoice Number",
                "Invoice date",
                "Invoice Value",
                "Place Of Supply",
                "Applicable % of Tax Rate",
                "Rate",
                "Taxable Value",
                "Cess Amount",
                "E-Commerce GSTIN"
        ));
    }

    private String b2csCsv(String s, String e) {
        JSONArray rows = buildB2csRows(s, e);
        StringBuilder rb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            try {
                JSONArray row = rows.getJSONArray(i);
                for (int j = 0; j < excludedColumnIndexes.size(); j++) {
                    int idx = (int)excludedColumnIndexes.get(j);
                    if (idx < row.length()) {
                        row.put(idx, JSONObject.NULL);
                    }
                }
                rb.append(AppUtils.jsonArrayToCsvLine(row));
            } catch (JSONException je) {
                if (AppUtils.debugMode) {
                    je.printStackTrace();
                }
            }

        }
        return rb.toString();
    }

    private ArrayList b2csHeaders() {
        return new ArrayList(Arrays.asList(
                "id",
                "Type",
                "Place Of Supply",
                "Applicable % of Tax Rate",
                "Rate",
                "Taxable Value",
                "Cess Amount",
                "E-Commerce GSTIN"
        ));
    }

    private ArrayList salesSummaryHeaders() {
        return new ArrayList(Arrays.asList(
                "id",
                "SR",
                "Firm Name",
                "Opening Balance(Sales)",
                "Total Sales",
                "Payment Received",
                "Payment to Get",
                "Opening Balance(Purchases)",
                "Total Purchases",
                "Payment Given",
                "Payment to Give"
        ));
    }

    /**
     * This layout is used by buildTaxSplitRows, so its 22 fixed columns must keep the order of the
     * values added there.
     */
    private ArrayList salesRegisterHeaders(ArrayList taxNames) {
        ArrayList header = new ArrayList(Arrays.asList(
                "id",
                "SR",
                "Date",
                "Firm Name",
                "Customer Name",
                gstEnabled ? "GSTIN" : "TIN",
                "Address",
                "City",
                "State",
                "Mobile",
                "Type",
                "Receipt No/Invoice No",
                "Description",
                "Place of Supply",
                "Invoice Amount",
                "Status",
                "Payment on Invoice",
                "Item Name",
                "HSN Code",
                "Tax Rate",
                "Taxable Amount",
                "Total Tax"
        ));
        header.addAll(taxNames);
        return header;
    }

    private String taxSplitCsv(String s, String e) {
        JSONArray rows = buildTaxSplitRows(s, e);
        StringBuilder rb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            try {
                JSONArray row = rows.getJSONArray(i);
                for (int j = 0; j < excludedColumnIndexes.size(); j++) {
                    int idx = (int)excludedColumnIndexes.get(j);
                    if (idx < row.length()) {
                        row.put(idx, JSONObject.NULL);
                    }
                }
                rb.append(AppUtils.jsonArrayToCsvLine(row));
            } catch (JSONException je) {
                if (AppUtils.debugMode) {
                    je.printStackTrace();
                }
            }

        }
        return rb.toString();
    }

    private ArrayList partyHeaders() {
        // The shared static list is returned as is, so any change a caller makes to it affects
        // every later export.
        return PARTY_COLUMNS;
    }

    private String partiesCsv() {
        ArrayList customers = CustomerStore.getInstance(context).getPendingCustomers();
        StringBuilder cb = new StringBuilder();
        cb.append(AppUtils.listToCsvLine(partyHeaders()));

        for (int i = 0; i < customers.size(); i++) {
            ArrayList row = new ArrayList();
            Customer customer = (Customer) customers.get(i);
            String name = customer.getName();
            String address1 = customer.getAddress1();
            String address2 = customer.getAddress2();
            String state = customer.getState();
            String pin = customer.getPin();
            String mobile = customer.getTelephone();
            String email = customer.getEmail();
            String gstin = customer.getTin();
            String tags = customer.getLabels();
            String city = customer.getCity();
            String stateCode = customer.getStateCode();
            // Preserve leading zeros in CSV
            if (null != mobile) {
                // For example, "0987654321" becomes ="0987654321", which a spreadsheet reads as
                // text.
                mobile = "=\"" + mobile + "\"";
            }
            row.add(null == name ? "" : name);
            row.add(null == mobile ? "" : mobile);
            row.add(null == address1 ? "" : address1);
            row.add(null == address2 ? "" : address2);
            row.add(null == city ? "" : city);
            row.add(null == state ? "" : state);
            row.add(null == pin ? "" : pin);
            row.add(null == stateCode ? "" : stateCode);
            row.add(null == email ? "" : email);
            row.add(null == tags ? "" : tags);
            row.add(null == gstin ? "" : gstin);

            cb.append(AppUtils.listToCsvLine(row));
        }
        return cb.toString();
    }

    private String outstandingCsv(String s, String e) {
        JSONArray rows = buildOutstandingRows(s, e);
        StringBuilder rb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            try {
                JSONArray row = rows.getJSONArray(i);
                for (int j = 0; j < excludedColumnIndexes.size(); j++) {
                    int idx = (int)excludedColumnIndexes.get(j);
                    if (idx < row.length()) {
                        row.put(idx, JSONObject.NULL);
                    }
                }
                rb.append(AppUtils.jsonArrayToCsvLine(row));
            } catch (JSONException je) {
                if (AppUtils.debugMode) {
                    je.printStackTrace();
                }
            }

        }
        return rb.toString();
    }

    private ArrayList outstandingHeaders() {
        return new ArrayList(Arrays.asList(
                "id",
                "SR",
                "Date",
                "Days Past",
                "Type",
                "Doc No",
                "Description",
                "Taxable Amount",
                "Invoice Amount",
                "Status"
        ));
    }

    private String registerCsv(String s, String e) {
        JSONArray rows = buildRegisterRows(s, e);
        StringBuilder rb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            try {
                JSONArray row = rows.getJSONArray(i);
                for (int j = 0; j < excludedColumnIndexes.size(); j++) {
                    int idx = (int)excludedColumnIndexes.get(j);
                    if (idx < row.length()) {
                        row.put(idx, JSONObject.NULL);
                    }
                }
                rb.append(AppUtils.jsonArrayToCsvLine(row));
            } catch (JSONException je) {
                if (AppUtils.debugMode) {
                    je.printStackTrace();
                }
            }

        }
        return rb.toString();
    }

    public JSONArray buildSummaryRows(String s, String e, boolean unpaid) {
        ReportBuilder rb = new ReportBuilder(context, dateRange);
        ArrayList rows = rb.trialBalanceRows(s, e, unpaid);
        JSONArray out = new JSONArray();
        out.put(new JSONArray(salesSummaryHeaders()));
        double oSale = 0;
        double tSale = 0;
        double pRecd = 0;
        double pToGet = 0;
        double oPurch = 0;
        double tPurch = 0;
        double pGive = 0;
        double pToGive = 0;

        int index = 1;
        for (Object obj : rows) {
            AccountSummary summary = (AccountSummary)obj;
            ArrayList row = new ArrayList();

            String name = summary.getFirmName();
            String oSale1 = numberFormat.format(summary.getOpeningSales());
            oSale += summary.getOpeningSales();
            String tSale1 = numberFormat.format(summary.getTotalSales());
            tSale += summary.getTotalSales();
            String pRecd1 = numberFormat.format(summary.getPaymentReceived());
            pRecd += summary.getPaymentReceived();
            String pToGet1 = numberFormat.format(summary.getPaymentToGet());
            pToGet += summary.getPaymentToGet();
            String oPurch1 = numberFormat.format(summary.getOpeningPurchases());
            oPurch += summary.getOpeningPurchases();
            String tPurch1 = numberFormat.format(summary.getTotalPurchases());
            tPurch += summary.getTotalPurchases();
            String pGive1 = numberFormat.format(summary.getPaymentGiven());
            pGive += summary.getPaymentGiven();
            String pToGive1 = numberFormat.format(summary.getPaymentToGive());
            pToGive += summary.getPaymentToGive();

            row.add(String.valueOf(summary.getId()));
            row.add(String.valueOf(index++));
            row.add(null == name ? "" : name);
            row.add(oSale1);
            row.add(tSale1);
            row.add(pRecd1);
            row.add(pToGet1);
            row.add(oPurch1);
            row.add(tPurch1);
            row.add(pGive1);
            row.add(pToGive1);

            out.put(new JSONArray(row));
        }

        // The three blanks cover id, SR and Firm Name, so the eight totals line up under the
        // amount columns of salesSummaryHeaders.
        ArrayList overAll = new ArrayList();
        overAll.add("");
        overAll.add("");
        overAll.add("");
        overAll.add(numberFormat.format(oSale));
        overAll.add(numberFormat.format(tSale));
        overAll.add(numberFormat.format(pRecd));
        overAll.add(numberFormat.format(pToGet));
        overAll.add(numberFormat.format(oPurch));
        overAll.add(numberFormat.format(tPurch));
        overAll.add(numberFormat.format(pGive));
        overAll.add(numberFormat.format(pToGive));

        out.put(new JSONArray(overAll));

        return out;
    }

    public JSONArray buildHsnRows(String s, String e) {
        ReportBuilder rb = new ReportBuilder(context, dateRange);
        JSONObject result = rb.hsnDetail(s, e);
        JSONArray out = new JSONArray();

        try {
            out.put(new JSONArray(hsnHeaders()));
            // This report has no totals row, unlike buildHsnSummaryRows, which uses the same
            // columns.
            JSONArray items = result.getJSONArray("rows");
            for (int i = 0; i < items.length(); i++) {
                ArrayList row = new ArrayList();
                JSONObject item = items.getJSONObject(i);
                String id = item.isNull("id") ? "" : item.getString("id");
                String hsn = item.isNull("hsn") ? "" : item.getString("hsn");
                String description = item.isNull("description") ? "" : item.getString("description");
                String uqc = item.isNull("uqc") ? "" : item.getString("uqc");
                // Null numeric fields stay blank instead of showing 0.00.
                String qty = item.isNull("qty") ? "" : numberFormat.format(item.getDouble("qty"));
                String totalValue = item.isNull("total_value") ? "" : numberFormat.format(item.getDouble("total_value"));
                String txValue = item.isNull("taxable_value") ? "" : numberFormat.format(item.getDouble("taxable_value"));
                String igst = item.isNull("igst") ? "" : numberFormat.format(item.getDouble("igst"));
                String cgst = item.isNull("cgst") ? "" : numberFormat.format(item.getDouble("cgst"));
                String sgst = item.isNull("sgst") ? "" : numberFormat.format(item.getDouble("sgst"));
                String cess = item.isNull("cess") ? "" : numberFormat.format(item.getDouble("cess"));

                row.add(id);
                row.add(hsn);
                row.add(description);
                row.add(uqc);
                row.add(qty);
                row.add(totalValue);
                row.add(txValue);
                row.add(igst);
                row.add(cgst);
                row.add(sgst);
                row.add(cess);

                out.put(new JSONArray(row));
            }

        } catch (JSONException ex) {
            if (AppUtils.debugMode) {
                ex.printStackTrace();
            }
        }

        return out;
    }

    public JSONArray buildStockRows(String s, String e) {
        ReportBuilder rb = new ReportBuilder(context, dateRange);
        JSONObject result = rb.productStockReport(s, e);
        JSONArray out = new JSONArray();
        try {
            out.put(new JSONArray(stockHeaders()));
            JSONArray items = result.getJSONArray("rows");
            double oQty = 0;
            double pQty = 0;
            double sQty = 0;
            double aQty = 0;
            double oValue = 0;
            double pValue = 0;
            double sValue = 0;
            double aValue = 0;
            double profit = 0;
            for (int i = 0; i < items.length(); i++) {
                ArrayList row = new ArrayList();
                JSONObject item = items.getJSONObject(i);

                String id = item.isNull("id") ? "" : item.getString("id");
                String code = item.isNull("code") ? "" : item.getString("code");
                String name = item.isNull("name") ? "" : item.getString("name");
                String desc = item.isNull("desc") ? "" : item.getString("desc");
                // The numeric fields are read without null checks. A missing one ends the loop at
                // the outer catch, keeping the rows already built but dropping the totals row.
                double oqty = item.getDouble("obqty");
                oQty += oqty;
                double pqty = item.getDouble("purchaseqty");
                pQty += pqty;
                double sqty = item.getDouble("saleqty");
                sQty += sqty;
                double aqty = item.getDouble("availableqty");
                aQty += aqty;
                double oval = item.getDouble("obvalue");
                oValue += oval;
                double pval = item.getDouble("purchasevalue");
                pValue += pval;
                double sval = item.getDouble("salevalue");
                sValue += sval;
                double aval = item.getDouble("availablevalue");
                aValue += aval;
                double prof = item.getDouble("profit");
                profit += prof;

                row.add(id);
                row.add(String.valueOf(i + 1));
                row.add(code);
                row.add(name);
                row.add(desc);

                row.add(numberFormat.format(oqty));
                row.add(numberFormat.format(oval));
                row.add(numberFormat.format(pqty));
                row.add(numberFormat.format(pval));
                row.add(numberFormat.format(sqty));
                row.add(numberFormat.format(sval));
                row.add(numberFormat.format(aqty));
                row.add(numberFormat.format(aval));
                row.add(numberFormat.format(prof));

                out.put(new JSONArray(row));
            }

            // The five blanks cover id, SR, Code, Item Name and DESC(HSN), so the nine totals line
            // up under the quantity and value columns.
            ArrayList overAll = new ArrayList();
            overAll.add("");
            overAll.add("");
            overAll.add("");
            overAll.add("");
            overAll.add("");

            overAll.add(numberFormat.format(oQty));
            overAll.add(numberFormat.format(oValue));
            overAll.add(numberFormat.format(pQty));
            overAll.add(numberFormat.format(pValue));
            overAll.add(numberFormat.format(sQty));
            overAll.add(numberFormat.format(sValue));
            overAll.add(numberFormat.format(aQty));
            overAll.add(numberFormat.format(aValue));
            overAll.add(numberFormat.format(profit));

            out.put(new JSONArray(overAll));

        } catch (JSONException ex) {
            if (AppUtils.debugMode) {
                ex.printStackTrace();
            }
        }

        return out;
    }

    public JSONArray buildLedgerRows(String s, String e) {
        ReportBuilder rb = new ReportBuilder(context, dateRange);
        ArrayList rows = rb.openingBalance(s, e);
        JSONArray out = new JSONArray();
        out.put(new JSONArray(ledgerHeaders()));
        double tDebit = 0;
        double tCredit = 0;
        double balance = 0;

        for (Object row1 : rows) {
            LedgerEntry entry = (LedgerEntry)row1;
            ArrayList row = new ArrayList();

            long id = entry.getId();
            String date = entry.getDate();
            double amount = entry.getAmount();
            String client = entry.getClient();
            String desc = entry.getDescription();
            String type = entry.getType();
            String invoiceNumber = entry.getInvoiceNumber();
            int from = entry.getFrom();
            String receiptNo = entry.getReceiptNo();
            String paymentRef = entry.getPaymentRef();

            // A negative id is written as a blank cell rather than as a number.
            if (id < 0) {
                row.add("");
            } else {
                row.add(String.valueOf(id));
            }
            row.add(null == date ? "" : date);
            row.add(null == client ? "" : client);
            row.add(null == desc ? "" : desc);
            row.add(null == type ? "" : type);
            row.add(null == invoiceNumber ? "" : invoiceNumber);
            row.add(null == receiptNo ? "" : receiptNo);
            row.add(null == paymentRef ? "" : paymentRef);

            // 1 marks a debit entry
            if (from == 1) {
                tDebit += amount;
                // Debits lower the running balance and credits raise it, starting from 0 for each
                // export, so the balance depends on the order getLedgerEntries returns. For
                // example, a credit of 100 then a debit of 30 show balances of 100.00 and 70.00.
                balance = balance - amount;
                row.add(numberFormat.format(amount));
                row.add("");
            } else {
                tCredit += amount;
                balance = balance + amount;
                row.add("");
                row.add(numberFormat.format(amount));
            }
            row.add(numberFormat.format(balance));
            out.put(new JSONArray(row));
        }

        // "Closing Balance" sits under the Description column. The debit and credit totals and the
        // final running balance fill the last three columns, for example 30.00, 100.00 and 70.00.
        ArrayList overAll = new ArrayList();
        overAll.add("");
        overAll.add("");
        overAll.add("");
        overAll.add("Closing Balance");
        overAll.add("");
        overAll.add("");
        overAll.add("");
        overAll.add("");
        overAll.add(numberFormat.format(tDebit));
        overAll.add(numberFormat.format(tCredit));
        overAll.add(numberFormat.format(balance));
        out.put(new JSONArray(overAll));

        return out;
    }

    public JSONArray buildPaymentRows(String s, String e, String type) {
        ReportBuilder rb = new ReportBuilder(context, dateRange);
        ArrayList rows = rb.vouchersByType(s, e, type);
        JSONArray out = new JSONArray();
        try {
            out.put(new JSONArray(paymentHeaders()));
            double amount = 0;
            for (Object t : rows) {
                Transaction transaction = (Transaction)t;
                ArrayList row = new ArrayList();
                long invoiceId = transaction.getInvoiceId();
                String invoiceNumber = transaction.getInvoiceNumber();
                String invDate = AppUtils.formatLocalDateWithPattern(transaction.getInvoiceDate(), "dd-MMM-yyyy");
                String invAmount = numberFormat.format(transaction.getAmount());
                String invStatusCode = transaction.getInvoiceStatus();
                String invStatus;

                // Status codes "1" and "2" show as Unpaid; every other code, including null, shows
                // as Paid.
                if ("1".equals(invStatusCode) || "2".equals(invStatusCode)) {
                    invStatus = "Unpaid";
                } else {
                    invStatus = "Paid";
                }
                String type1 = transaction.getInvoiceType();
                switch (type1) {

                    case "0":
                        type1 = "Sale";
                        // Status "301" relabels a sale as Payment Received and a purchase as
                        // Payment Given. Expenses keep their label whatever their status.
                        if ("301".equals(invStatusCode)) {
                            type1 = "Payment Received";
                        }
                        break;

                    case "1":
                        type1 = "Purchase";
                        if ("301".equals(invStatusCode)) {
                            type1 = "Payment Given";
                        }
                        break;

                    case "2":
                        type1 = "Expense";
                        break;

                    default:
                        type1 = "-";
                        break;
                }

                // The firm name is taken from the first customer-details entry only, and it stays
                // blank when the list is null, empty or has no name.
                JSONArray customer = new InvoiceDocument(transaction.getBillDetail()).getPayerDetails();
                String firmName = "";
                if (null != customer && customer.length() > 0) {
                    JSONObject firm = customer.getJSONObject(0);
                    if (!firm.isNull("name")) {
                        firmName = firm.getString("name");
                        // Commas are removed from the firm name rather than replaced with spaces.
                        // For example, "A, B Traders" becomes "A B Traders".
                        firmName = firmName.replace(",", "");
                    }
                }

                String date = AppUtils.formatLocalDateWithPattern(transaction.getPaymentDate(), "dd-MMM-yyyy");

                amount += transaction.getAmount();
                String pAmount = numberFormat.format(transaction.getAmount());

                String pType = transaction.getPaymentType();
                String paymentRef = transaction.getReference();
                String receiptNo = transaction.getReceiptNo();

                row.add(String.valueOf(invoiceId));
                row.add(null == date ? "" : date);
                row.add(null == pType ? "" : pType);
                row.add(null == firmName ? "" : firmName);
                row.add(pAmount);
                row.add(null == receiptNo ? "" : receiptNo);
                row.add(null == paymentRef ? "" : paymentRef);
                row.add(null == invoiceNumber ? "" : invoiceNumber);
                row.add(null == invDate ? "" : invDate);
                row.add(type1);
                row.add(invStatus);
                row.add(invAmount);

                out.put(new JSONArray(row));
            }

            // The single total sits in the fifth cell, under Payment Amt, and the other 11 of the
            // 12 columns stay blank.
            ArrayList overAll = new ArrayList();
            overAll.add("");
            overAll.add("");
            overAll.add("");
            overAll.add("");
            overAll.add(numberFormat.format(amount));
            overAll.add("");
            overAll.add("");
            overAll.add("");
            overAll.add("");
            overAll.add("");
            overAll.add("");
            overAll.add("");
            out.put(new JSONArray(overAll));

        } catch (JSONException ex) {
            if (AppUtils.debugMode) {
                ex.printStackTrace();
            }
        }

        return out;
    }

    public JSONArray buildHsnSummaryRows(String s, String e){
            ReportBuilder rb = new ReportBuilder(context, dateRange);
            JSONObject result = rb.hsnSummary(s, e);
            JSONArray out = new JSONArray();

            try {
                out.put(new JSONArray(hsnSummaryHeaders()));
                JSONArray items = result.getJSONArray("rows");
                double totalQuantity = 0;
                double totalValue = 0;
                double taxableValue = 0;
                double totalIgst = 0;
                double totalCgst = 0;
                double totalSgst = 0;
                double totalCess = 0;
                for (int i = 0; i < items.length(); i++) {
                    ArrayList row = new ArrayList();
                    JSONObject item = items.getJSONObject(i);

                    String id = item.isNull("id") ? "" : item.getString("id");
                    String hsn = item.isNull("hsn") ? "" : item.getString("hsn");
                    String description = item.isNull("description") ? "" : item.getString("description");
                    String uqc = item.isNull("uqc") ? "" : item.getString("uqc");
                    String qty = item.isNull("qty") ? "" : numberFormat.format(item.getDouble("qty"));
                    // A field that is null in the source stays blank in its row and adds nothing
                    // to the total.
                    if(!qty.isEmpty()) {
                        try {
                            // Totals are summed from the rounded, displayed values, not from the
                            // raw doubles, so the total row equals the sum of the printed cells.
                            // For example, 0.333 and 0.333 print as 0.33 each and total 0.66,
                            // where the raw sum would round to 0.67. Parsing with the same
                            // US-locale, ungrouped format round-trips the text.
                            totalQuantity += numberFormat.parse(qty).doubleValue();
                        }catch(ParseException pe){
                            pe.printStackTrace();
                        }
                    }
                    String totValue = item.isNull("total_value") ? "" : numberFormat.format(item.getDouble("total_value"));
                    if(!totValue.isEmpty()) {
                        try {
                            totalValue += numberFormat.parse(totValue).doubleValue();
                        }catch(ParseException pe){
                            pe.printStackTrace();
                        }
                    }
                    String txValue = item.isNull("taxable_value") ? "" : numberFormat.format(item.getDouble("taxable_value"));
                    if(!txValue.isEmpty()) {
                        try {
                        taxableValue += numberFormat.parse(txValue).doubleValue();
                        }catch(ParseException pe){
                            pe.printStackTrace();
                        }
                    }
                    String igst = item.isNull("igst") ? "" : numberFormat.format(item.getDouble("igst"));
                    if(!igst.isEmpty()) {
                        try {
                            totalIgst += numberFormat.parse(igst).doubleValue();
                        }catch(ParseException pe){
                            pe.printStackTrace();
                        }
                    }
                    String cgst = item.isNull("cgst") ? "" : numberFormat.format(item.getDouble("cgst"));
                    if(!cgst.isEmpty()) {
                        try {
                            totalCgst += numberFormat.parse(cgst).doubleValue();
                        }catch(ParseException pe){
                            pe.printStackTrace();
                        }
                    }
                    String sgst = item.isNull("sgst") ? "" : numberFormat.format(item.getDouble("sgst"));
                    if(!sgst.isEmpty()) {
                        try {
                            totalSgst += numberFormat.parse(sgst).doubleValue();
                        }catch(ParseException pe){
                            pe.printStackTrace();
                        }
                    }
                    String cess = item.isNull("cess") ? "" : numberFormat.format(item.getDouble("cess"));
                    if(!cess.isEmpty()) {
                        try {
                            totalCess += numberFormat.parse(cess).doubleValue();
                        }catch(ParseException pe){
                            pe.printStackTrace();
                        }
                    }
                    row.add(id);
                    row.add(hsn);
                    row.add(description);
                    row.add(uqc);
                    row.add(qty);
                    row.add(totValue);
                    row.add(txValue);
                    row.add(igst);
                    row.add(cgst);
                    row.add(sgst);
                    row.add(cess);

                    out.put(new JSONArray(row));
                }

                ArrayList overAll = new ArrayList();
                overAll.add("");
                overAll.add("");
                overAll.add("");
                overAll.add("");
                overAll.add(numberFormat.format(totalQuantity));
                overAll.add(numberFormat.format(totalValue));
                overAll.add(numberFormat.format(taxableValue));
                overAll.add(numberFormat.format(totalIgst));
                overAll.add(numberFormat.format(totalCgst));
                overAll.add(numberFormat.format(totalSgst));
                overAll.add(numberFormat.format(totalCess));
                out.put(new JSONArray(overAll));

            } catch (JSONException ex) {
                if (AppUtils.debugMode) {
                    ex.printStackTrace();
                }
            }

            return out;
    }

    public JSONArray buildSalesRegisterRows(String s, String e) {
        ReportBuilder rb = new ReportBuilder(context, dateRange);
        JSONObject result = rb.accountLedger(s, e);
        JSONArray out = new JSONArray();
        try {
            // The tax column names are normalized before the header is built, and the per-row loop
            // uses the same list, so each value lands under its heading.
            ArrayList taxNames = normalizeTaxNames(result.getJSONArray("taxNames"));
            // This uses the 18 fixed receipt columns followed by the tax names. The row below adds
            // exactly 18 fixed values in the same order, then one value per tax name.
            out.put(new JSONArray(receiptHeaders(taxNames)));
            JSONArray items = result.getJSONArray("ledgerrows");
            int taxSize = taxNames.size();
            double[] taxSum = new double[taxSize];
            double totalAmt = 0;
            double totalTax = 0;
            double totalTaxable = 0;
            double totalPaid = 0;
            
            // For example, if rows 1 and 3 of the source are kept, they are numbered 1 and 2.
            int count = 1; // Separate counter for valid rows
            for (int i = 0; i < items.length(); i++) {
                ArrayList row = new ArrayList();
                JSONObject item = items.getJSONObject(i);
                String type = item.getString("type");
                
                // Export type 0 keeps only "Sell" rows and type 1 keeps only "Purchase" rows; any
                // other type keeps all rows. Skipped rows are left out before the totals are
                // added, so the totals cover only the kept rows.
                if (this.exportType == 0) {
                    if (!"Sell".equals(type)) continue;
                } else if (this.exportType == 1) {
                    if (!"Purchase".equals(type)) continue;
                }

                // id, date, type, billnumber, amount, taxable, status and total_paid are required.
                // If one is missing, the JSONException ends the whole loop at the outer catch, so
                // the rows already built are kept but no totals row is added.
                String id = item.getString("id");
                String date = item.getString("date");
                String firmName = item.isNull("firmname") ? "" : item.getString("firmname");
                String desc = item.isNull("desc") ? "" : item.getString("desc");
                String customer = item.isNull("customer_name") ? "" : item.getString("customer_name");
                String gstin = item.isNull("gstin") ? "" : item.getString("gstin");
                String addr1 = item.isNull("addr1") ? "" : item.getString("addr1");
                String addr2 = item.isNull("addr2") ? "" : item.getString("addr2");
                String city = item.isNull("city") ? "" : item.getString("city");
                String state = item.isNull("state") ? "" : item.getString("state");
                String mobile = item.isNull("mobile") ? "" : item.getString("mobile");
                double tax = item.isNull("tax") ? 0 : item.getDouble("tax");
                totalTax += tax;
                // Commas in the customer name become spaces. For example, "Rao, K" becomes "Rao
                // K".
                customer = customer.replaceAll(",", " ");
                String billNo = item.getString("billnumber");
                double amt = item.getDouble("amount");
                totalAmt += amt;
                double taxable = item.getDouble("taxable");
                totalTaxable += taxable;
                String invStatus = item.getString("status");
                JSONArray taxes = item.isNull("taxes") ? new JSONArray() : item.getJSONArray("taxes");
                double paid = item.getDouble("total_paid");
                totalPaid += paid;

                row.add(id);
                row.add(String.valueOf(count++));
                row.add(date);
                row.add(firmName);
                row.add(customer);
                row.add(gstin);
                // The address lines are joined with one space even when one is empty. For example,
                // "12 Main" and "" give "12 Main ".
                row.add(addr1.concat(" " + addr2));
                row.add(city);
                row.add(state);
                row.add(mobile);
                row.add(type);
                row.add(billNo);
                row.add(desc);
                row.add(numberFormat.format(taxable));
                row.add(numberFormat.format(tax));
                row.add(numberFormat.format(amt));
                row.add(invStatus);
                row.add(numberFormat.format(paid));

                for (int j = 0; j < taxNames.size(); j++) {
                    String taxName = (String) taxNames.get(j);
                    double taxAmount = 0;
                    boolean taxPaid = false;
                    for (int k = 0; k < taxes.length(); k++) {
                        JSONObject taxJson = taxes.getJSONObject(k);
                        String taxRaw = taxJson.isNull("name") ? taxJson.getString("real_name") : taxJson.getString("name");
                        String upperTaxRaw = taxRaw.toUpperCase();
                        double value = taxJson.getDouble("value");
                        // The match is by containment, not equality. A raw name such as "CGST 9%"
                        // counts toward the CGST column, and every matching entry is summed. For
                        // example, "CGST 9%" at 45 and "CGST 2.5%" at 12.5 give 57.50. A raw name
                        // containing two normalized names, such as "CGST+SGST", adds its value to
                        // both columns.
                        if (upperTaxRaw.contains(taxName)) {
                            taxAmount += value;
                            taxPaid = true;
                        }
                    }
                    // An unmatched tax is written as the plain text "0", not "0.00", and adds
                    // nothing to that column's sum.
                    if (!taxPaid) {
                        row.add("0");
                    } else {
                        row.add(numberFormat.format(taxAmount));
                        taxSum[j] += taxAmount;
                    }
                }
                out.put(new JSONArray(row));
            }
            // Add Totals Row
            ArrayList overallTotalRow = new ArrayList();
            // The totals row needs one cell per header column. Its 18 fixed cells are followed by
            // one sum per tax name, in the same order as the header.
            overallTotalRow.add(""); // id
            overallTotalRow.add(""); // SR
            overallTotalRow.add(""); // Date
            overallTotalRow.add(""); // Firm
            overallTotalRow.add(""); // Customer
            overallTotalRow.add(""); // GSTIN
            overallTotalRow.add(""); // Address
            overallTotalRow.add(""); // City
            overallTotalRow.add(""); // State
            overallTotalRow.add(""); // Mobile
            overallTotalRow.add(""); // Type
            overallTotalRow.add(""); // BillNo
            overallTotalRow.add(""); // Desc
            overallTotalRow.add(numberFormat.format(totalTaxable)); // Taxable Amount
            overallTotalRow.add(numberFormat.format(totalTax)); // Total Tax
            overallTotalRow.add(numberFormat.format(totalAmt)); // Invoice Amount
            overallTotalRow.add(""); // Status
            overallTotalRow.add(numberFormat.format(totalPaid)); // Paid
            for (int l = 0; l < taxSize; l++) {
                overallTotalRow.add(numberFormat.format(taxSum[l])); // Tax columns
            }
            out.put(new JSONArray(overallTotalRow));
        } catch (JSONException ex) {
            if (AppUtils.debugMode) {
                ex.printStackTrace();
            }
        }
        return out;
    }

    public JSONArray buildTaxSplitRows(String s, String e) {
        ReportBuilder rb = new ReportBuilder(context, dateRange);
        JSONObject result = rb.partyLedgerStatement(s, e);
        JSONArray out = new JSONArray();
        try {
            ArrayList taxNames = normalizeTaxNames(result.getJSONArray("taxNames"));
            // This header has 22 fixed columns: 17 invoice fields, then the item name, HSN code,
            // tax rate, taxable amount and total tax. Both branches below add exactly those 22
            // values before the tax columns.
            out.put(new JSONArray(salesRegisterHeaders(taxNames)));
            JSONArray items = result.getJSONArray("ledgerrows");
            int taxSize = taxNames.size();
            double[] taxSum = new double[taxSize];
            double totalAmt = 0;
            double totalTax = 0;
            double totalTaxable = 0;
            double totalPaid = 0;
            int count = 1;
            for (int i = 0; i < items.length(); i++) {
                ArrayList row = new ArrayList();
                JSONObject item = items.getJSONObject(i);
                String type = item.getString("type");
                String id = item.getString("id");
                String date = item.getString("date");
                String firmName = item.isNull("firmname") ? "" : item.getString("firmname");
                String desc = item.isNull("desc") ? "" : item.getString("desc");
                String customer = item.isNull("customer_name") ? "" : item.getString("customer_name");
                String gstin = item.isNull("gstin") ? "" : item.getString("gstin");
                String addr1 = item.isNull("addr1") ? "" : item.getString("addr1");
                String addr2 = item.isNull("addr2") ? "" : item.getString("addr2");
                String city = item.isNull("city") ? "" : item.getString("city");
                String state = item.isNull("state") ? "" : item.getString("state");
                String mobile = item.isNull("mobile") ? "" : item.getString("mobile");
                double tax = item.isNull("tax") ? 0 : item.getDouble("tax");
                totalTax += tax;
                customer = customer.replaceAll(",", " ");
                String billNo = item.getString("billnumber");
                double amt = item.getDouble("amount");
                totalAmt += amt;
                double taxable = item.getDouble("taxable");
                totalTaxable += taxable;
                String invStatus = item.getString("status");
                JSONArray taxes = item.isNull("taxes") ? new JSONArray() : item.getJSONArray("taxes");
                double paid = item.getDouble("total_paid");
                Object taxableObj = item.isNull("taxable_arr") ? null : item.get("taxable_arr");
                ArrayList taxableItems = new ArrayList();
                // The per-item branch runs only when the value under taxable_arr is an actual
                // ArrayList. Any other type, including a JSONArray, falls through to the
                // invoice-level branch at the else below.
                if (taxableObj instanceof ArrayList) {
                    taxableItems = (ArrayList) taxableObj;
                }
                String pos = item.isNull("pos") ? "" : item.getString("pos");
                totalPaid += paid;

                row.add(id);
                // SR advances once per invoice, so all item rows of one invoice share the same SR.
                row.add(String.valueOf(count++));
                row.add(date);
                row.add(firmName);
                row.add(customer);
                row.add(gstin);
                row.add(addr1.concat(" " + addr2));
                row.add(city);
                row.add(state);
                row.add(mobile);
                row.add(type);
                row.add(billNo);
                row.add(desc);
                row.add(pos);
                row.add(numberFormat.format(amt));
                row.add(invStatus);
                row.add(numberFormat.format(paid));

                if (taxableItems.size() > 0) {
                    // One row per item; the item's tax is shared equally among its tax names
                    for (Object taxableObjItem : taxableItems) {
                        TaxItem taxableItem = (TaxItem) taxableObjItem;
                        // Each item row starts as a copy of the invoice fields, so the shared base
                        // row is never extended and can be copied again for the next item.
                        ArrayList itemRow = new ArrayList(row);
                        try {
                            itemRow.add(taxableItem.getLabel());
                            itemRow.add(taxableItem.getType());
                            itemRow.add(numberFormat.format(taxableItem.getRate()) + "%");
                            itemRow.add(numberFormat.format(taxableItem.getBase()));
                            itemRow.add(numberFormat.format(taxableItem.computeTax()));
                            String[] itemTaxNames = taxableItem.getCodes();
                            for (Object taxNameObj : taxNames) {
                                String taxName = (String) taxNameObj;
                                // This equals the loop position, because normalizeTaxNames returns
                                // unique names.
                                int taxIndex = taxNames.indexOf(taxName);
                                boolean taxFound = false;
                                for (String itemTaxName : itemTaxNames) {
                                    if (itemTaxName.equals(taxName)) {
                                        // The item's tax is split evenly across the tax names
                                        // listed for it. For example, a tax of 18 on
                                        // ["CGST","SGST"] puts 9.00 in each column and adds 9 to
                                        // each running sum. Matching here uses exact equality, so
                                        // item tax names must already equal the normalized
                                        // upper-case names to land in a column.
                                        double taxShare = taxableItem.computeTax() / itemTaxNames.length;
                                        itemRow.add(numberFormat.format(taxShare));
                                        taxSum[taxIndex] += taxShare;
                                        taxFound = true;
                                        break;
                                    }
                                }
                                if (!taxFound) {
                                    itemRow.add("0");
                                }
                            }
                            out.put(new JSONArray(itemRow));
                        } catch (NumberFormatException nfe) {
                            if (AppUtils.debugMode) {
                                nfe.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Without item detail, the item columns get placeholders. The invoice's own
                    // taxable amount and tax go in the item taxable and tax columns, and the tax
                    // columns use the same containment match as the register reports.
                    row.add("-");
                    row.add("-");
                    row.add("0%");
                    row.add(numberFormat.format(taxable));
                    row.add(numberFormat.format(tax));

                    // Tax columns (use normalized names)
                    for (int j = 0; j < taxNames.size(); j++) {
                        String taxName = (String) taxNames.get(j);
                        double taxAmount = 0;
                        boolean taxPaid = false;
                        for (int k = 0; k < taxes.length(); k++) {
                            JSONObject taxJson = taxes.getJSONObject(k);
                            String taxRaw = taxJson.isNull("name") ? taxJson.getString("real_name") : taxJson.getString("name");
                            String upperTaxRaw = taxRaw.toUpperCase();
                            double value = taxJson.getDouble("value");
                            if (upperTaxRaw.contains(taxName)) {
                                taxAmount += value;
                                taxPaid = true;
                            }
                        }
                        if (!taxPaid) {
                            row.add("0");
                        } else {
                            row.add(numberFormat.format(taxAmount));
                            taxSum[j] += taxAmount;
                        }
                    }
                    out.put(new JSONArray(row));
                }
            }
            // Add Totals Row
            ArrayList overallTotalRow = new ArrayList();
            overallTotalRow.add(""); // id
            overallTotalRow.add(""); // SR
            overallTotalRow.add(""); // Date
            overallTotalRow.add(""); // Firm
            overallTotalRow.add(""); // Customer
            overallTotalRow.add(""); // GSTIN
            overallTotalRow.add(""); // Address
            overallTotalRow.add(""); // City
            overallTotalRow.add(""); // State
            overallTotalRow.add(""); // Mobile
            overallTotalRow.add(""); // Type
            overallTotalRow.add(""); // BillNo
            overallTotalRow.add(""); // Desc
            overallTotalRow.add(""); // Place of Supply
            overallTotalRow.add(numberFormat.format(totalAmt)); // Invoice Amount
            overallTotalRow.add(""); // Status
            overallTotalRow.add(numberFormat.format(totalPaid)); // Paid
            overallTotalRow.add(""); // Item Name
            overallTotalRow.add(""); // HSN Code
            overallTotalRow.add(""); // Tax Rate
            // The taxable and tax totals come from the invoice-level values, not from the per-item
            // rows. Each invoice is counted once no matter how many item rows it produced.
            overallTotalRow.add(numberFormat.format(totalTaxable)); // Taxable Amount
            overallTotalRow.add(numberFormat.format(totalTax)); // Total Tax
            for (int l = 0; l < taxSize; l++) {
                overallTotalRow.add(numberFormat.format(taxSum[l])); // Tax columns
            }
            out.put(new JSONArray(overallTotalRow));
        } catch (JSONException ex) {
            if (AppUtils.debugMode) {
                ex.printStackTrace();
            }
        }
        return out;
    }

    public JSONArray buildOutstandingRows(String s, String e) {
        ReportBuilder rb = new ReportBuilder(context, dateRange);
        JSONObject result = rb.reportByType(this.exportType, s, e);
        JSONArray out = new JSONArray();
        try {
            out.put(new JSONArray(outstandingHeaders()));
            JSONArray items = result.getJSONArray("rows");
            double totalAmt = 0;
            double totalTaxable = 0;
            for (int i = 0; i < items.length(); i++) {
                ArrayList row = new ArrayList();
                JSONObject item = items.getJSONObject(i);
                String id = item.getString("id");
                String type = item.getString("type");
                String date = item.getString("date");
                // days is required and read as an int; a missing value ends the loop at the outer
                // catch.
                int daysPast = item.getInt("days");
                String desc = item.isNull("desc") ? "" : item.getString("desc");
                String billNo = item.getString("billnumber");
                double amt = item.getDouble("amount");
                totalAmt += amt;
                double taxable = item.getDouble("taxable");
                totalTaxable += taxable;
                String invStatus = item.getString("status");
                row.add(id);
                row.add(String.valueOf(i + 1));
                row.add(date);
                row.add(String.valueOf(daysPast));
                row.add(type);
                row.add(billNo);
                row.add(desc);
                row.add(numberFormat.format(taxable));
                row.add(numberFormat.format(amt));
                row.add(invStatus);
                out.put(new JSONArray(row));
            }
            // The two totals sit under Taxable Amount and Invoice Amount, matching the 10 columns
            // of outstandingHeaders.
            ArrayList overallTotalRow = new ArrayList();
            overallTotalRow.add(""); // id
            overallTotalRow.add(""); // SR
            overallTotalRow.add(""); // Date
            overallTotalRow.add(""); // DaysPast
            overallTotalRow.add(""); // Type
            overallTotalRow.add(""); // BillNo
            overallTotalRow.add(""); // Desc
            overallTotalRow.add(numberFormat.format(totalTaxable)); // Taxable Amount
            overallTotalRow.add(numberFormat.format(totalAmt)); // Invoice Amount
            overallTotalRow.add(""); // Status
            out.put(new JSONArray(overallTotalRow));
        } catch (JSONException ex) {
            if (AppUtils.debugMode) {
                ex.printStackTrace();
            }
        }
        return out;
    }

    public JSONArray buildRegisterRows(String s, String e) {
        ReportBuilder rb = new ReportBuilder(context, dateRange);
        // The register export reads the same report call as the outstanding export, passing
        // exportType, which selects the document set. It also reads the "taxNames" key, which the
        // outstanding export doesn't use.
        JSONObject result = rb.reportByType(this.exportType, s, e);
        JSONArray out = new JSONArray();
        try {
            ArrayList taxNames = normalizeTaxNames(result.getJSONArray("taxNames"));
            // This uses 19 fixed columns, including Days Past, followed by the tax names. The row
            // below adds its values in that order.
            out.put(new JSONArray(buildInvoiceHeaders(taxNames)));
            JSONArray items = result.getJSONArray("rows");
            int taxSize = taxNames.size();
            double[] taxSum = new double[taxSize];
            double totalAmt = 0;
            double totalTax = 0;
            double totalTaxable = 0;
            double totalPaid = 0;
            for (int i = 0; i < items.length(); i++) {
                ArrayList row = new ArrayList();
                JSONObject item = items.getJSONObject(i);
                String id = item.isNull("id") ? "" : item.getString("id");
                String type = item.getString("type");
                String date = item.getString("date");
                int daysPast = item.getInt("days");
                String firmName = item.isNull("firmname") ? "" : item.getString("firmname");
                String desc = item.isNull("desc") ? "" : item.getString("desc");
                String customer = item.isNull("customer_name") ? "" : item.getString("customer_name");
                String gstin = item.isNull("gstin") ? "" : item.getString("gstin");
                String addr1 = item.isNull("addr1") ? "" : item.getString("addr1");
                String addr2 = item.isNull("addr2") ? "" : item.getString("addr2");
                String city = item.isNull("city") ? "" : item.getString("city");
                String state = item.isNull("state") ? "" : item.getString("state");
                String mobile = item.isNull("mobile") ? "" : item.getString("mobile");
                double tax = item.isNull("tax") ? 0 : item.getDouble("tax");
                totalTax += tax;
                customer = customer.replaceAll(",", " ");
                String billNo = item.getString("billnumber");
                double amt = item.getDouble("amount");
                totalAmt += amt;
                double taxable = item.getDouble("taxable");
                totalTaxable += taxable;
                String invStatus = item.getString("status");
                JSONArray taxes = item.isNull("taxes") ? new JSONArray() : item.getJSONArray("taxes");
                double paid = item.getDouble("total_paid");
                totalPaid += paid;

                row.add(id);
                // SR is the source position plus one, since this report skips no rows.
                row.add(String.valueOf(i + 1));
                row.add(date);
                row.add(String.valueOf(daysPast));
                row.add(firmName);
                row.add(customer);
                row.add(gstin);
                row.add(addr1.concat(" " + addr2));
                row.add(city);
                row.add(state);
                row.add(mobile);
                row.add(type);
                row.add(billNo);
                row.add(desc);
                row.add(numberFormat.format(taxable));
                row.add(numberFormat.format(tax));
                row.add(numberFormat.format(amt));
                row.add(invStatus);
                row.add(numberFormat.format(paid));

                for (int j = 0; j < taxNames.size(); j++) {
                    String taxName = (String) taxNames.get(j);
                    double taxAmount = 0;
                    boolean taxPaid = false;
                    for (int k = 0; k < taxes.length(); k++) {
                        JSONObject taxJson = taxes.getJSONObject(k);
                        String taxRaw = taxJson.isNull("name") ? taxJson.getString("real_name") : taxJson.getString("name");
                        String upperTaxRaw = taxRaw.toUpperCase();
                        double value = taxJson.getDouble("value");
                        if (upperTaxRaw.contains(taxName)) {
                            taxAmount += value;
                            taxPaid = true;
                        }
                    }
                    if (!taxPaid) {
                        row.add("0");
                    } else {
                        row.add(numberFormat.format(taxAmount));
                        taxSum[j] += taxAmount;
                    }
                }
                out.put(new JSONArray(row));
            }
            // Add Totals Row
            ArrayList overallTotalRow = new ArrayList();
            // The 19 blank and total cells line up one-for-one with buildInvoiceHeaders before the
            // tax sums.
            overallTotalRow.add(""); // id
            overallTotalRow.add(""); // SR
            overallTotalRow.add(""); // Date
            overallTotalRow.add(""); // DaysPast
            overallTotalRow.add(""); // Firm
            overallTotalRow.add(""); // Customer
            overallTotalRow.add(""); // GSTIN
            overallTotalRow.add(""); // Address
            overallTotalRow.add(""); // City
            overallTotalRow.add(""); // State
            overallTotalRow.add(""); // Mobile
            overallTotalRow.add(""); // Type
            overallTotalRow.add(""); // Doc No
            overallTotalRow.add(""); // Desc
            overallTotalRow.add(numberFormat.format(totalTaxable)); // Taxable Amount
            overallTotalRow.add(numberFormat.format(totalTax)); // Total Tax
            overallTotalRow.add(numberFormat.format(totalAmt)); // Invoice Amount
            overallTotalRow.add(""); // Status
            overallTotalRow.add(numberFormat.format(totalPaid)); // Paid
            for (int l = 0; l < taxSize; l++) {
                overallTotalRow.add(numberFormat.format(taxSum[l])); // Tax columns
            }
            out.put(new JSONArray(overallTotalRow));
        } catch (JSONException ex) {
            if (AppUtils.debugMode) {
                ex.printStackTrace();
            }
        }
        return out;
    }
    
    public JSONArray buildB2bRows(String s, String e){
        ReportBuilder rb = new ReportBuilder(context, dateRange);
        JSONObject result = rb.b2bReport(s, e);
        JSONArray out = new JSONArray();
        try{
            out.put(new JSONArray(b2bHeaders()));
            JSONArray items = result.getJSONArray("rows");
            for (int i = 0; i < items.length(); i++) {
                ArrayList row = new ArrayList();
                JSONObject item = items.getJSONObject(i);
                // The B2B, B2CL and B2CS values are copied as the report returns them and are not
                // reformatted through numberFormat. A null cess becomes "0", and other null fields
                // become blank.
                String id = item.isNull("id") ? "" : item.getString("id");
                String receiver_name= item.isNull("receiver_name") ? "" : item.getString("receiver_name");
                String gstin = item.isNull("gstin") ? "" : item.getString("gstin");
                String invoice_no = item.isNull("invoice_no") ? "" : item.getString("invoice_no");
                String invoice_date = item.isNull("invoice_date") ? "" : item.getString("invoice_date");
                String invoice_value = item.isNull("invoice_value") ? "" : item.getString("invoice_value");
                String pos = item.isNull("pos") ? "" : item.getString("pos");
                String reverse_charge = item.isNull("reverse_charge") ? "" : item.getString("reverse_charge");
                String invoice_type = item.isNull("invoice_type") ? "" : item.getString("invoice_type");
                String e_comm_gstin = item.isNull("e_comm_gstin") ? "" : item.getString("e_comm_gstin");
                String rate = item.isNull("rate") ? "" : item.getString("rate");
                String taxable_value = item.isNull("taxable_value") ? "" : item.getString("taxable_value");
                String cess_amount = item.isNull("cess_amount") ? "0" : item.getString("cess_amount");

                row.add(id);
                row.add(gstin);
                row.add(receiver_name);
                row.add(invoice_no);
                row.add(invoice_date);
                row.add(invoice_value);
                row.add(pos);
                row.add(reverse_charge);
                // The "Applicable % of Tax Rate" column is always left blank.
                row.add("");
                row.add(invoice_type);
                row.add(e_comm_gstin);
                row.add(rate);
                row.add(taxable_value);
                row.add(cess_amount);

                out.put(new JSONArray(row));
            }
        }catch (JSONException ex) {
            if (AppUtils.debugMode) {
                ex.printStackTrace();
            }
        }
        return out;
    }
    
    public JSONArray buildB2clRows(String s, String e) {
        ReportBuilder rb = new ReportBuilder(context, dateRange);
        JSONObject result = rb.b2cLargeReport(s, e);
        JSONArray out = new JSONArray();
        try{
            out.put(new JSONArray(b2clHeaders()));
            JSONArray items = result.getJSONArray("rows");
            for (int i = 0; i < items.length(); i++) {
                ArrayList row = new ArrayList();
                JSONObject item = items.getJSONObject(i);
                String id = item.isNull("id") ? "" : item.getString("id");
                String invoice_no = item.isNull("invoice_no") ? "" : item.getString("invoice_no");
                String invoice_date = item.isNull("invoice_date") ? "" : item.getString("invoice_date");
                String invoice_value = item.isNull("invoice_value") ? "" : item.getString("invoice_value");
                String pos = item.isNull("pos") ? "" : item.getString("pos");
                String rate = item.isNull("rate") ? "" : item.getString("rate");
                String taxable_value = item.isNull("taxable_value") ? "" : item.getString("taxable_value");
                String cess_amount = item.isNull("cess_amount") ? "0" : item.getString("cess_amount");
                String e_comm_gstin = item.isNull("e_comm_gstin") ? "" : item.getString("e_comm_gstin");

                row.add(id);
                row.add(invoice_no);
                row.add(invoice_date);
                row.add(invoice_value);
                row.add(pos);
                // The "Applicable % of Tax Rate" column is always left blank.
                row.add("");
                row.add(rate);
                row.add(taxable_value);
                row.add(cess_amount);
                row.add(e_comm_gstin);

                out.put(new JSONArray(row));
            }
        }catch (JSONException ex) {
            if (AppUtils.debugMode) {
                ex.printStackTrace();
            }
        }
        return out;
    }
    
    public JSONArray buildB2csRows(String s, String e){
        ReportBuilder rb = new ReportBuilder(context, dateRange);
        JSONObject result = rb.b2cSmallReport(s, e);
        JSONArray out = new JSONArray();
        try{
            out.put(new JSONArray(b2csHeaders()));
            JSONArray items = result.getJSONArray("rows");
            for (int i = 0; i < items.length(); i++) {
                ArrayList row = new ArrayList();
                JSONObject item = items.getJSONObject(i);

                String id = item.isNull("id") ? "" : item.getString("id");
                String type = item.isNull("type") ? "" : item.getString("type");
                String pos = item.isNull("pos") ? "" : item.getString("pos");
                String rate = item.isNull("rate") ? "" : item.getString("rate");
                String taxable_value = item.isNull("taxable_value") ? "" : item.getString("taxable_value");
                String cess_amount = item.isNull("cess_amount") ? "0" : item.getString("cess_amount");
                String e_comm_gstin = item.isNull("e_comm_gstin") ? "" : item.getString("e_comm_gstin");

                row.add(id);
                row.add(type);
                row.add(pos);
                // The "Applicable % of Tax Rate" column is always left blank.
                row.add("");
                row.add(rate);
                row.add(taxable_value);
                row.add(cess_amount);
                row.add(e_comm_gstin);

                out.put(new JSONArray(row));
            }
        }catch (JSONException ex) {
            if (AppUtils.debugMode) {
                ex.printStackTrace();
            }
        }
        return out;
    }

    protected Boolean writeReport(String... params) {
        OutputStream os;
        String s_value = params[0];
        String e_value = params[1];
        // The third parameter replaces any date range given to the constructor, and every builder
        // below reads it through the field.
        dateRange = params[2];
        String csvData = null;
        boolean written = false;
        try {
            os = context.getContentResolver().openOutputStream(outputUri);
            if (os != null) {
                // No charset is given, so the platform default is used, which is UTF-8 on Android.
                // Closing the writer flushes the buffered text before the stream closes.
                OutputStreamWriter ow = new OutputStreamWriter(os);
                try {
                // Types 0, 1 and 2 all use the sales register, which filters by type itself. Type
                // 8 gives payments of type "0", type 14 of type "1", and type 15 all payments.
                // Types 7 and 16 log the same analytics event.
                switch (exportType) {
                    case 0:
                    case 1:
                    case 2:
                        csvData = salesRegisterCsv(s_value, e_value);
                        ow.append(csvData);
                        break;
                    case 3:
                        csvData = ledgerCsv(s_value, e_value);
                        ow.append(csvData);
                        break;
                    case 4:
                        Analytics.getInstance(context).logEvent("generate_b2b", null);
                        csvData = b2bCsv(s_value, e_value);
                        ow.append(csvData);
                        break;
                    case 5:
                        Analytics.getInstance(context).logEvent("generate_b2cs", null);
                        csvData = b2csCsv(s_value, e_value);
                        ow.append(csvData);
                        break;
                    case 6:
                        Analytics.getInstance(context).logEvent("generate_b2cl", null);
                        csvData = b2clCsv(s_value, e_value);
                        ow.append(csvData);
                        break;
                    case 7:
                        Analytics.getInstance(context).logEvent("generate_hsn", null);
                        csvData = hsnCsv(s_value, e_value);
                        ow.append(csvData);
                        break;
                    case 8:
                        csvData = paymentCsv(s_value, e_value, "0");
                        ow.append(csvData);
                        break;
                    case 9:
                        csvData = partiesCsv();
                        ow.append(csvData);
                        break;
                    case 10:
                        csvData = headerCsv();
                        ow.append(csvData);
                        break;
                    case 11:
                        csvData = itemsCsv();
                        ow.append(csvData);
                        break;
                    case 12:
                        // The item template needs three more parameters: the amount-format label,
                        // the tax-heading signal and a space-separated list of tax names.
                        csvData = itemTemplateCsv(params[3], params[4], params[5]);
                        ow.append(csvData);
                        break;
                    case 13:
                        // The summary needs params[3], and only the value "1" turns on the unpaid
                        // filter.
                        csvData = summaryCsv(s_value, e_value, params[3].equals("1"));
                        ow.append(csvData);
                        break;
                    case 14:
                        csvData = paymentCsv(s_value, e_value, "1");
                        ow.append(csvData);
                        break;
                    case 15:
                        csvData = paymentCsv(s_value, e_value, "ALL");
                        ow.append(csvData);
                        break;
                    case 16:
                        Analytics.getInstance(context).logEvent("generate_hsn", null);
                        csvData = hsnSummaryCsv(s_value, e_value);
                        ow.append(csvData);
                        break;
                    case 17:
                        csvData = stockCsv(s_value, e_value);
                        ow.append(csvData);
                        break;
                    // Every type from 19 to 31 except 21 produces the same register layout;
                    // exportType is what makes the report call pick the documents.
                    case 19:
                    case 20:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                        csvData = registerCsv(s_value, e_value);
                        ow.append(csvData);
                        break;
                    case 21:
                        csvData = outstandingCsv(s_value, e_value);
                        ow.append(csvData);
                        break;
                    case 33:
                        csvData = taxSplitCsv(s_value, e_value);
                        ow.append(csvData);
                        break;
                    // Unlisted types, such as 18 and 32, write nothing to the opened stream.
                    default:
                        break;
                }
                } finally {
                    ow.close();
                    os.close();
                }
                written = true;
            }
        } catch (IOException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
        // This returns false when the stream can't be opened, when openOutputStream returns null,
        // or when an IOException is caught. It returns true once the stream was written and
        // closed, including when the export type matches no case and nothing was written.
        return written;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Callers must pass a String[] as the single argument to execute(). A varargs call with
        // separate strings builds an Object[], and this cast then throws ClassCastException on the
        // background thread. The array needs at least three entries, and some export types need
        // more; see writeReport.
        return writeReport((String[]) params);
    }

    protected void finishExport(Boolean result) {
        // The callback and outputUri are set only by the second constructor; the first constructor
        // leaves the callback null, so no one is notified.
        super.onPostExecute(result);
        if (null != callback) {
            callback.onExportDone(result, outputUri);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        finishExport((Boolean) result);
    }

    /**
     * This constructor is the one that writes to a file: it sets the callback, the output Uri and
     * the hidden column positions. The number format setup must match the other constructor so
     * that both produce the same amount text.
     */
    public ReportExporter(Context context, ExportCallback callback, int exportType, Uri outputUri, ArrayList visibleSalesRegisterColumns) {
        this.context = context;
        this.callback = callback;
        this.exportType = exportType;
        this.outputUri = outputUri;
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        gstEnabled = AppUtils.isIndiaRegion(context);
        // Build excludedColumnIndexes based on visibleSalesRegisterColumns
        if (visibleSalesRegisterColumns != null && !visibleSalesRegisterColumns.isEmpty()) {
            for (Object colObj : visibleSalesRegisterColumns) {
                ReportsActivity.ReportColumn col = (ReportsActivity.ReportColumn)colObj;
                if (!col.isVisible()) {
                    // These are positions in the caller's column list, not in any header built
                    // here. Every report writer blanks the same positions, so the list order must
                    // match the order of the CSV columns being written.
                    excludedColumnIndexes.add(visibleSalesRegisterColumns.indexOf(col));
                }
            }
        }
    }

    public interface ExportCallback {
        void onExportDone(boolean success, Uri outputUri);
    }
}
