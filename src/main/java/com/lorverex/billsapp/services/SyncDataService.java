/*
 * Runs as a queued background job that moves app data between local stores and a server through
 * helper sender and fetcher objects, choosing the work by the Intent action. Upload paths read
 * rows whose sync status marks them as pending and send them one at a time or in batches of 32.
 * The local row is updated or removed only when the send reports success, so failed rows are
 * picked up again on a later run. Download paths hand off to fetcher objects. The full sync action
 * runs checks, the upload pass through uploadActions and then every fetcher in a fixed order,
 * posting progress notifications as it goes. onCreate must fill the shared store and notification
 * fields before onHandleWork runs, and the syncEnabled field set in uploadActions gates several
 * add and update steps, while deletions ignore it.
 */
package com.lorverex.billsapp.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.lorverex.billsapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.compat.AndroidCompat;
import app.storage.BillRepository;
import app.storage.BillLogoStore;
import app.storage.CustomerStore;
import app.storage.FormatInfo;
import app.storage.InventoryManager;
import app.storage.ItemStore;
import app.storage.LogoStore;
import app.storage.OrderStore;
import app.storage.PreferenceStore;
import app.storage.ProductImageStore;
import app.storage.ProfileStore;
import app.storage.PurchaseDao;
import app.storage.SyncErrorDao;
import app.db.MasterInfoManager;
import app.sync.OrderDownloader;
import app.sync.PurchaseDownloader;
import app.sync.ProductsFetcher;
import app.sync.SmsSubscriptionStatusTask;
import app.sync.SelfFormatsFetcher;
import app.sync.SelfProfilesFetcher;
import app.sync.SmsProductListTask;
import app.sync.SubscriptionStatusTask;
import app.sync.UniqueCodeFetcher;
import app.sync.OrderLinkToInvoice;
import app.sync.UpdateBill;
import app.sync.UpdateProductCategory;
import app.sync.LogoUploader;
import app.sync.ProductImageUploader;
import app.sync.BillFormatCreator;
import app.sync.BillFormatDeleter;
import app.sync.UpdatePayment;
import app.sync.InventoryDeleter;
import app.sync.ProductDeleter;
import app.sync.ProfileDeleter;
import app.sync.CompanyListFetcher;
import app.sync.CustomerFetcher;
import app.sync.InventoryFetcher;
import app.sync.LogoDetailsFetcher;
import app.sync.ProductAdder;
import app.sync.PurchaseAdder;
import app.sync.SmsPurchaseAdder;
import app.sync.AddInventory;
import app.sync.ProductImageDeleter;
import app.sync.ProductImageDownloader;
import app.sync.BillGenerator;
import app.sync.AdMessageFetcher;
import app.sync.CustomerTokenSync;
import app.sync.CategorySync;
import app.sync.ProfileCreator;
import app.sync.AddCustomers;
import app.sync.CustomerDeleter;
import app.sync.BillDeleter;
import app.sync.InvoiceFetcher;
import app.sync.DeletedTokensFetcher;
import app.sync.VersionExpiryChecker;
import app.sync.CountryCodeRegistrar;
import app.sync.PreferencesSyncer;
import app.sync.ProductImageIndexFetcher;
import app.model.Invoice;
import app.model.LogoFile;
import app.model.Company;
import app.model.Product;
import app.model.LineItem2;
import app.model.ProductImageKey;
import app.model.ProductsJsonBuilder;
import app.model.ProfileDetails;
import app.model.SelectableOption;
import app.model.Bill;
import app.model.Customer;
import app.model.CustomerPayload;
import app.model.InvoiceTemplate2;
import app.util.AppUtils;

/**
 * A JobIntentService, so onHandleWork runs on a background worker thread and queued Intents are
 * handled one after another; fields written while handling one Intent stay on the instance for as
 * long as it lives.
 */
public class SyncDataService extends JobIntentService {

    // Actions:
    private static final String ACTION_UPLOAD = "com.lorverex.billsapp.services.action.UPLOADTASK";
    /**
     * Each action string is compared with Intent.getAction() in onHandleWork, and every one has
     * its own branch there. All values differ, so an Intent runs at most one branch. An action not
     * listed here runs nothing, but the receiver callback is still sent.
     */
    private static final String ACTION_LOGOS = "com.lorverex.billsapp.services.action.PENDING_LOGOS";
    private static final String ACTION_COMPANY_LIST = "com.lorverex.billsapp.services.action.GET_COMPANY_LIST";
    private static final String ACTION_SYNC_SMS_PURCHASES = "com.lorverex.billsapp.services.action.SYNC_SMS_PURCHASES";
    private static final String ACTION_SYNC_PRODUCTS = "com.lorverex.billsapp.services.action.SYNC_PRODUCTS";
    private static final String ACTION_SYNC_CUST_TOKENS = "com.lorverex.billsapp.services.action.SYNC_CUSTOMER_TOKENS";
    private static final String ACTION_GET_PRODUCTS = "com.lorverex.billsapp.services.action.GET_PRODUCTS";
    private static final String ACTION_GET_SELF_FORMATS = "com.lorverex.billsapp.services.action.GET_SELF_FORMATS";
    private static final String ACTION_SYNC_PROFILE = "com.lorverex.billsapp.services.action.SYNC_PROFILE";
    private static final String ACTION_SYNC_FORMAT = "com.lorverex.billsapp.services.action.SYNC_FORMAT";
    private static final String ACTION_SET_PREFERENCES = "com.lorverex.billsapp.services.action.SET_PREFERENCES";
    private static final String ACTION_SYNC_PURCHASES = "com.lorverex.billsapp.services.action.SYNC_PURCHASES";
    private static final String ACTION_GET_PREFERENCES = "com.lorverex.billsapp.services.action.GET_PREFERENCES";
    private static final String ACTION_GET_SUBSCRIPTION_STATUS = "com.lorverex.billsapp.services.action.GET_SUBSCRIPTION_STATUS";
    private static final String ACTION_GET_CUSTOMERS = "com.lorverex.billsapp.services.action.GET_CUSTOMERS";
    private static final String ACTION_GET_SELF_PROFILES = "com.lorverex.billsapp.services.action.GET_SELF_PROFILES";
    private static final String ACTION_GET_INVOICES = "com.lorverex.billsapp.services.action.GETALLINVOICES";
    private static final String ACTION_GET_AD = "com.lorverex.billsapp.services.action.GET_AD";
    private static final String ACTION_CHECK_VERSION = "com.lorverex.billsapp.services.action.CHECK_VERSION";
    private static final String ACTION_SYNC_CUSTOMERS = "com.lorverex.billsapp.services.action.SYNC_CUSTOMERS";
    private static final String ACTION_SYNC_ALL = "com.lorverex.billsapp.services.action.ALL";
    private static final String ACTION_DELETED_TOKENS = "com.lorverex.billsapp.services.action.DELETED_TOKENS";
    private static final String ACTION_BILL_LOGOS = "com.lorverex.billsapp.services.action.PENDING_BILL_LOGOS";
    private static final String ACTION_SYNC_INVENTORY = "com.lorverex.billsapp.services.action.SYNC_INVENTORY";
    private static final String ACTION_GET_INVENTORY = "com.lorverex.billsapp.services.action.GET_INVENTORY";
    private static final String ACTION_SMS_SUBSCRIPTION_STATUS = "com.lorverex.billsapp.services.action.GET_SMS_SUBSCRIPTION_STATUS";
    private static final String ACTION_GET_ORDERS = "com.lorverex.billsapp.services.action.GET_ORDERS";
    private static final String ACTION_SYNC_ORDERS = "com.lorverex.billsapp.services.action.SYNC_ORDERS";
    private static final String ACTION_SYNC_CATEGORIES = "com.lorverex.billsapp.services.action.SYNC_CATEGORIES";
    private static final String ACTION_GET_PROD_IMG_INDICES = "com.lorverex.billsapp.services.action.ACTION_GET_PROD_IMG_INDICES";
    private static final String ACTION_DOWNLOAD_PROD_IMGS = "com.lorverex.billsapp.services.action.DOWNLOAD_PROD_IMAGES";
    private static final String ACTION_DELETE_PROD_IMAGES = "com.lorverex.billsapp.services.action.DELETE_PROD_IMAGES";
    private static final String ACTION_UPLOAD_PROD_IMAGES = "com.lorverex.billsapp.services.action.UPLOAD_PROD_IMAGES";
    private static final String ACTION_DELETE_INVENTORY = "com.lorverex.billsapp.services.action.DELETE_INVENTORY";
    private static final String ACTION_GET_COUNTRY_CODE = "com.lorverex.billsapp.services.action.GET_COUNTRY_CODE";
    private static final String ACTION_SYNC_COUNTRY_CODE = "com.lorverex.billsapp.services.action.SYNC_COUNTRY_CODE";

    /**
     * Set in onCreate; used to register channels and to post and cancel the notifications with ids
     * 101 to 104.
     */
    NotificationManager notificationManager;
    /**
     * Each builder is created once in onCreate with its channel id and then reused, so the title,
     * icon and progress set by one run of an action are still on the builder the next time that
     * action posts.
     */
    NotificationCompat.Builder syncChannelBuilder;
    NotificationCompat.Builder logoChannelBuilder;
    NotificationCompat.Builder billLogoChannelBuilder;
    NotificationCompat.Builder productImageChannelBuilder;
    /**
     * Channel ids are given both to the builders in onCreate and to the NotificationChannel
     * objects registered in onHandleWork; on API 26 and later a notification is only shown when
     * its channel id matches a registered channel.
     */
    private final String SYNC_CHANNEL_ID = "ch2";
    private final String LOGO_CHANNEL_ID = "ch3";
    private final String BILL_LOGO_CHANNEL_ID = "ch4";
    private final String PRODUCT_IMAGE_CHANNEL_ID = "ch5";
    /**
     * Store references are filled in onCreate; syncProfile, syncFormats and uploadActions read
     * them, so none of those may run before onCreate.
     */
    BillRepository billsDatabase;
    ProfileStore profileStore;
    FormatInfo formatStore;
    /**
     * Starts true and is rewritten only by uploadActions. Bill generation and the add or update
     * steps in syncProducts, syncCustomers, syncProfile and syncFormats check it, while deletions,
     * purchases, inventory, orders and images ignore it. When those steps run from their own
     * actions, they see whatever value the last uploadActions left on this instance.
     */
    boolean syncEnabled = true;
    /**
     * Obtained in onCreate the same way setPreferences gets its local store; this field is only
     * used for the sync-in-progress flag in the full sync action.
     */
    PreferenceStore preferenceStore;

    /**
     * Sends each order whose sync state is 0 to be linked with its invoice token, and sets the
     * state to 1 only when the link call returns true; failed orders keep 0 and are tried again by
     * the next call.
     */
    private void syncOrders() {
        OrderStore orderStore = OrderStore.getInstance(this);
        // Orders are read as Product objects, which carry both the order token and the invoice
        // token used below.
        ArrayList<Product> orders = orderStore.getOrdersBySync(0);
        OrderLinkToInvoice orderLinkToInvoice = new OrderLinkToInvoice(this);
        for (Product order : orders) {
            boolean success = orderLinkToInvoice.linkToInvoice(order.getOrderToken(), order.getInvoiceToken());
            if (success)
                orderStore.setSyncState(order.getOrderToken(), 1);
        }
    }

    /**
     * Pushes local product changes in four passes chosen by item sync status. Status 3 and status
     * 0 both go through ProductAdder.addProducts with the detailed JSON, status 4 goes through
     * UpdateProductCategory with the category JSON, and status 2 goes through ProductDeleter with
     * the token JSON. Each pass splits its list into batches of 32 and makes one call per batch.
     * The local items of a batch change only when that single call succeeds, so one failing batch
     * leaves its items pending while the other batches still go through.
     */
    private void syncProducts() {
        ItemStore itemStore = ItemStore.getInstance(this);
        ArrayList<LineItem2> productsToAdd = itemStore.getItemsBySyncStatus(3);
        // Batch size shared by all four passes below.
        int defaultSplitSize = 32;
        // Add products
        if (productsToAdd.size() > 0 && syncEnabled) {
            // end starts at the first batch's upper bound, capped by the list size, so a list of
            // fewer than 32 items forms a single batch ending at its size.
            int end = Math.min(productsToAdd.size(), defaultSplitSize);
            // Ceiling division of the size by 32. Example: 70 items give 70 / 32 = 2, plus 1 for
            // the remainder 6, so 3 batches; 64 items give exactly 2.
            int splitCount = (productsToAdd.size() / defaultSplitSize) + (productsToAdd.size() % defaultSplitSize == 0 ? 0 : 1);
            ProductAdder productAdder = new ProductAdder(this);
            // After each batch, start takes the old end, and end moves 32 further, or to the list
            // size once fewer than 32 items remain. With 70 items the bounds run 0..32, 32..64,
            // 64..70; with 64 items they run 0..32, 32..64.
            for (int i = 0, start = 0; i < splitCount; i++, start = end, end = ((productsToAdd.size() - end) < defaultSplitSize) ? productsToAdd.size() : end + defaultSplitSize) {
                // subList is a view over productsToAdd, so the loop must not add to or remove from
                // that list; only the store is changed below.
                List<LineItem2> subListProducts = productsToAdd.subList(start, end);
                if (subListProducts.size() > 0) {
                    ProductsJsonBuilder jsonBuilder = new ProductsJsonBuilder(subListProducts);
                    JSONObject jsonObject = jsonBuilder.toDetailedJson();
                    // A null JSON from the builder counts the same as a failed send and leaves the
                    // whole batch for a later run.
                    if (jsonObject != null && productAdder.addProducts(jsonObject)) {
                        // The sender returns one boolean for the whole batch, so either every item
                        // in it is marked by its token or none is.
                        for (LineItem2 diff : subListProducts) {
                            String recordId = diff.getToken();
                            itemStore.markSynced(recordId, 2);
                        }
                    }
                }
            }
        }
        // Update products
        ArrayList<LineItem2> productsToUpdate = itemStore.getItemsBySyncStatus(0);
        // Status 0 items go through the same ProductAdder call as the first pass but are marked
        // with 1 afterwards.
        if (productsToUpdate.size() > 0 && syncEnabled) {
            int end = Math.min(productsToUpdate.size(), defaultSplitSize);
            int splitCount = (productsToUpdate.size() / defaultSplitSize) + (productsToUpdate.size() % defaultSplitSize == 0 ? 0 : 1);
            ProductAdder productAdder = new ProductAdder(this);
            for (int i = 0, start = 0; i < splitCount; i++, start = end, end = ((productsToUpdate.size() - end) < defaultSplitSize) ? productsToUpdate.size() : end + defaultSplitSize) {
                List<LineItem2> subListProducts = productsToUpdate.subList(start, end);
                if (subListProducts.size() > 0) {
                    ProductsJsonBuilder jsonBuilder = new ProductsJsonBuilder(subListProducts);
                    JSONObject jsonObject = jsonBuilder.toDetailedJson();
                    if (jsonObject != null && productAdder.addProducts(jsonObject)) {
                        for (LineItem2 diff : subListProducts) {
                            String recordId = diff.getToken();
                            itemStore.markSynced(recordId, 1);
                        }
                    }
                }
            }
        }
        // Update product categories
        ArrayList<LineItem2> productCategoryToUpdate = itemStore.getItemsBySyncStatus(4);
        // Category changes send only the category JSON, and on success use markSynced with 1, the
        // same value the update pass uses.
        if (productCategoryToUpdate.size() > 0 && syncEnabled) {
            int end = Math.min(productCategoryToUpdate.size(), defaultSplitSize);
            int splitCount = (productCategoryToUpdate.size() / defaultSplitSize) + (productCategoryToUpdate.size() % defaultSplitSize == 0 ? 0 : 1);
            UpdateProductCategory updateProductCategory = new UpdateProductCategory(this);
            for (int i = 0, start = 0; i < splitCount; i++, start = end, end = ((productCategoryToUpdate.size() - end) < defaultSplitSize) ? productCategoryToUpdate.size() : end + defaultSplitSize) {
                List<LineItem2> subListProducts = productCategoryToUpdate.subList(start, end);
                if (subListProducts.size() > 0) {
                    ProductsJsonBuilder jsonBuilder = new ProductsJsonBuilder(subListProducts);
                    JSONObject jsonObject = jsonBuilder.toCategoryJson();
                    if (jsonObject != null && updateProductCategory.updateProductCategories(jsonObject)) {
                        for (LineItem2 diff : subListProducts) {
                            String recordId = diff.getToken();
                            itemStore.markSynced(recordId, 1);
                        }
                    }
                }
            }
        }
        // Delete products
        ArrayList<LineItem2> productsToDelete = itemStore.getItemsBySyncStatus(2);
        // Deletion does not check syncEnabled, so removals are still sent when the flag is off.
        if (productsToDelete.size() > 0) {
            int end = Math.min(productsToDelete.size(), defaultSplitSize);
            int splitCount = (productsToDelete.size() / defaultSplitSize) + (productsToDelete.size() % defaultSplitSize == 0 ? 0 : 1);
            ProductDeleter productDeleter = new ProductDeleter(this);
            for (int i = 0, start = 0; i < splitCount; i++, start = end, end = ((productsToDelete.size() - end) < defaultSplitSize) ? productsToDelete.size() : end + defaultSplitSize) {
                // The token JSON is built from the same batch bounds as the other passes, without
                // the empty-batch check they have; splitCount never yields an empty range for a
                // non-empty list.
                ProductsJsonBuilder jsonBuilder = new ProductsJsonBuilder(productsToDelete.subList(start, end));
                JSONObject jsonObject = jsonBuilder.toProductTokensJson();
                if (jsonObject != null && productDeleter.delete(jsonObject)) {
                    for (LineItem2 diff : productsToDelete.subList(start, end)) {
                        String recordId = diff.getToken();
                        // On success the local item is removed rather than marked, so it does not
                        // come back in a later status-2 query.
                        itemStore.removeItem(recordId, false);
                    }
                }
            }
        }
    }

    /**
     * Sends profiles with sync status 0 to ProfileCreator when syncEnabled is set, then sends the
     * token of every status-2 profile to ProfileDeleter whatever the flag. This method reads no
     * result from either helper and changes no local row itself.
     */
    private void syncProfile() {
        // Add or update profiles
        if (syncEnabled) {
            ArrayList<ProfileDetails> profilesToAdd = profileStore.getProfilesBySyncStatus(0);
            ProfileCreator profileCreator = new ProfileCreator(this);
            for (ProfileDetails profileDetails : profilesToAdd) {
                profileCreator.createProfile(profileDetails);
            }
        }

        // Delete profiles
        ArrayList<ProfileDetails> profilesToDelete = profileStore.getProfilesBySyncStatus(2);
        // Deletion runs even when syncEnabled is false and does not depend on the add step above.
        ProfileDeleter profileDeleter = new ProfileDeleter(this);
        for (ProfileDetails profileDetails : profilesToDelete) {
            profileDeleter.delete(profileDetails.getToken());
        }
    }

    /**
     * Sends purchases with status 1 and moves each to status 2 when addPurchase returns true;
     * failures stay at 1 for the next run.
     */
    private void syncPurchases() {
        PurchaseDao purchaseDao = PurchaseDao.getInstance(this);
        ArrayList<SelectableOption> purchases = purchaseDao.getPurchasesByStatus(1);
        PurchaseAdder purchaseAdder = new PurchaseAdder(this);
        for (SelectableOption purchase : purchases) {
            boolean status = purchaseAdder.addPurchase(purchase);
            if (status) {
                // Keyed by the purchase code, so every row with that code in the store is affected
                // in whatever way updateStatus defines.
                purchaseDao.updateStatus(purchase.getCode(), 2);
            }
        }
    }

    /**
     * Same pattern as syncPurchases for status 3 rows. These go through SmsPurchaseAdder and also
     * end at status 2 on success, so both kinds share one status once sent.
     */
    private void syncSmsPurchases() {
        PurchaseDao purchaseDao = PurchaseDao.getInstance(this);
        ArrayList<SelectableOption> smsPurchases = purchaseDao.getPurchasesByStatus(3);
        SmsPurchaseAdder smsPurchaseAdder = new SmsPurchaseAdder(this);
        for (SelectableOption purchase : smsPurchases) {
            boolean status = smsPurchaseAdder.addSmsGooglePurchase(purchase);
            if (status) {
                purchaseDao.updateStatus(purchase.getCode(), 2);
            }
        }
    }

    /**
     * Sends inventory entries with sync status 0. On success the entry's status becomes 1 both on
     * the loaded object and in the store, keyed by its generator id. Runs whether or not
     * syncEnabled is set.
     */
    private void syncInventory() {
        InventoryManager inventoryManager = InventoryManager.getInstance(this);
        ArrayList<Invoice> inventoryToAdd = inventoryManager.getItemsBySyncStatus(0);

        // Add Inventory
        AddInventory addInventory = new AddInventory(this);
        for (Invoice invoice : inventoryToAdd) {
            boolean success = addInventory.addInventory(invoice);
            if (success) {
                invoice.setSyncStatus(1);
                inventoryManager.updateSyncStatus(invoice.getGeneratorId(), 1);
            }
        }
    }

    /**
     * Sets syncEnabled from a stored int, runs the whole syncAll pass, then works through every
     * bill's pending task list. A task is removed from its bill only when its step succeeds.
     * Skipped or failed tasks stay, so the next call tries them again.
     */
    private void uploadActions() {
        Log.i("SyncDataService", "Start uploading actions...");
        // The six listed values switch syncEnabled off and any other value switches it on; the
        // value is read again on every call, so the flag follows the latest stored value.
        switch (AppUtils.getStoredIntValue(this)) {
            case 2003:
            case 2005:
            case 2007:
            case 2008:
            case 2009:
            case 2011:
                syncEnabled = false;
                break;
            default:
                syncEnabled = true;
                break;
        }

        // syncAll runs before the bill tasks and uses the flag just computed, so profile, format,
        // product and customer uploads share the same gate as bill generation.
        syncAll();
        // Each bill's record id is used as billId for every lookup and task removal below.
        ArrayList<Bill> bills = billsDatabase.getAllBills(true);
        SyncErrorDao syncErrorDao = SyncErrorDao.getInstance(this);
        for (Bill bill : bills) {
            String billId = bill.getRecordId();
            String taskList = bill.getSyncType();
            // A bill's sync type holds one tag or several joined by commas, so a value with two
            // tags becomes a two-element array. split does not trim, so a tag with spaces around
            // it matches no branch and is left in place.
            if (taskList != null && !taskList.isEmpty()) {
                String[] tasksCollection = new String[]{taskList};
                if (taskList.contains(","))
                    tasksCollection = taskList.split(",");
                for (String task : tasksCollection) {
                    if (AppUtils.debugMode)
                        Log.i("SyncDataService", "next tag: " + task);
                    // Tags are compared with string resources, so a stored tag must equal the
                    // resource text exactly.
                    if (task.equals(getString(R.string.generate_bill_tag))) {
                        // With syncEnabled false, generation is skipped and the tag is kept for a
                        // later run.
                        if (!syncEnabled) continue;
                        if (AppUtils.debugMode)
                            Log.i("SyncDataService", "publishing: " + task);
                        BillGenerator billGenerator = new BillGenerator(this);
                        // An existing sync error under this key for the bill stops generation from
                        // being tried again, and because the loop continues, the generate tag also
                        // stays on the bill.
                        if (syncErrorDao.getSyncError("generatebill6", billId) != null) {
                            // Do not attempt if bill has already synced error
                            continue;
                        }
                        // Attempt to generate bill
                        boolean status = billGenerator.generateBill(billId);
                        // A false result keeps the tag; true falls through to removeTask below.
                        if (!status) continue;
                    } else if (task.equals(getString(R.string.update_bill_tag))) {
                        if (AppUtils.debugMode)
                            Log.i("SyncDataService", "publishing: " + task);
                        // The update needs a server token for the bill; without one the update is
                        // skipped and the tag kept for a later run.
                        String recordId = billsDatabase.getBillToken(billId);
                        if (recordId == null || recordId.isEmpty()) {
                            Log.e("SyncDataService", "UB: Bill is not yet generated on server");
                            // Do not attempt to update bill
                            continue;
                        }
                        UpdateBill billUpdater = new UpdateBill(this);
                        boolean status = billUpdater.updateBill(billId);
                        if (!status) continue;
                    } else if (task.equals(getString(R.string.add_purchase_tag))) {
                        if (AppUtils.debugMode)
                            Log.i("SyncDataService", "publishing: " + task);
                        // The bill is reloaded so the payment values sent are the stored ones at
                        // this moment; a missing bill skips the task and keeps it.
                        Bill updatedBill = billsDatabase.getBill(billId, true);
                        if (updatedBill == null) continue;
                        String recordId = updatedBill.getRecordId();
                        String billStatus = updatedBill.getStatus();
                        String billPaidDate = updatedBill.getPaidDate();
                        String billDueDate = updatedBill.getDueDate();
                        String paymentsStringFormat = updatedBill.getPayments();
                        // Unlike the update branch, this check uses the reloaded bill's record id
                        // rather than getBillToken.
                        if (recordId == null || recordId.isEmpty()) {
                            Log.e("SyncDataService", "BPS: Bill is not yet generated on server");
                            // Do not attempt to upload payments
                            continue;
                        }
                        UpdatePayment billPaymentUpdater = new UpdatePayment(this);
                        // Status, paid date, payments string and due date are sent together in one
                        // call; a false result keeps the tag.
                        boolean status = billPaymentUpdater.updatePayment(recordId, billPaidDate, paymentsStringFormat, billStatus, billDueDate);
                        if (!status) continue;
                    } else if (task.equals(getString(R.string.delete_bill_tag))) {
                        if (AppUtils.debugMode)
                            Log.i("SyncDataService", "publishing: " + task);
                        // Both outcomes below end with continue, so removeTask is never reached
                        // for this tag from here, whatever deleteBill does.
                        String recordId = billsDatabase.getBillToken(billId);
                        if (recordId != null && !recordId.isEmpty()) {
                            BillDeleter billDeleter = new BillDeleter(this);
                            billDeleter.deleteBill(recordId, billId);
                            continue;
                        } else {
                            Log.e("SyncDataService", "DB: Bill is not yet generated on server");
                            // Do not attempt to delete bill
                            continue;
                        }
                    } else {
                        // Tags that match none of the four resources are left on the bill
                        // untouched.
                        continue;
                    }
                    // Reached only after a generate, update or payment step returned true.
                    removeTask(task, billId);
                }
            }
        }
    }

    /**
     * Uploads images with status 1 and sets them to 0 on success. In syncAll this runs after
     * syncProducts, whose successful batches give their products a status other than 0 or 3 first,
     * so those images are not held back in the same pass.
     */
    private void uploadProductImages() {
        ProductImageStore imageStore = ProductImageStore.getInstance(this);
        ItemStore itemStore = ItemStore.getInstance(this);
        // Status 1 selects images waiting to be uploaded; downloads use 2 and deletions 3, and all
        // of them finish at 0.
        ArrayList<ProductImageKey> productImages = imageStore.getByStatus(1);
        ProductImageUploader imgUploader = new ProductImageUploader(this);
        for (ProductImageKey productImage : productImages) {
            LineItem2 product = itemStore.getItemByToken(productImage.getProductToken());
            // Skip images whose product is missing or has sync status 0 or 3
            if (product != null && product.getSyncStatus() != 0 && product.getSyncStatus() != 3 && imgUploader.uploadProductImage(productImage))
                imageStore.updateSyncStatus(productImage.getProductToken(), productImage.getImageIndex(), 0);
        }
    }

    /**
     * Deletes inventory entries with status 2 on the server by their inventory token, and removes
     * the local row only on success. Entries without a token are skipped and stay in the store.
     */
    private void deleteInventory() {
        InventoryManager inventoryManager = InventoryManager.getInstance(this);
        InventoryDeleter deleter = new InventoryDeleter(this);

        // Delete Inventory
        for (Invoice invoice : inventoryManager.getItemsBySyncStatus(2)) {
            String recordId = invoice.getInventoryToken();
            if (recordId == null)
                continue;
            boolean status = deleter.delete(recordId);
            if (status) {
                inventoryManager.deleteByInventoryToken(recordId);
            }
        }
    }

    /**
     * Handles images with status 3. After the server delete succeeds, both the store row and the
     * cached file are removed; a failed delete keeps both for the next run.
     */
    private void deleteProductImages() {
        ProductImageStore imageStore = ProductImageStore.getInstance(this);
        ArrayList<ProductImageKey> productImages = imageStore.getByStatus(3);
        ProductImageDeleter productImageDeleter = new ProductImageDeleter(this);
        for (ProductImageKey productImage : productImages) {
            boolean status = productImageDeleter.delete(productImage);
            if (status) {
                // Delete both database as well physical files
                imageStore.deleteProductImage(productImage.getProductToken(), productImage.getImageIndex());
                String fileName = productImage.getImageHash();
                // The file sits in the app's internal files directory, in a folder named by the
                // product_images string resource, with the image hash as its file name.
                File imageFile = new File(getFilesDir().getAbsoluteFile() + File.separator + getString(R.string.product_images), fileName);
                // The result of delete is not checked, so a file that cannot be removed stays on
                // disk even though its row is already gone.
                if (imageFile.exists())
                    imageFile.delete();
            }
        }
    }

    /**
     * Downloads images with status 2 and sets each to 0 on success, the same final status uploads
     * reach; failures keep 2.
     */
    private void downloadProductImages() {
        ProductImageStore imageStore = ProductImageStore.getInstance(this);
        ArrayList<ProductImageKey> productImages = imageStore.getByStatus(2);
        ProductImageDownloader imgDownloader = new ProductImageDownloader(this);
        for (ProductImageKey productImage : productImages) {
            boolean success = imgDownloader.downloadProductImage(productImage);
            if (success)
                imageStore.updateSyncStatus(productImage.getProductToken(), productImage.getImageIndex(), 0);
        }
    }

    /*
     * Starts this service to perform action with the given parameters. If the service is
     * already performing a task this action will be queued.
     */
    public static void enqueue(Context context, Intent intent) {
        // Every request uses job id 1; JobIntentService expects one fixed id per service class,
        // and the work queued this way reaches onHandleWork one Intent at a time.
        enqueueWork(context, SyncDataService.class, 1, intent);
    }

    /**
     * Used both by the GET_CUSTOMERS action and by the full sync.
     */
    private void getCustomers() {
        CustomerFetcher customerFetcher = new CustomerFetcher(this);
        customerFetcher.fetchCustomers();
    }

    /**
     * Used both by the GET_INVENTORY action and by the full sync.
     */
    private void getInventory() {
        InventoryFetcher fetcher = new InventoryFetcher(this);
        fetcher.fetchInventory();
    }

    /**
     * show comes from the Intent's token extra; a non-null value is passed to fetch, and null
     * fetches all orders.
     */
    private void getOrders(String show) {
        if (show != null) {
            OrderDownloader downloader = new OrderDownloader(this);
            downloader.fetch(show);
        } else {
            OrderDownloader downloader = new OrderDownloader(this);
            downloader.fetchAll();
        }
    }

    /**
     * Calls PurchaseDownloader.fetch; both the GET_PREFERENCES action and the full sync reach it
     * through here.
     */
    private void getPreferences() {
        PurchaseDownloader purchaseDownloader = new PurchaseDownloader(this);
        purchaseDownloader.fetch();
    }

    /**
     * Calls the fetcher's syncProducts, which is separate from this class's syncProducts that
     * sends local changes.
     */
    private void getProducts() {
        ProductsFetcher productsFetcher = new ProductsFetcher(this);
        productsFetcher.syncProducts();
    }

    /**
     * Builds the task with a null second argument; syncAll calls this on every upload pass.
     */
    private void syncSubscriptions() {
        SmsProductListTask downloader = new SmsProductListTask(this, null);
        downloader.fetchSmsProductList();
    }

    /**
     * Requests a unique code for each company that lacks a country code or has a negative unique
     * code; with forceRefresh every company is requested. Example: a company with a country code
     * and unique code 0 is skipped unless forced, while one with unique code -1 is always
     * requested.
     */
    private void syncCountryCodes(boolean forceRefresh) {
        ArrayList<Company> companies = MasterInfoManager.getInstance(this).getCompanies();
        // Look for all companies with invalid unique code
        for (Company c : companies) {
            String countryShortCode = c.getCountryCode();
            long uniqueCode = c.getUniqueCode();
            if (countryShortCode != null && uniqueCode >= 0 && !forceRefresh)
                continue;
            // Validate unique code
            UniqueCodeFetcher uniqueCodeFetcher = new UniqueCodeFetcher(this, c);
            uniqueCodeFetcher.fetchUniqueCode();
        }
    }

    /**
     * Drops one tag from a bill's stored task list. Null arguments return before the repository is
     * touched, and a false result from removeSyncTask is simply not logged, so the tag stays for
     * the next run.
     */
    private void removeTask(String task, String billId) {
        BillRepository billRepository = BillRepository.getInstance(this);
        if (AppUtils.debugMode)
            Log.d("SyncDataService", "Task removal request: " + task + "," + billId);
        if (task == null || billId == null)
            return;
        boolean status = billRepository.removeSyncTask(billId, task);
        if (status && AppUtils.debugMode)
            Log.i("SyncDataService", task + " is removed from " + billId);
    }

    /**
     * Sends the preference JSON only when it has at least one key, and passes that same object to
     * updateStatus with 1 after success; an empty JSON sends nothing and changes nothing.
     */
    private void setPreferences() {
        // This local variable hides the preferenceStore field; both come from
        // PreferenceStore.getInstance.
        PreferenceStore preferenceStore = PreferenceStore.getInstance(this);
        JSONObject preferences = preferenceStore.toJson();
        if (preferences.length() > 0) {
            PreferencesSyncer preferencesSyncer = new PreferencesSyncer(this);
            boolean success = preferencesSyncer.syncPreferences(preferences);
            if (success)
                preferenceStore.updateStatus(preferences, 1);
        }
    }

    private void syncCountryCode() {
        // Reads the flag from app.db.PreferenceStore, a different class from the imported
        // app.storage.PreferenceStore; while the flag is false, every call registers the country
        // again.
        boolean flag = app.db.PreferenceStore.getInstance(this).getBoolean(getString(R.string.key_country_code), false);
        if (!flag) {
            CountryCodeRegistrar countryCodeRegistrar = new CountryCodeRegistrar(this);
            countryCodeRegistrar.registerCountry();
        }
    }

    /**
     * Sends pending customers in batches of 32 when syncEnabled is set and marks each one with 1
     * when its batch succeeds. It then sends the tokens of deleted customers in batches of 32
     * without checking the flag, and removes them locally on success. Both loops use the same
     * bound arithmetic as syncProducts.
     */
    private void syncCustomers() {
        CustomerStore customerStore = CustomerStore.getInstance(this);
        // Add new or modified customer info
        ArrayList<Customer> customersToAdd = customerStore.getPendingCustomers();
        int defaultSplitSize = 32;
        if (customersToAdd.size() > 0 && syncEnabled) {
            int end = Math.min(customersToAdd.size(), defaultSplitSize);
            int splitCount = (customersToAdd.size() / defaultSplitSize) + (customersToAdd.size() % defaultSplitSize == 0 ? 0 : 1);
            AddCustomers addCustomers = new AddCustomers(this);
            for (int i = 0, start = 0; i < splitCount; i++, start = end, end = ((customersToAdd.size() - end) < defaultSplitSize) ? customersToAdd.size() : end + defaultSplitSize) {
                List<Customer> subList = customersToAdd.subList(start, end);
                if (subList.size() > 0) {
                    CustomerPayload customerPayload = new CustomerPayload(subList);
                    JSONObject jsonObject = customerPayload.toJson();
                    // A null payload or a false result leaves the whole batch pending for the next
                    // call.
                    if (jsonObject != null && addCustomers.addCustomers(jsonObject)) {
                        for (Customer customer : subList) {
                            String recordId = customer.getToken();
                            customerStore.markSynced(recordId, 1);
                        }
                    }
                }
            }
        }
        // Remove deleted customer info
        ArrayList<Customer> customersToDelete = customerStore.getDeletedCustomers();
        if (customersToDelete.size() > 0) {
            int end = Math.min(customersToDelete.size(), defaultSplitSize);
            int splitCount = (customersToDelete.size() / defaultSplitSize) + (customersToDelete.size() % defaultSplitSize == 0 ? 0 : 1);
            CustomerDeleter customerDeleter = new CustomerDeleter(this);
            for (int i = 0, start = 0; i < splitCount; i++, start = end, end = ((customersToDelete.size() - end) < defaultSplitSize) ? customersToDelete.size() : end + defaultSplitSize) {
                // Delete batches send only tokens; for example, 33 deleted customers give
                // splitCount 2 and batches 0..32 and 32..33.
                CustomerPayload customerPayload = new CustomerPayload(customersToDelete.subList(start, end));
                JSONObject jsonObject = customerPayload.toTokensJson();
                if (jsonObject != null && customerDeleter.delete(jsonObject)) {
                    for (Customer customer : customersToDelete.subList(start, end)) {
                        String recordId = customer.getToken();
                        // Removed rather than marked, so a successfully deleted customer is not
                        // returned by getDeletedCustomers again.
                        customerStore.removeCustomer(recordId);
                    }
                }
            }
        }
    }

    /**
     * Runs every upload step in a fixed order and is only called from uploadActions, which sets
     * syncEnabled first. Products are sent before uploadProductImages so that images of products
     * sent in this pass are not held back. Deletions of images and inventory come last, after the
     * inventory adds.
     */
    private void syncAll() {
        syncCountryCode();
        syncFormats();
        syncProfile();
        syncProducts();
        syncCustomers();
        setPreferences();
        syncPurchases();
        syncSmsPurchases();
        syncSubscriptions();
        syncInventory();
        syncOrders();

        uploadProductImages();
        deleteProductImages();
        deleteInventory();
    }

    /**
     * When syncEnabled is set, sends each format with sync state 0 to BillFormatCreator. It then
     * always sends the tokens of state-2 formats to BillFormatDeleter, and uploads logos with
     * status 0, setting each to 1 on success. The creator and deleter results are not read here.
     */
    private void syncFormats() {
        // Add or update formats
        if (syncEnabled) {
            ArrayList<InvoiceTemplate2> formatsToAdd = formatStore.getFormatsBySyncState(0);
            BillFormatCreator formatCreator = new BillFormatCreator(this);
            for (InvoiceTemplate2 format : formatsToAdd) {
                formatCreator.createBillFormat(format);
            }
        }

        // Delete formats
        ArrayList<InvoiceTemplate2> formatsToDelete = formatStore.getFormatsBySyncState(2);
        BillFormatDeleter formatDeleter = new BillFormatDeleter(this);
        for (InvoiceTemplate2 format : formatsToDelete) {
            formatDeleter.delete(format.getFormatToken());
        }
        // Upload formats logo
        LogoStore logoStore = LogoStore.getInstance(this);
        // Logo uploads are not gated by syncEnabled and are keyed by logo URI when their status
        // changes.
        ArrayList<LogoFile> logosToUpload = logoStore.getLogosByStatus(0);
        LogoUploader logoUploader = new LogoUploader(this);
        for (LogoFile logo : logosToUpload) {
            boolean success = logoUploader.uploadLogo(logo);
            if (success) {
                logoStore.updateLogoStatus(logo.getLogoUri(), 1);
            }
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // When the bluetooth printer provider resource equals btprinter, the method returns before
        // any work and before the receiver callback, so a caller waiting on the receiver gets no
        // reply.
        if ("btprinter".equals(getString(R.string.provider_bluetooth_printer))) {
            if (AppUtils.debugMode)
                Log.d("SyncDataService", "Sync is not supported in offline version");
            return;
        }
        final String action = intent.getAction();
        // Optional; when present, it gets result code 0 with no data after whatever branch ran,
        // and the code carries no sign of success or failure.
        final ResultReceiver receiver = intent.getParcelableExtra("Receiver");
        // The token extra is shared by several actions: the single invoice fetch, the ad fetch,
        // and the order fetch in both the get-orders and full sync paths.
        String token = intent.getStringExtra("token");
        if (AppUtils.debugMode) Log.i("SyncDataService", "Token: " + token + " Intent:" + intent);
        if (ACTION_UPLOAD.equals(action)) {
            uploadActions();
        } else if (ACTION_GET_INVOICES.equals(action)) {
            InvoiceFetcher invoiceFetcher = new InvoiceFetcher(this);
            // With a token, only that one bill is fetched; without one, all invoices are.
            if (token != null)
                invoiceFetcher.fetchBill(token);
            else {
                invoiceFetcher.fetchAllInvoices();
            }
        } else if (ACTION_LOGOS.equals(action)) {
            FormatInfo formatInfo = FormatInfo.getInstance(this);
            ArrayList<InvoiceTemplate2> allFormats = formatInfo.getNotLogoDownloadedFormats();
            // NotificationChannel exists only from API 26, so earlier versions post with the
            // builder alone; registering the same channel id again on later runs is permitted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "Lorverex";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(LOGO_CHANNEL_ID, name, importance);
                // Register the channel with the system.
                notificationManager.createNotificationChannel(notificationChannel);
            }
            logoChannelBuilder.setContentTitle("Lorverex")
                    .setContentText("Downloading format images")
                    .setSmallIcon(android.R.drawable.ic_popup_sync)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(true);
            // A max of 0 with indeterminate set shows a running bar without a count.
            logoChannelBuilder.setProgress(0, 0, true);
            // Id 102 is cancelled after the loop, and again in onDestroy.
            notificationManager.notify(102, logoChannelBuilder.build());
            LogoDetailsFetcher logoDetailsFetcher = new LogoDetailsFetcher(this);
            for (InvoiceTemplate2 format : allFormats) {
                String recordId = format.getFormatToken();
                String logoAUrl = format.getLogoUri();
                // Entries with a null token or a null or empty logo URL are marked downloaded
                // without a fetch, so they stop showing up as pending; for the rest, the fetch
                // result is not read here.
                if (recordId != null && logoAUrl != null && !logoAUrl.isEmpty()) {
                    logoDetailsFetcher.fetchLogoDetails(logoAUrl, recordId);
                } else {
                    // remove entries without a usable logo URL
                    formatInfo.setLogoDownloaded(format.getFormatToken());
                }
            }
            notificationManager.cancel(102);
        } else if (ACTION_BILL_LOGOS.equals(action)) {
            BillLogoStore billLogoStore = BillLogoStore.getInstance(this);
            // Bill logo URIs still pending download.
            ArrayList<String> oldLogoUrls = billLogoStore.getPendingLogoUris();
            ArrayList<String> updatedLogoUrls = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "Lorverex";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(BILL_LOGO_CHANNEL_ID, name, importance);
                // Register the channel with the system.
                notificationManager.createNotificationChannel(notificationChannel);
            }
            billLogoChannelBuilder.setContentTitle("Lorverex")
                    .setContentText("Downloading invoice images")
                    .setSmallIcon(android.R.drawable.ic_popup_sync)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(true);
            billLogoChannelBuilder.setProgress(0, 0, true);
            notificationManager.notify(103, billLogoChannelBuilder.build());
            LogoDetailsFetcher logoDetailsFetcher = new LogoDetailsFetcher(this);
            for (String blobName : oldLogoUrls) {
                // Bill logos are fetched with a null token, and only those whose fetch returns
                // true are collected.
                boolean success = logoDetailsFetcher.fetchLogoDetails(blobName, null);
                if (success) {
                    updatedLogoUrls.add(blobName);
                }
            }
            notificationManager.cancel(103);
            // Marked once, after all fetches and with only the successes, so failed logos stay
            // pending for the next run of this action.
            billLogoStore.markLogosDownloaded(updatedLogoUrls);
        } else if (ACTION_GET_AD.equals(action)) {
            AdMessageFetcher adMessageFetcher = new AdMessageFetcher(this);
            // The token extra is passed as is, even when null.
            adMessageFetcher.fetchAdMessage(token);
        } else if (ACTION_CHECK_VERSION.equals(action)) {
            VersionExpiryChecker versionExpiryChecker = new VersionExpiryChecker(this);
            versionExpiryChecker.checkVersionExpiry();
        } else if (ACTION_SYNC_ALL.equals(action)) {
            // Set sync is in progress flag
            preferenceStore.putInt(getString(R.string.key_is_sync_in_progress), 1);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AndroidCompat.prepareChannels();
                    CharSequence name = "Lorverex";
                    // Low importance for the sync channel, unlike the high-importance image
                    // channels.
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel notificationChannel = new NotificationChannel(SYNC_CHANNEL_ID, name, importance);
                    // Register the channel with the system.
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                // Sixteen steps each add 10 to the progress, so the bar reaches 160 after the last
                // step.
                int totalSyncCount = 160;
                syncChannelBuilder.setContentTitle("Lorverex")
                        .setContentText("Sync in progress")
                        .setSmallIcon(android.R.drawable.ic_popup_sync)
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(true);
                // Determinate progress from 0 of 160; each later notify with the same id 101
                // replaces the same notification.
                syncChannelBuilder.setProgress(totalSyncCount, 0, false);
                notificationManager.notify(101, syncChannelBuilder.build());

                // Version, subscription, format and profile fetches run before uploadActions.
                VersionExpiryChecker versionExpiryChecker = new VersionExpiryChecker(this);
                versionExpiryChecker.checkVersionExpiry();
                syncChannelBuilder.setProgress(totalSyncCount, 10, false);
                notificationManager.notify(101, syncChannelBuilder.build());

                SubscriptionStatusTask subscriptionStatusTask = new SubscriptionStatusTask(this);
                subscriptionStatusTask.syncSubscriptionStatus(false);
                syncChannelBuilder.setProgress(totalSyncCount, 20, false);
                notificationManager.notify(101, syncChannelBuilder.build());

                SmsSubscriptionStatusTask smsSubscriptionStatusTask = new SmsSubscriptionStatusTask(this);
                smsSubscriptionStatusTask.syncSmsSubscription();
                syncChannelBuilder.setProgress(totalSyncCount, 30, false);
                notificationManager.notify(101, syncChannelBuilder.build());

                SelfFormatsFetcher downloader = new SelfFormatsFetcher(this);
                downloader.syncSelfFormats();
                syncChannelBuilder.setProgress(totalSyncCount, 40, false);
                notificationManager.notify(101, syncChannelBuilder.build());

                SelfProfilesFetcher selfCompaniesFetcher = new SelfProfilesFetcher(this);
                selfCompaniesFetcher.syncSelfProfiles();
                syncChannelBuilder.setProgress(totalSyncCount, 50, false);
                notificationManager.notify(101, syncChannelBuilder.build());

                // forceRefresh is false here, so only companies missing a country code or with a
                // negative unique code are requested.
                syncCountryCodes(false);
                syncChannelBuilder.setProgress(totalSyncCount, 60, false);
                notificationManager.notify(101, syncChannelBuilder.build());

                // Local changes are sent here, before products, invoices, inventory, customers and
                // orders are fetched.
                uploadActions();
                syncChannelBuilder.setProgress(totalSyncCount, 70, false);
                notificationManager.notify(101, syncChannelBuilder.build());

                getPreferences();
                syncChannelBuilder.setProgress(totalSyncCount, 80, false);
                notificationManager.notify(101, syncChannelBuilder.build());

                getProducts();
                syncChannelBuilder.setProgress(totalSyncCount, 90, false);
                notificationManager.notify(101, syncChannelBuilder.build());

                InvoiceFetcher invoiceFetcher = new InvoiceFetcher(this);
                invoiceFetcher.fetchAllInvoices();
                syncChannelBuilder.setProgress(totalSyncCount, 100, false);
                notificationManager.notify(101, syncChannelBuilder.build());

                getInventory();
                syncChannelBuilder.setProgress(totalSyncCount, 110, false);
                notificationManager.notify(101, syncChannelBuilder.build());

                getCustomers();
                syncChannelBuilder.setProgress(totalSyncCount, 120, false);
                notificationManager.notify(101, syncChannelBuilder.build());

                // Uses the Intent's token extra; null fetches all orders.
                getOrders(token);
                syncChannelBuilder.setProgress(totalSyncCount, 130, false);
                notificationManager.notify(101, syncChannelBuilder.build());

                DeletedTokensFetcher deletedTokensFetcher = new DeletedTokensFetcher(this);
                deletedTokensFetcher.fetchDeletedTokens();
                syncChannelBuilder.setProgress(totalSyncCount, 140, false);
                notificationManager.notify(101, syncChannelBuilder.build());

                CategorySync categorySync = new CategorySync(this);
                categorySync.syncCategories();
                syncChannelBuilder.setProgress(totalSyncCount, 150, false);
                notificationManager.notify(101, syncChannelBuilder.build());

                ProductImageIndexFetcher productImageIndexFetcher = new ProductImageIndexFetcher(this);
                productImageIndexFetcher.fetch();
                syncChannelBuilder.setProgress(totalSyncCount, 160, false);
                notificationManager.notify(101, syncChannelBuilder.build());
                // The cancel sits inside try, so it is skipped if a step throws; onDestroy cancels
                // id 101 as well.
                notificationManager.cancel(101);
            } finally {
                // Runs even when a step throws, so the in-progress flag does not stay at 1.
                preferenceStore.putInt(getString(R.string.key_is_sync_in_progress), 0);
            }
        } else if (ACTION_SYNC_PROFILE.equals(action)) {
            syncProfile();
        } else if (ACTION_SYNC_FORMAT.equals(action)) {
            syncFormats();
        } else if (ACTION_SYNC_CUST_TOKENS.equals(action)) {
            CustomerTokenSync customerTokenSync = new CustomerTokenSync(this);
            customerTokenSync.syncCustomerTokens();
        } else if (ACTION_SYNC_PRODUCTS.equals(action)) {
            syncProducts();
        } else if (ACTION_SYNC_CUSTOMERS.equals(action)) {
            syncCustomers();
        } else if (ACTION_GET_PRODUCTS.equals(action)) {
            getProducts();
        } else if (ACTION_GET_CUSTOMERS.equals(action)) {
            getCustomers();
        } else if (ACTION_SET_PREFERENCES.equals(action)) {
            setPreferences();
        } else if (ACTION_GET_PREFERENCES.equals(action)) {
            getPreferences();
        } else if (ACTION_SYNC_PURCHASES.equals(action)) {
            syncPurchases();
        } else if (ACTION_SYNC_SMS_PURCHASES.equals(action)) {
            syncSmsPurchases();
        } else if (ACTION_SYNC_INVENTORY.equals(action)) {
            syncInventory();
        } else if (ACTION_GET_INVENTORY.equals(action)) {
            getInventory();
        } else if (ACTION_GET_SUBSCRIPTION_STATUS.equals(action)) {
            SubscriptionStatusTask subscriptionStatusTask = new SubscriptionStatusTask(this);
            subscriptionStatusTask.syncSubscriptionStatus(false);
        }

        // A second if chain; since every action string differs, an action handled above matches
        // nothing here, and the other way round.
        if (ACTION_DELETED_TOKENS.equals(action)) {
            DeletedTokensFetcher deletedTokensFetcher = new DeletedTokensFetcher(this);
            deletedTokensFetcher.fetchDeletedTokens();
        } else if (ACTION_GET_SELF_PROFILES.equals(action)) {
            SelfProfilesFetcher selfCompaniesFetcher = new SelfProfilesFetcher(this);
            selfCompaniesFetcher.syncSelfProfiles();
        } else if (ACTION_GET_SELF_FORMATS.equals(action)) {
            SelfFormatsFetcher downloader = new SelfFormatsFetcher(this);
            downloader.syncSelfFormats();
        } else if (ACTION_GET_ORDERS.equals(action)) {
            // Same token handling as in the full sync: null fetches all orders.
            getOrders(token);
        } else if (ACTION_SYNC_ORDERS.equals(action)) {
            syncOrders();
        } else if (ACTION_SYNC_CATEGORIES.equals(action)) {
            CategorySync categorySync = new CategorySync(this);
            categorySync.syncCategories();
        } else if (ACTION_GET_PROD_IMG_INDICES.equals(action)) {
            ProductImageIndexFetcher productImageIndexFetcher = new ProductImageIndexFetcher(this);
            productImageIndexFetcher.fetch();
        } else if (ACTION_DOWNLOAD_PROD_IMGS.equals(action)) {
            // Same API 26 channel registration as the logo actions, under the product image
            // channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "Lorverex";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(PRODUCT_IMAGE_CHANNEL_ID, name, importance);
                // Register the channel with the system.
                notificationManager.createNotificationChannel(notificationChannel);
            }
            productImageChannelBuilder.setContentTitle("Lorverex")
                    .setContentText("Downloading product images")
                    .setSmallIcon(android.R.drawable.ic_popup_sync)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(true);
            // Indeterminate progress under id 104 while downloadProductImages runs; cancelled
            // right after.
            productImageChannelBuilder.setProgress(0, 0, true);
            notificationManager.notify(104, productImageChannelBuilder.build());
            downloadProductImages();
            notificationManager.cancel(104);
        } else if (ACTION_DELETE_PROD_IMAGES.equals(action)) {
            deleteProductImages();
        } else if (ACTION_UPLOAD_PROD_IMAGES.equals(action)) {
            uploadProductImages();
        } else if (ACTION_DELETE_INVENTORY.equals(action)) {
            deleteInventory();
        } else if (ACTION_COMPANY_LIST.equals(action)) {
            CompanyListFetcher companyListFetcher = new CompanyListFetcher(this, null);
            // Created with a null second argument and started through execute.
            companyListFetcher.execute();
        } else if (ACTION_SMS_SUBSCRIPTION_STATUS.equals(action)) {
            SmsSubscriptionStatusTask smsSubscriptionStatusTask = new SmsSubscriptionStatusTask(this);
            smsSubscriptionStatusTask.syncSmsSubscription();
        } else if (ACTION_GET_COUNTRY_CODE.equals(action)) {
            // The force_refresh extra defaults to false, in which case only companies missing a
            // country code or with a negative unique code are requested.
            boolean forceRefresh = intent.getBooleanExtra("force_refresh", false);
            syncCountryCodes(forceRefresh);
        } else if (ACTION_SYNC_COUNTRY_CODE.equals(action)) {
            syncCountryCode();
        }
        // Sent after either chain, including for actions that match no branch.
        if (receiver != null)
            receiver.send(0, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        syncChannelBuilder = new NotificationCompat.Builder(this, SYNC_CHANNEL_ID);
        logoChannelBuilder = new NotificationCompat.Builder(this, LOGO_CHANNEL_ID);
        billLogoChannelBuilder = new NotificationCompat.Builder(this, BILL_LOGO_CHANNEL_ID);
        productImageChannelBuilder = new NotificationCompat.Builder(this, PRODUCT_IMAGE_CHANNEL_ID);
        preferenceStore = PreferenceStore.getInstance(this);
        billsDatabase = BillRepository.getInstance(this);
        profileStore = ProfileStore.getInstance(this);
        formatStore = FormatInfo.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels every progress notification id the actions use, so an ongoing notification left
        // behind after a thrown step does not outlive the service.
        super.onDestroy();
        notificationManager.cancel(101);
        notificationManager.cancel(102);
        notificationManager.cancel(103);
        notificationManager.cancel(104);
    }
}
