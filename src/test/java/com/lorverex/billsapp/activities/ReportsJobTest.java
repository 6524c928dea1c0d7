/*
 * Saves a fixed set of bills and an expense, then opens ReportsActivity, the GSTR-3B page and the
 * inventory page through intents, the home grids and the filter dialog, and checks rows, totals
 * and CSV exports. Tables come from the inherited table and cell helpers, with row 0 as the
 * header, so the first bill is row 1. export registers an output stream for a cache file, picks
 * menu item 2, answers the ACTION_CREATE_DOCUMENT request and waits for "Report exported". csv
 * rebuilds comma-joined text from the table so that screen and file can be compared.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.Spinner;

import com.lorverex.billsapp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;

import app.model.TaxEntry;
import app.storage.BillRepository;

/** Reports from the filter dialog and the dashboard's modes, on bills saved first; their CSV export. */
public class ReportsJobTest extends BooksTestBase {

    /** Sales, purchases and an expense around January 2024; see each mode's expected rows below. */
    private void saveBooks() throws Exception {
        openShop();
        saveBill("custA", "1", "3", "2023-12-01 10:00:00", 20, 30, "PUR0");
        // INV0 and INV4 lie just outside January on either side, and INV3 falls on its last
        // second: the edges reportsKeepToTheDateRange checks.
        saveBill("custA", "0", "1", "2023-12-20 10:00:00", 1, 100, "INV0");
        saveBill("custA", "0", "1", "2024-01-10 10:00:00", 2, 100, "INV1");
        saveBill("custB", "0", "3", "2024-01-12 10:00:00", 1, 500, "INV2");
        saveBill("custB", "0", "1", "2024-01-31 23:59:59", 1, 300000, "INV3");
        saveBill("custA", "0", "1", "2024-02-01 00:00:00", 1, 50, "INV4");
        saveBill("custA", "1", "1", "2024-01-15 10:00:00", 10, 30, "PUR1");
        saveBill("custA", "1", "3", "2024-01-20 10:00:00", 1, 100, "PUR2");
        saveExpense("2024-01-05 10:00:00", 250, "EXP1");
    }

    private ReportsActivity report(int mode, String customer) {
        Intent intent = new Intent(app, ReportsActivity.class).putExtra(ReportsActivity.KEY_REPORT_MODE, mode)
                .putExtra(ReportsActivity.KEY_FROM_DATE, FROM).putExtra(ReportsActivity.KEY_TO_DATE, TO);
        // The customer token is added only when given, which narrows the report to that customer.
        if (customer != null) intent.putExtra(ReportsActivity.KEY_CUSTOMER_TOKEN, customer);
        return start(ReportsActivity.class, intent);
    }

    /** Exports the open report through its menu into a file the document picker returns. */
    private String export(ReportsActivity report) throws Exception {
        File out = new File(app.getCacheDir(), "report.csv");
        Uri uri = Uri.fromFile(out);
        // The shadow content resolver opens the cache file whenever the report writes to this uri.
        shadowOf(app.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(out);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        // Menu item 2 starts the export; item 1 opens the column chooser.
        report.onOptionsItemSelected(new RoboMenuItem(2));
        Intent create = shadowOf(report).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // Toasts are cleared so that the wait matches only this export's toast.
        ShadowToast.reset();
        shadowOf(report).receiveResult(create, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Report exported", ShadowToast.getTextOfLatestToast());
        return new String(Files.readAllBytes(out.toPath()), "UTF-8");
    }

    private static String csv(String[][] rows) {
        StringBuilder b = new StringBuilder();
        // Cells are joined with commas and each row ends in a newline, without quoting.
        for (String[] row : rows) b.append(String.join(",", row)).append('\n');
        return b.toString();
    }

    @Test
    public void salesReportFromTheHomeGridForDatesAndCustomerExportsItsRows() throws Exception {
        saveBooks();
        HomeActivity home = start(HomeActivity.class, null);
        GridView grid = home.findViewById(R.id.report_grid);
        // Item 1 of the report grid opens the filter dialog fragment.
        grid.performItemClick(null, 1, 1);
        idle();
        View filter = dialogFragment(home).getView();
        filter.findViewById(R.id.rb_date_range).performClick();
        // Choosing a date range with no dates set gives a toast, first for the start date and then
        // for the end.
        filter.findViewById(R.id.btn_update).performClick();
        assertEquals("Select start date", ShadowToast.getTextOfLatestToast());
        // Month 0 is January, as in Calendar.
        pickDate(filter.findViewById(R.id.ib_from_date), 2024, 0, 1);
        filter.findViewById(R.id.btn_update).performClick();
        assertEquals("Select end date", ShadowToast.getTextOfLatestToast());
        pickDate(filter.findViewById(R.id.ib_to_date), 2024, 0, 31);
        Spinner customers = filter.findViewById(R.id.sp_customers);
        assertEquals("All", text(customers.getSelectedView()));
        // Entry 0 is "All"; entry 1 is Beta Stores.
        customers.setSelection(1);
        idle();
        assertEquals("Beta Stores", text(customers.getSelectedView()));
        filter.findViewById(R.id.btn_update).performClick();
        idle();
        ReportsActivity report = follow(home, ReportsActivity.class);
        String[][] rows = table(report);
        assertEquals("01-Jan-2024 - 31-Jan-2024", text(report.findViewById(R.id.report_range)));
        // Header, INV2, INV3 and a totals row: INV3 is 300000 × 1.18 = 354000, INV2 is 500 × 1.18
        // = 590, and the total is 354590.
        assertEquals(4, rows.length);
        assertEquals("INV2", cell(rows, 1, "Receipt No/Invoice No"));
        assertEquals("Beta Stores", cell(rows, 1, "Customer Name"));
        assertEquals("354000.00", cell(rows, 2, "Invoice Amount"));
        assertEquals("354590.00", cell(rows, 3, "Invoice Amount"));
        assertEquals(csv(rows), export(report));
    }

    /** Each mode of the filter dialog and the dashboard for January: its data rows and one total, a few for one customer. */
    @Test
    public void everyReportModeListsTheBillsOfTheRangeWithTheirTotals() throws Exception {
        saveBooks();
        Object[][] expected = {
                // mode, customer, data rows, column, value in the totals row (or the last row when there is none)
                {0, null, 3, "Invoice Amount", "354826.00"}, {0, "custA", 1, "Invoice Amount", "236.00"},
                {1, null, 2, "Invoice Amount", "472.00"}, {2, null, 5, "Taxable Amount", "301100.00"},
                {4, null, 1, "Taxable Value", "200.00"}, {5, null, 1, "Place Of Supply", "29-Karnataka"},
                {6, null, 1, "Invoice Value", "354000.00"}, {7, null, 1, "Total Quantity", "4.00"},
                {8, null, 1, "Payment Amt", "590.00"}, {13, null, 3, "Payment to Get", "354354.00"},
                {13, "custA", 1, "Payment to Get", "354.00"}, {14, null, 2, "Payment Amt", "368.00"},
                {15, null, 3, "Payment Amt", "958.00"}, {16, null, 1, "Taxable Value", "300700.00"},
                {17, null, 1, "Sale", "4.00"}, {33, null, 3, "IGST", "54090.00"},
                {19, null, 3, "Invoice Amount", "354826.00"}, {19, "custA", 1, "Invoice Amount", "236.00"},
                {20, null, 2, "Invoice Amount", "472.00"}, {21, null, 1, "Invoice Amount", "250.00"},
                {22, null, 2, "Invoice Amount", "354236.00"}, {23, null, 1, "Invoice Amount", "590.00"},
                {24, null, 1, "Invoice Amount", "354.00"}, {25, null, 1, "Invoice Amount", "118.00"},
                {26, null, 2, "Invoice Amount", "354236.00"}, {27, null, 0, null, null}, {28, null, 0, null, null},
                {29, null, 1, "Invoice Amount", "354.00"}, {30, null, 0, null, null}, {31, null, 0, null, null},
        };
        // Each entry opens its mode for January; an entry with a null column expects an empty
        // table. Example: mode 0 lists INV1 (2 × 100 × 1.18 = 236), INV2 (590) and INV3 (354000),
        // totalling 354826.
        for (Object[] e : expected) {
            String[][] rows = table(report((Integer) e[0], (String) e[1]));
            String name = "mode " + e[0] + " " + e[1] + " " + Arrays.deepToString(rows);
            if (e[3] == null) {
                assertEquals(name, 0, rows.length);
                continue;
            }
            // A totals row is recognised by an empty first cell, together with more rows than the
            // header plus the data rows.
            boolean totals = rows[rows.length - 1][0].isEmpty() && rows.length > (Integer) e[2] + 1;
            assertEquals(name, (Integer) e[2] + 1 + (totals ? 1 : 0), rows.length);
            assertEquals(name, e[4], cell(rows, rows.length - 1, (String) e[3]));
        }
    }

    /** Picks January in the open filter dialog and starts the report. */
    private static void runFilter(androidx.fragment.app.FragmentActivity screen) {
        View filter = dialogFragment(screen).getView();
        pickDate(filter.findViewById(R.id.ib_from_date), 2024, 0, 1);
        pickDate(filter.findViewById(R.id.ib_to_date), 2024, 0, 31);
        filter.findViewById(R.id.btn_update).performClick();
        idle();
    }

    /** The data a report page receives once it has loaded. */
    private static String pageData(Activity screen, int webViewId) throws InterruptedException {
        WebView page = screen.findViewById(webViewId);
        // The sleep and the forced onPageFinished call let the page's client finish, after which
        // the last loaded url carries the data sent to the page.
        Thread.sleep(300);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        idle();
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void gstr3bAndInventoryReportsTotalTheRange() throws Exception {
        saveBooks();
        HomeActivity home = start(HomeActivity.class, null);
        GridView reports = home.findViewById(R.id.report_grid);
        // Item 6 of the report grid opens the filter for GSTR-3B.
        reports.performItemClick(null, 6, 6);
        idle();
        runFilter(home);
        String gstr3b = pageData(follow(home, Gstr3bReportActivity.class), R.id.report_view);
        // The JSON sits inside a quoted call in the url, between the first "('" and the last "')".
        JSONObject data = new JSONObject(gstr3b.substring(gstr3b.indexOf("('") + 2, gstr3b.lastIndexOf("')")));
        assertEquals("January", data.getString("month"));
        // 200 + 500 + 300000 of January sales; the IGST of 54090 is 18% of the 300500 from INV2
        // and INV3.
        assertEquals("₹ 300700.00", data.getString("outwards_taxable"));
        assertEquals("₹ 54090.00", data.getString("outwards_igst"));
        assertEquals("₹ 18.00", data.getString("outwards_cgst"));
        assertEquals("₹ 36.00", data.getString("itc_sgst"));
        assertEquals("300500.00", data.getJSONObject("inter_state_outwards").getJSONObject("29-Karnataka")
                .getString("total_taxable"));

        GridView management = home.findViewById(R.id.management_grid);
        // Item 2 of the management grid opens the inventory settings; inventory use is switched
        // on, then the detail report opens the filter.
        management.performItemClick(null, 2, 2);
        InventoryPreferences settings = follow(home, InventoryPreferences.class);
        idle();
        androidx.preference.PreferenceFragmentCompat prefs = (androidx.preference.PreferenceFragmentCompat)
                settings.getSupportFragmentManager().getFragments().get(0);
        prefs.findPreference(app.getString(R.string.pref_key_inventory_use)).performClick();
        prefs.findPreference("detail_report").performClick();
        idle();
        runFilter(settings);
        String inventory = pageData(follow(settings, ViewInventoryReportActivity.class), R.id.bill_webview);
        data = new JSONObject(inventory.substring(inventory.indexOf("('") + 2, inventory.lastIndexOf("')")));
        JSONObject widget = data.getJSONArray("products").getJSONObject(0);
        assertEquals("Test Shop", data.getJSONObject("profile").getString("firmname"));
        // Two January purchases and three sales make 5 history entries: the purchases come to 10 +
        // 1 = 11 and the sales to 2 + 1 + 1 = 4, with December and February left out.
        assertEquals(5, widget.getJSONArray("history").length());
        assertEquals(11, widget.getDouble("purchaseqty"), 0);
        assertEquals(4, widget.getDouble("saleqty"), 0);
    }

    /** The GST export dialog of the home grid: each entry's report, exported as a CSV file with its rows. */
    @Test
    public void exportDialogEntriesExportTheirReports() throws Exception {
        saveBooks();
        HomeActivity home = start(HomeActivity.class, null);
        // The three arrays run in parallel by index: each entry's file must start with its header
        // and contain its line.
        int[] entries = {R.id.export_excel, R.id.export_pdf, R.id.export_html, R.id.email_dat, R.id.options_open};
        String[] firstHeaders = {"id,SR,Date", "id,GSTIN/UIN of Recipient", "id,Type,Place Of Supply",
                "id,Invoice Number,Invoice date", "id,HSN,Description"};
        String[] lines = {"Widget,8471,18.00%,200.00", "INV1,10-Jan-2024,236.00,27-Maharashtra", "OE,29-Karnataka,,18.0,500.00",
                "INV3,31-Jan-2024,354000.00,29-Karnataka", "widget,8471,Widget,,4.00,354826.00,300700.00,54090.00,18.00,18.00"};
        for (int i = 0; i < entries.length; i++) {
            GridView reports = home.findViewById(R.id.report_grid);
            reports.performItemClick(null, 5, 5);
            idle();
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(entries[i]).performClick();
            idle();
            runFilter(home);
            String file = export(follow(home, ReportsActivity.class));
            assertTrue(file, file.startsWith(firstHeaders[i]));
            assertTrue(file, file.contains(lines[i]));
        }
    }

    /** A customer's ledger opens with what was owed before the range and runs the balance bill by bill. */
    @Test
    public void ledgerCarriesTheOpeningBalanceThroughTheRange() throws Exception {
        saveBooks();
        // The ledger opens at 118 (December's INV0, 100 × 1.18), adds INV1 for 354, and then
        // purchases and a payment bring it back to 0; the table has one extra row for the header.
        String[][] rows = table(report(3, "custA"));
        String[][] expected = {
                {"Opening Balance", "", "118.00", "118.00"}, {"Sale Invoice", "", "236.00", "354.00"},
                {"Purchase Invoice", "354.00", "", "0.00"}, {"Payment Given", "", "118.00", "118.00"},
                {"Purchase Invoice", "118.00", "", "0.00"}, {"Closing Balance", "472.00", "472.00", "0.00"}};
        assertEquals(expected.length + 1, rows.length);
        for (int r = 0; r < expected.length; r++) {
            String[] got = {cell(rows, r + 1, "Description"), cell(rows, r + 1, "Debit"), cell(rows, r + 1, "Credit"),
                    cell(rows, r + 1, "Balance")};
            assertEquals(Arrays.toString(expected[r]), Arrays.toString(got));
        }
        // Mode 13 for custA shows the same opening balance and the 354 purchase still to be paid.
        String[][] summary = table(report(13, "custA"));
        assertEquals("118.00", cell(summary, 1, "Opening Balance(Sales)"));
        assertEquals("354.00", cell(summary, 1, "Payment to Give"));
    }

    /** The summary's purchase side holds the period's expense (250, paid) beside the purchases, on screen and in the file. */
    @Test
    public void summaryCountsTheExpenseOnScreenAndInTheFile() throws Exception {
        saveBooks();
        ReportsActivity report = report(13, null);
        String[][] rows = table(report);
        // 354 + 118 of purchases plus the 250 expense gives 722; the payment given is 118 + 250 =
        // 368.
        assertEquals("722.00", cell(rows, rows.length - 1, "Total Purchases"));
        assertEquals("368.00", cell(rows, rows.length - 1, "Payment Given"));
        assertEquals(csv(rows), export(report));
    }

    /** In-state sales carry CGST and SGST halves, out-of-state ones IGST; GSTIN holders go to B2B, the rest to B2C. */
    @Test
    public void gstIsSplitByTheCustomersState() throws Exception {
        saveBooks();
        // In mode 33, row 1 is the in-state sale with equal SGST and CGST, and row 2 the
        // out-of-state one with IGST only.
        String[][] rows = table(report(33, null));
        assertEquals("27-Maharashtra 18.00 18.00 0", cell(rows, 1, "Place of Supply") + " " + cell(rows, 1, "SGST") + " "
                + cell(rows, 1, "CGST") + " " + cell(rows, 1, "IGST"));
        assertEquals("29-Karnataka 0 0 90.00", cell(rows, 2, "Place of Supply") + " " + cell(rows, 2, "SGST") + " "
                + cell(rows, 2, "CGST") + " " + cell(rows, 2, "IGST"));
        // Mode 4 lists the GSTIN holder, and mode 5 shows the place of supply of the remaining
        // sale.
        assertEquals("27BBBBB1111B1Z5", cell(table(report(4, null)), 1, "GSTIN/UIN of Recipient"));
        assertEquals("29-Karnataka", cell(table(report(5, null)), 1, "Place Of Supply"));
    }

    /** The range holds bills from the first second of its first day to the last second of its last; no range holds all. */
    @Test
    public void reportsKeepToTheDateRange() throws Exception {
        saveBooks();
        String[][] january = table(report(0, null));
        assertEquals("INV3", cell(january, 3, "Receipt No/Invoice No"));
        // January holds the header, INV1, INV2, INV3 (at 23:59:59) and the totals; with no range
        // the 5 sales INV0 to INV4 sit between the header and the totals.
        assertEquals(5, january.length);
        String[][] all = table(start(ReportsActivity.class, new Intent(app, ReportsActivity.class)
                .putExtra(ReportsActivity.KEY_REPORT_MODE, 0)));
        assertEquals(7, all.length);
        assertEquals("INV0", cell(all, 1, "Receipt No/Invoice No"));
        assertEquals("INV4", cell(all, 5, "Receipt No/Invoice No"));
    }

    /** Columns hidden on screen are left out of the exported file. */
    @Test
    public void exportLeavesOutHiddenColumns() throws Exception {
        saveBooks();
        ReportsActivity report = report(0, "custA");
        String[][] rows = table(report);
        report.onOptionsItemSelected(new RoboMenuItem(1));
        androidx.appcompat.app.AlertDialog columns = (androidx.appcompat.app.AlertDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = columns.getListView();
        // Measuring and laying out the list creates its child views; clicking child 5 toggles that
        // column, and OK then leaves one column fewer.
        list.measure(0, 0);
        list.layout(0, 0, 500, 3000);
        list.performItemClick(list.getChildAt(5), 5, 5);
        columns.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(rows[0].length - 1, table(report)[0].length);
        String[] lines = export(report).split("\n");
        // Header, the single January bill of custA, and a totals line.
        assertEquals(3, lines.length);
        assertTrue(lines[0], lines[0].startsWith("id,SR,Date,Firm Name,Customer Name,Address,"));
        assertTrue(lines[1], lines[1].startsWith("3,1,10-Jan-2024,Test Shop,Alpha Traders, ,,Maharashtra,"));
        assertTrue(lines[1], lines[1].contains(",236.00,Unpaid,"));
    }

    /** B2CS counts an invoice's cess once, though its line spreads over two tax-rate rows (18% IGST, 1% CESS). */
    @Test
    public void b2cSmallCountsAnInvoicesCessOnce() throws Exception {
        openShop();
        String id = saveBill("custB", "0", "1", "2024-01-12 10:00:00", 1, 100, "INV9");
        BillRepository bills = BillRepository.getInstance(app);
        JSONObject details = new JSONObject(bills.getBillById(id, false).getDetails());
        // A 1% CESS entry is appended to the line's taxes, so its tax spans two rate rows; the two
        // rows' cess must add up to 1.0, which is 1% of 100 counted once.
        details.getJSONArray("items").getJSONObject(0).getJSONArray("tax")
                .put(new TaxEntry(null, "CESS", "1", true, 0, "8471").toJsonDetailed());
        bills.updateDetails(details.toString(), id);
        String[][] rows = table(report(5, null));
        // Header plus the two rate rows.
        assertEquals(3, rows.length);
        assertEquals(1.0, Double.parseDouble(cell(rows, 1, "Cess Amount")) + Double.parseDouble(cell(rows, 2, "Cess Amount")), 1e-9);
    }
}
