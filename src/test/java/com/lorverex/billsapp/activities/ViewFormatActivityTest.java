/*
 * Walks invoice formats through their screens: a new one is built from the third template tile
 * with a logo and edited columns, previewed, saved, made the default and used by the next bill.
 * column finds a row of the column list by its fixed label, so a renamed column is still found
 * under its old label, and rename works through that row's rename dialog. The second test reopens
 * the column screen to see earlier choices kept, and checks that an oversized column name stops
 * the format from being saved.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.model.Bill;
import app.model.InvoiceTemplate;
import app.model.InvoiceTemplate2;
import app.storage.FormatInfo;
import app.storage.PreferenceStore;

/** Invoice formats: a new one with a logo and its own item columns, chosen as the default and used by the next bill. */
public class ViewFormatActivityTest extends ShopSettingsTestBase {

    @Test
    public void formatWithLogoAndColumnsIsCreatedChosenAndBilledWith() throws Exception {
        // A second format, as fetched from the server after sign-in.
        FormatInfo.getInstance(app).saveFormat(new InvoiceTemplate2("shared", null, null, "Template_1", 1, 1, 1,
                InvoiceTemplate.loadTemplate("Template_1", app)));
        // Position 4 of the management grid opens the format list, showing two rows once the
        // format above is saved.
        ViewFormatActivity list = follow(home(R.id.management_grid, 4), ViewFormatActivity.class);
        rows(list, R.id.recyclerView, 2);
        click(list.getWindow().getDecorView(), R.id.newFormatButton);
        CreateFormatActivity create = follow(list, CreateFormatActivity.class);
        View form = create.getWindow().getDecorView();
        ((ViewGroup) form.findViewById(R.id.format_selection_container)).getChildAt(2)
                .findViewById(R.id.template_image).performClick();
        click(form, R.id.btn_add_logo);
        // A blue picture becomes the logo, later found saved under logoDir.
        pickPicture(create, Color.BLUE);

        click(form, R.id.btn_custom_items);
        CustomItemsActivity columns = follow(create, CustomItemsActivity.class);
        RecyclerView rows = rows(columns, R.id.recyclerView, 6);
        ((CompoundButton) column(rows, "HSN").findViewById(R.id.column_visible)).setChecked(false);
        rename(columns, rows, "Qty", "Units");
        // The row labelled Qty now shows the name Units.
        assertEquals("Units", ((TextView) column(rows, "Qty").findViewById(R.id.column_name)).getText().toString());

        click(columns.getWindow().getDecorView(), R.id.preview_button);
        BillFormatReviewActivity preview = follow(columns, BillFormatReviewActivity.class);
        WebView page = preview.findViewById(R.id.format_review_web);
        assertEquals("file:///android_asset/templates/template_6.html", shadowOf(page).getLastLoadedUrl());
        // Cleared so only loads caused by the page-finished call are searched.
        RecordingWebView.loaded.clear();
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // Once the page has finished it is handed the column names as JSON, with Qty mapped to
        // Units.
        assertTrue(String.join("", RecordingWebView.loaded).contains("\"Qty\":\"Units\""));
        click(columns.getWindow().getDecorView(), R.id.save_button);
        returnResult(create, columns);
        click(form, R.id.btn_save_template);
        assertEquals(create.getString(R.string.success_message), ShadowToast.getTextOfLatestToast());

        list = follow(home(R.id.management_grid, 4), ViewFormatActivity.class);
        rows = rows(list, R.id.recyclerView, 3);
        // The new format is the third row and is the default straight after saving.
        assertTrue(((CompoundButton) rows.getChildAt(2).findViewById(R.id.selectRadio)).isChecked());
        // Kept to check that picking the new format again restores its token.
        String created = PreferenceStore.getInstance(app).getString(list.getString(R.string.pref_print_format), null);
        click(rows.getChildAt(1), R.id.selectRadio);
        assertEquals("shared", PreferenceStore.getInstance(app).getString(list.getString(R.string.pref_print_format), null));
        // The edit button of the no-longer-selected new format is hidden.
        assertEquals(View.GONE, rows.getChildAt(2).findViewById(R.id.editButton).getVisibility());
        click(rows.getChildAt(2), R.id.selectRadio);
        assertEquals(created, PreferenceStore.getInstance(app).getString(list.getString(R.string.pref_print_format), null));

        // Cleared so the first template URL found belongs to the wizard's preview.
        RecordingWebView.loaded.clear();
        Bill bill = nextBill(wizard -> { });
        assertEquals("the wizard's preview", "file:///android_asset/templates/template_6.html",
                RecordingWebView.loaded.stream().filter(u -> u.contains("/templates/")).findFirst().get());
        // The format detail JSON holds the template, the renamed Qty, the hidden hsn and the logo
        // file name.
        JSONObject format = new JSONObject(bill.getFormatDetail());
        JSONObject items = format.getJSONArray("items").getJSONObject(0).getJSONArray("customitems").getJSONObject(0);
        assertEquals("Template_6", format.getString("formattype"));
        assertEquals("Units", items.getJSONObject("column_names").getString("Qty"));
        assertFalse(items.getJSONObject("columns").getBoolean("hsn"));
        String logo = format.getJSONArray("items").getJSONObject(0).getString("logouri");
        assertTrue(new File(app.getFilesDir(), "logoDir/" + logo).exists());
        String shown = shown(bill);
        assertTrue(shown.startsWith("file:///android_asset/templates/template_6.html"));
        // The literal is logoDir, two backslashes, then a slash: the path arrives escaped twice.
        assertTrue(shown.contains("logoDir\\\\/" + logo));
    }

    @Test
    public void columnChoicesComeBackWhenEditedAndOversizedOnesAreRefused() throws Exception {
        CreateFormatActivity edit = follow(follow(home(R.id.management_grid, 4), ViewFormatActivity.class), CreateFormatActivity.class);
        View form = edit.getWindow().getDecorView();
        click(form, R.id.btn_custom_items);
        CustomItemsActivity columns = follow(edit, CustomItemsActivity.class);
        RecyclerView rows = rows(columns, R.id.recyclerView, 6);
        ((CompoundButton) column(rows, "Tax").findViewById(R.id.column_visible)).setChecked(false);
        // Item is renamed Product while Tax is hidden, so both can be checked after reopening.
        rename(columns, rows, "Item", "Product");
        click(columns.getWindow().getDecorView(), R.id.date_format_row);
        AlertDialog dateFormats = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dateFormats.findViewById(R.id.date_format)).setSelection(4);
        dateFormats.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("yyyy-MM-dd", ((TextView) columns.findViewById(R.id.date_format)).getText().toString());
        click(columns.getWindow().getDecorView(), R.id.save_button);
        returnResult(edit, columns);

        click(form, R.id.btn_custom_items);
        columns = follow(edit, CustomItemsActivity.class);
        rows = rows(columns, R.id.recyclerView, 6);
        assertFalse(((CompoundButton) column(rows, "Tax").findViewById(R.id.column_visible)).isChecked());
        assertEquals("Product", ((TextView) column(rows, "Item").findViewById(R.id.column_name)).getText().toString());
        // A 2100-character name of 'x' makes the custom items too large.
        rename(columns, rows, "Amount", new String(new char[2100]).replace('\0', 'x'));
        click(columns.getWindow().getDecorView(), R.id.save_button);
        returnResult(edit, columns);
        click(form, R.id.btn_save_template);
        assertEquals(edit.getString(R.string.custom_items_exceeded), ShadowToast.getTextOfLatestToast());
        // The refused save keeps the screen open.
        assertFalse(edit.isFinishing());
    }

    private static void rename(CustomItemsActivity columns, RecyclerView rows, String column, String name) {
        // Opens the matched row's rename dialog, found by the name column_name, then types and
        // confirms.
        click(column(rows, column), R.id.column_rename);
        View rename = dialog(columns, "column_name").getView();
        type(rename, R.id.name_input, name);
        click(rename, R.id.ok_button);
    }

    private static View column(RecyclerView rows, String name) {
        // RecyclerView children are only the attached rows, so a column scrolled out of view is
        // not found.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.column_label)).getText().toString())) return row;
        }
        // An unknown label fails the test instead of returning null.
        throw new AssertionError("no column " + name);
    }
}
