/*
 * Drives the bill wizard, GenerateBillActivity, page by page: the preview, a header with customer,
 * shipping and extra fields, the items, the extras with a payment, the review, and then the saved
 * bill and its view screen. The other tests use the shorter quickBill and fillWizard paths to
 * check the bill type, status and numbering for each grid entry, and the stock refusal in
 * inventory mode. They also check the SMS switch kept between bills, backend generation with a
 * short link, the preview with no default profile, and the stop when no credits remain. The last
 * test checks that the barcode camera thread stops after scanning is turned off and the screen is
 * resumed. Plan and settings values are written to the stores before a screen opens.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.db.PreferenceStore.getInstance;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.lorverex.billsapp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.autosave.AdsManager;
import app.model.Bill;
import app.model.Invoice;
import app.model.InvoiceDocument;
import app.sync.BillGenerator;
import app.model.Customer;
import app.storage.BillRepository;
import app.storage.CustomerStore;
import app.storage.InventoryManager;
import app.storage.PreferenceStore;
import app.util.AppUtils;
import app.util.PhoneUtils;
import stubs.devices.ImageFileCamera;

public class GenerateBillActivityTest extends BillJobTestBase {

    @Test
    public void invoiceThroughTheWizard() throws Exception {
        GenerateBillActivity wizard = openFromBillGrid(0, GenerateBillActivity.class);
        // finishLoad returns what the preview WebView loaded, in order: template_9, then a
        // setBillLayout call whose JSON opens with version 1 and title Tax Invoice, and
        // setLanguage last.
        List<String> layout = web(wizard, R.id.bills_preview).finishLoad((WebView) view(wizard, R.id.bills_preview));
        assertEquals("file:///android_asset/templates/template_9.html", layout.get(0));
        assertTrue(layout.get(1).startsWith("javascript:setBillLayout('{\"version\":1,\"title\":\"Tax Invoice\""));
        assertEquals("javascript:setLanguage()", layout.get(layout.size() - 1));
        click(wizard, R.id.nextButton);

        // header: a new customer, saved with the bill; the title (category) is checked
        type(wizard, R.id.name_input, "Ravi Traders");
        click(wizard, R.id.recipient_included);
        // The contact row starts the contact form, where only the phone is typed. The customer
        // later found by the bill's token is named Ravi Traders.
        click(wizard, R.id.contact_row);
        CreateContactActivity contact = follow(wizard, CreateContactActivity.class);
        type(contact, R.id.telephone, "9812345678");
        click(contact, R.id.button_ok);
        // returnResult hands the finished screen's result back to the wizard, the same way as for
        // the shipping and item screens below.
        returnResult(wizard, contact);
        click(wizard, R.id.shipping_included);
        ShippingDetailActivity shipping = follow(wizard, ShippingDetailActivity.class);
        type(shipping, 2131362577, "Ravi Godown"); // name, address, save: the ids the screen looks up
        type(shipping, 2131361976, "12 Mill Road");
        click(shipping, 2131362810);
        returnResult(wizard, shipping);
        click(wizard, R.id.additional_fields_row);
        // Dialogs are found by tag. The name and value typed here become the first entry of
        // additional_fields.items in the saved details.
        DialogFragment fields = dialog(wizard, "additional_fields");
        type(fields, R.id.name, "PO");
        type(fields, R.id.value, "PO-77");
        click(fields, R.id.ok_button);
        click(wizard, R.id.nextButton);
        // Leaving the header without a title is refused with a toast, and picking node 1 in the
        // category dialog sets the title.
        assertEquals(wizard.getString(R.string.invoice_title_empty), ShadowToast.getTextOfLatestToast());
        click(wizard, R.id.category_row);
        pick(dialog(wizard, "category"), R.id.nodes, 1);
        click(wizard, R.id.nextButton);

        // items: none is refused; then 3 x 200 less 10%, IGST 18%, batch B7 = 3 x 212.40
        click(wizard, R.id.nextButton);
        assertEquals(wizard.getString(R.string.invoice_enter_item), ShadowToast.getTextOfLatestToast());
        click(wizard, R.id.addNew);
        AddItemActivity item = follow(wizard, AddItemActivity.class);
        type(item, R.id.prdNameInput, "Rice");
        type(item, R.id.pPriceInput, "200");
        type(item, R.id.qtyInput, "3");
        type(item, R.id.batchInput, "B7");
        click(item, R.id.discountBtn);
        DialogFragment discount = dialog(item, "discount");
        type(discount, R.id.txtDiscountValue, "10");
        click(discount, R.id.rbPercent);
        click(discount, R.id.btnSave);
        click(item, R.id.taxBtn);
        DialogFragment tax = dialog(item, "tax_pager");
        type(tax, R.id.igst_input, "18");
        click(tax, R.id.btn_save);
        // 200 less 10% is 180, and 180 × 1.18 is 212.40; three units make 637.20.
        assertEquals("637.20", ((TextView) view(item, R.id.totalOutput)).getText().toString());
        click(item, R.id.doneBtn);
        returnResult(wizard, item);
        click(wizard, R.id.nextButton);

        // extras: 10 off, 50 delivery, round off, a note, 200 paid now
        ((Switch) view(wizard, R.id.enable_discount)).setChecked(true);
        discount = dialog(wizard, "discount");
        type(discount, R.id.txtDiscountValue, "10");
        click(discount, R.id.rbAmount);
        click(discount, R.id.btnSave);
        ((Switch) view(wizard, R.id.enable_additional_charges)).setChecked(true);
        DialogFragment charges = dialog(wizard, "additional_charges");
        type(charges, R.id.txtName, "Delivery");
        type(charges, R.id.txtValue, "50");
        click(charges, R.id.btnSave);
        ((Switch) view(wizard, R.id.enable_roundup)).setChecked(true);
        click(dialog(wizard, "roundup"), R.id.button_done);
        ((Switch) view(wizard, R.id.enable_remarks)).setChecked(true);
        DialogFragment note = dialog(wizard, "remarks");
        type(note, R.id.edittext_text, "Thanks");
        click(note, R.id.button_save);
        // 637.20 − 10 + 50 = 677.20, which the round-off brings to 677.00.
        assertEquals("Total: ₹677.00", ((TextView) view(wizard, R.id.income_value)).getText().toString());
        ViewGroup payments = (ViewGroup) view(wizard, R.id.payment_items_layout);
        // The last child of the payment items layout is the control that opens the payments
        // dialog.
        payments.getChildAt(payments.getChildCount() - 1).performClick();
        DialogFragment payment = dialog(wizard, "payments");
        type(payment, R.id.payment_amount_edittext, "200");
        click(payment, R.id.payment_done_btn);
        // 677.00 less the 200 paid now leaves 477.00.
        assertEquals("Balance: ₹477.00", ((TextView) view(wizard, R.id.balance_field)).getText().toString());
        click(wizard, R.id.nextButton);
        List<String> review = web(wizard, R.id.billview).finishLoad((WebView) view(wizard, R.id.billview));
        assertTrue(review.get(0).endsWith("template_9.html"));
        // The review page passes the shipping name into setBillDetail.
        assertTrue(review.stream().anyMatch(call -> call.startsWith("javascript:setBillDetail(") && call.contains("Ravi Godown")));
        click(wizard, R.id.nextButton);

        // The first saved bill gets record id 1, holding the rounded 677, status 1 and the bill
        // string as its sync type.
        Bill bill = BillRepository.getInstance(app).getBillById("1", false);
        JSONObject details = new JSONObject(bill.getDetails());
        assertEquals(677.0, bill.getAmountValue(), 1e-9);
        assertEquals("1", bill.getStatus());
        assertEquals(wizard.getString(R.string.bill), bill.getSyncType());
        // After this single save, 4 credits remain.
        assertEquals(4, new AdsManager(app).getRemainingCredits());
        assertEquals("PO-77", details.getJSONObject("additional_fields").getJSONArray("items").getJSONObject(0).getString("value"));
        assertTrue(details.getJSONObject("shipping_address").toString().contains("12 Mill Road"));
        Customer customer = CustomerStore.getInstance(app).findByToken(bill.getCustomerToken());
        assertEquals("Ravi Traders", customer.getName());

        ViewBillActivity view = follow(wizard, ViewBillActivity.class);
        List<String> page = web(view, R.id.view_bill_content).finishLoad((WebView) view(view, R.id.view_bill_content));
        assertEquals("file:///android_asset/templates/template_9.html", page.get(0));
        // The view screen passes exactly the stored details JSON to setBillDetail, and an Auto
        // Print dialog is showing on arrival.
        assertTrue(page.contains("javascript:setBillDetail('" + bill.getDetails() + "')"));
        assertEquals("Auto Print", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** A customer picked by phone and a product from the picker, on the purchase and the estimate entries. */
    @Test
    public void purchaseAndEstimateFromTheGrid() {
        // The phone is stored through PhoneUtils.toE164, so the raw 9811111111 given to quickBill
        // finds Asha Stores.
        CustomerStore.getInstance(app).saveCustomer(new Customer("cust-1", PhoneUtils.toE164("9811111111", app),
                "Asha Stores", null, null, null, null, null, null, null, null, null, 0));
        saveProduct("Sugar", 40.0, 35.0, "8901234567897");
        String[] types = {"1", "0"};
        String[] statuses = {"1", "101"};
        int[] gridEntries = {1, 2};
        for (int i = 0; i < 2; i++) {
            ViewBillActivity view = quickBill(gridEntries[i], "9811111111", 2);
            Bill bill = BillRepository.getInstance(app).getBillById(String.valueOf(i + 1), false);
            assertEquals(types[i], bill.getType());
            assertEquals(statuses[i], bill.getStatus());
            assertEquals("cust-1", bill.getCustomerToken());
            // Two units of Sugar give 2 × 35 = 70 on grid entry 1 and 2 × 40 = 80 on grid entry 2,
            // so the two entries price at different figures.
            assertEquals(i == 0 ? 70.0 : 80.0, bill.getAmountValue(), 1e-9);
            assertEquals(bill.getRecordId(), view.getIntent().getStringExtra("_id"));
        }
        // Two saves leave 3 credits.
        assertEquals(3, new AdsManager(app).getRemainingCredits());
    }

    /** Invoices, purchase bills and estimates each count on from their own last number (a paid plan, set here, needs no credits). */
    @Test
    public void billsOfEachKindAreNumberedInTurn() {
        // The plan value is written before the first bill, so none of the nine saves asks for a
        // credit.
        PreferenceStore.getInstance(app).putInt(app.getString(R.string.key_internal_value), 2001);
        saveProduct("Sugar", 40.0, 35.0, null);
        // Each of the three grid entries starts at 0001 and counts to 0003, so the numbering is
        // kept per kind and not shared.
        for (int gridEntry : new int[]{0, 1, 2}) {
            for (int n = 1; n <= 3; n++) {
                ViewBillActivity view = quickBill(gridEntry, "Asha", 1);
                Bill bill = BillRepository.getInstance(app).getBillById(view.getIntent().getStringExtra("_id"), false);
                assertEquals("grid entry " + gridEntry, "000" + n, bill.getBillNumber());
            }
        }
    }

    /** In inventory mode a product with two batches asks for the batch and quantity; more than the stock is refused. */
    @Test
    public void batchQuantityAboveTheStockIsRefused() {
        PreferenceStore.getInstance(app).putBoolean(app.getString(R.string.key_inventory_mode), true);
        saveProduct("Sugar", 40.0, 35.0, null);
        ArrayList<Invoice> in = new ArrayList<>();
        for (String batch : new String[]{"B1", "B2"}) {
            // Two stock-in rows of 2 units each, batches B1 and B2, for tok-Sugar. The last
            // argument is AppUtils.sha1OfJoined over token, batch and null.
            in.add(new Invoice(null, "tok-Sugar", "g-" + batch, "Stock in", 2, "{\"rate\":35}", null, 0, null,
                    "2030-01-01 10:00:00", batch, null, AppUtils.sha1OfJoined(new String[]{"tok-Sugar", batch, null})));
        }
        InventoryManager.getInstance(app).saveAll(in);
        GenerateBillActivity wizard = openFromBillGrid(0, GenerateBillActivity.class);
        ((ViewPager) view(wizard, R.id.container)).setCurrentItem(1);
        click(wizard, R.id.category_row);
        pick(dialog(wizard, "category"), R.id.nodes, 0);
        click(wizard, R.id.nextButton);
        click(wizard, R.id.select);
        DialogFragment picker = dialog(wizard, "item_picker");
        pick(picker, R.id.itemsGrid, 0);
        DialogFragment batch = dialog(wizard, "item_select");
        // 5 is more than either batch holds and more than both together, so the batch dialog
        // refuses with msg_stock_low naming Sugar.
        type(batch, R.id.editTextQuantity, "5");
        click(batch, R.id.buttonSave);
        assertEquals(app.getString(R.string.msg_stock_low, "Sugar"), ShadowToast.getTextOfLatestToast());
        // The picker closes with no line accepted, so next is refused for an empty item list.
        click(picker, R.id.button_done);
        click(wizard, R.id.nextButton);
        assertEquals(wizard.getString(R.string.invoice_enter_item), ShadowToast.getTextOfLatestToast());
    }

    /** The master store (app.db.PreferenceStore, which the field app hides from a qualified name): the SMS pack status. */
    private static app.db.PreferenceStore masterStore(android.content.Context context) {
        // The static import is app.db.PreferenceStore's getInstance, while the unqualified
        // PreferenceStore in this file is app.storage's.
        return getInstance(context);
    }

    /** With an SMS pack (status 9002) the SMS switch starts on; turned off, it stays off for the next bill. */
    @Test
    public void smsSwitchKeepsItsSetting() {
        masterStore(app).putInt(app.getString(R.string.kp_sms_subscription_status), 9002);
        saveProduct("Sugar", 40.0, 35.0, null);
        Switch sms = (Switch) view(fillWizard(0, null, 1), R.id.enable_sms);
        assertTrue(sms.isChecked());
        sms.setChecked(false);
        // fillWizard opens a new wizard on each call, and the second one starts with the switch
        // off as the first left it.
        assertFalse(((Switch) view(fillWizard(0, null, 1), R.id.enable_sms)).isChecked());
    }

    /** The saved bill is generated on the backend with its short link; the wait for the link always ends. */
    @Test
    public void savedBillIsGeneratedOnTheBackend() throws Exception {
        saveProduct("Sugar", 40.0, 35.0, null);
        quickBill(0, "Asha", 1);
        for (int i = 0; i < 5; i++) {
            boolean[] generated = new boolean[1];
            BillGenerator generator = new BillGenerator(app);
            // generateBill runs on bill 1, which quickBill saved, on a separate thread five times
            // over, and the flag records whether each run returned true.
            Thread sync = new Thread(() -> generated[0] = generator.generateBill("1"));
            synchronized (generator) { // the short link's callback may now come before the wait
                sync.start();
                Thread.sleep(300);
            }
            // join waits at most 5 seconds, so a wait that never ends still lets the test finish
            // and fail on the flag.
            sync.join(5000);
            assertTrue("generate " + i, generated[0]);
        }
        Bill bill = BillRepository.getInstance(app).getBillById("1", false);
        // The stored short URL holds the bill's generator id.
        assertTrue(new InvoiceDocument(bill.getDetails()).getShortUrl().contains(bill.getGeneratorId()));
    }

    /** With no default profile (India, split GST on) the wizard still moves on to the preview. */
    @Test
    public void previewWithoutADefaultProfile() {
        PreferenceStore.getInstance(app).putString(app.getString(R.string.key_profile_default), "");
        saveProduct("Sugar", 40.0, 35.0, null);
        GenerateBillActivity wizard = fillWizard(0, "Asha", 1);
        // The wizard reaching page 4 of its ViewPager shows that no step stopped it along the way.
        assertEquals(4, ((androidx.viewpager.widget.ViewPager) view(wizard, R.id.container)).getCurrentItem());
    }

    /** On the free plan, a save with no credits left is stopped and the plan check's dialog shows. */
    @Test
    public void noSaveWithoutCredits() {
        AdsManager credits = new AdsManager(app);
        while (credits.getRemainingCredits() > 0) credits.useCredit();
        saveProduct("Sugar", 40.0, 35.0, null);
        GenerateBillActivity wizard = fillWizard(0, null, 1);
        // The save attempt shows a discard_bill dialog, stores no bill 1 and starts no screen.
        click(wizard, R.id.nextButton);
        assertEquals(wizard.getString(R.string.discard_bill),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(null, BillRepository.getInstance(app).getBillById("1", false));
        assertEquals(null, shadowOf(wizard).getNextStartedActivity());
    }

    /** Scanning turned off on the items page stays off when the screen is left and shown again: no camera runs. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scanningTurnedOffStaysOffOnResume() throws Exception {
        // The camera permission is granted so that turning scanning on really starts the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The camera stub takes its image path from this system property. A barcode picture from
        // PosInvoicingActivityTest gives it frames to read.
        System.setProperty(ImageFileCamera.IMAGE_SETTING, PosInvoicingActivityTest.barcodePicture("4006381333931").getPath());
        // The wizard is built from the intent that grid entry 0 starts, passed through parcelled.
        // It is kept as a controller so it can be paused and resumed.
        ActivityController<GenerateBillActivity> screen = Robolectric.buildActivity(GenerateBillActivity.class,
                parcelled(shadowOf(home(R.id.bill_grid, 0)).getNextStartedActivity())).setup();
        Switch scan = (Switch) view(screen.get(), R.id.barcode);
        scan.setChecked(true);
        assertTrue("camera on", cameraRuns());
        scan.setChecked(false);
        screen.pause().resume();
        // The camera stops asynchronously, so this polls up to 40 times at 50 ms, about 2 seconds,
        // before checking.
        for (int i = 0; i < 40 && cameraRuns(); i++) Thread.sleep(50);
        // The property is cleared before the assertion so that a failure does not leave it set for
        // later tests.
        System.clearProperty(ImageFileCamera.IMAGE_SETTING);
        assertFalse("camera runs after the resume", cameraRuns());
    }

    /**
     * The camera counts as running while any live thread is named barcode-camera.
     */
    private static boolean cameraRuns() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive() && "barcode-camera".equals(t.getName()));
    }
}
