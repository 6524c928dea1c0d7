/*
 * Lets the user choose a date range or all dates plus a customer, then opens a report screen
 * picked by the mode given to newInstance and closes. startDate and endDate hold "yyyy-MM-dd
 * HH:mm:ss" strings shared by the date picker callbacks, restoreDateRange, the radio group
 * listener and the Update handler, which validates them and puts them in the intent. customerToken
 * starts from the arguments and is then overwritten by the spinner listener. CustomerAdapter reads
 * the dialog's customers list directly, so loadCustomers must run before the spinner can show
 * rows.
 */
package app.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.model.Customer;
import app.storage.CustomerStore;
import app.storage.PreferenceStore;
import app.util.AppUtils;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.Gstr3bReportActivity;
import com.lorverex.billsapp.activities.ReportsActivity;
import com.lorverex.billsapp.activities.ViewInventoryReportActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

public class ReportFilterDialog extends DialogFragment {

    private EditText startDateField;
    private EditText endDateField;
    private ImageButton startDateButton;
    private ImageButton endDateButton;
    private Spinner customerSpinner;
    private  String customerToken;
    private RadioButton dateRangeRadio, allDatesRadio;

    private Context context;
    /**
     * Report mode from the arguments; -1 when absent, and any value the Update handler does not
     * list just dismisses the dialog.
     */
    private int mode=-1;
    /**
     * Start bound at 00:00:00 of the chosen day and end bound at 23:59:59, each null when not
     * chosen or cleared.
     */
    private String startDate;
    private String endDate;
    /**
     * Shared with CustomerAdapter and the spinner listener, which both index it by spinner
     * position.
     */
    private ArrayList customers = new ArrayList();
    CustomerAdapter customerAdapter;
    public ReportFilterDialog() {

    }
    /**
     * Hides the soft keyboard for the view's window; requireNonNull throws if the fragment has no
     * context.
     */
    private void hideKeyboard(View view) {
        if (view!=null) {
            Context context = this.getContext();
            Objects.requireNonNull(context);
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    /**
     * Stores mode and customer token under the keys that onCreate reads back.
     */
    public static ReportFilterDialog newInstance(int mode, String customerToken) {
        Bundle args = new Bundle();
        args.putInt("mode",mode);
        args.putString("customer_token", customerToken);
        ReportFilterDialog fragment = new ReportFilterDialog();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Replaces the list with the store's pending customers and appends an All row as the last
     * item; the adapter sees the new list because its getCount and getView read this field.
     */
    private void loadCustomers() {
        customers.clear();
        customers = CustomerStore.getInstance(this.context).getPendingCustomers();
        customers.add(new Customer(null, null, "All",null, 1));
        customerAdapter.notifyDataSetChanged();
    }
    /**
     * With a token, the loop advances index before comparing, so a match at position k leaves k,
     * and no match runs through to the last position, the All row; for example, [A, B, All] with
     * B's token gives 1. Without a token the All row is selected.
     */
    private void selectCustomer() {
        int index=-1;
        if (customerToken!=null) {
            for(Customer customer: (ArrayList<Customer>) customers) {
                ++index;
                String  token = customer.getToken();
                if (customerToken.equals(token)) {
                    break;
                }
            }
            if (index<0) {
                return;
            }
        } else {
            index = customers.size()-1;
        }
        customerSpinner.setSelection(index);
    }

    /**
     * Preselects the range from the stored first-day-of-month value to the end of today, if that
     * preference exists; otherwise the fields and bounds stay untouched. The stored value becomes
     * startDate as-is and is only reformatted for display.
     */
    private void restoreDateRange() {
        PreferenceStore preferecnes =  PreferenceStore.getInstance(this.getContext());
        String firstDayOfMonth =   preferecnes.getString(this.getString(R.string.pref_date_first_day_month), null);
        if (firstDayOfMonth!=null) {
            // The end bound is today at 23:59:59, so the whole current day is included.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 0);

            String startDateDisp=AppUtils.formatDateWithPattern(firstDayOfMonth,"dd-MMM-yyyy");
            startDateField.setText(startDateDisp);
            String endDateDisplay= AppUtils.formatDate(cal.getTime(), "dd-MMM-yyyy");
            endDateField.setText(endDateDisplay);
            startDate = firstDayOfMonth;
            endDate=AppUtils.formatDate(cal.getTime(), "yyyy-MM-dd HH:mm:ss");
            // Checking the radio fires the group listener, which calls this method again; on that
            // pass the radio is already checked, so the recursion stops after one extra run.
            if (!dateRangeRadio.isChecked())
                dateRangeRadio.setChecked(true);

        }
    }
    /**
     * A field value of 1 edits the start date and any other value edits the end date. The picker
     * opens on today.
     */
    private void showDatePicker(final int field) {
        Calendar cal = Calendar.getInstance();
        final int year = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH);
        final int day = cal.get(Calendar.DAY_OF_MONTH);
        if (AppUtils.isSamsungLollipop()) {
            // Replaces this.context for the rest of the fragment's life, so CustomerAdapter also
            // inflates rows with this themed wrapper afterwards.
            this.context = new ContextThemeWrapper(this.getContext(), android.R.style.Theme_Holo_Light_Dialog);
        }
        DatePickerDialog dp = new DatePickerDialog(this.context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                try {
                    // Calendar months are zero-based like the picker's month argument, so the
                    // month passes through unchanged; the time fields left from now are
                    // overwritten below.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DAY_OF_MONTH,day);
                    cal.set(Calendar.MILLISECOND, 0);

                    if (field == 1) {
                        startDateField.setText(AppUtils.formatDate(cal.getTime(), "dd-MMM-yyyy"));
                        // The start bound uses midnight and the end bound 23:59:59, so both chosen
                        // days fall fully inside the range. The displayed text is date-only, so
                        // setting it before the time fields changes nothing.
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        startDate = AppUtils.formatDate(cal.getTime(), "yyyy-MM-dd HH:mm:ss");
                    } else {
                        endDateField.setText(AppUtils.formatDate(cal.getTime(), "dd-MMM-yyyy"));
                        cal.set(Calendar.HOUR_OF_DAY, 23);
                        cal.set(Calendar.MINUTE, 59);
                        cal.set(Calendar.SECOND, 59);
                        endDate = AppUtils.formatDate(cal.getTime(), "yyyy-MM-dd HH:mm:ss");
                    }

                } catch (Exception e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
            }
        },year, month, day);
        // Cancelling clears only the field being edited, so Update then asks for that date again.
        dp.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                   if (field == 1) {
                       startDateField.setText("");
                       startDate = null;
                   } else {
                       endDateField.setText("");
                       endDate = null;
                   }
            }
        });
        // Dates after the current moment cannot be chosen.
        dp.getDatePicker().setMaxDate(System.currentTimeMillis());
        dp.setTitle(getString(R.string.select_date));
        dp.show();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args!=null) {
          // Read here, before views exist, so onCreateView and selectCustomer see the passed
          // token.
          this.mode = args.getInt("mode", -1);
          this.customerToken =  args.getString("customer_token", null);
        }
        this.context = this.getContext();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dailouge_date_rangepicker, container,false);

        Toolbar customToolbar = view.findViewById(R.id.vToolbar);
        customToolbar.setTitle(getString(R.string.choose_report_criteria));

        // Requested before the content is shown, so no title bar appears above the toolbar.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

       this.startDateField = view.findViewById(R.id.start_date);
       this.endDateField = view.findViewById(R.id.end_date);
       this.startDateButton = view.findViewById(R.id.ib_from_date);
       this.endDateButton = view.findViewById(R.id.ib_to_date);
       this.dateRangeRadio =   view.findViewById(R.id.rb_date_range);
       this.allDatesRadio =  view.findViewById(R.id.rb_date_all);
       RadioGroup dateSelect =   view.findViewById(R.id.rg_date_selection);
       this.customerSpinner = view.findViewById(R.id.sp_customers);
       this.customerAdapter = new CustomerAdapter(this.context);
       customerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
       customerSpinner.setAdapter(this.customerAdapter);
       Button updateBtn =  view.findViewById(R.id.btn_update);
       Button cancelBtn =   view.findViewById(R.id.btn_cancel);
       this.customerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
           @Override
           public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
               Customer customer  = (Customer)customers.get(i);
               customerToken = customer.getToken();
           }

           @Override
           public void onNothingSelected(AdapterView<?> adapterView) {

           }
       });
       this.startDateButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // Checking the range radio may fire the group listener, which restores the stored
               // month range before the picker overrides one bound.
               dateRangeRadio.setChecked(true);
               hideKeyboard(v);
               showDatePicker(1);
           }
       });
       this.endDateButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               dateRangeRadio.setChecked(true);
               hideKeyboard(v);
               showDatePicker(2);
           }
       });
       // All dates clears both bounds; the range option restores the stored month range, if any.
       dateSelect.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
           @Override
           public void onCheckedChanged(RadioGroup group,  int checkedId) {
               int id = group.getCheckedRadioButtonId();
               if (id == allDatesRadio.getId()) {
                   startDateField.setText("");
                   endDateField.setText("");
                   startDate = null;
                   endDate = null;
               } else if (id == dateRangeRadio.getId()) {
                   restoreDateRange();
               }
           }
       });
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In range mode both bounds are required; otherwise both are forced to null so a
                // stale range never reaches the report.
                if (dateRangeRadio.isChecked()) {
                    if (startDate == null || startDate.isEmpty()) {
                        Toast.makeText(getContext(),getString(R.string.select_start_date),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (endDate == null || endDate.isEmpty()) {
                        Toast.makeText(getContext(), getString(R.string.select_end_date), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    endDate = startDate = null;
                }
                Intent intent;
                switch (mode) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 33:
                        // Each listed mode opens the general reports screen with the mode and, if
                        // set, the customer token; the dates are added after the switch.
                        intent = new Intent(getContext(), ReportsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        if (customerToken!=null) {
                            intent.putExtra(ReportsActivity.KEY_CUSTOMER_TOKEN, customerToken);
                        }
                        intent.putExtra(ReportsActivity.KEY_REPORT_MODE, mode);
                        break;
                    case 18:
                        // The inventory report uses its own date keys and a fixed type 2, and
                        // returns early so it skips the shared date extras below.
                        intent = new Intent(getContext(), ViewInventoryReportActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra(ViewInventoryReportActivity.FROM_DATE_KEY, startDate);
                        intent.putExtra(ViewInventoryReportActivity.TO_DATE_KEY, endDate);
                        intent.putExtra(ViewInventoryReportActivity.TYPE_KEY, 2);
                        startActivity(intent);
                        dismiss();
                        return;
                    case 32:
                        // This screen gets only the date extras below, with no mode or customer
                        // token.
                        intent =new Intent(getContext(), Gstr3bReportActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        break;
                    default:
                        dismiss();
                        return;
                }
                // ReportsActivity keys are used for both remaining targets; with all dates
                // selected both extras are null.
                intent.putExtra(ReportsActivity.KEY_FROM_DATE, startDate);
                intent.putExtra(ReportsActivity.KEY_TO_DATE, endDate);
                startActivity(intent);
                dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        restoreDateRange();
        this.loadCustomers();
        this.selectCustomer();
        return view;
    }
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = this.getDialog();
        if (dialog!=null) {
            Window window = dialog.getWindow();
            if (window!=null) {
                // Full width, with height sized to content; set in onStart once the window exists.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
    }
    /**
     * Ignores ArrayAdapter's own item list: getCount and both view methods read the dialog's
     * customers field, so changes there appear after notifyDataSetChanged.
     */
    private class CustomerAdapter extends ArrayAdapter {
        public CustomerAdapter(Context context) {
            super(context, R.layout.customer_list_row);
        }

        @Override
        public int getCount() {
            return customers.size();
        }
        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {
            // Reuses a recycled row when one is given and only sets the name text, so the same
            // layout serves both the drop-down and the closed spinner.
            if (view==null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.customer_list_row, parent,false);
            }
            TextView nameView =  view.findViewById(R.id.customer_name);
            Customer customer  = (Customer)customers.get(position);
            nameView.setText(customer.getName());
            return view;
        }
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view==null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.customer_list_row, parent,false);
            }
            TextView nameView =  view.findViewById(R.id.customer_name);
            Customer customer  = (Customer)customers.get(position);
            nameView.setText(customer.getName());
            return view;
        }
    }
}
