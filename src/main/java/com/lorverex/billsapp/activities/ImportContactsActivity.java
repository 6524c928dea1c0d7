/*
 * Lets the user export the customer list to a new CSV document, or import customers from a chosen
 * text file, after a subscription check when the screen opens. Each button opens a system picker
 * with its own request code. onActivityResult then passes the returned uri either to
 * ReportExporter, which reports back through onExportDone, or to ImportClientsTask. The import
 * task parses the file on a background thread. When a row matches a stored customer, it blocks on
 * the activity's monitor while the UI thread shows a conflict dialog, and each dialog button calls
 * notify to let it resume. Counts of added, updated and failed rows make up the final summary
 * dialog.
 */
package com.lorverex.billsapp.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.application.Lorverex;
import com.lorverex.billsapp.services.SyncDataService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;
import app.model.Customer;
import app.storage.CustomerStore;
import app.autosave.SubscriptionManager;
import app.util.AppUtils;
import app.util.NotificationHelper;
import app.util.PhoneUtils;
import app.util.ReportExporter;

public class ImportContactsActivity extends BaseActivity implements ReportExporter.ExportCallback {

    private static final String TAG = "ImportContactsActivity";

    /**
     * Posts a notification only when the created document's display name can be read. A null uri,
     * a failed export or an empty cursor ends quietly.
     */
    @Override
    public void onExportDone(boolean success, Uri uri) {
        if (uri != null && success) {
            // The query has a null projection, so it returns every column the provider offers, and
            // DISPLAY_NAME is found by getColumnIndex rather than by a fixed position.
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            String filename = null;
            try {
                if (cursor != null && cursor.moveToNext())
                    filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            } finally {
                if (cursor != null) cursor.close();
            }
            if (filename != null) {
                new NotificationHelper(ImportContactsActivity.this).setAction(getString(R.string.exported_csv_01))
                        .setCsvUri(uri).setTitle(getString(R.string.dlg_title_export_done))
                        .setMessage(getString(R.string.export_done_info, filename)).dispatchNotifications();
            }
        }
    }

    /**
     * Runs one import from fileUri. onPreExecute shows a non-cancellable horizontal progress
     * dialog, doInBackground parses and stores the rows, and onPostExecute or onCancelled shows
     * the counts.
     */
    private class ImportClientsTask extends AsyncTask<Void, Integer, String> {

        private Uri fileUri;
        /**
         * The background loop sets these for each row, and updateProgress reads them on the UI
         * thread when a conflict is published. The loop waits until a dialog button notifies, so
         * they stay fixed while the dialog shows them.
         */
        private Customer existingClient, importedClient;

        /**
         * The background loop and the conflict dialog's Update and Keep buttons on the UI thread
         * both increment these. Both importClients and onCancelled read them to build the summary
         * string.
         */
        private int addedCount = 0, updatedCount = 0, errorCount = 0;

        private CustomerStore database;
        private ProgressDialog progressDialog;

        ImportClientsTask(Uri fileUri) {
            this.fileUri = fileUri;
            database = CustomerStore.getInstance(ImportContactsActivity.this);
            // The progress dialog is built with the activity as its context when the task is
            // constructed, which happens in onActivityResult.
            progressDialog = new ProgressDialog(ImportContactsActivity.this);
            progressDialog.setMessage(getString(R.string.msg_import_in_progress));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        private boolean isValidHeader(String firstLine) {
            // The first line still ends with the "\n" added while reading. It matches only when
            // listToCsvLine of PARTY_COLUMNS has that same ending, and any other header rejects
            // the whole file.
            return firstLine.equals(AppUtils.listToCsvLine(ReportExporter.PARTY_COLUMNS));
        }

        /**
         * Runs on the UI thread when updateProgress receives type 2. Every button dismisses the
         * dialog and then calls notify on the activity, the same monitor the background thread
         * waits on, so whichever button is pressed releases the paused row. The dialog is
         * non-cancellable, so Back or a tap outside cannot close it without a choice.
         */
        private void showConflictDialog(final Customer existingClient, final Customer importedClient) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ImportContactsActivity.this);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_import_conflict, null);
            dialogBuilder.setView(dialogView);
            dialogBuilder.setCancelable(false);

            TextView existingClientDetails = dialogView.findViewById(R.id.existing_contact_details),
                    importedClientDetails = dialogView.findViewById(R.id.imported_contact_details),
                    existingClientTitle = dialogView.findViewById(R.id.existing_client),
                    importedClientTitle = dialogView.findViewById(R.id.imported_client);
            Button skip = dialogView.findViewById(R.id.skip),
                    update = dialogView.findViewById(R.id.update),
                    keep = dialogView.findViewById(R.id.keep),
                    cancel = dialogView.findViewById(R.id.cancel);

            existingClientDetails.setText(describeContact(existingClient));
            importedClientDetails.setText(describeContact(importedClient));
            existingClientTitle.setText(R.string.existing_customer);
            importedClientTitle.setText(R.string.imported_customer);
            AlertDialog dialog = dialogBuilder.show();

            // Skip leaves the database and all counters unchanged for this row.
            skip.setOnClickListener((view) -> {
                dialog.dismiss();
                synchronized (ImportContactsActivity.this) {
                    ImportContactsActivity.this.notify();
                }
            });

            update.setOnClickListener((view) -> {
                dialog.dismiss();
                // The imported record takes the stored customer's token, replacing the random one
                // set in importClients, so the save is counted as an update.
                importedClient.setToken(existingClient.getToken());
                database.saveCustomer(importedClient);
                updatedCount++;
                synchronized (ImportContactsActivity.this) {
                    ImportContactsActivity.this.notify();
                }
            });

            keep.setOnClickListener((view) -> {
                dialog.dismiss();
                // Keep saves the imported row as a separate customer with its own new token. The
                // suffix is added with no space, so "Shop" becomes "Shop(Copy)".
                importedClient.setName(importedClient.getName().concat("(Copy)"));
                database.saveCustomer(importedClient);
                addedCount++;
                synchronized (ImportContactsActivity.this) {
                    ImportContactsActivity.this.notify();
                }
            });

            cancel.setOnClickListener((view) -> {
                dialog.dismiss();
                // cancel(false) only sets the cancelled flag. The loop checks isCancelled before
                // the next row, and AsyncTask then calls onCancelled instead of onPostExecute. The
                // notify is still needed to wake the waiting thread.
                ImportClientsTask.this.cancel(false);
                synchronized (ImportContactsActivity.this) {
                    ImportContactsActivity.this.notify();
                }
            });
        }

        /**
         * Shows the final text in a non-cancellable dialog that closes only through its OK button.
         * It is used for both normal completion and cancellation.
         */
        private void showMessage(String msg) {
            AlertDialog.Builder msgBuilder = new AlertDialog.Builder(ImportContactsActivity.this);
            msgBuilder.setTitle(getString(R.string.dlg_title_import));
            msgBuilder.setMessage(msg);
            msgBuilder.setCancelable(false);
            msgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            msgBuilder.create().show();
        }

        /**
         * Called from doInBackground and returns the text for the result dialog. On success that
         * is the summary of counts. If no lines were read or the header does not match, it is
         * invalid_file_type.
         */
        protected String importClients() {

            final List<String> clients = new ArrayList<>();

            // Every line is loaded into memory before parsing, with "\n" added back to each.
            // Because the last field then ends in "\n", split keeps an empty last column instead
            // of dropping it, and trim later makes it empty.
            try {
                InputStream inputStream = getContentResolver().openInputStream(fileUri);
                BufferedReader fileInputReader = new BufferedReader(new InputStreamReader(inputStream));
                String currentLine;
                while ((currentLine = fileInputReader.readLine()) != null)
                    clients.add(currentLine + "\n");
                fileInputReader.close();
            } catch (IOException ex) {
                if (AppUtils.debugMode) ex.printStackTrace();

            }

            if (!clients.isEmpty()) {
                String header = clients.get(0);
                if (isValidHeader(header)) {
                    // The header is not counted, so a file of 4 lines gives totalClients 3, and
                    // the rows are indices 1 to 3.
                    int totalClients = clients.size() - 1;
                    if (AppUtils.debugMode) Log.d(TAG, "Total Clients: " + totalClients);
                    for (int counter = 1; counter < clients.size() && !isCancelled(); counter++) {
                        // Type 1 updates the progress bar with counter divided by totalClients as
                        // a percentage, so row 1 of 3 gives 33 and the last row gives 100.
                        publishProgress((int) ((float) counter / totalClients * 100f), 1);

                        String clientString = clients.get(counter);
                        // A line without any comma, such as a blank line, counts as an error.
                        if (clientString.contains(",")) {
                            // Plain split ignores quotes, so a value that contains a comma changes
                            // the column count from 11, and the row counts as an error.
                            String[] fields = clientString.split(",");
                            if (fields.length != 11) {
                                errorCount++;
                                Log.e(TAG, "Invalid data");
                            } else {
                                // Each column is trimmed and blank values become null, so missing
                                // fields are stored as null rather than as empty strings.
                                String name = fields[0].trim().isEmpty() ? null : fields[0].trim(),
                                        phone = fields[1].trim().isEmpty() ? null : fields[1].trim(),
                                        address1 = fields[2].trim().isEmpty() ? null : fields[2].trim(),
                                        address2 = fields[3].trim().isEmpty() ? null : fields[3].trim(),
                                        city = fields[4].trim().isEmpty() ? null : fields[4].trim(),
                                        state = fields[5].trim().isEmpty() ? null : fields[5].trim(),
                                        pincode = fields[6].trim().isEmpty() ? null : fields[6].trim(),
                                        stateCode = fields[7].trim().isEmpty() ? null : fields[7].trim(),
                                        email = fields[8].trim().isEmpty() ? null : fields[8].trim(),
                                        tags = fields[9].trim().isEmpty() ? null : fields[9].trim(),
                                        gstin = fields[10].trim().isEmpty() ? null : fields[10].trim();
                                // A) Reject completely if no name is provided
                                // B) If phone is valid:
                                // > We prefer phone number match if already present in DB.
                                // > Otherwise use name search to find a client match.
                                // C) If phone is invalid:
                                // > Check if already exists based on name match method.
                                // > Treat as new client even if the number could not be normalized.
                                if (name == null) {
                                    errorCount++;
                                } else {
                                    // A phone written as ="9876543210" is unwrapped by removing
                                    // the leading =" and every remaining quote, which leaves
                                    // 9876543210 before normalisation.
                                    if (phone != null && phone.startsWith("=\"")) {
                                        phone = phone.replace("=\"", "").replace("\"", "");
                                    }
                                    phone = PhoneUtils.toE164(phone, ImportContactsActivity.this);
                                    // Reset for each row so that a match from an earlier row is
                                    // never carried over.
                                    existingClient = null;
                                    if (phone != null)
                                        existingClient = database.findByTelephone(phone);
                                    if (existingClient == null)
                                        existingClient = database.findByName(name);
                                    // A phone equal to the device's own number gets the fixed
                                    // my_client_token. Every other row gets a fresh random token.
                                    String token = (phone != null && phone.equals(AppUtils.getPhoneNumber(ImportContactsActivity.this)) ?
                                            getString(R.string.my_client_token) : AppUtils.generateRandomBase32());
                                    // The constructor takes its arguments in a different order
                                    // from the file's columns: stateCode, read from column 7, is
                                    // passed after gstin.
                                    importedClient = new Customer(token, phone, name, address1, address2, city,
                                            state, pincode, email, tags, gstin, stateCode, 0);

                                    if (existingClient != null) {
                                        if (AppUtils.debugMode) Log.d(TAG, "Conflict");
                                        // Type 2 makes onProgressUpdate open the conflict dialog
                                        // on the UI thread. The progress value is not used for
                                        // this type.
                                        publishProgress(0, 2);
                                        // Wait for user to see the conflicting clients and take action
                                        synchronized (ImportContactsActivity.this) {
                                            try {
                                                // wait releases the monitor and blocks this thread
                                                // until a dialog button calls notify on the same
                                                // activity object. An interrupt only prints its
                                                // stack trace, and the loop moves on to the next
                                                // row.
                                                ImportContactsActivity.this.wait();
                                            } catch (InterruptedException ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    } else {
                                        if (AppUtils.debugMode) Log.d(TAG, "Adding new client");
                                        // The 1024-character limit on the JSON form applies only
                                        // to new customers. Rows settled through the conflict
                                        // dialog are saved without this check.
                                        if (importedClient.toJson().length() <= 1024) {
                                            addedCount++;
                                            database.saveCustomer(importedClient);
                                            if (AppUtils.debugMode) Log.d(TAG, "New Entry:" + importedClient.toString());
                                        } else {
                                            Log.e(TAG, "Contact details is too large");
                                            errorCount++;
                                        }
                                    }
                                }
                            }
                        } else {
                            errorCount++;
                            Log.e(TAG, "Invalid data (no comma)");
                        }
                    }
                    if (AppUtils.debugMode) Log.d(TAG, "Added: " + addedCount);
                    if (AppUtils.debugMode) Log.d(TAG, "Updated: " + updatedCount);
                    if (AppUtils.debugMode) Log.d(TAG, "Error: " + errorCount);
                    // The counts fill customer_imported in the order added, updated, errors.
                    String summary = getString(R.string.customer_imported, addedCount, updatedCount, errorCount);

                    // The customer sync is queued only when a connected network is present,
                    // otherwise no sync is queued.
                    if (isNetworkAvailable()) {
                        Intent serviceIntent = new Intent(ImportContactsActivity.this, SyncDataService.class);
                        serviceIntent.setAction("com.lorverex.billsapp.services.action.SYNC_CUSTOMERS");
                        SyncDataService.enqueue(ImportContactsActivity.this, serviceIntent);
                    }
                    // Asks the application object to reload its contacts asynchronously, after all
                    // rows have been written.
                    Lorverex application = (Lorverex) getApplication();
                    application.loadContactsAsync();
                    return summary;
                } else {
                    Log.e(TAG, "Header of the file is not matching");
                    return getString(R.string.invalid_file_type);
                }
            } else {
                Log.e(TAG, "Empty file");
                return getString(R.string.invalid_file_type);
            }
        }

        /**
         * Runs on the UI thread after a normal finish. It closes the progress dialog before
         * showing the message, so the two never overlap.
         */
        protected void showResult(String result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            showMessage(result);
        }

        protected void updateProgress(Integer... data) {
            super.onProgressUpdate(data);
            // data[1] picks the action: 1 sets the progress bar to data[0], and 2 opens the
            // conflict dialog for the current existingClient and importedClient. Any other value
            // does nothing.
            int progress = data[0], type = data[1];

            switch (type) {
                case 1:
                    progressDialog.setProgress(progress);
                    break;
                case 2:
                    showConflictDialog(existingClient, importedClient);
                    break;
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            return importClients();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // After a cancel, the message shows the counts reached so far, using the same string
            // as the normal summary.
            showMessage(getString(R.string.customer_imported, addedCount, updatedCount, errorCount));
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Progress is reset to 0 and the dialog is shown before doInBackground starts.
            progressDialog.setProgress(0);
            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... args) {
            updateProgress(args);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode, resultCode, intentData);
        // 1001 is the request code sent by launchCreateDocument and 1002 the one sent by
        // launchFilePicker. Any other code, or any result other than RESULT_OK, is ignored.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            // The document selected by the user won't be returned in the intent.
            // Instead, a URI to that document will be contained in the return intent
            // provided to this method as a parameter.
            if (intentData != null) {
                Uri uri = intentData.getData();
                if (uri != null) {
                    if (AppUtils.debugMode) Log.i(TAG, "file uri: " + uri.toString());
                    // The exporter gets this activity both as its context and as its
                    // ExportCallback, so its completion reaches onExportDone.
                    ReportExporter task = new ReportExporter(ImportContactsActivity.this, this,
                            10, uri, null);
                    task.execute(new String[]{null, null, null});
                }
            }
        } else if (requestCode == 1002 && resultCode == RESULT_OK) {
            if (intentData != null) {
                Uri uri = intentData.getData();
                if (uri != null) {
                    if (AppUtils.debugMode) Log.i(TAG, "file uri: " + uri.toString());
                    // A new task is created for each selection, since an AsyncTask instance can
                    // run only once.
                    ImportClientsTask importClientsTask = new ImportClientsTask(uri);
                    importClientsTask.execute();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_export_contacts);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null)
            actionbar.setDisplayHomeAsUpEnabled(true);
        Button exportButton = findViewById(R.id.btn_export),
                importButton = findViewById(R.id.btn_import);

        exportButton.setOnClickListener(view -> launchCreateDocument());
        importButton.setOnClickListener((view) -> launchFilePicker());
        // The subscription check runs after the buttons are set up, so a locked user sees the
        // offer dialog on top of the screen.
        checkSubscription();
    }

    /**
     * When the stored status locks the feature, shows a non-cancellable offer dialog. Subscribe
     * opens the subscription flow and keeps this screen open, while Cancel finishes the activity.
     */
    private void checkSubscription() {
        if (!isSubscribed()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            String msg = getString(R.string.subscription_offer_message),
                    title = getString(R.string.premium_features);
            dialogBuilder.setMessage(msg);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle(title);
            dialogBuilder.setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    new SubscriptionManager(ImportContactsActivity.this).openCurrentSubscription();
                    dialogInterface.dismiss();

                }
            });
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ImportContactsActivity.this.finish();
                }
            });
            dialogBuilder.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen, and the call still passes to super, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void launchFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/*"});
        startActivityForResult(intent, 1002);
    }

    /**
     * Checks only the active network. A null result or a network that is not connected means no
     * sync is queued after an import.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private void launchCreateDocument() {
        // Opens the system create-document screen for a new CSV file with a suggested name. The
        // chosen location comes back to onActivityResult with code 1001.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.csv_export_file_name));
        startActivityForResult(intent, 1001);
    }

    private boolean isSubscribed() {
        // These stored status codes lock the import/export feature
        switch (AppUtils.getStoredIntValue(this)) {
            case 2003:
            case 2005:
            case 2007:
            case 2008:
            case 2009:
            case 2010:
                return false;
            // Any value not listed above, including unknown ones, counts as subscribed.
            default:
                return true;
        }
    }

    /**
     * Builds the multi-line text for the conflict dialog from name, phone, both address lines,
     * city and email, skipping null or empty values. If the name is missing, the text starts with
     * a newline.
     */
    private String describeContact(Customer customer) {
        StringBuilder contactDetail = new StringBuilder();
        String name = customer.getName(), phone = customer.getTelephone(), address = customer.getAddress1(),
                address2 = customer.getAddress2(), city = customer.getCity(), email = customer.getEmail();
        if (name != null && !name.isEmpty())
            contactDetail.append(name);
        if (phone != null && !phone.isEmpty())
            contactDetail.append("\n").append(phone);
        if (address != null && !address.isEmpty())
            contactDetail.append("\n").append(address);
        if (address2 != null && !address2.isEmpty())
            contactDetail.append("\n").append(address2);
        if (city != null && !city.isEmpty())
            contactDetail.append("\n").append(city);
        if (email != null && !email.isEmpty())
            contactDetail.append("\n").append(email);
        return contactDetail.toString();
    }
}
