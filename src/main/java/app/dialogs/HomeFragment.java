/*
 * Builds a home screen of four tappable grids (bill, printer, report and management) and turns
 * each tap into an activity launch, a ReportFilterDialog or a callback to the host HomeActivity.
 * Each grid is backed by its own ArrayList of HomeMenuItem wrapped in a HomeGridAdapter. The
 * adapters are created in onCreate. onCreateView binds them to the grids, fills the lists through
 * the refresh methods and installs click listeners. A tap looks up the HomeMenuItem at the tapped
 * position and passes its id to a per-grid switch. Adapters must exist before the refresh methods
 * run, because each refresh ends by notifying its adapter.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.adapters.HomeGridAdapter;
import app.autosave.IntentFactory;
import app.model.HomeMenuItem;
import app.util.AppUtils;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.AddExpenseActivity;
import com.lorverex.billsapp.activities.AddPaymentActivity;
import com.lorverex.billsapp.activities.GenerateBillActivity;
import com.lorverex.billsapp.activities.HomeActivity;
import com.lorverex.billsapp.activities.InventoryPreferences;
import com.lorverex.billsapp.activities.ItemListActivity;
import com.lorverex.billsapp.activities.PosInvoicingActivity;
import com.lorverex.billsapp.activities.SettingsActivity;
import com.lorverex.billsapp.activities.ViewContactActivity;
import com.lorverex.billsapp.activities.ViewFormatActivity;
import com.lorverex.billsapp.activities.ViewProfileActivity;
import com.lorverex.billsapp.views.HomeGridView;

import java.util.ArrayList;

public class HomeFragment extends Fragment {

	/**
	 * Each list is the same object its adapter is built over in onCreate, so the refresh methods
	 * clear and refill it in place rather than assigning a new list.
	 */
	private ArrayList billItems = new ArrayList();
	private HomeGridAdapter billAdapter;

	private ArrayList printerItems = new ArrayList();
	private HomeGridAdapter printerAdapter;

	private ArrayList reportItems = new ArrayList();
	private HomeGridAdapter reportAdapter;

	private ArrayList managementItems = new ArrayList();
	private HomeGridAdapter managementAdapter;

	/**
	 * Set in onCreateView from the product flavor string resource before refreshPrinterItems reads
	 * it; while true the printer grid and its title are hidden and the printer list is left empty.
	 */
	private boolean usesBluetoothPrinter = false;

	/**
	 * Management id 4. REORDER_TO_FRONT brings an existing ViewFormatActivity in the task forward
	 * instead of starting a second copy.
	 */
	private void openViewFormat() {

		Intent intent = new Intent(getContext(), ViewFormatActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		startActivity(intent);
	}

	/**
	 * Dispatches on the HomeMenuItem id assigned in refreshBillItems, not on the grid position; an
	 * id without a case does nothing.
	 */
	private void handleBillAction(int id) {
		switch (id) {
			case 0:
				openBillGenerationType1();
				break;
			case 1:
				openBillGenerationSale();
				break;
			case 2:
				openBillGenerationType2();
				break;
			case 3:
				openAddExpense();
				break;
			case 5:
				openPosInvoicing();
				break;
			case 6:
				openAddPayment();
				break;
			case 4:
				requestBillAction();
				break;
		}
	}

	/**
	 * Report id 0 opens ReportFilterDialog with code 3 under the tag "report"; when no
	 * FragmentManager is available the tap is silently dropped.
	 */
	private void showStockReport() {

		DialogFragment f = ReportFilterDialog.newInstance(3, null);

		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			f.show(fm, "report");
		}

	}

	/**
	 * Report id 7. The cast requires the host activity to be a HomeActivity, otherwise it throws
	 * ClassCastException; a missing or finishing activity is skipped.
	 */
	private void requestReportAction() {
		HomeActivity act = (HomeActivity)getActivity();
		if (act != null && !act.isFinishing()) {
			act.onReportMenuAction();
		}
	}

	/**
	 * Printer id 0. The intent comes from IntentFactory.createSettingsIntent, and when that
	 * returns null nothing is launched.
	 */
	private void openDefaultPrinter() {

		Context c = getContext();

		Intent i = IntentFactory.createSettingsIntent(c);

		if (i != null) {
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		}
	}

	/**
	 * Ids 0 and 1 are the only printer entries, and refreshPrinterItems adds both only when
	 * usesBluetoothPrinter is false.
	 */
	private void handlePrinterAction(int id) {
		switch (id) {
			case 0:
				openDefaultPrinter();
				break;
			case 1:
				requestPrinterAction();
				break;
		}
	}

	private void requestPrinterAction() {
		HomeActivity act = (HomeActivity)getActivity();
		if (act != null && !act.isFinishing()) {
			act.onPrinterMenuAction();
		}
	}

	/**
	 * Ids follow refreshManagementItems: 0 contacts, 1 items, 2 inventory preferences, 3 profiles,
	 * 4 formats, 5 settings.
	 */
	private void handleManagementAction(int id) {
		switch (id) {
			case 0:
				openViewContact();
				break;
			case 1:
				openItemList();
				break;
			case 2:
				openInventoryPreferences();
				break;
			case 5:
				openSettings();
				break;
			case 3:
				openViewProfile();
				break;
			case 4:
				openViewFormat();
				break;
		}
	}

	/**
	 * Bill id 5. CLEAR_TOP finishes any activities above an existing PosInvoicingActivity before
	 * delivering this intent with generate_type 1.
	 */
	private void openPosInvoicing() {

		Intent i = new Intent(getContext(), PosInvoicingActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("generate_type", 1);

		startActivity(i);

	}

	/**
	 * Bill id 6; launched with CLEAR_TOP like the other bill screens.
	 */
	private void openAddPayment() {

		Intent i = new Intent(getContext(), AddPaymentActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);

	}

	private void showCustomerReport() {
		DialogFragment f = ReportFilterDialog.newInstance(16, null);

		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			f.show(fm, "report");
		}
	}

	private void openItemList() {

		Intent intent = new Intent(getContext(), ItemListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);

	}

	/**
	 * Bill id 1 sends type 3, while ids 0 and 2 send types 1 and 2, so the "type" extra is not the
	 * menu id.
	 */
	private void openBillGenerationSale() {

		Intent i = new Intent(getContext(), GenerateBillActivity.class);
		i.putExtra("type", 3);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);

	}

	private void showDailyReport() {

		DialogFragment f = ReportFilterDialog.newInstance(1, null);

		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			f.show(fm, "report");
		}

	}

	/**
	 * Bill id 4 defers to the host, under the same HomeActivity cast and finishing check as the
	 * report and printer callbacks.
	 */
	private void requestBillAction() {
		HomeActivity act = (HomeActivity)getActivity();
		if (act != null && !act.isFinishing()) {
			act.onBillMenuAction();
		}
	}

	/**
	 * Report ids map to ReportFilterDialog codes 0→3, 1→0, 2→1, 3→13, 4→16 and 6→32; id 5 opens
	 * the export options dialog and id 7 goes to the host activity.
	 */
	private void handleReportAction(int id) {
		switch (id) {
			case 1:
				showSalesReport();
				break;
			case 4:
				showCustomerReport();
				break;
			case 3:
				showProfitReport();
				break;
			case 6:
				showTaxReport();
				break;
			case 2:
				showDailyReport();
				break;
			case 0:
				showStockReport();
				break;
			case 7:
				requestReportAction();
				break;
			case 5:
				showOptionsDialog();
				break;
		}
	}

	private void openBillGenerationType2() {

		Intent i = new Intent(getContext(), GenerateBillActivity.class);
		i.putExtra("type", 2);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);

	}

	private void openBillGenerationType1() {

		Intent i = new Intent(getContext(), GenerateBillActivity.class);
		i.putExtra("type", 1);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);

	}

	private void showSalesReport() {

		DialogFragment f = ReportFilterDialog.newInstance(0, null);

		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			f.show(fm, "report");
		}

	}

	private void openSettings() {

		Intent i = new Intent(getContext(), SettingsActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(i);

	}

	/**
	 * Bill id 3; passes action 1 to AddExpenseActivity.
	 */
	private void openAddExpense() {
		Intent i = new Intent(getContext(), AddExpenseActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("action", 1);
		startActivity(i);

	}

	private void showProfitReport() {
		DialogFragment f = ReportFilterDialog.newInstance(13, null);

		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			f.show(fm, "report");
		}
	}

	/**
	 * Inflates layout_export_options into an AlertDialog and shows it at once. Each of the five
	 * rows opens ReportFilterDialog with its own code (33, 4, 5, 6 and 7 in row order) and then
	 * closes the options dialog.
	 */
	private void buildOptionsDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		// Get the layout inflater
		LayoutInflater inflater = this.getLayoutInflater(new Bundle());

		View layout = inflater.inflate(R.layout.layout_export_options, null);

		// Find views
		LinearLayout exportExcel = (LinearLayout)layout.findViewById(R.id.export_excel);
		LinearLayout exportPdf = (LinearLayout)layout.findViewById(R.id.export_pdf);
		LinearLayout exportHtml = (LinearLayout)layout.findViewById(R.id.export_html);
		LinearLayout emailDat = (LinearLayout)layout.findViewById(R.id.email_dat);
		LinearLayout options = (LinearLayout)layout.findViewById(R.id.options_open);

		builder.setView(layout);
		// show() returns the displayed dialog, which is kept final so every row listener can
		// dismiss it after opening its report filter.
		final AlertDialog dialog = builder.show();

		exportExcel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				DialogFragment df = ReportFilterDialog.newInstance(33, null);

				FragmentManager fm = getFragmentManager();
				if (fm != null) {
					df.show(fm, "report");
				}
				// Only the options dialog closes here; the report filter is a separate
				// DialogFragment and stays on screen.
				dialog.dismiss();

			}
		});

		exportPdf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				DialogFragment df = ReportFilterDialog.newInstance(4, null);

				FragmentManager fm = getFragmentManager();
				if (fm != null) {
					df.show(fm, "report");
				}
				dialog.dismiss();

			}
		});

		exportHtml.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				DialogFragment df = ReportFilterDialog.newInstance(5, null);

				FragmentManager fm = getFragmentManager();
				if (fm != null) {
					df.show(fm, "report");
				}
				dialog.dismiss();

			}
		});

		emailDat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				DialogFragment df = ReportFilterDialog.newInstance(6, null);

				FragmentManager fm = getFragmentManager();
				if (fm != null) {
					df.show(fm, "report");
				}
				dialog.dismiss();

			}
		});

		options.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				DialogFragment df = ReportFilterDialog.newInstance(7, null);

				FragmentManager fm = getFragmentManager();
				if (fm != null) {
					df.show(fm, "report");
				}
				dialog.dismiss();

			}
		});

	}

	/**
	 * Ids are fixed at 0 to 6, while the add order sets grid position, so id 4 sits at position 4
	 * between expense and POS.
	 */
	private void refreshBillItems() {

		billItems.clear();
		billItems.add(new HomeMenuItem(0, R.drawable.ic_home_invoice, getString(R.string.home_invoice)));
		billItems.add(new HomeMenuItem(1, R.drawable.ic_home_sale, getString(R.string.home_sale)));
		billItems.add(new HomeMenuItem(2, R.drawable.ic_home_estimate, getString(R.string.home_estimate)));
		billItems.add(new HomeMenuItem(3, R.drawable.ic_home_expense, getString(R.string.home_expense)));

		billItems.add(new HomeMenuItem(4, R.drawable.ic_home_more, getString(R.string.home_more_bills)));
		billItems.add(new HomeMenuItem(5, R.drawable.ic_home_pos, getString(R.string.home_pos)));
		billItems.add(new HomeMenuItem(6, R.drawable.ic_home_payment, getString(R.string.home_payment)));

		// Relies on billAdapter having been created in onCreate; with no adapter this call throws
		// NullPointerException.
		billAdapter.notifyDataSetChanged();
	}

	private void refreshPrinterItems() {

		printerItems.clear();
		// Both printer entries use the same condition, so the list holds either both items or
		// none.
		if (!usesBluetoothPrinter) {
			printerItems.add(new HomeMenuItem(0, R.drawable.ic_home_printer_settings, getString(R.string.home_printer_settings)));
		}
		if (!usesBluetoothPrinter) {
			printerItems.add(new HomeMenuItem(1, R.drawable.ic_home_printers, getString(R.string.home_printers)));
		}

		printerAdapter.notifyDataSetChanged();
	}

	private void refreshManagementItems() {

		managementItems.clear();

		managementItems.add(new HomeMenuItem(0, R.drawable.ic_home_customers, getString(R.string.home_customers)));
		managementItems.add(new HomeMenuItem(1, R.drawable.ic_home_items, getString(R.string.home_items)));
		managementItems.add(new HomeMenuItem(2, R.drawable.ic_home_inventory, getString(R.string.home_inventory)));
		managementItems.add(new HomeMenuItem(3, R.drawable.ic_home_profiles, getString(R.string.home_profiles)));
		managementItems.add(new HomeMenuItem(4, R.drawable.ic_home_formats, getString(R.string.home_formats)));
		managementItems.add(new HomeMenuItem(5, R.drawable.ic_home_settings, getString(R.string.home_settings)));

		managementAdapter.notifyDataSetChanged();
	}

	/**
	 * Ids 5 and 6 are added only when AppUtils.isIndiaRegion returns true, so otherwise positions
	 * and ids diverge. Outside that region the list is ids 0,1,2,3,4,7, and position 5 holds id 7.
	 */
	private void refreshReportItems() {

		boolean isIndia = AppUtils.isIndiaRegion(getContext());

		reportItems.clear();

		reportItems.add(new HomeMenuItem(0, R.drawable.ic_home_stock_report, getString(R.string.home_stock_report)));
		reportItems.add(new HomeMenuItem(1, R.drawable.ic_home_sales_report, getString(R.string.summary_sales)));
		reportItems.add(new HomeMenuItem(2, R.drawable.ic_home_purchase_report, getString(R.string.summary_purchases)));
		reportItems.add(new HomeMenuItem(3, R.drawable.ic_home_profit_report, getString(R.string.home_profit_report)));

		reportItems.add(new HomeMenuItem(4, R.drawable.ic_home_customer_report, getString(R.string.home_customer_report)));

		if (isIndia) {
			reportItems.add(new HomeMenuItem(5, R.drawable.ic_home_gst_export, getString(R.string.home_gst_export)));
		}

		if (isIndia) {
			reportItems.add(new HomeMenuItem(6, R.drawable.ic_home_tax_report, getString(R.string.home_tax_report)));
		}

		reportItems.add(new HomeMenuItem(7, R.drawable.ic_home_more_reports, getString(R.string.home_more_reports)));

		reportAdapter.notifyDataSetChanged();
	}

	/**
	 * Creates a new instance of this fragment with an empty arguments bundle.
	 *
	 * @return A new instance of fragment HomeFragment.
	 */
	public static HomeFragment newInstance() {

		HomeFragment fragment = new HomeFragment();

		Bundle args = new Bundle();

		fragment.setArguments(args);
		return fragment;

	}

	public HomeFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Adapters are created here, before onCreateView, because the refresh methods called there
		// notify them.
		billAdapter = new HomeGridAdapter(getContext(), billItems);
		printerAdapter = new HomeGridAdapter(getContext(), printerItems);
		reportAdapter = new HomeGridAdapter(getContext(), reportItems);
		managementAdapter = new HomeGridAdapter(getContext(), managementItems);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_home, container, false);

		HomeGridView billGrid = (HomeGridView)view.findViewById(R.id.bill_grid);
		HomeGridView printerGrid = (HomeGridView)view.findViewById(R.id.printer_grid);
		HomeGridView reportGrid = (HomeGridView)view.findViewById(R.id.report_grid);
		HomeGridView managementGrid = (HomeGridView)view.findViewById(R.id.management_grid);
		TextView printerTitle = (TextView) view.findViewById(R.id.textView_settings2);

		// Must run before refreshPrinterItems below, which reads the flag to decide whether to add
		// any printer entries.
		usesBluetoothPrinter = "btprinter".equals(getString(R.string.key_product_flavor_name));

		if (usesBluetoothPrinter) {
			printerGrid.setVisibility(View.GONE);
			printerTitle.setVisibility(View.GONE);
		} else {
			printerGrid.setVisibility(View.VISIBLE);
			printerTitle.setVisibility(View.VISIBLE);
		}

		// Grids are bound before the refresh calls, so each refresh's notifyDataSetChanged reaches
		// an adapter already attached to its grid.
		billGrid.setAdapter(billAdapter);
		printerGrid.setAdapter(printerAdapter);
		reportGrid.setAdapter(reportAdapter);
		managementGrid.setAdapter(managementAdapter);

		refreshBillItems();
		refreshPrinterItems();
		refreshReportItems();
		refreshManagementItems();

		billGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Uses the position to index the same list the adapter shows, then dispatches on
				// the item's id. This stays correct when region or printer filtering removes
				// entries.
				HomeMenuItem item = (HomeMenuItem) billItems.get(position);
				if (item != null)
					handleBillAction(item.getId());
			}
		});

		printerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HomeMenuItem item = (HomeMenuItem) printerItems.get(position);
				if (item != null)
					handlePrinterAction(item.getId());
			}
		});

		reportGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HomeMenuItem item = (HomeMenuItem) reportItems.get(position);
				if (item != null)
					handleReportAction(item.getId());
			}
		});

		managementGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HomeMenuItem item = (HomeMenuItem) managementItems.get(position);
				if (item != null)
					handleManagementAction(item.getId());
			}
		});

		return view;
	}

	/**
	 * Management id 0, brought to the front if already in the task.
	 */
	private void openViewContact() {

		Intent intent = new Intent(getContext(), ViewContactActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);

	}

	/**
	 * Report id 5; all the work is in buildOptionsDialog.
	 */
	private void showOptionsDialog() {

		buildOptionsDialog();

	}

	/**
	 * Report id 6, present only when isIndiaRegion is true; opens ReportFilterDialog with code 32.
	 */
	private void showTaxReport() {

		DialogFragment f = ReportFilterDialog.newInstance(32, null);

		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			f.show(fm, "report");
		}
	}

	/**
	 * Management id 2, brought to the front if already in the task.
	 */
	private void openInventoryPreferences() {

		Intent intent = new Intent(getContext(), InventoryPreferences.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);

	}

	/**
	 * Management id 3, brought to the front if already in the task.
	 */
	private void openViewProfile() {

		Intent intent = new Intent(getContext(), ViewProfileActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);

	}

}
