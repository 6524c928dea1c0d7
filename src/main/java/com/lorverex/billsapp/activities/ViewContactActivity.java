/*
 * Shows the customers returned by CustomerStore's pending list, filtered live by the search box on
 * name or phone, with a button to create a contact and menu entries to import or export contacts.
 * Export takes two steps: the menu opens the system save dialog, onActivityResult passes the
 * chosen Uri to a ReportExporter, and onExportDone posts a notification naming the saved file.
 * contacts holds the rows the RecyclerView shows and allContacts the full loaded set. loadContacts
 * refills both on every resume, and the adapter's filter rebuilds contacts from allContacts.
 * Tapping a row opens the contact editor, and the row's menu button offers three bill kinds.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;
import app.util.NotificationHelper;
import app.util.ReportExporter;
import app.storage.CustomerStore;
import app.model.Customer;
import base.BaseActivity;
import ui.ActionBarHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;

import java.util.ArrayList;

public class ViewContactActivity extends BaseActivity implements ReportExporter.ExportCallback {
    /**
     * Matched in onActivityResult to recognise the CSV destination result; that method's parameter
     * has the same name and shadows this field, so the field is read there as
     * ViewContactActivity.requestCode.
     */
    private final static int requestCode = 1001;
    private RecyclerView contactList;
    private TextView emptyView;
    /**
     * contacts may be a filtered subset, while allContacts keeps the last full load and is where
     * every filter starts, so narrowing a search and then widening it brings entries back.
     */
    private ArrayList<Customer> contacts = new ArrayList<>(), allContacts = new ArrayList<>();
    private static String TAG = "ViewContactActivity";
    /**
     * The adapter is an inner class that reads the outer lists directly, so it sees changes to
     * contacts once it is notified or reattached.
     */
    private ContactAdapter adapter  = new ContactAdapter();

    /**
     * Opens the system save dialog, suggesting fileName for a CSV document; the Uri the user picks
     * arrives later in onActivityResult under requestCode.
     */
    private void createDocument(String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        startActivityForResult(intent, requestCode);
    }

    private void exportContacts(){
        createDocument(buildExportFileName());
    }

    /**
     * Seconds, not milliseconds: a time of 1700000000123 ms gives
     * "lorverex_contacts_1700000000.csv".
     */
    private String buildExportFileName() {
        String exportFileName = "lorverex_contacts";
        exportFileName += "_" + System.currentTimeMillis() / 1000 + ".csv";
        return exportFileName;
    }

    private void openImportContacts(){
        Intent buildIntent = new Intent(this, ImportContactsActivity.class);
        // If an import screen is already in this task it is brought forward instead of a second
        // one being stacked.
        buildIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(buildIntent);
    }



    /**
     * Both lists are rebuilt from the store, so any search text in effect is dropped and the full
     * list shows again. The adapter is attached only when there is at least one customer; with
     * none, the list is hidden and the empty view shown.
     */
    private synchronized void loadContacts(){
        CustomerStore cs = CustomerStore.getInstance(this);
        contacts.clear();
        allContacts.clear();
        ArrayList<Customer> pendingCustomers = cs.getPendingCustomers();
        contacts.addAll(pendingCustomers);
        allContacts.addAll(contacts);
        if(contacts.size() > 0){
            // Setting the adapter again makes the RecyclerView rebind every row from the refreshed
            // lists.
            contactList.setAdapter(adapter);
            emptyView.setVisibility(View.GONE);
            contactList.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            contactList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onExportDone(boolean finalResult, Uri exportPath) {
        // No notification is sent when the export gives no destination or fails.
        if(exportPath != null && finalResult) {
            // Reads the display name the provider gave the new document, since the user may rename
            // it in the save dialog; with no row returned, a freshly generated name is used, whose
            // seconds can differ from the name first suggested.
            Cursor cursor = getContentResolver().query(exportPath, null,
                    null, null, null);
            String fileName = buildExportFileName();
            if(cursor != null && cursor.moveToNext()){
                fileName = cursor.getString(
                        cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
            // Closed whether or not a row was read; a null cursor is skipped.
            if(cursor != null) cursor.close();
            // The notification carries the CSV Uri along with a share action, so the exported file
            // can be shared from it.
            NotificationHelper nh = new NotificationHelper(this)
                    .setAction(getString(R.string.share))
                    .setCsvUri(exportPath).setTitle(getString(R.string.export_success))
                    .setMessage(getString(R.string.contacts_exported, fileName));

            nh.dispatchNotifications();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Acts only on a confirmed result for this screen's request; a cancelled save dialog
        // returns RESULT_CANCELED and nothing is exported.
        if (requestCode == ViewContactActivity.requestCode &&
                resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                if (uri != null) {
                    // User selected the CSV destination file.
                    if (AppUtils.debugMode) Log.i(TAG, "Report file uri: " + uri.toString());
                    // This activity is passed as both the context and the ExportCallback, so the
                    // outcome comes back through onExportDone.
                    ReportExporter de = new ReportExporter( this, this,
                            9, uri, null);
                    de.execute(new String[]{null, null, null});
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_contacts);
        ActionBarHelper ab = getActionBarHelper();
        if(ab != null){
            ab.setDisplayHomeAsUpEnabled(true);
        }
        FloatingActionButton fab = findViewById(R.id.fab);
        contactList = findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.emptyView);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent buildIntent = new Intent(ViewContactActivity.this, CreateContactActivity.class);
                buildIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(buildIntent);
            }
        });
        // Only the layout manager is set here; the adapter is attached in loadContacts, which
        // onResume calls after this method.
        contactList.setLayoutManager(new NPALinearLayoutManager(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        getMenuInflater().inflate(R.menu.view_all_customer_options, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Assumes current activity is the searchable activity
        SearchView searchView
                = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));

        // getActionView returns null when the item has no action view, and in that case no search
        // handling is set up.
        if(searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves the submit to SearchView's default handling; the list
                    // is already filtered on each keystroke.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Runs on every change, including clearing the box, which restores the full
                    // list.
                    adapter.filter(newText);
                    return true;
                }
            });
        }

        // Return true to display the menu
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // finish() closes this screen without starting anything in its place.
            finish(); // Handle the back button press
        } else if (id == R.id.export_contacts_option) {
            exportContacts();
        } else if (id == R.id.import_contacts_option) {
            openImportContacts();
        }

        // Every item, whether handled above or not, is also passed to the base class, and its
        // result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume picks up contacts created or imported in the screens this
        // activity opens.
        loadContacts();
    }

    class ContactAdapter extends RecyclerView.Adapter {

        /**
         * Matching is case-insensitive and substring-based, on name first and phone second; the
         * else-if adds a contact that matches both only once. For the query "Ra", lowercased to
         * "ra", both "Ravi" and "Sara" match. Null or empty text restores every loaded contact.
         */
        private void filter(String text){
            ArrayList<Customer> filterList = new ArrayList<>();
            if(text != null && !text.isEmpty()){
                String query = text.toLowerCase();
                for(Customer c: allContacts){
                    String name = c.getName(), phone = c.getTelephone();
                    if(name != null && name.toLowerCase().contains(query))
                        filterList.add(c);
                    else if(phone != null && phone.toLowerCase().contains(query))
                        filterList.add(c);
                }
                contacts.clear();
                contacts.addAll(filterList);
            } else {
                contacts.clear();
                contacts.addAll(allContacts);
            }
            // A full refresh, because the filtered list can differ from the previous one in any
            // position.
            notifyDataSetChanged();
        }

        /**
         * The type extra picks the bill kind for GenerateBillActivity: 1 from sales, 2 from
         * estimate, 3 from purchase. Each choice closes the dialog after starting the activity.
         */
        private void showBillOptions(String customerToken){
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ViewContactActivity.this);
            View view = getLayoutInflater().inflate(R.layout.bill_options_layout, null);
            dialogBuilder.setView(view);

            TextView sales = view.findViewById(R.id.sales);
            TextView estimate = view.findViewById(R.id.estimate);
            TextView purchase = view.findViewById(R.id.purchase);
            AlertDialog billOptionsDialog = dialogBuilder.show();
            sales.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent buildIntent = new Intent(ViewContactActivity.this, GenerateBillActivity.class);
                    buildIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    buildIntent.putExtra("type", 1);
                    buildIntent.putExtra("customertoken", customerToken);
                    startActivity(buildIntent);
                    billOptionsDialog.dismiss();
                }
            });
            estimate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent buildIntent = new Intent(ViewContactActivity.this, GenerateBillActivity.class);
                    buildIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    buildIntent.putExtra("type", 2);
                    buildIntent.putExtra("customertoken", customerToken);
                    startActivity(buildIntent);
                    billOptionsDialog.dismiss();
                }
            });
            purchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent buildIntent = new Intent(ViewContactActivity.this, GenerateBillActivity.class);
                    buildIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    buildIntent.putExtra("type", 3);
                    buildIntent.putExtra("customertoken", customerToken);
                    startActivity(buildIntent);
                    billOptionsDialog.dismiss();
                }
            });
        }

        /**
         * Looks up the row's three views once, so binding does not search the layout again.
         */
        class ContactViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameText;
            private final TextView phoneText;
            private final ImageButton menuButton;
            public ContactViewHolder(View view){
                super(view);
                nameText = view.findViewById(R.id.customerName);
                phoneText = view.findViewById(R.id.customerPhone);
                menuButton = view.findViewById(R.id.customerOptions);
            }
        }

        /**
         * A customer with neither name nor phone gets a name from AppUtils.getPartyName using its
         * token. Listeners are set again on each bind so that a recycled row acts on the customer
         * it now shows.
         */
        public void bindItem(ContactViewHolder holder, int position){
            // A position past the end of contacts leaves the holder as it was.
            if(position < contacts.size()) {
                String name = contacts.get(position).getName(),
                        phone = contacts.get(position).getTelephone(), token = contacts.get(position).getToken();
                if(name == null && phone == null) name = AppUtils.getPartyName(holder.itemView.getContext(), token);
                if(name != null) {
                    // Newlines are removed without adding a space, so "Acme\nLtd " is shown as
                    // "AcmeLtd".
                    holder.nameText.setText(name.replaceAll("\n", "").trim());
                    // Visibility is set on both branches because a recycled row may have hidden
                    // this view for an earlier customer.
                    holder.nameText.setVisibility(View.VISIBLE);
                } else holder.nameText.setVisibility(View.GONE);
                if(phone != null){
                    holder.phoneText.setText(phone);
                    holder.phoneText.setVisibility(View.VISIBLE);
                } else holder.phoneText.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent buildIntent = new Intent(ViewContactActivity.this, CreateContactActivity.class);
                        buildIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // The editor receives this row's token under "customertoken".
                        buildIntent.putExtra("customertoken", token);
                        startActivity(buildIntent);
                    }
                });
                holder.menuButton.setOnClickListener(view -> showBillOptions(token));
            }
        }

        @NonNull
        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            // attachToRoot is false because the RecyclerView adds the row to the parent itself.
            View view = LayoutInflater.from(ViewContactActivity.this).inflate(R.layout.contact_list_item_layout, parent, false);
            return new ContactViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position){
            // The cast holds because onCreateViewHolder only ever creates ContactViewHolder.
            bindItem((ContactViewHolder) holder, position);
        }
    }
}
