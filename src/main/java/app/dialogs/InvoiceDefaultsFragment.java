/*
 * Lets the user pick a default invoice title and a default estimate title from two spinners, with
 * an optional free-text custom title for each, and saves the choice to PreferenceStore.
 * onCreateView loads any stored custom titles and then calls populateSpinners. That method lays
 * out each spinner as optional custom value, resource titles, then a trailing "Custom" entry.
 * Choosing the trailing entry opens showCustomValueDialog, whose dismissal rebuilds both spinners.
 * Save writes an index and a custom string per spinner, and onStart stretches the dialog window to
 * full width.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.storage.PreferenceStore;

import com.lorverex.billsapp.R;

import java.util.ArrayList;
import java.util.Arrays;

public class InvoiceDefaultsFragment extends DialogFragment {

	private Spinner firstSpinner;
	private Spinner secondSpinner;

	private PreferenceStore settingsStore;
	private Context context;

	/**
	 * Custom title for each spinner, or null when none; a non-null value is shown at position 0
	 * and pushes the resource titles down by one.
	 */
	private String customValueFirst;
	private String customValueSecond;

	public InvoiceDefaultsFragment() {
	}

	public static InvoiceDefaultsFragment newInstance() {

		Bundle args = new Bundle();

		InvoiceDefaultsFragment fragment = new InvoiceDefaultsFragment();
		fragment.setArguments(args);
		return fragment;

	}

	/**
	 * Rebuilds both adapters from the invoice_titles and estimate_titles arrays. Selection goes to
	 * position 0 when a custom value exists, otherwise to the stored index, which defaults to 0.
	 */
	private void populateSpinners() {

		ArrayList listFirst = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.invoice_titles)));
		ArrayList listSecond = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.estimate_titles)));

		if (customValueFirst != null)
			listFirst.add(0, customValueFirst);

		listFirst.add("Custom");

		if (customValueSecond != null)
			listSecond.add(0, customValueSecond);

		listSecond.add("Custom");

		ArrayAdapter dataAdapterFirst = new ArrayAdapter(context, android.R.layout.simple_spinner_item, listFirst);
		dataAdapterFirst.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		firstSpinner.setAdapter(dataAdapterFirst);

		ArrayAdapter dataAdapterSecond = new ArrayAdapter(context, android.R.layout.simple_spinner_item, listSecond);
		dataAdapterSecond.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		secondSpinner.setAdapter(dataAdapterSecond);

		int posFirst = settingsStore.getInt(getString(R.string.pref_invoice_title_index), 0);

		if (customValueFirst != null) {
			firstSpinner.setSelection(0);
		} else {
			firstSpinner.setSelection(posFirst);
		}

		int posSecond = settingsStore.getInt(getString(R.string.pref_estimate_title_index), 0);

		if (customValueSecond != null) {
			secondSpinner.setSelection(0);
		} else {
			secondSpinner.setSelection(posSecond);
		}

	}

	/**
	 * mode 0 edits the first spinner's custom title and mode 1 the second. An empty entry on OK
	 * clears the value to null.
	 */
	private void showCustomValueDialog(final int mode) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if (mode == 0) {
			builder.setTitle(getString(R.string.title_custom_invoice_title));
		} else if (mode == 1) {
			builder.setTitle(getString(R.string.title_custom_estimate_title));
		}

		final EditText input = new EditText(context);
		input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		builder.setView(input);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (mode == 0) {
					customValueFirst = input.getText().toString();
					if (customValueFirst.isEmpty()) {
						customValueFirst = null;
					}
				} else if (mode == 1) {
					customValueSecond = input.getText().toString();
					if (customValueSecond.isEmpty()) {
						customValueSecond = null;
					}
				}

			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// Runs after OK and Cancel alike and rebuilds both spinners, so "Custom" does not stay
		// selected. The other spinner also goes back to its custom or stored selection, which
		// drops an unsaved choice there.
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				populateSpinners();
			}
		});

		builder.show();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_invoice_defaults, container, false);

		// context and settingsStore must be set before populateSpinners runs at the end of this
		// method.
		context = view.getContext();
		settingsStore = PreferenceStore.getInstance(context);

		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); // for keyboard
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE); // no title bar

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_invoice);
		toolbar.setTitle(getString(R.string.title_invoice_titles));

		firstSpinner = (Spinner) view.findViewById(R.id.spinner1);
		secondSpinner = (Spinner) view.findViewById(R.id.spinner2);

		Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
		Button btnSave = (Button) view.findViewById(R.id.btnSave);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Example with a custom invoice title: the list is [custom, t0, t1, Custom].
				// Position 2 saves index 1 and clears the stored custom text; position 0 saves
				// index -1 and stores the custom text.
				int firstSpinnerPosition = firstSpinner.getSelectedItemPosition();

				// With a custom value present, it occupies position 0 and shifts the stored index by one
				if (customValueFirst != null) {

					settingsStore.putInt(getString(R.string.pref_invoice_title_index), firstSpinnerPosition - 1);

					if (firstSpinnerPosition <= 0) {
						settingsStore.putString(getString(R.string.pref_invoice_title_custom), customValueFirst);
					} else {
						settingsStore.putString(getString(R.string.pref_invoice_title_custom), null);
					}

				} else {

					// Without a custom value, the position is stored as is and any stored custom
					// text is cleared.
					settingsStore.putInt(getString(R.string.pref_invoice_title_index), firstSpinnerPosition);
					settingsStore.putString(getString(R.string.pref_invoice_title_custom), null);

				}

				int secondSpinnerPosition = secondSpinner.getSelectedItemPosition();

				if (customValueSecond != null) {

					settingsStore.putInt(getString(R.string.pref_estimate_title_index), secondSpinnerPosition - 1);

					if (secondSpinnerPosition <= 0) {
						settingsStore.putString(getString(R.string.pref_estimate_title_custom), customValueSecond);
					} else {
						settingsStore.putString(getString(R.string.pref_estimate_title_custom), null);
					}

				} else {

					settingsStore.putInt(getString(R.string.pref_estimate_title_index), secondSpinnerPosition);
					settingsStore.putString(getString(R.string.pref_estimate_title_custom), null);

				}

				dismiss();

			}
		});

		firstSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// The last entry is the "Custom" item appended in populateSpinners, so choosing it
				// opens the text dialog for this spinner.
				if (position == parent.getCount() - 1) {
					showCustomValueDialog(0);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		secondSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				if (position == parent.getCount() - 1) {
					showCustomValueDialog(1);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Stored custom titles are read before populateSpinners, so a saved custom value is placed
		// at position 0 and selected.
		customValueFirst = settingsStore.getString(getString(R.string.pref_invoice_title_custom), null);
		customValueSecond = settingsStore.getString(getString(R.string.pref_estimate_title_custom), null);

		populateSpinners();

		return view;

	}

	/**
	 * Runs after the base class has shown the dialog; the window is set to full width with height
	 * wrapping the content.
	 */
	@Override
	public void onStart() {

		super.onStart();

		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
			if (window != null)
				window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

	}

}
