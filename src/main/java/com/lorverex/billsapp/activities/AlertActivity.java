/*
 * Lists stored messages in a RecyclerView, swaps in an empty view when there are none, and marks
 * unread messages as read on a background thread at start. MessageStore events keep the list
 * current: new messages are appended, deleted ones are removed by token, and any other event
 * reloads everything. The listener is registered in onCreate with a Handler and removed in
 * onDestroy.
 */
package com.lorverex.billsapp.activities;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;

import base.BaseActivity;

import app.adapters.ActionListAdapter;

import app.model.Message2;

import app.storage.MessageStore;

public class AlertActivity extends BaseActivity implements MessageStore.MessageListener {
    private RecyclerView recyclerView;
    private MessageStore messageStore;
    private ActionListAdapter adapter;
    /**
     * Handed to the adapter in onCreate and then changed in place, with each change followed by
     * notifyDataSetChanged.
     */
    private ArrayList alerts = new ArrayList();
    private LinearLayout emptyView;
    private Handler handler = new Handler();
    private Paint paint = new Paint();

    private void syncInBackground() {
        // The read-marking runs on a new thread, and markAllAsRead is called only when the unread
        // count is above zero.
        Thread thr = new Thread() {
            @Override
            public void run() {
                super.run();
                if (messageStore.getUnreadCount() > 0) {
                    messageStore.markAllAsRead();
                }
            }
        };
        thr.start();
    }

    /**
     * Replaces the whole list with the store's messages, then refreshes the adapter and the empty
     * view.
     */
    private void reloadMessages() {
        alerts.clear();
        MessageStore dataStore = MessageStore.getInstance(AlertActivity.this);
        alerts.addAll(dataStore.getAllMessages());
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    private void updateEmptyState() {
        if (!alerts.isEmpty()) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void setupActionBar() {
        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onEvent(String event, HashMap message) {
        String token = (String) message.get("token");
        // Events without a token are ignored entirely, including events that would otherwise
        // reload the list.
        if (token != null) {
            switch (event) {
                case "new_message": {
                    Message2 msg = messageStore.getMessageByToken(token);
                    if (recyclerView != null) {
                        alerts.add(msg);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                // Java matches case labels regardless of their order, so this default handles
                // every event other than new_message and delete_message. It returns early because
                // reloadMessages has already updated the empty state.
                default: {
                    reloadMessages();
                    return;
                }
                case "delete_message": {
                    // Only the first message with a matching token is removed. The loop breaks
                    // right after, since continuing a for-each over a list it just changed would
                    // throw ConcurrentModificationException.
                    for (Object i : alerts) {
                        Message2 k = (Message2) i;
                        if (token.equals(k.getToken())) {
                            alerts.remove(k);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    break;
                }
            }
            updateEmptyState();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts);
        setupActionBar();
        messageStore = MessageStore.getInstance(this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        adapter = new ActionListAdapter(alerts);
        recyclerView.setAdapter(adapter);
        emptyView = findViewById(R.id.empty_view);
        messageStore.addListener(this, handler);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new NPALinearLayoutManager(this));
        }
        // The list is filled on this thread before the background thread starts marking messages
        // as read.
        reloadMessages();
        syncInBackground();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onCreate so the store stops calling onEvent on this
        // activity.
        messageStore.removeListener(this);
    }
}
