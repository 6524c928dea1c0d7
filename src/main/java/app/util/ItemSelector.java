/*
 * Maintains a caller-owned list of LineItem objects as items are picked or edited, changing that
 * list in place and passing it to the listener after each accepted change. selectItem() in
 * auto-select mode 1 for goods looks at stock batches: several batches open the edit dialog, one
 * batch is added directly if stock allows, and none is added only when negative stock is allowed.
 * Other selections simply add a line or raise the quantity of the matching line by one without
 * stock checks. The edit dialog's callback updates a matching line or builds a new one from the
 * stored item at the last auto-selected index, and rejects changes that fail the stock check.
 */
package app.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;

import androidx.fragment.app.FragmentManager;

import com.lorverex.billsapp.R;

import app.dialogs.ItemEditDialog;
import app.model.LineItem;
import app.model.LineItem2;
import app.model.Payment;
import app.storage.InventoryManager;
import app.storage.ItemStore;
import app.storage.PreferenceStore;

public class ItemSelector {
  private Context context;
  private boolean autoSelect;
  private ItemStore store;
  /**
   * The caller's list itself, not a copy, so every change here is visible to the caller before any
   * listener call.
   */
  private ArrayList items;
  private ItemListener listener;
  private int mode;
  /**
   * Set only by the auto-select path in selectItem(), and read when the dialog creates a new line;
   * it stays 0 until then.
   */
  private int selectedIndex = 0;
  private InventoryManager stockStore;
  /**
   * Read once in the constructor, so a later change to the preference does not affect this
   * instance.
   */
  private boolean allowNegative;

  public ItemSelector(Context context, boolean autoSelect,
                      ArrayList items, int mode) {
    this.autoSelect = autoSelect;
    this.items = items;
    this.context = context;
    store = ItemStore.getInstance(context);
    this.mode = mode;
    stockStore = InventoryManager.getInstance(this.context);
    allowNegative =
            PreferenceStore.getInstance(context).getBoolean(context.getString(R.string.pref_key_allow_negative_stock), false);
  }

  private void showStockWarning(String itemName) {
    Toast msg = Toast.makeText(context,
                               context.getString(R.string.low_stock_warning,
                                                 itemName),
                               Toast.LENGTH_LONG);
    msg.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
    msg.show();
  }

  /**
   * Lines are matched by item token; a match gains one unit and the new item itself is discarded,
   * while no match appends it with its own quantity.
   */
  private void addOrIncrement(LineItem newItem, double batchQty) {
    String itemToken = newItem.getItemToken();
    for (int i = 0; i < items.size(); i++) {
      LineItem item = (LineItem) items.get(i);
      if (!itemToken.equals(item.getItemToken())) continue;
      double newQty = item.getQty() + 1.0;
      // batchQty is the stock limit for the raised quantity: with 3 in stock and 3 on the line,
      // the new 4 exceeds it and only a warning is shown; callers pass -1 so that only the
      // negative-stock setting permits an increase.
      if (allowNegative || batchQty >= newQty) {
        item.setQty(newQty);
        items.set(i, item);
        Toast.makeText(context, context.getString(R.string.another_item_added,
                                                  newItem.getName(), newQty),
                       Toast.LENGTH_SHORT).show();
      } else {
        showStockWarning(item.getName());
      }
      return;
    }
    items.add(newItem);
  }

  private void openItemDialog(LineItem item, FragmentManager fm,
                              boolean incrementOnSelect) {
    ItemEditDialog dialog = ItemEditDialog.newInstance(item, autoSelect);
    dialog.setItemChangeListener(new ItemEditDialog.ItemChangeListener() {
      @Override
      public void onItemChanged(boolean selected, LineItem lineItem,
                                Payment paymentDetails) {
        // A deselection or a null line leaves the list unchanged and notifies nobody.
        if (selected && lineItem != null) {
          String itemToken = lineItem.getItemToken();
          double qty = lineItem.getQty();
          double rate = lineItem.getRate();
          String itemDesc = lineItem.getItemDesc();
          for (int i = 0; i < items.size(); i++) {
            LineItem existingItem = (LineItem) items.get(i);
            if (!itemToken.equals(existingItem.getItemToken())) continue;
            existingItem.setItemDesc(itemDesc);
            if (paymentDetails != null) {
              existingItem.setBatchNumber(paymentDetails.getBatchNumber());
              existingItem.setExpiry(paymentDetails.getExpiry());
            }
            double qtyBefore = existingItem.getQty();
            // The dialog's quantity is not copied to an existing line; it keeps its quantity, plus
            // one when the dialog was opened from a selection.
            if (incrementOnSelect) {
              existingItem.setQty(qtyBefore + 1.0);
            } else {
              existingItem.setQty(qtyBefore);
            }
            boolean withinStock =
                    existingItem.checkStockAvailable(autoSelect, null, context);
            // On a failed stock check the quantity is restored and the rate, access time and
            // listener are left untouched, although the description and batch details set above
            // stay changed.
            if (!withinStock) {
              existingItem.setQty(qtyBefore);
              return;
            } else {
              existingItem.setRate(rate);
            }
            store.updateAccessTime(existingItem.getItemToken());
            if (listener == null) return;
            listener.onItemsChanged(items);
            return;
          }
          // The new line is built from the stored item at the last selected index, and stock is
          // checked at the dialog's quantity.
          LineItem newItem =
                  store.getItemByToken(itemToken).toRecord(selectedIndex);
          if (paymentDetails != null) {
            newItem.setBatchNumber(paymentDetails.getBatchNumber());
            newItem.setExpiry(paymentDetails.getExpiry());
          }
          newItem.setQty(qty);
          boolean withinStock =
                  newItem.checkStockAvailable(autoSelect, null, context);
          if (!withinStock) return;
          newItem.setRate(rate);
          newItem.setItemDesc(itemDesc);
          // No line with this token exists at this point, so the call appends the new line.
          addOrIncrement(newItem, -1D);
          store.updateAccessTime(newItem.getItemToken());
          if (listener == null) return;
          listener.onItemsChanged(items);
        }
      }
    });
    dialog.show(fm, "item_select");
  }

  public void selectItem(LineItem2 item, int index, FragmentManager fm) {
    boolean updateRequired = false;
    // Services and non-auto modes skip batch handling entirely.
    if (autoSelect && mode == 1 && !item.isService()) {
      selectedIndex = index;
      LineItem newRecord = item.toRecord(index);
      String itemToken = newRecord.getItemToken();
      InventoryManager inventoryManager =
              InventoryManager.getInstance(context);
      ArrayList batches = inventoryManager.getBatches(itemToken);
      // With several batches the user must choose one in the dialog, which adds a unit to an
      // existing line when confirmed.
      if (batches.size() > 1) {
        openItemDialog(newRecord, fm, true);
        return;
      } else if (batches.size() == 1) {
        double batchQty = ((Payment) batches.get(0)).getAvailableQty();
        // A single empty batch is accepted only with negative stock allowed, and its available
        // quantity then bounds any increase of an existing line.
        if (batchQty > 0D || allowNegative) {
          Payment batchInfo = (Payment) batches.get(0);
          String batchNumber = batchInfo.getBatchNumber();
          String expiry = batchInfo.getExpiry();
          newRecord.setBatchNumber(batchNumber);
          newRecord.setExpiry(expiry);
          addOrIncrement(newRecord, batchQty);
          store.updateAccessTime(newRecord.getItemToken());
          updateRequired = true;
        } else {
          showStockWarning(item.getName());
        }
      } else {
        // No batches at all means no stock record; the item is added only when negative stock is
        // allowed.
        if (allowNegative) {
          addOrIncrement(newRecord, -1D);
          store.updateAccessTime(newRecord.getItemToken());
          updateRequired = true;
        } else {
          showStockWarning(item.getName());
        }
      }
    } else {
      boolean transferred = false;
      for (int i = 0; i < items.size(); i++) {
        LineItem item2 = (LineItem) items.get(i);
        // Here the line's token is compared with the picked item's token, and a match gains one
        // unit with no stock check.
        if (item2.getItemToken().equals(item.getToken())) {
          double newQty = item2.getQty() + 1.0;
          item2.setQty(newQty);
          Toast.makeText(context, context.getString(R.string.another_item_added,
                                                    item2.getName(), newQty),
                         Toast.LENGTH_SHORT).show();
          transferred = true;
          break;
        }
      }
      if (!transferred) {
        items.add(item.toRecord(index));
      }
      store.updateAccessTime(item.getToken());
      updateRequired = true;
    }
    // Paths that only showed a warning or opened the dialog notify nobody here; the dialog
    // notifies on its own.
    if (!updateRequired) return;
    if (listener == null) return;
    listener.onItemsChanged(items);
  }

  public void setListener(ItemListener listener) {
    this.listener = listener;
  }

  /**
   * A null line is ignored; otherwise the dialog edits it without adding a unit.
   */
  public void editItem(LineItem lineItem, FragmentManager fm) {
    if (lineItem != null) {
      openItemDialog(lineItem, fm, false);
    }
  }

  public void editItemAt(int adapterPosition, FragmentManager fm) {
    // Positions outside the list, such as -1 from a recycled view holder, are ignored.
    if (adapterPosition >= 0 && adapterPosition < items.size()) {
      LineItem selectedItem = (LineItem) items.get(adapterPosition);
      openItemDialog(selectedItem, fm, false);
    }
  }

  public interface ItemListener {
    void onItemsChanged(ArrayList result);
  }
}
