package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lorverex.billsapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.model.Bill;
import app.storage.BillRepository;

public class ViewBillActivityTest extends BillJobTestBase {

    private Bill bill(String id) {
        return BillRepository.getInstance(app).getBillById(id, false);
    }

    @Test
    public void editCopyAndDeleteABill() {
        saveProduct("Sugar", 40.0, 35.0, null);
        ViewBillActivity view = quickBill(0, "Asha", 2);
        assertEquals(80.0, bill("1").getAmountValue(), 1e-9);

        // edit: one more unit of the line, the same bill updated
        click(view, R.id.button_more);
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.text_edit);
        GenerateBillActivity edit = follow(view, GenerateBillActivity.class);
        click(edit, R.id.nextButton);
        ((android.view.ViewGroup) view(edit, R.id.list)).getChildAt(0).performClick();
        AddItemActivity item = follow(edit, AddItemActivity.class);
        type(item, R.id.qtyInput, "3");
        click(item, R.id.doneBtn);
        returnResult(edit, item);
        click(edit, R.id.nextButton);
        click(edit, R.id.nextButton);
        click(edit, R.id.nextButton);
        view = follow(edit, ViewBillActivity.class);
        assertEquals(120.0, bill("1").getAmountValue(), 1e-9);
        assertEquals("0001", bill("1").getBillNumber());

        // copy: a new bill with the next number
        click(view, R.id.fab_edit_invoice);
        GenerateBillActivity copy = follow(view, GenerateBillActivity.class);
        type(copy, R.id.name_input, "Asha");
        click(copy, R.id.nextButton);
        click(copy, R.id.nextButton);
        click(copy, R.id.nextButton);
        // the copy keeps the old due date, before its own date, until a new one is picked
        assertEquals("Due date can't be before bill date", ShadowToast.getTextOfLatestToast());
        click(copy, R.id.due_date_field);
        ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        click(copy, R.id.nextButton);
        click(copy, R.id.nextButton);
        ViewBillActivity copied = follow(copy, ViewBillActivity.class);
        assertEquals(120.0, bill("2").getAmountValue(), 1e-9);
        assertEquals("0002", bill("2").getBillNumber());

        // delete the copy
        click(copied, R.id.button_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(bill("2"));
        assertEquals(true, copied.isFinishing());
    }
}
