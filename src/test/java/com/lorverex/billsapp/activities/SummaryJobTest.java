/*
 * Opens HomeActivity on its summary page after seeding bills, a purchase and an expense through
 * BooksTestBase helpers, with a period stored from January 2024 to today. It waits for the figure
 * grids to fill and compares each grid row's flattened text with expected counts and amounts. Each
 * grid row is then clicked: the started intent must carry a given report mode, and the report
 * built from it must end with an Invoice Amount equal to the row's last figure. Finally the
 * reports button is checked to open filter dialogs with given modes.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.lorverex.billsapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.storage.PreferenceStore;
import app.util.AppUtils;

/** The dashboard (summary page of the home screen): figures for the period and its grids opening the reports. */
public class SummaryJobTest extends BooksTestBase {

    /**
     * Renders the adapter's view for one position and collapses all whitespace, so a grid cell
     * compares as one line such as "Paid 1 ₹590".
     */
    private static String row(GridView grid, int position) {
        return texts(grid.getAdapter().getView(position, null, grid)).trim().replaceAll("\\s+", " ");
    }

    /** Clicks a grid row and returns the report it starts, or null. */
    private static Intent open(HomeActivity home, GridView grid, int position) {
        // Clicks the row, idles so the click's work runs, then returns the next started intent.
        // That intent is null when the row starts nothing.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void summaryShowsThePeriodsFiguresAndItsGridsOpenTheReports() throws Exception {
        openShop();
        // Today's date in the US locale builds the expected end of the period.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // INV0 falls before the period, so it counts only toward the amount owed at the start.
        saveBill("custA", "0", "1", "2023-12-20 10:00:00", 1, 100, "INV0");
        saveBill("custA", "0", "1", "2024-01-10 10:00:00", 2, 100, "INV1");
        saveBill("custB", "0", "3", "2024-01-12 10:00:00", 1, 500, "INV2");
        // INV5 is stamped with the current local time, so it lands in the due-today figure.
        saveBill("custB", "0", "1", AppUtils.getLocalTimestamp(), 1, 1000, "INV5");
        saveBill("custA", "1", "1", "2024-01-15 10:00:00", 10, 30, "PUR1");
        saveExpense("2024-01-05 10:00:00", 250, "EXP1");
        // The period from January 2024 to today, stored as the summary's date picker stores it.
        PreferenceStore.getInstance(app).putString(app.getString(R.string.pref_summary_from_date), FROM);
        HomeActivity home = start(HomeActivity.class, null);
        ((ViewPager) home.findViewById(R.id.home_pager)).setCurrentItem(1);
        idle();
        GridView cards = home.findViewById(2131362076);
        GridView salesTotals = home.findViewById(2131362805);
        GridView purchaseTotals = home.findViewById(2131362742);
        GridView salesDue = home.findViewById(2131362806);
        GridView purchasesDue = home.findViewById(2131362743);
        // The figures load after the page opens, so the test waits until all five grids show their
        // expected amounts before reading any of them.
        waitFor(() -> row(cards, 0).contains("₹1534") && row(purchasesDue, 0).contains("₹354")
                && row(salesDue, 1).contains("₹1180") && row(purchaseTotals, 2).contains("₹250")
                && row(salesTotals, 1).contains("₹590"));
        assertTrue(texts(home.findViewById(2131362189)), texts(home.findViewById(2131362189)).startsWith("01-Jan-2024 - "));
        // Sales: 118 owed before the period, 2006 sold and 590 received in it.
        for (String figure : new String[]{"₹118", "₹2006", "₹590", "₹1534"}) assertTrue(row(cards, 0), row(cards, 0).contains(figure));
        // The first card ends at 118 + 2006 − 590 = 1534.
        assertTrue(row(cards, 1), row(cards, 1).contains("₹354"));
        assertEquals("Unpaid 2 ₹1416", row(salesTotals, 0));
        assertEquals("Paid 1 ₹590", row(salesTotals, 1));
        assertEquals("Expenses 1 ₹250", row(purchaseTotals, 2));
        assertEquals("Overdue 1 ₹236", row(salesDue, 0));
        assertEquals("Due today 1 ₹1180", row(salesDue, 1));
        assertEquals("Upcoming 0 ₹0", row(salesDue, 2));

        Intent sales = open(home, cards, 0);
        // The sales card starts ReportsActivity with mode 19, the stored start date, and today
        // ending at 23:59:59.
        assertEquals(19, sales.getIntExtra(ReportsActivity.KEY_REPORT_MODE, -1));
        assertEquals(FROM, sales.getStringExtra(ReportsActivity.KEY_FROM_DATE));
        assertEquals(today + " 23:59:59", sales.getStringExtra(ReportsActivity.KEY_TO_DATE));
        assertEquals(5, table(start(ReportsActivity.class, sales)).length);
        // Each triple holds a grid, a row position and the report mode that row must start.
        Object[][] opens = {{cards, 1, 20}, {purchaseTotals, 0, 24}, {purchaseTotals, 2, 21}, {salesTotals, 0, 22},
                {salesTotals, 1, 23}, {salesDue, 0, 26}, {salesDue, 1, 27}, {purchasesDue, 0, 29}};
        for (Object[] o : opens) {
            Intent report = open(home, (GridView) o[0], (Integer) o[1]);
            assertEquals(o[2], report.getIntExtra(ReportsActivity.KEY_REPORT_MODE, -1));
            String[] figures = row((GridView) o[0], (Integer) o[1]).split(" ");
            String[][] rows = table(start(ReportsActivity.class, report));
            // The row's last figure without the rupee sign, plus ".00", must match the report's
            // last row; "Paid 1 ₹590" expects "590.00".
            assertEquals("mode " + o[2], figures[figures.length - 1].replace("₹", "") + ".00",
                    cell(rows, rows.length - 1, "Invoice Amount"));
        }
        // The Upcoming row starts no activity.
        assertNull(open(home, salesDue, 2));

        // The reports button lists the filter dialog's reports and the GST exports.
        home.findViewById(2131362783).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.report_menu_ledger).performClick();
        idle();
        // Ledger opens a dialog fragment with mode 3. It is dismissed before the next menu is
        // opened, so the next lookup finds the new dialog.
        assertEquals(3, dialogFragment(home).getArguments().getInt("mode"));
        dialogFragment(home).dismiss();
        idle();
        home.findViewById(2131362783).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.report_menu_gst).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.export_pdf).performClick();
        idle();
        // GST followed by the PDF export opens a dialog fragment with mode 4.
        assertEquals(4, dialogFragment(home).getArguments().getInt("mode"));
    }
}
