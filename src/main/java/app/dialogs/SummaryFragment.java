/*
 * Shows bill totals for a date range as five grids, and opens detailed reports from them. onCreate
 * restores the range and builds one adapter over each row list. onCreateView binds those adapters
 * to grids, and initData fills the lists with placeholder rows before refreshData starts one
 * worker thread per grid. Each worker queries BillRepository, writes counts and formatted amounts
 * into the shared row objects, and posts adapter notifications to the main thread. Grid taps and
 * menu entries launch ReportsActivity or ReportFilterDialog with the current range and customer
 * token.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.adapters.ReportRowAdapter;
import app.adapters.StatusRowAdapter;
import analytics.Analytics;
import app.model.Invoice2;
import app.model.Payment2;
import app.model.TaxRate;
import app.storage.BillRepository;
import app.storage.PreferenceStore;
import app.util.AppUtils;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.snackbar.Snackbar;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.ReportsActivity;
import com.lorverex.billsapp.views.HomeGridView;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Implements BillRepository.BillListener so that onBillChanged can reload every grid. The listener
 * is registered at the end of onCreateView and removed in onDestroyView, so callbacks arrive only
 * while the view exists.
 */
public class SummaryFragment extends Fragment implements BillRepository.BillListener {
    private Button dateButton;
    private Button reportsButton;
    private StatusRowAdapter typeTwoTotalsAdapter;
    private StatusRowAdapter typeOneTotalsAdapter;
    private StatusRowAdapter typeTwoStatusAdapter;
    private StatusRowAdapter typeOneStatusAdapter;
    /**
     * Holds exactly two cards once initCards has run. The card loader addresses them as index 0
     * and 1 without a bounds check, so the list must be filled before loadCardValues starts.
     */
    private ArrayList<Invoice2> cards = new ArrayList<>();
    private ReportRowAdapter cardAdapter;
    /**
     * These row lists are shared between the main thread and the loader threads. The loaders
     * change the Payment2 objects in place and never replace the lists, so the adapters built on
     * them in onCreate keep showing the current rows.
     */
    private ArrayList<Payment2> typeOneTotals = new ArrayList<>();
    private ArrayList<Payment2> typeTwoTotals = new ArrayList<>();
    private ArrayList<Payment2> typeOneStatusRows = new ArrayList<>();
    private ArrayList<Payment2> typeTwoStatusRows = new ArrayList<>();
    /**
     * Start of the range. Null means no start: the label shows Beginning, queries receive a null
     * start string and report intents carry no start extra.
     */
    private Calendar fromDate;
    /**
     * End of the range. It is created in onCreate and afterwards only changed in place, so every
     * method reads it without a null check.
     */
    private Calendar toDate;
    /**
     * Set by a menu entry just before openReportDialog reads it; it stays -1 until an entry is
     * picked.
     */
    private int reportType = -1;
    private FrameLayout container;
    private String currencySymbol = "";
    private PreferenceStore preferences;
    /**
     * Locale.US keeps '.' as the decimal separator whatever the device locale is; onCreate sets
     * the digit, grouping and rounding options.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    /**
     * True while a card-loading thread is running; loadCardValues does not start a second one
     * during that time.
     */
    private boolean loadingCards = false;
    private ProgressDialog progressDialog;
    private BillRepository repository;
    /**
     * Read from the fragment arguments in onCreate. It is passed, possibly null, to every
     * repository query, and added to report intents only when it is set.
     */
    private String customerToken = null;

    /**
     * Replaces both cards with fresh entries carrying ids 0 and 1, their labels and a colour. The
     * id is what the card tap later hands to openCardReport. Objects.requireNonNull makes this
     * throw if the fragment has no context, so it must run while attached.
     */
    private void initCards() {
        this.cards.clear();
        this.cards.add(new Invoice2(0, getString(R.string.summary_sales), getString(R.string.summary_sold), getString(R.string.summary_received), getString(R.string.summary_balance), ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.summary_sales)));
        this.cards.add(new Invoice2(1, getString(R.string.summary_purchases), getString(R.string.summary_purchased), getString(R.string.summary_paid), getString(R.string.summary_balance), ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.summary_purchases)));
        this.cardAdapter.notifyDataSetChanged();
    }

    /**
     * Must run after onCreate has built the adapters and after onCreateView has found dateButton.
     * Every list is filled before refreshData because the loaders call get(0) to get(2) on them
     * and would throw IndexOutOfBoundsException on an empty list.
     */
    private void initData() {
        updateDateLabel();
        initCards();
        initTypeTwoTotals();
        initTypeOneTotals();
        initTypeTwoStatusRows();
        initTypeOneStatusRows();
        refreshData();
    }

    /**
     * Builds three rows with ids 0 to 2. loadTypeOneTotals fills them by list position, and
     * openTypeOneTotalsReport maps their ids to report modes, so position and id must stay equal.
     */
    private void initTypeOneTotals() {
        this.typeOneTotals.clear();
        this.typeOneTotals.add(new Payment2(0, -1, getString(R.string.summary_unpaid), ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.summary_neutral)));
        this.typeOneTotals.add(new Payment2(1, -1, getString(R.string.summary_paid_bills), ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.summary_sales)));
        this.typeOneTotals.add(new Payment2(2, -1, getString(R.string.summary_expenses), ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.summary_neutral)));
        this.typeOneTotalsAdapter.notifyDataSetChanged();
    }

    /**
     * Builds rows for the overdue, due today and upcoming labels with ids 0, 1 and 2.
     * loadTypeOneStatus fills them from queries whose last argument is 1, 2 and 4 respectively.
     */
    private void initTypeOneStatusRows() {
        this.typeOneStatusRows.clear();
        this.typeOneStatusRows.add(new Payment2(0, -1, getString(R.string.summary_overdue), ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.summary_overdue)));
        this.typeOneStatusRows.add(new Payment2(1, -1, getString(R.string.summary_due_today), ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.summary_neutral)));
        this.typeOneStatusRows.add(new Payment2(2, -1, getString(R.string.summary_upcoming), ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.summary_purchases)));
        this.typeOneStatusAdapter.notifyDataSetChanged();
    }

    /**
     * Builds only two rows, unlike the type-one totals. loadTypeTwoTotals touches only positions 0
     * and 1, which keeps it inside this list.
     */
    private void initTypeTwoTotals() {
        this.typeTwoTotals.clear();
        this.typeTwoTotals.add(new Payment2(0, -1, getString(R.string.summary_unpaid), ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.summary_neutral)));
        this.typeTwoTotals.add(new Payment2(1, -1, getString(R.string.summary_paid_bills), ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.summary_sales)));
        this.typeTwoTotalsAdapter.notifyDataSetChanged();
    }

    /**
     * Same three labelled rows as initTypeOneStatusRows. They are kept in a separate list so that
     * the type-two grid and its loader have their own objects.
     */
    private void initTypeTwoStatusRows() {
        this.typeTwoStatusRows.clear();
        this.typeTwoStatusRows.add(new Payment2(0, -1, getString(R.string.summary_overdue), ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.summary_overdue)));
        this.typeTwoStatusRows.add(new Payment2(1, -1, getString(R.string.summary_due_today), ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.summary_neutral)));
        this.typeTwoStatusRows.add(new Payment2(2, -1, getString(R.string.summary_upcoming), ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.summary_purchases)));
        this.typeTwoStatusAdapter.notifyDataSetChanged();
    }

    /**
     * Factory that stores a non-null token under the key customertoken, which onCreate reads back.
     * With a null token the key is omitted, and onCreate's default leaves customerToken null.
     */
    public static SummaryFragment newInstance(String str) {
        Bundle bundle = new Bundle();
        if (str != null) {
            bundle.putString("customertoken", str);
        }
        SummaryFragment summaryFragment = new SummaryFragment();
        summaryFragment.setArguments(bundle);
        return summaryFragment;
    }

    /**
     * Builds a ReportsActivity intent with the range formatted as yyyy-MM-dd HH:mm:ss, plus the
     * token when one is set. The card id chooses the report mode: 0 gives 19 and 1 gives 20. Any
     * other id starts the activity with no mode extra. The four methods below follow the same
     * pattern, each with its own mode table.
     */
    private void openCardReport(int i) {
        Intent intent = new Intent(getContext(), ReportsActivity.class);
        // A ReportsActivity already running is brought forward instead of being stacked again.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        String str = this.customerToken;
        if (str != null) {
            intent.putExtra(ReportsActivity.KEY_CUSTOMER_TOKEN, str);
        }
        Calendar calendar = this.fromDate;
        if (calendar != null) {
            intent.putExtra(ReportsActivity.KEY_FROM_DATE, AppUtils.formatDate(calendar.getTime(), "yyyy-MM-dd HH:mm:ss"));
        }
        // toDate is always sent, while fromDate is sent only when set. A missing start extra is
        // therefore how an open-ended range reaches ReportsActivity.
        intent.putExtra(ReportsActivity.KEY_TO_DATE, AppUtils.formatDate(this.toDate.getTime(), "yyyy-MM-dd HH:mm:ss"));
        if (i == 0) {
            intent.putExtra(ReportsActivity.KEY_REPORT_MODE, 19);
        } else if (i == 1) {
            intent.putExtra(ReportsActivity.KEY_REPORT_MODE, 20);
        }
        startActivity(intent);
    }

    /**
     * Handles the type-one totals grid, whose rows have ids 0 to 2. The grid listener calls this
     * only for rows whose amount is positive, so an empty row never opens a report.
     */
    private void openTypeOneTotalsReport(int i) {
        Intent intent = new Intent(getContext(), ReportsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        String str = this.customerToken;
        if (str != null) {
            intent.putExtra(ReportsActivity.KEY_CUSTOMER_TOKEN, str);
        }
        Calendar calendar = this.fromDate;
        if (calendar != null) {
            intent.putExtra(ReportsActivity.KEY_FROM_DATE, AppUtils.formatDate(calendar.getTime(), "yyyy-MM-dd HH:mm:ss"));
        }
        intent.putExtra(ReportsActivity.KEY_TO_DATE, AppUtils.formatDate(this.toDate.getTime(), "yyyy-MM-dd HH:mm:ss"));
        if (i == 0) {
            intent.putExtra(ReportsActivity.KEY_REPORT_MODE, 24);
        } else if (i == 1) {
            intent.putExtra(ReportsActivity.KEY_REPORT_MODE, 25);
        } else if (i == 2) {
            intent.putExtra(ReportsActivity.KEY_REPORT_MODE, 21);
        }
        startActivity(intent);
    }

    /**
     * Handles the type-one status grid. Ids 0, 1 and 2 correspond to the overdue, due today and
     * upcoming rows built in initTypeOneStatusRows.
     */
    private void openTypeOneStatusReport(int i) {
        Intent intent = new Intent(getContext(), ReportsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        String str = this.customerToken;
        if (str != null) {
            intent.putExtra(ReportsActivity.KEY_CUSTOMER_TOKEN, str);
        }
        Calendar calendar = this.fromDate;
        if (calendar != null) {
            intent.putExtra(ReportsActivity.KEY_FROM_DATE, AppUtils.formatDate(calendar.getTime(), "yyyy-MM-dd HH:mm:ss"));
        }
        intent.putExtra(ReportsActivity.KEY_TO_DATE, AppUtils.formatDate(this.toDate.getTime(), "yyyy-MM-dd HH:mm:ss"));
        if (i == 0) {
            intent.putExtra(ReportsActivity.KEY_REPORT_MODE, 29);
        } else if (i == 1) {
            intent.putExtra(ReportsActivity.KEY_REPORT_MODE, 30);
        } else if (i == 2) {
            intent.putExtra(ReportsActivity.KEY_REPORT_MODE, 31);
        }
        startActivity(intent);
    }

    /**
     * Handles the two type-two totals rows. Only ids 0 and 1 exist in that list, so only two modes
     * are mapped here.
     */
    private void openTypeTwoTotalsReport(int i) {
        Intent intent = new Intent(getContext(), ReportsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        String str = this.customerToken;
        if (str != null) {
            intent.putExtra(ReportsActivity.KEY_CUSTOMER_TOKEN, str);
        }
        Calendar calendar = this.fromDate;
        if (calendar != null) {
            intent.putExtra(ReportsActivity.KEY_FROM_DATE, AppUtils.formatDate(calendar.getTime(), "yyyy-MM-dd HH:mm:ss"));
        }
        intent.putExtra(ReportsActivity.KEY_TO_DATE, AppUtils.formatDate(this.toDate.getTime(), "yyyy-MM-dd HH:mm:ss"));
        if (i == 0) {
            intent.putExtra(ReportsActivity.KEY_REPORT_MODE, 22);
        } else if (i == 1) {
            intent.putExtra(ReportsActivity.KEY_REPORT_MODE, 23);
        }
        startActivity(intent);
    }

    /**
     * Handles the type-two status grid with the same three row ids as the type-one status grid,
     * but with its own mode values.
     */
    private void openTypeTwoStatusReport(int i) {
        Intent intent = new Intent(getContext(), ReportsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        String str = this.customerToken;
        if (str != null) {
            intent.putExtra(ReportsActivity.KEY_CUSTOMER_TOKEN, str);
        }
        Calendar calendar = this.fromDate;
        if (calendar != null) {
            intent.putExtra(ReportsActivity.KEY_FROM_DATE, AppUtils.formatDate(calendar.getTime(), "yyyy-MM-dd HH:mm:ss"));
        }
        intent.putExtra(ReportsActivity.KEY_TO_DATE, AppUtils.formatDate(this.toDate.getTime(), "yyyy-MM-dd HH:mm:ss"));
        if (i == 0) {
            intent.putExtra(ReportsActivity.KEY_REPORT_MODE, 26);
        } else if (i == 1) {
            intent.putExtra(ReportsActivity.KEY_REPORT_MODE, 27);
        } else if (i == 2) {
            intent.putExtra(ReportsActivity.KEY_REPORT_MODE, 28);
        }
        startActivity(intent);
    }

    /**
     * Updates the date label directly, so it must be called on the main thread. It then starts
     * five independent loaders, each of which notifies only its own adapter, so the grids fill in
     * independently and in no fixed order.
     */
    private void refreshData() {
        updateDateLabel();
        loadCardValues();
        loadTypeTwoTotals();
        loadTypeOneTotals();
        loadTypeTwoStatus();
        loadTypeOneStatus();
    }

    /**
     * Computes both cards on a worker thread. For each card it gets the period total and count,
     * the payments in the range, and an opening balance when a start is set. It then derives the
     * closing balance and stores the four formatted figures and the count on the card.
     */
    private void loadCardValues() {
        if (!this.loadingCards) {
            this.loadingCards = true;
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // The fields below are read on this worker thread. Every adapter notification
                    // is posted back through runOnUiThread, because adapters must be notified on
                    // the main thread.
                    // The activity is captured once. If the fragment is already detached it is
                    // null: the card values are still written, but no UI refresh is posted.
                    final Activity activity = SummaryFragment.this.getActivity();
                    // Both cards are enabled while the queries run and disabled once their values
                    // are written. Each state change is followed by a posted notify, so the grid
                    // redraws both states.
                    SummaryFragment.this.cards.get(0).setEnabled(true);
                    SummaryFragment.this.cards.get(1).setEnabled(true);
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SummaryFragment.this.cardAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    // A null start string is passed straight to the repository when no start is
                    // set; the end string is always present because toDate is never null.
                    String format = null;
                    if (SummaryFragment.this.fromDate != null) {
                        format = AppUtils.formatDate(SummaryFragment.this.fromDate.getTime(), "yyyy-MM-dd HH:mm:ss");
                    }
                    String formatDate = AppUtils.formatDate(SummaryFragment.this.toDate.getTime(), "yyyy-MM-dd HH:mm:ss");
                    // The period total and the record count come from a single summary call. The
                    // count stored with setCount is read back by the card tap listener, which
                    // opens a report only when the count is positive.
                    TaxRate acmount = SummaryFragment.this.repository.getAmountSummary(SummaryFragment.this.customerToken, 1, 2, format, formatDate, 0);
                    double total = acmount.getTotal();
                    int count = acmount.getCount();
                    double total2 = SummaryFragment.this.repository.getPaymentsByPaymentDate(SummaryFragment.this.customerToken, 9, 2, format, formatDate).getTotal();
                    Calendar instance = Calendar.getInstance();
                    instance.setTimeInMillis(0L);
                    // opening balance is only counted when a start date is set
                    double calculateBalance = SummaryFragment.this.fromDate != null ? SummaryFragment.this.repository.calculateBalance(SummaryFragment.this.customerToken, 2, 9, null, format) : 0.0D;
                    // Closing balance is opening balance plus period total minus payments. For
                    // example, opening 100, total 500 and payments 300 give 300, shown as
                    // currencySymbol followed by 300.
                    double d = calculateBalance + total - total2;
                    Invoice2 card = SummaryFragment.this.cards.get(0);
                    // setTitle receives the opening balance, setCurrency the period total,
                    // setCurrencySymbol the payments and setSubject the closing balance. The
                    // second card below uses the same order.
                    card.setTitle(SummaryFragment.this.currencySymbol.concat(SummaryFragment.this.formatAmount(calculateBalance)));
                    card.setCurrency(SummaryFragment.this.currencySymbol.concat(SummaryFragment.this.formatAmount(total)));
                    card.setCurrencySymbol(SummaryFragment.this.currencySymbol.concat(SummaryFragment.this.formatAmount(total2)));
                    card.setSubject(SummaryFragment.this.currencySymbol.concat(SummaryFragment.this.formatAmount(d)));
                    card.setCount(count);
                    card.setEnabled(false);
                    TaxRate acmount2 = SummaryFragment.this.repository.getAmountSummary(SummaryFragment.this.customerToken, 1, 1, format, formatDate, 0);
                    double total3 = acmount2.getTotal();
                    int count2 = acmount2.getCount();
                    double total4 = SummaryFragment.this.repository.getPaymentsByPaymentDate(SummaryFragment.this.customerToken, 9, 1, format, formatDate).getTotal();
                    double calculateBalance2 = SummaryFragment.this.fromDate != null ? SummaryFragment.this.repository.calculateBalance(SummaryFragment.this.customerToken, 1, 9, null, format) : 0.0D;
                    // this balance is stored with the opposite sign
                    double d2 = calculateBalance2 != 0.0d ? calculateBalance2 * -1.0d : calculateBalance2;
                    double d3 = d2 + total3 - total4;
                    Invoice2 card2 = SummaryFragment.this.cards.get(1);
                    card2.setTitle(SummaryFragment.this.currencySymbol.concat(SummaryFragment.this.formatAmount(d2)));
                    card2.setCurrency(SummaryFragment.this.currencySymbol.concat(SummaryFragment.this.formatAmount(total3)));
                    card2.setCurrencySymbol(SummaryFragment.this.currencySymbol.concat(SummaryFragment.this.formatAmount(total4)));
                    card2.setSubject(SummaryFragment.this.currencySymbol.concat(SummaryFragment.this.formatAmount(d3)));
                    card2.setCount(count2);
                    card2.setEnabled(false);
                    // The flag is cleared before the final notify, so a refresh after this point
                    // starts a new pass. A refresh requested while the queries were running was
                    // skipped and is not repeated.
                    SummaryFragment.this.loadingCards = false;
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SummaryFragment.this.cardAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }.start();
        }
    }

    /**
     * Fills the three type-one totals rows on a worker thread. Unlike loadCardValues it has no
     * in-progress flag, so each refreshData starts another thread here, and overlapping threads
     * write to the same three rows.
     */
    private void loadTypeOneTotals() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                final Activity activity = SummaryFragment.this.getActivity();
                SummaryFragment.this.typeOneTotals.get(0).setActive(true);
                SummaryFragment.this.typeOneTotals.get(1).setActive(true);
                SummaryFragment.this.typeOneTotals.get(2).setActive(true);
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SummaryFragment.this.typeOneTotalsAdapter.notifyDataSetChanged();
                        }
                    });
                }
                String format = null;
                if (SummaryFragment.this.fromDate != null) {
                    format = AppUtils.formatDate(SummaryFragment.this.fromDate.getTime(), "yyyy-MM-dd HH:mm:ss");
                }
                String formatDate = AppUtils.formatDate(SummaryFragment.this.toDate.getTime(), "yyyy-MM-dd HH:mm:ss");
                // Row 0 shows this call's count and its total less the matching payment summary.
                // For example, an amount of 900 with payments of 400 shows 500.
                TaxRate acmount = SummaryFragment.this.repository.getAmountSummary(SummaryFragment.this.customerToken, 16, 1, format, formatDate, 0);
                int count = acmount.getCount();
                double total = acmount.getTotal();
                // Row 1 shows this second summary's count and total unchanged, with no payments
                // subtracted.
                TaxRate acmount2 = SummaryFragment.this.repository.getAmountSummary(SummaryFragment.this.customerToken, 32, 1, format, formatDate, 0);
                int count2 = acmount2.getCount();
                double total2 = acmount2.getTotal();
                double total3 = SummaryFragment.this.repository.getPaymentSummary(SummaryFragment.this.customerToken, 16, 1, format, formatDate, 0).getTotal();
                // Row 2 comes from a separate summary that has 4 as both the second and third
                // argument; its total is shown as is.
                TaxRate acmount3 = SummaryFragment.this.repository.getAmountSummary(SummaryFragment.this.customerToken, 4, 4, format, formatDate, 0);
                double total4 = acmount3.getTotal();
                int count3 = acmount3.getCount();
                SummaryFragment.this.typeOneTotals.get(0).setActive(false);
                // The count is stored as text through setAmountText and the formatted money
                // through setReference. Turning active off in the same step pairs with the
                // active-on notify posted at the start.
                SummaryFragment.this.typeOneTotals.get(0).setAmountText(String.valueOf(count));
                SummaryFragment.this.typeOneTotals.get(0).setReference(SummaryFragment.this.currencySymbol.concat(SummaryFragment.this.formatAmount(total - total3)));
                SummaryFragment.this.typeOneTotals.get(1).setActive(false);
                SummaryFragment.this.typeOneTotals.get(1).setAmountText(String.valueOf(count2));
                SummaryFragment.this.typeOneTotals.get(1).setReference(SummaryFragment.this.currencySymbol.concat(SummaryFragment.this.formatAmount(total2)));
                SummaryFragment.this.typeOneTotals.get(2).setActive(false);
                SummaryFragment.this.typeOneTotals.get(2).setAmountText(String.valueOf(count3));
                SummaryFragment.this.typeOneTotals.get(2).setReference(SummaryFragment.this.currencySymbol.concat(SummaryFragment.this.formatAmount(total4)));
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SummaryFragment.this.typeOneTotalsAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Fills the three type-one status rows. Each row uses an amount query and a payment query that
     * differ from the other rows only in the last argument: 1, 2 and 4 for rows 0, 1 and 2. Each
     * row shows the amount query's count and the amount minus the payments.
     */
    private void loadTypeOneStatus() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                SummaryFragment.this.typeOneStatusRows.get(0).setActive(true);
                SummaryFragment.this.typeOneStatusRows.get(1).setActive(true);
                SummaryFragment.this.typeOneStatusRows.get(2).setActive(true);
                final Activity activity = SummaryFragment.this.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SummaryFragment.this.typeOneStatusAdapter.notifyDataSetChanged();
                        }
                    });
                }
                String format = null;
                if (SummaryFragment.this.fromDate != null) {
                    format = AppUtils.formatDate(SummaryFragment.this.fromDate.getTime(), "yyyy-MM-dd HH:mm:ss");
                }
                String formatDate = AppUtils.formatDate(SummaryFragment.this.toDate.getTime(), "yyyy-MM-dd HH:mm:ss");
                TaxRate acmount = SummaryFragment.this.repository.getAmountSummary(SummaryFragment.this.customerToken, 16, 1, format, formatDate, 1);
                int count = acmount.getCount();
                double total = acmount.getTotal();
                double total2 = SummaryFragment.this.repository.getPaymentSummary(SummaryFragment.this.customerToken, 16, 1, format, formatDate, 1).getTotal();
                TaxRate acmount2 = SummaryFragment.this.repository.getAmountSummary(SummaryFragment.this.customerToken, 16, 1, format, formatDate, 2);
                int count2 = acmount2.getCount();
                double total3 = acmount2.getTotal();
                double total4 = SummaryFragment.this.repository.getPaymentSummary(SummaryFragment.this.customerToken, 16, 1, format, formatDate, 2).getTotal();
                TaxRate acmount3 = SummaryFragment.this.repository.getAmountSummary(SummaryFragment.this.customerToken, 16, 1, format, formatDate, 4);
                int count3 = acmount3.getCount();
                double total5 = acmount3.getTotal();
                double total6 = SummaryFragment.this.repository.getPaymentSummary(SummaryFragment.this.customerToken, 16, 1, format, formatDate, 4).getTotal();
                // For example, amounts 300, 120 and 0 with payments 100, 120 and 0 make the rows
                // read 200, 0 and 0, each with currencySymbol in front.
                SummaryFragment.this.typeOneStatusRows.get(0).setActive(false);
                SummaryFragment.this.typeOneStatusRows.get(0).setAmountText(String.valueOf(count));
                SummaryFragment.this.typeOneStatusRows.get(0).setReference(SummaryFragment.this.currencySymbol.concat(SummaryFragment.this.formatAmount(total - total2)));
                SummaryFragment.this.typeOneStatusRows.get(1).setActive(false);
                SummaryFragment.this.typeOneStatusRows.get(1).setAmountText(String.valueOf(count2));
                SummaryFragment.this.typeOneStatusRows.get(1).setReference(SummaryFragment.this.currencySymbol.concat(SummaryFragment.this.formatAmount(total3 - total4)));
                SummaryFragment.this.typeOneStatusRows.get(2).setActive(false);
                SummaryFragment.this.typeOneStatusRows.get(2).setAmountText(String.valueOf(count3));
                SummaryFragment.this.typeOneStatusRows.get(2).setReference(SummaryFragment.this.currencySymbol.concat(SummaryFragment.this.formatAmount(total5 - total6)));
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SummaryFragment.this.typeOneStatusAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Mirrors loadTypeOneTotals with 2 instead of 1 as the third query argument. It has no third
     * summary, matching the two-row list built by initTypeTwoTotals.
     */
    private void loadTypeTwoTotals() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                final Activity activity = SummaryFragment.this.getActivity();
                SummaryFragment.this.typeTwoTotals.get(0).setActive(true);
                SummaryFragment.this.typeTwoTotals.get(1).setActive(true);
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SummaryFragment.this.typeTwoTotalsAdapter.notifyDataSetChanged();
                        }
                    });
                }
                String format = null;
                if (SummaryFragment.this.fromDate != null) {
                    format = AppUtils.formatDate(SummaryFragment.this.fromDate.getTime(), "yyyy-MM-dd HH:mm:ss");
                }
                String formatDate = AppUtils.formatDate(SummaryFragment.this.toDate.getTime(), "yyyy-MM-dd HH:mm:ss");
                TaxRate acmount = SummaryFragment.this.repository.getAmountSummary(SummaryFragment.this.customerToken, 16, 2, format, formatDate, 0);
                int count = acmount.getCount();
                double total = acmount.getTotal();
                TaxRate acmount2 = SummaryFragment.this.repository.getAmountSummary(SummaryFragment.this.customerToken, 32, 2, format, formatDate, 0);
                int count2 = acmount2.getCount();
                double total2 = acmount2.getTotal();
                double total3 = SummaryFragment.this.repository.getPaymentSummary(SummaryFragment.this.customerToken, 16, 2, format, formatDate, 0).getTotal();
                SummaryFragment.this.typeTwoTotals.get(0).setActive(false);
                SummaryFragment.this.typeTwoTotals.get(0).setAmountText(String.valueOf(count));
                SummaryFragment.this.typeTwoTotals.get(0).setReference(SummaryFragment.this.currencySymbol.concat(SummaryFragment.this.formatAmount(total - total3)));
                SummaryFragment.this.typeTwoTotals.get(1).setActive(false);
                SummaryFragment.this.typeTwoTotals.get(1).setAmountText(String.valueOf(count2));
                SummaryFragment.this.typeTwoTotals.get(1).setReference(SummaryFragment.this.currencySymbol.concat(SummaryFragment.this.formatAmount(total2)));
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SummaryFragment.this.typeTwoTotalsAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Runs the same three amount and payment query pairs as loadTypeOneStatus, with 2 as the third
     * argument, and fills the type-two status rows.
     */
    private void loadTypeTwoStatus() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                final Activity activity = SummaryFragment.this.getActivity();
                SummaryFragment.this.typeTwoStatusRows.get(0).setActive(true);
                SummaryFragment.this.typeTwoStatusRows.get(1).setActive(true);
                SummaryFragment.this.typeTwoStatusRows.get(2).setActive(true);
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SummaryFragment.this.typeTwoStatusAdapter.notifyDataSetChanged();
                        }
                    });
                }
                String format = null;
                if (SummaryFragment.this.fromDate != null) {
                    format = AppUtils.formatDate(SummaryFragment.this.fromDate.getTime(), "yyyy-MM-dd HH:mm:ss");
                }
                String formatDate = AppUtils.formatDate(SummaryFragment.this.toDate.getTime(), "yyyy-MM-dd HH:mm:ss");
                TaxRate acmount = SummaryFragment.this.repository.getAmountSummary(SummaryFragment.this.customerToken, 16, 2, format, formatDate, 1);
                int count = acmount.getCount();
                double total = acmount.getTotal();
                double total2 = SummaryFragment.this.repository.getPaymentSummary(SummaryFragment.this.customerToken, 16, 2, format, formatDate, 1).getTotal();
                TaxRate acmount2 = SummaryFragment.this.repository.getAmountSummary(SummaryFragment.this.customerToken, 16, 2, format, formatDate, 2);
                int count2 = acmount2.getCount();
                double total3 = acmount2.getTotal();
                double total4 = SummaryFragment.this.repository.getPaymentSummary(SummaryFragment.this.customerToken, 16, 2, format, formatDate, 2).getTotal();
                TaxRate acmount3 = SummaryFragment.this.repository.getAmountSummary(SummaryFragment.this.customerToken, 16, 2, format, formatDate, 4);
                int count3 = acmount3.getCount();
                double total5 = acmount3.getTotal();
                double total6 = SummaryFragment.this.repository.getPaymentSummary(SummaryFragment.this.customerToken, 16, 2, format, formatDate, 4).getTotal();
                SummaryFragment.this.typeTwoStatusRows.get(0).setActive(false);
                SummaryFragment.this.typeTwoStatusRows.get(0).setAmountText(String.valueOf(count));
                SummaryFragment.this.typeTwoStatusRows.get(0).setReference(SummaryFragment.this.currencySymbol.concat(SummaryFragment.this.formatAmount(total - total2)));
                SummaryFragment.this.typeTwoStatusRows.get(1).setActive(false);
                SummaryFragment.this.typeTwoStatusRows.get(1).setAmountText(String.valueOf(count2));
                SummaryFragment.this.typeTwoStatusRows.get(1).setReference(SummaryFragment.this.currencySymbol.concat(SummaryFragment.this.formatAmount(total3 - total4)));
                SummaryFragment.this.typeTwoStatusRows.get(2).setActive(false);
                SummaryFragment.this.typeTwoStatusRows.get(2).setAmountText(String.valueOf(count3));
                SummaryFragment.this.typeTwoStatusRows.get(2).setReference(SummaryFragment.this.currencySymbol.concat(SummaryFragment.this.formatAmount(total5 - total6)));
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SummaryFragment.this.typeTwoStatusAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Five loader threads may format at the same time and share one NumberFormat instance, which
     * is not thread-safe, so every use is serialised on the format object itself.
     */
    private String formatAmount(double d) {
        synchronized (this.numberFormat) {
            return this.numberFormat.format(d);
        }
    }

    /**
     * Writes the start, a dash and the end into dateButton using the dd-MMM-yyyy pattern. The
     * literal Beginning stands in for the start when fromDate is null. This touches a view, so
     * callers must be on the main thread.
     */
    private void updateDateLabel() {
        String str;
        Calendar calendar = this.fromDate;
        if (calendar != null) {
            str = AppUtils.formatDate(calendar.getTime(), "dd-MMM-yyyy");
        } else {
            str = "Beginning";
        }
        this.dateButton.setText(str.concat(" - ").concat(AppUtils.formatDate(this.toDate.getTime(), "dd-MMM-yyyy")));
    }

    /**
     * Opens a Material range picker preset to the current range and applies the chosen days when
     * it is confirmed. Both ends are snapped to whole local days, the grids are reloaded and both
     * ends are saved to preferences.
     */
    private void pickDateRange() {
        MaterialDatePicker.Builder<Pair<Long, Long>> builder = MaterialDatePicker.Builder.dateRangePicker();
        // The preset end is toDate's instant, which is 23:59:59 local time on its day.
        long timeInMillis = this.toDate.getTimeInMillis();
        Calendar calendar = this.fromDate;
        long j = 0;
        long start;
        if (calendar != null) {
            start = calendar.getTimeInMillis();
            // moves the preselected start one day on while it stays within the range
            long nextDay = start + 86400000L;
            // For example, with fromDate at 00:00 on a day and toDate at 23:59:59 on the same day,
            // the next day starts after toDate, so the start is not moved.
            if (nextDay <= timeInMillis) {
                start = nextDay;
            }
        } else {
            start = 0L;
        }
        // This branch is reachable only when fromDate itself lies after toDate. The stored start
        // is cleared and the selection begins at 0, the same value used when no start is set.
        if (start > timeInMillis) {
            this.preferences.putString(getString(R.string.pref_summary_from_date), null);
        } else {
            j = start;
        }
        builder.setSelection(new Pair<>(j, timeInMillis));
        final MaterialDatePicker<Pair<Long, Long>> picker = builder.build();
        // Runs on the main thread when the user confirms. The chosen days overwrite the fields in
        // place; fromDate is created first when it was null, so a confirmed range always has a
        // start.
        picker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>>() {
            @Override
            public void onPositiveButtonClick(Pair<Long, Long> selection) {
                if (selection.first != null) {
                    if (SummaryFragment.this.fromDate == null) {
                        SummaryFragment.this.fromDate = Calendar.getInstance();
                    }
                    // The picker reports each day as UTC midnight in milliseconds. Reading year,
                    // month and day in a UTC calendar and copying them into the local one keeps
                    // the picked day. Read in a zone behind UTC, the same instant falls on the
                    // previous evening and would shift the day back by one.
                    Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    utc.setTimeInMillis(selection.first.longValue());
                    // The start is pinned to 00:00:00.000 local time so that the whole first day
                    // is included.
                    SummaryFragment.this.fromDate.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
                    SummaryFragment.this.fromDate.set(Calendar.HOUR_OF_DAY, 0);
                    SummaryFragment.this.fromDate.set(Calendar.MINUTE, 0);
                    SummaryFragment.this.fromDate.set(Calendar.SECOND, 0);
                    SummaryFragment.this.fromDate.set(Calendar.MILLISECOND, 0);
                }
                if (selection.second != null) {
                    Calendar utcEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    utcEnd.setTimeInMillis(selection.second.longValue());
                    // The end is pinned to 23:59:59 so that the last day is included, matching the
                    // end-of-day value onCreate builds.
                    SummaryFragment.this.toDate.set(utcEnd.get(Calendar.YEAR), utcEnd.get(Calendar.MONTH), utcEnd.get(Calendar.DAY_OF_MONTH));
                    SummaryFragment.this.toDate.set(Calendar.HOUR_OF_DAY, 23);
                    SummaryFragment.this.toDate.set(Calendar.MINUTE, 59);
                    SummaryFragment.this.toDate.set(Calendar.SECOND, 59);
                    SummaryFragment.this.toDate.set(Calendar.MILLISECOND, 0);
                }
                // The queries read the in-memory fields, so refreshing before the preferences are
                // written does not change the results. Both ends are stored in the yyyy-MM-dd
                // HH:mm:ss form; onCreate parses the start back with AppUtils.parseDate but
                // rebuilds the end from the current day.
                SummaryFragment.this.refreshData();
                SummaryFragment.this.preferences.putString(SummaryFragment.this.getString(R.string.pref_summary_from_date), AppUtils.formatDate(SummaryFragment.this.fromDate.getTime(), "yyyy-MM-dd HH:mm:ss"));
                SummaryFragment.this.preferences.putString(SummaryFragment.this.getString(R.string.pref_summary_to_date), AppUtils.formatDate(SummaryFragment.this.toDate.getTime(), "yyyy-MM-dd HH:mm:ss"));
            }
        });
        // getFragmentManager returns null when the fragment is not attached, and the picker is
        // then not shown. The tag is the picker's own toString.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            picker.show(fragmentManager, picker.toString());
        }
    }

    /**
     * Export submenu reached from the report_menu_gst entry of showFilterMenu. Each option sets
     * reportType before openReportDialog reads it, then dismisses this dialog. builder.show
     * creates and displays the dialog in one step, so the listeners are attached to an already
     * visible dialog.
     */
    private void showReportMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = getLayoutInflater(new Bundle()).inflate(R.layout.layout_export_options, null);
        LinearLayout linearLayout2 = (LinearLayout) view.findViewById(R.id.export_excel);
        LinearLayout linearLayout3 = (LinearLayout) view.findViewById(R.id.export_pdf);
        LinearLayout linearLayout4 = (LinearLayout) view.findViewById(R.id.export_html);
        LinearLayout linearLayout5 = (LinearLayout) view.findViewById(R.id.email_dat);
        LinearLayout linearLayout6 = (LinearLayout) view.findViewById(R.id.options_open);
        builder.setView(view);
        final AlertDialog create = builder.show();
        linearLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SummaryFragment.this.reportType = 33;
                SummaryFragment.this.openReportDialog();
                create.dismiss();
            }
        });
        linearLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SummaryFragment.this.reportType = 4;
                SummaryFragment.this.openReportDialog();
                create.dismiss();
            }
        });
        linearLayout4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SummaryFragment.this.reportType = 5;
                SummaryFragment.this.openReportDialog();
                create.dismiss();
            }
        });
        linearLayout5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SummaryFragment.this.reportType = 6;
                SummaryFragment.this.openReportDialog();
                create.dismiss();
            }
        });
        linearLayout6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SummaryFragment.this.reportType = 7;
                SummaryFragment.this.openReportDialog();
                create.dismiss();
            }
        });
    }

    /**
     * Main report menu opened by reportsButton. Each entry stores its report type and opens
     * ReportFilterDialog, except report_menu_gst, which opens the export submenu, and each closes
     * this dialog afterwards.
     */
    private void showFilterMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = getLayoutInflater(new Bundle()).inflate(R.layout.layout_report_menu, null);
        builder.setView(view);
        TextView textView = (TextView) view.findViewById(R.id.report_menu_ledger);
        TextView textView2 = (TextView) view.findViewById(R.id.report_menu_sales);
        TextView textView3 = (TextView) view.findViewById(R.id.report_menu_daily);
        TextView textView4 = (TextView) view.findViewById(R.id.report_menu_register);
        TextView textView5 = (TextView) view.findViewById(R.id.report_menu_payments_0);
        TextView textView6 = (TextView) view.findViewById(R.id.report_menu_payments_1);
        TextView textView7 = (TextView) view.findViewById(R.id.report_menu_payments_all);
        TextView textView8 = (TextView) view.findViewById(R.id.report_menu_summary);
        TextView textView9 = (TextView) view.findViewById(R.id.report_menu_hsn);
        TextView textView10 = (TextView) view.findViewById(R.id.report_menu_gst);
        TextView textView11 = (TextView) view.findViewById(R.id.report_menu_gstr3b);
        // The last two entries appear only when AppUtils.isIndiaRegion is true.
        int visibility = AppUtils.isIndiaRegion(getContext()) ? View.VISIBLE : View.GONE;
        textView10.setVisibility(visibility);
        textView11.setVisibility(visibility);
        final AlertDialog create = builder.show();
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SummaryFragment.this.reportType = 3;
                SummaryFragment.this.openReportDialog();
                create.dismiss();
            }
        });
        textView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SummaryFragment.this.reportType = 0;
                SummaryFragment.this.openReportDialog();
                create.dismiss();
            }
        });
        textView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SummaryFragment.this.reportType = 1;
                SummaryFragment.this.openReportDialog();
                create.dismiss();
            }
        });
        textView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SummaryFragment.this.reportType = 2;
                SummaryFragment.this.openReportDialog();
                create.dismiss();
            }
        });
        textView5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SummaryFragment.this.reportType = 8;
                SummaryFragment.this.openReportDialog();
                create.dismiss();
            }
        });
        textView6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SummaryFragment.this.reportType = 14;
                SummaryFragment.this.openReportDialog();
                create.dismiss();
            }
        });
        textView7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SummaryFragment.this.reportType = 15;
                SummaryFragment.this.openReportDialog();
                create.dismiss();
            }
        });
        textView8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SummaryFragment.this.reportType = 13;
                SummaryFragment.this.openReportDialog();
                create.dismiss();
            }
        });
        textView9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SummaryFragment.this.reportType = 16;
                SummaryFragment.this.openReportDialog();
                create.dismiss();
            }
        });
        // This entry sets no report type itself; it opens the export submenu, whose options choose
        // the type.
        textView10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SummaryFragment.this.showReportMenu();
                create.dismiss();
            }
        });
        textView11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SummaryFragment.this.reportType = 32;
                SummaryFragment.this.openReportDialog();
                create.dismiss();
            }
        });
    }

    /**
     * Passes the current reportType and customer token to ReportFilterDialog. As with the date
     * picker, nothing is shown when no FragmentManager is available.
     */
    private void openReportDialog() {
        DialogFragment b = ReportFilterDialog.newInstance(this.reportType, this.customerToken);
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            b.show(fragmentManager, "report");
        }
    }

    /**
     * Sets up everything that does not need a view: the token from the arguments, the number
     * format, the repository and preference singletons, five adapters over the still-empty lists,
     * and the date range. onCreateView and initData rely on all of these.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            this.customerToken = getArguments().getString("customertoken", null);
        }
        // Allows up to two decimals, no grouping separators and half-up rounding. For example,
        // 1234.125 formats as 1234.13 and 1500.0 as 1500, since no minimum number of fraction
        // digits is set.
        this.numberFormat.setMaximumFractionDigits(2);
        this.numberFormat.setGroupingUsed(false);
        this.numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        // Put in front of every formatted amount by the loaders; it stays empty only until this
        // line runs.
        this.currencySymbol = AppUtils.getCurrencySymbol(getContext());
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        this.progressDialog = progressDialog;
        progressDialog.setMessage(getString(R.string.loading));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setCancelable(false);
        this.repository = BillRepository.getInstance(getContext());
        this.preferences = PreferenceStore.getInstance(getContext());
        // The adapters wrap the same list objects that the loaders mutate, so notifyDataSetChanged
        // is enough to show new values.
        this.cardAdapter = new ReportRowAdapter(getContext(), this.cards);
        this.typeTwoTotalsAdapter = new StatusRowAdapter(getContext(), this.typeTwoTotals);
        this.typeOneTotalsAdapter = new StatusRowAdapter(getContext(), this.typeOneTotals);
        this.typeTwoStatusAdapter = new StatusRowAdapter(getContext(), this.typeTwoStatusRows);
        this.typeOneStatusAdapter = new StatusRowAdapter(getContext(), this.typeOneStatusRows);
        // The stored start is parsed before toDate exists.
        String string = this.preferences.getString(getString(R.string.pref_summary_from_date), null);
        if (string != null) {
            Calendar instance = Calendar.getInstance();
            this.fromDate = instance;
            instance.setTime(AppUtils.parseDate(string));
        }
        Calendar instance2 = Calendar.getInstance();
        this.toDate = instance2;
        // drops the stored start date when it lies after the current time
        if (this.fromDate != null && this.fromDate.after(instance2)) {
            this.fromDate = null;
            this.preferences.putString(getString(R.string.pref_summary_from_date), null);
        }
        // toDate becomes the end of the current day, 23:59:59.000 local time, so records from
        // later today fall inside the range.
        this.toDate.set(Calendar.HOUR_OF_DAY, 23);
        this.toDate.set(Calendar.MINUTE, 59);
        this.toDate.set(Calendar.SECOND, 59);
        this.toDate.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Inflates the layout, attaches the five adapters to their grids, and wires the grid taps and
     * both buttons. It then fills the lists, starts the first load, and registers for repository
     * changes.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        View rootView = layoutInflater.inflate(R.layout.fragment_home_summary, viewGroup, false);
        layoutInflater.getContext().setTheme(R.style.SummaryTheme);
        this.container = (FrameLayout) rootView.findViewById(R.id.summary_container);
        this.reportsButton = (Button) rootView.findViewById(R.id.summary_reports_button);
        this.dateButton = (Button) rootView.findViewById(R.id.summary_date_button);
        HomeGridView homeGridView = (HomeGridView) rootView.findViewById(R.id.summary_cards_grid);
        HomeGridView homeGridView2 = (HomeGridView) rootView.findViewById(R.id.summary_type_two_totals_grid);
        HomeGridView homeGridView3 = (HomeGridView) rootView.findViewById(R.id.summary_type_one_totals_grid);
        HomeGridView homeGridView4 = (HomeGridView) rootView.findViewById(R.id.summary_type_two_status_grid);
        HomeGridView homeGridView5 = (HomeGridView) rootView.findViewById(R.id.summary_type_one_status_grid);
        homeGridView.setAdapter(this.cardAdapter);
        homeGridView2.setAdapter(this.typeTwoTotalsAdapter);
        homeGridView3.setAdapter(this.typeOneTotalsAdapter);
        homeGridView4.setAdapter(this.typeTwoStatusAdapter);
        homeGridView5.setAdapter(this.typeOneStatusAdapter);
        // Snackbar duration -1 is Snackbar.LENGTH_SHORT. A card opens a report only when its count
        // is positive; otherwise the no-records message is shown on the tapped cell.
        homeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                Invoice2 card = SummaryFragment.this.cards.get(i);
                if (card == null || card.getCount() <= 0) {
                    Snackbar.make(view, SummaryFragment.this.getString(R.string.msg_no_records), -1).show();
                } else {
                    SummaryFragment.this.openCardReport(card.getInvoiceId());
                }
            }
        });
        // The remaining grids share one rule: a row opens its report only when getAmount is
        // positive, and its id, not its list position, is passed to the matching open method.
        homeGridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                Payment2 payment2 = SummaryFragment.this.typeTwoTotals.get(i);
                if (payment2 == null || payment2.getAmount() <= 0) {
                    Snackbar.make(view, SummaryFragment.this.getString(R.string.msg_no_records), -1).show();
                } else {
                    SummaryFragment.this.openTypeTwoTotalsReport(payment2.getId());
                }
            }
        });
        homeGridView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                Payment2 payment2 = SummaryFragment.this.typeOneTotals.get(i);
                if (payment2 == null || payment2.getAmount() <= 0) {
                    Snackbar.make(view, SummaryFragment.this.getString(R.string.msg_no_records), -1).show();
                } else {
                    SummaryFragment.this.openTypeOneTotalsReport(payment2.getId());
                }
            }
        });
        homeGridView4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                Payment2 payment2 = SummaryFragment.this.typeTwoStatusRows.get(i);
                if (payment2 == null || payment2.getAmount() <= 0) {
                    Snackbar.make(view, SummaryFragment.this.getString(R.string.msg_no_records), -1).show();
                } else {
                    SummaryFragment.this.openTypeTwoStatusReport(payment2.getId());
                }
            }
        });
        homeGridView5.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                Payment2 payment2 = SummaryFragment.this.typeOneStatusRows.get(i);
                if (payment2 == null || payment2.getAmount() <= 0) {
                    Snackbar.make(view, SummaryFragment.this.getString(R.string.msg_no_records), -1).show();
                } else {
                    SummaryFragment.this.openTypeOneStatusReport(payment2.getId());
                }
            }
        });
        // The reports button opens the main report menu; the date button opens the range picker,
        // whose confirm listener reloads the grids.
        this.reportsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SummaryFragment.this.showFilterMenu();
            }
        });
        this.dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SummaryFragment.this.pickDateRange();
            }
        });
        // Runs only after every adapter is attached and dateButton is found, because initData
        // fills the lists and writes the date label.
        initData();
        // onCreateView runs on the main thread, so this Handler belongs to the main looper.
        this.repository.addListener(this, new Handler());
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Removes the listener registered in onCreateView, so bill changes stop triggering
        // refreshData.
        this.repository.removeListener(this);
        super.onDestroyView();
    }

    /**
     * Logs the summary_page event each time the fragment is reported visible; a false hint only
     * updates the superclass state.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Analytics.getInstance(getContext()).logEvent("summary_page", null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBillChanged(String str, HashMap hashMap) {
        refreshData();
    }
}
