/*
 * Lets the user customise an invoice template: which columns appear, their display names and
 * order, on/off flags, colours, date format, font sizes, language and number precision. onCreate
 * binds the views and first calls loadTemplateColumns, which reads the bundled
 * templates_settings.json entry matching the "format" extra as defaults. It then calls
 * applySavedSettings, which lays a saved template from the "data" extra over those defaults before
 * it sets the spinners and builds the column list. Each change from a switch, spinner, dialog or
 * the column adapter calls saveSettings, which rebuilds resultJson from the widgets and the three
 * column maps. The preview button sends resultJson to BillFormatReviewActivity, and the save
 * button returns it as the activity result.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ColumnAdapter;
import app.adapters.SwipeCallback;
import base.BaseActivity;
import app.dialogs.NameEditFragment;
import app.model.InvoiceField;
import app.model.InvoiceTemplate;
import ui.ActionBarHelper;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;
import com.lorverex.billsapp.views.colorpicker.ColorPickerCallbacks.ColorPickerCallback;
import com.lorverex.billsapp.views.colorpicker.ColorPickerDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomItemsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, ColumnAdapter.ColumnAdapterListener {

    /**
     * Maps a column key (item_key) to its visibility flag. It is filled from the asset defaults,
     * may be replaced whole by the saved template, and is refreshed from items on each save.
     */
    private HashMap columnValues = new HashMap();
    /**
     * Keyed by column label (item_name) and holding the shown name. The asset load stores label to
     * label, so a column's shown name equals its label until it is renamed.
     */
    private HashMap columnNames = new HashMap();

    /**
     * Last template JSON built by saveSettings. While it is null, preview sends only the format
     * and save finishes without setting a result.
     */
    private JSONArray resultJson;
    /**
     * Column definitions of the matching asset template. applySavedSettings edits these objects in
     * place before loadColumnItems turns them into rows. It stays empty when no template matched,
     * so the list is empty too.
     */
    private JSONArray columns = new JSONArray();

    private Switch logoWatermarkSwitch, paidIconSwitch, dueDateSwitch, validDateSwitch, paidDateSwitch;
    private Switch selfSignSwitch, receiverSignSwitch, taxSummarySwitch, amountInWordsSwitch, paymentSummarySwitch;
    private Switch showTotalSaveSwitch, showQrCodeSwitch;
    /**
     * Used only if neither the asset nor a saved template supplies colours. Both are kept as
     * #RRGGBB strings so Color.parseColor can read them.
     */
    private String bgColor = "#FFFFFF", titleColor = "#E0E0E0";
    private int[] colorChoices;
    /**
     * Each array lines up with its spinner's entries. A stored value's index in the array selects
     * the spinner row, and a selected row's index maps back to the stored value.
     */
    private String[] headerSizes, languageCodes, fractionValues, decimalValues;
    private LinearLayout dateFormatRow;
    private TextView dateFormatText;
    private Button bgColorButton, titleColorButton, previewButton;
    private Spinner headerSizeSpinner, textSizeSpinner, languageSpinner, fractionSpinner, decimalsSpinner;
    private RecyclerView recyclerView;
    private ColumnAdapter adapter;
    /**
     * Saved template from the "data" extra; null if the extra is absent or does not parse.
     */
    private JSONArray savedTemplate;
    /**
     * Template name from the "format" extra. It picks the asset entry and hides the preview for
     * Template_Receipt.
     */
    private String format;
    /**
     * Maps a column key (item_key) to its position in the list.
     */
    private HashMap columnOrders = new HashMap();
    /**
     * Backing list handed to ColumnAdapter; it is filled in place and never reassigned, so the
     * adapter keeps seeing the same list.
     */
    private final ArrayList<InvoiceField> items = new ArrayList<>();
    /**
     * Defaults that stay in effect when neither the asset nor a saved template sets these values.
     */
    private String headerSize = "Medium", textSize = "Medium", language = "en";
    private String fraction = "2", decimals = "2";

    /**
     * Redraws one row after a visibility change.
     */
    private void refreshCheckedRow(final int position) {
        adapter.notifyItemChanged(position);
    }

    private void refreshRenamedRow(final int position) {
        adapter.notifyItemChanged(position);
    }

    /**
     * Ignores null or empty names and positions past the end of the list. Otherwise it stores the
     * new shown name, redraws the row later and saves, so resultJson carries the rename.
     */
    private void renameColumn(final int position, final String newName) {
        if(newName != null && !newName.isEmpty() && position < items.size()) {
            final InvoiceField item = items.get(position);
            if(item != null) {
                item.setValue(newName);
                // Posted rather than run at once, so the change notice reaches the RecyclerView
                // after the current callback has returned.
                recyclerView.post(() -> refreshRenamedRow(position));
                saveSettings();
            }
        }
    }

    /**
     * Turns each column JSON object into an InvoiceField row and sorts the rows by order; for
     * example, orders 3, 1, 2 end up as 1, 2, 3. Rows are appended to items, which is filled once
     * from onCreate. With no columns it does nothing and the list stays empty.
     */
    private void loadColumnItems() {
        if (columns.length() > 0) {
            for (int i = 0; i < columns.length(); i++) {
                try {
                    JSONObject item = columns.getJSONObject(i);
                    String key = item.getString("item_key");
                    String name = item.getString("display_name");
                    int order = item.getInt("order");
                    boolean value = item.getBoolean("item_value");
                    String label = item.getString("item_name");
                    items.add(new InvoiceField(key, label, name, order, value));
                } catch (JSONException e) {
                    if (AppUtils.debugMode)
                        e.printStackTrace();
                }
            }

            // Collections.sort is stable, so columns with equal order keep their JSON sequence.
            Collections.sort(items, (i1, i2) -> {
                return compareByOrder(i1, i2);
            });
            // Refreshes the whole list, since sorting may have moved every row.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * When the stored value is not among the entries, the spinner keeps its current row.
     */
    private void selectDecimalsSpinner() {
        int decimalPosition = Arrays.asList(decimalValues).indexOf(decimals);
        if (decimalPosition >= 0) {
            decimalsSpinner.setSelection(decimalPosition);
        }
    }

    /**
     * Both spinners look their values up in the same text_size_levels array.
     */
    private void selectTextSizeSpinners() {
        int position = Arrays.asList(headerSizes).indexOf(headerSize);
        if (position >= 0) {
            headerSizeSpinner.setSelection(position);
        }
        // The same position variable is reused for the text size lookup.
        position = Arrays.asList(headerSizes).indexOf(textSize);
        if (position >= 0) {
            textSizeSpinner.setSelection(position);
        }
    }

    private void selectFractionSpinner() {
        int position = Arrays.asList(fractionValues).indexOf(fraction);
        if (position >= 0) {
            fractionSpinner.setSelection(position);
        }
    }

    private void selectLanguageSpinner() {
        int languagePosition = Arrays.asList(languageCodes).indexOf(language);
        if (languagePosition >= 0) {
            languageSpinner.setSelection(languagePosition);
        }
    }

    /**
     * Reads the whole asset into memory and decodes it as UTF-8. It returns null on IOException,
     * and loadTemplateColumns then skips the asset defaults.
     */
    private String readTemplateSettingsAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open("templates_settings.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * The sign of the difference gives the order: for orders 2 and 5 the result is -3, so the
     * column with order 2 comes first.
     */
    private static int compareByOrder(final InvoiceField i1, final InvoiceField i2) {
        return i1.getOrder() - i2.getOrder();
    }

    /**
     * Returns early without a format or asset text. Otherwise it scans "templates" for the first
     * entry whose name equals format and takes its columns along with every flag, colour, date
     * format, size, language and precision value. If no entry matches, the fields keep their
     * defaults and columns stays empty. A missing key ends the load at that point, and values
     * already set stay.
     */
    private void loadTemplateColumns() {
        String jsonString = readTemplateSettingsAsset();
        if (format == null || jsonString == null) {
            return;
        }
        try {
            JSONArray templates = new JSONObject(jsonString).getJSONArray("templates");
            for (int i = 0; i < templates.length(); i++) {
                JSONObject template = templates.getJSONObject(i);
                String name = template.getString("name");
                if (format.equals(name)) {
                    // columns is replaced by the asset array, and applySavedSettings and
                    // loadColumnItems later read and edit this same array.
                    columns = template.getJSONArray("columns");
                    for (int j = 0; j < columns.length(); j++) {
                        JSONObject item = columns.getJSONObject(j);
                        String label = item.getString("item_name");
                        boolean value = item.getBoolean("item_value");
                        String key = item.getString("item_key");
                        int order = item.getInt("order");
                        columnValues.put(key, value);
                        // The default shown name is the label itself.
                        columnNames.put(label, label);
                        columnOrders.put(key, order);
                    }
                    // Switch listeners are already attached, so each setChecked that flips a
                    // switch calls saveSettings with partly loaded state; later saves replace
                    // resultJson.
                    logoWatermarkSwitch.setChecked(template.getBoolean("logo_watermark"));
                    paidIconSwitch.setChecked(template.getBoolean("paid_icon"));
                    dueDateSwitch.setChecked(template.getBoolean("due_date"));
                    paidDateSwitch.setChecked(template.getBoolean("paid_date"));
                    validDateSwitch.setChecked(template.getBoolean("valid_date"));
                    selfSignSwitch.setChecked(template.getBoolean("self_sign"));
                    receiverSignSwitch.setChecked(template.getBoolean("receiver_sign"));
                    taxSummarySwitch.setChecked(template.getBoolean("tax_summary"));
                    amountInWordsSwitch.setChecked(template.getBoolean("amount_in_words"));
                    bgColor = template.getString("bg_color");
                    bgColorButton.setBackgroundColor(Color.parseColor(bgColor));
                    titleColor = template.getString("title_color");
                    titleColorButton.setBackgroundColor(Color.parseColor(titleColor));
                    dateFormatText.setText(template.getString("date_format"));
                    headerSize = template.getString("header_size");
                    textSize = template.getString("text_size");
                    language = template.getString("language");
                    fraction = template.getString("fraction");
                    decimals = template.getString("decimals");
                    paymentSummarySwitch.setChecked(template.getBoolean("payment_summary"));
                    showTotalSaveSwitch.setChecked(template.getBoolean("show_total_save"));
                    showQrCodeSwitch.setChecked(template.getBoolean("show_qr_code"));
                    // Only the first matching template is used.
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays a saved template over the asset values. Colours, date format, sizes, language,
     * precision, the three column maps and every flag are replaced. Saved visibility, order and
     * shown name are then written into each column JSON object, so loadColumnItems builds rows
     * that show them. Spinner selection and list building run even without a saved template, so
     * the asset defaults still appear.
     */
    private void applySavedSettings() {
        if (savedTemplate != null) {
            InvoiceTemplate template = new InvoiceTemplate(savedTemplate);
            bgColor = template.getBackground();
            titleColor = template.getTitle();
            bgColorButton.setBackgroundColor(Color.parseColor(bgColor));
            titleColorButton.setBackgroundColor(Color.parseColor(titleColor));
            String dateFormat = template.getDateFormat();
            // A null date format keeps the text set from the asset.
            if (dateFormat != null) {
                dateFormatText.setText(dateFormat);
            }
            headerSize = template.getHeaderFont();
            textSize = template.getTextFont();
            language = template.getLanguageCode();
            fraction = template.getDigits();
            decimals = template.getDecimals();
            // The maps are replaced whole by the template's maps.
            columnValues = template.getColumns();
            columnNames = template.getColumnNames();
            columnOrders = template.getColumnOrder();
            // Visibility and order are looked up by item_key and the shown name by item_name, as
            // saveSettings stores them. A column missing from a map keeps its asset value.
            for (int j = 0; j < columns.length(); j++) {
                try {
                    JSONObject item = columns.getJSONObject(j);
                    String key = item.getString("item_key");
                    String name = item.getString("item_name");
                    if (columnValues.get(key) != null) {
                        item.put("item_value", columnValues.get(key));
                    }
                    if (columnOrders.get(key) != null) {
                        item.put("order", columnOrders.get(key));
                    }
                    if (columnNames.get(name) != null) {
                        item.put("display_name", columnNames.get(name));
                    }
                } catch (JSONException e) {

                }
            }
            logoWatermarkSwitch.setChecked(template.isLogoWatermark());
            paidIconSwitch.setChecked(template.isPaidIcon());
            dueDateSwitch.setChecked(template.isDueDate());
            paidDateSwitch.setChecked(template.isPaidDate());
            validDateSwitch.setChecked(template.isValidDate());
            selfSignSwitch.setChecked(template.isSelfSign());
            receiverSignSwitch.setChecked(template.isReceiverSign());
            taxSummarySwitch.setChecked(template.isTaxSummary());
            amountInWordsSwitch.setChecked(template.isAmountInWords());
            paymentSummarySwitch.setChecked(template.isPaymentSummary());
            showTotalSaveSwitch.setChecked(template.isShowTotalSave());
            showQrCodeSwitch.setChecked(template.isShowQrCode());
        }
        // Runs after the field updates above, so the spinners show the merged values.
        selectTextSizeSpinners();
        selectLanguageSpinner();
        selectFractionSpinner();
        selectDecimalsSpinner();
        // Must follow the column edits above so the rows use the merged visibility, order and
        // names.
        loadColumnItems();
        // Only the receipt template hides the preview button.
        if ("Template_Receipt".equals(format)) {
            previewButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a dialog with a spinner of formats from R.array.date_formats, preselecting the shown
     * format if it is among them. OK copies the choice to dateFormatText and saves; Cancel changes
     * nothing.
     */
    private void showDateFormatDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.settings_date_format));
        View view = LayoutInflater.from(this).inflate(R.layout.settings_date_format, null, false);
        builder.setView(view);
        final Spinner dateFormatSpinner = (Spinner) view.findViewById(R.id.date_format);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String selectedFormat = dateFormatSpinner.getSelectedItem().toString();
                dateFormatText.setText(selectedFormat);
                saveSettings();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The preselection is done before the dialog is shown. If the shown text is not in the
        // list, the spinner keeps its first row.
        String currentFormat = dateFormatText.getText().toString();
        String[] dateFormats = getResources().getStringArray(R.array.date_formats);
        int formatPosition = Arrays.asList(dateFormats).indexOf(currentFormat);
        if (formatPosition >= 0) {
            dateFormatSpinner.setSelection(formatPosition);
        }
        builder.show();
    }

    /**
     * Copies each row into the maps: shown name by label, and visibility and order by code. Keys
     * of columns not in items keep their earlier map values. It then builds an InvoiceTemplate
     * from the maps and every widget value and keeps its JSON array. Nothing is stored here; the
     * result leaves only through the preview or save buttons.
     */
    private void saveSettings() {
        for (InvoiceField i : items) {
            final String value = i.getCode();
            final String name = i.getValue();
            final int order = i.getOrder();
            final String label = i.getLabel();
            final boolean checked = i.isVisible();
            columnNames.put(label, name);
            columnValues.put(value, checked);
            columnOrders.put(value, order);
        }
        resultJson = new InvoiceTemplate(columnNames, columnValues, columnOrders, logoWatermarkSwitch.isChecked(), paidIconSwitch.isChecked(), dueDateSwitch.isChecked(), paidDateSwitch.isChecked(), validDateSwitch.isChecked(),
                bgColor, titleColor, dateFormatText.getText().toString(), selfSignSwitch.isChecked(), receiverSignSwitch.isChecked(), taxSummarySwitch.isChecked(),
                headerSize, textSize, language, amountInWordsSwitch.isChecked(), fraction, decimals, paymentSummarySwitch.isChecked(), showTotalSaveSwitch.isChecked(),
                showQrCodeSwitch.isChecked()).toJsonArray();
    }

    /**
     * Ignores positions past the end of the list. It sets the row's visibility, redraws the row
     * later and saves.
     */
    @Override
    public void onItemCheckedChanged(boolean isChecked, int position) {
        if(position < items.size()) {
            final InvoiceField item = items.get(position);
            if(item != null) {
                item.setVisible(isChecked);
                recyclerView.post(() -> refreshCheckedRow(position));
                saveSettings();
            }
        }
    }

    /**
     * Opens a name dialog seeded with the current name. Its result goes through renameColumn,
     * which drops empty names.
     */
    @Override
    public void onItemRenamed(String name, int position) {
        NameEditFragment dialog = NameEditFragment.newInstance(name);
        dialog.setListener(value -> {
            renameColumn(position, value);
        });
        dialog.show(getSupportFragmentManager(), "column_name");
    }

    /**
     * Rebuilds resultJson from the rows as they stand when the adapter reports a change.
     */
    @Override
    public void onItemsChanged() {
        saveSettings();
    }

    /**
     * Shared by every switch. Which switch fired does not matter, because saveSettings reads all
     * of them.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        saveSettings();
    }

    /**
     * The order matters. The extras are read first, then the list and the switch listeners are set
     * up, then the resource arrays that the select methods need. loadTemplateColumns runs before
     * applySavedSettings so saved values win over asset ones, and the button and spinner listeners
     * come last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_items);
        ActionBarHelper actionBar = getActionBarHelper();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Both extras are optional. If data does not parse, savedTemplate stays null and only
            // the asset defaults apply.
            String data = extras.getString("data", null);
            format = extras.getString("format", null);
            if (data != null) {
                try {
                    savedTemplate = new JSONArray(data);
                } catch (JSONException e) {
                    if (AppUtils.debugMode)
                        e.printStackTrace();
                }
            }
        }
        recyclerView = findViewById(R.id.recyclerView);
        NPALinearLayoutManager layoutManager = new NPALinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter shares the items list and reports checks, renames and other changes back to
        // this activity.
        adapter = new ColumnAdapter(items, this);
        SwipeCallback swipeCallback = new SwipeCallback(adapter);
        // The swipe callback wraps the adapter and is attached to the list through
        // ItemTouchHelper.
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);
        logoWatermarkSwitch = findViewById(R.id.switch_logo_watermark);
        // Listeners go on before any setChecked, so loading template values also triggers
        // saveSettings.
        logoWatermarkSwitch.setOnCheckedChangeListener(this);
        paidIconSwitch = findViewById(R.id.switch_paid_icon);
        paidIconSwitch.setOnCheckedChangeListener(this);
        dueDateSwitch = findViewById(R.id.switch_due_date);
        dueDateSwitch.setOnCheckedChangeListener(this);
        paidDateSwitch = findViewById(R.id.switch_paid_date);
        paidDateSwitch.setOnCheckedChangeListener(this);
        validDateSwitch = findViewById(R.id.switch_valid_date);
        validDateSwitch.setOnCheckedChangeListener(this);
        selfSignSwitch = findViewById(R.id.switch_self_sign);
        selfSignSwitch.setOnCheckedChangeListener(this);
        receiverSignSwitch = findViewById(R.id.switch_receiver_sign);
        receiverSignSwitch.setOnCheckedChangeListener(this);
        taxSummarySwitch = findViewById(R.id.switch_tax_summary);
        taxSummarySwitch.setOnCheckedChangeListener(this);
        paymentSummarySwitch = findViewById(R.id.switch_payment_summary);
        paymentSummarySwitch.setOnCheckedChangeListener(this);
        amountInWordsSwitch = findViewById(R.id.switch_amount_in_words);
        amountInWordsSwitch.setOnCheckedChangeListener(this);
        showTotalSaveSwitch = findViewById(R.id.switch_show_total_save);
        showTotalSaveSwitch.setOnCheckedChangeListener(this);
        showQrCodeSwitch = findViewById(R.id.switch_show_qr_code);
        showQrCodeSwitch.setOnCheckedChangeListener(this);
        dateFormatRow = findViewById(R.id.date_format_row);
        dateFormatText = findViewById(R.id.date_format);
        bgColorButton = findViewById(R.id.color_background);
        titleColorButton = findViewById(R.id.color_title);
        previewButton = findViewById(R.id.preview_button);
        Button saveButton = findViewById(R.id.save_button);
        headerSizeSpinner = findViewById(R.id.spinner_header_size);
        textSizeSpinner = findViewById(R.id.spinner_text_size);
        languageSpinner = findViewById(R.id.spinner_invoice_language);
        fractionSpinner = findViewById(R.id.spinner_quantity_fraction);
        decimalsSpinner = findViewById(R.id.spinner_total_decimals);
        // The arrays are loaded before the two load calls below, since the select methods read
        // them.
        colorChoices = getResources().getIntArray(R.array.default_color_choice_values);
        headerSizes = getResources().getStringArray(R.array.text_size_levels);
        languageCodes = getResources().getStringArray(R.array.app_supported_languages_codes);
        fractionValues = getResources().getStringArray(R.array.fractions);
        decimalValues = getResources().getStringArray(R.array.decimals);
        loadTemplateColumns();
        applySavedSettings();
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent previewIntent = new Intent(CustomItemsActivity.this, BillFormatReviewActivity.class);
                // If BillFormatReviewActivity is already in the task, the activities above it are
                // cleared instead of a new copy being stacked.
                previewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                previewIntent.putExtra("format", format);
                // If nothing has been saved yet, the preview gets only the format.
                if (resultJson != null) {
                    previewIntent.putExtra("data", resultJson.toString());
                }
                startActivity(previewIntent);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If nothing has triggered a save, the screen closes without setting a result, so
                // the caller sees the default canceled result.
                if (resultJson != null) {
                    Intent intent = new Intent();
                    intent.putExtra("data", resultJson.toString());
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });
        bgColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                // The picker opens with the current background colour selected.
                ColorPickerDialog dialog = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
                        colorChoices, Color.parseColor(bgColor), 4, 10);
                dialog.setListener(new ColorPickerCallback() {
                    @Override
                    public void onColorSelected(int color) {
                        // Store the picked colour as #RRGGBB, dropping alpha
                        bgColor = String.format("#%06X", (0xFFFFFF & color));
                        bgColorButton.setBackgroundColor(Color.parseColor(bgColor));
                        saveSettings();
                    }
                });
                dialog.show(fragmentManager, "color_picker");
            }
        });
        titleColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                // Same picker setup, seeded with the current title colour.
                ColorPickerDialog dialog = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
                        colorChoices, Color.parseColor(titleColor), 4, 10);
                dialog.setListener(new ColorPickerCallback() {
                    @Override
                    public void onColorSelected(int color) {
                        // Same #RRGGBB conversion as the background: 0xFF1E88E5 masks to 0x1E88E5
                        // and becomes "#1E88E5", and %06X zero-pads, so 0xFF0000FF becomes
                        // "#0000FF".
                        titleColor = String.format("#%06X", (0xFFFFFF & color));
                        titleColorButton.setBackgroundColor(Color.parseColor(titleColor));
                        saveSettings();
                    }
                });
                dialog.show(fragmentManager, "color_picker");
            }
        });
        dateFormatRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateFormatDialog();
            }
        });
        headerSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Stores the selected entry's text itself, while the language, fraction and
                // decimals spinners map the position into their value arrays.
                headerSize = (String) headerSizeSpinner.getSelectedItem();
                saveSettings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        textSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Like the header size, the text itself is stored and later looked up in
                // text_size_levels.
                textSize = (String) textSizeSpinner.getSelectedItem();
                saveSettings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The position is an index into languageCodes, so the spinner entries must line up
                // with that array.
                language = languageCodes[position];
                saveSettings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        fractionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes fractionValues, so the entries must line up with
                // R.array.fractions.
                fraction = fractionValues[position];
                saveSettings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        decimalsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes decimalValues, so the entries must line up with
                // R.array.decimals.
                decimals = decimalValues[position];
                saveSettings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the screen without passing resultJson back.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
