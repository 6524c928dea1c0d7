/*
 * Lists the user's active formats from FormatInfo and lets them add a new one in
 * CreateFormatActivity. onCreate finishes when there are no active formats and opens the editor
 * directly when there is exactly one. loadFormats fills the shared formats list on a background
 * thread and posts result 1 to FormatHandler, which sets a new FormatListAdapter on the main
 * thread; both sides lock formats. Store callbacks for token updates and syncs reload the list,
 * and onDestroy removes the store listener.
 */
package com.lorverex.billsapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import base.BaseActivity;

import app.adapters.FormatListAdapter;

import app.model.InvoiceTemplate2;

import app.storage.FormatInfo;

import analytics.Analytics;

public class ViewFormatActivity extends BaseActivity implements FormatListAdapter.FormatListener,
        FormatInfo.FormatListener {

    public static class FormatHandler extends Handler {
        /**
         * The activity is held weakly so a queued message does not keep a destroyed activity in
         * memory; once it has been collected, the message is dropped.
         */
        private final WeakReference<ViewFormatActivity> activityRef;

        FormatHandler(ViewFormatActivity activity) {
            activityRef = new WeakReference<ViewFormatActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle resultBundle = msg.getData();
            ViewFormatActivity activity = activityRef.get();
            if (activity == null) return;
            // A missing "result" reads as -1, and only 1 leads to any action.
            int result = resultBundle.getInt("result", -1);

            switch (result) {
                case 1:
                    // Locking formats keeps the adapter from being built while a loader thread is
                    // clearing or refilling the list.
                    synchronized (activity.formats) {
                        activity.recyclerView.setAdapter(new FormatListAdapter(activity.formats, activity));
                    }
                    break;
            }
        }
    }

    private final ArrayList<InvoiceTemplate2> formats = new ArrayList<>();
    private RecyclerView recyclerView;
    private FormatHandler handler;
    private FormatInfo formatStore;

    @Override
    public void onNewFormat(InvoiceTemplate2 format) {}

    @Override
    public void onTokenUpdate(){
        loadFormats();
    }

    @Override
    public void onFormatSynced(){
        loadFormats();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_format);
        formatStore = FormatInfo.getInstance(this);
        // The count decides where this screen goes: 0 closes it, 1 opens that format's editor, and
        // 2 or more show the list.
        int selfFormats = formatStore.getActiveSelfFormats().size();
        if(selfFormats == 0) finish();
        else if(selfFormats ==  1) {
            // Directly navigate to the format edit activity
            finish();
            // The format's token is what is sent as format_token.
            String token = formatStore.getActiveSelfFormats().get(0).getFormatToken();
            Intent buildIntent = new Intent(this, CreateFormatActivity.class);
            buildIntent.putExtra("format_token", token);
            startActivity(buildIntent);
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("activity_name", this.getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("create_activity", params);
        recyclerView = findViewById(R.id.recyclerView);
        handler = new FormatHandler(this);
        // Registers this activity along with its handler with the store; onDestroy removes it.
        formatStore.addListener(this, handler);
        FloatingActionButton fab = findViewById(R.id.newFormatButton);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent buildIntent = new Intent(ViewFormatActivity.this, CreateFormatActivity.class);
                buildIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(buildIntent);
            }
        });
        // The layout manager is set only when the layout provides the list view.
        if(recyclerView != null) recyclerView.setLayoutManager(new NPALinearLayoutManager(this));
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        recyclerView.removeAllViews();
        formatStore.removeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        HashMap<String, String> params = new HashMap<>();
        params.put("activity_name", this.getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("resume_activity", params);
        loadFormats();
    }

    /**
     * Each call starts a new thread; the lock on formats makes overlapping loads run one after
     * another. When the store has no active formats, no message is sent and the adapter already
     * shown is kept.
     */
    private void loadFormats(){
        Thread thread = new Thread(){
            @Override
            public void run(){
                super.run();
                synchronized (formats){
                    formats.clear();
                    formats.addAll(formatStore.getActiveSelfFormats());
                    if(formats.size() > 0) {
                        Message msg = new Message();
                        Bundle resultBundle = new Bundle();
                        resultBundle.putInt("result",1);
                        msg.setData(resultBundle);
                        // Sends the message to FormatHandler, which was created in onCreate and
                        // sets the adapter in handleMessage.
                        handler.sendMessage(msg);
                    }
                }
            }
        };

        thread.start();
    }
}
