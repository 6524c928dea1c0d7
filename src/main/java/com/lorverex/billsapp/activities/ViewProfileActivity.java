/*
 * Lists the active profiles held in ProfileStore and lets the user open the creation screen from a
 * floating button. On create, the profile count decides the path: none closes the screen, and
 * exactly one closes it and opens CreateProfileActivity with that profile's token. On resume and
 * whenever the adapter reports a change, loadProfiles refills the shared profiles list on a new
 * thread, then posts a message. ProfileHandler, which was created on the main thread, receives
 * that message there and installs a fresh adapter over the same list. Both sides lock the list
 * itself, so the view never reads it mid-refill.
 */
package com.lorverex.billsapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import app.adapters.ProfileListAdapter;
import analytics.Analytics;
import base.BaseActivity;
import app.model.ProfileDetails;
import app.storage.ProfileStore;

public class ViewProfileActivity extends BaseActivity implements ProfileListAdapter.ProfileChangeListener {

    private ProfileStore profileRepository;
    private ProfileHandler resultHandler;
    private RecyclerView recyclerView;

    private void loadProfiles() {
        /* load the profiles on a background thread and notify the handler */
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Holding the list's lock across clear, refill and send keeps handleMessage, which
                // takes the same lock, from building an adapter over a partly filled list.
                synchronized (profiles) {
                    profiles.clear();
                    profiles.addAll(profileRepository.getActiveProfiles());
                    // An empty result is sent too, so the list drops rows that are gone.
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    // A value of 1 under this key is the only case handleMessage acts on; a
                    // message without it reads back as -1 and is ignored.
                    bundle.putInt("result", 1);
                    msg.setData(bundle);
                    resultHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Shared by the loader thread and the main-thread handler; every access in this class is
     * guarded by locking on this list.
     */
    private final ArrayList profiles = new ArrayList<ProfileDetails>();

    @Override
    public void onProfileChanged() {
        loadProfiles();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        profileRepository = ProfileStore.getInstance(this);

        final int len = profileRepository.getActiveProfiles().size();
        if (len == 0) {
            // Calling finish only marks the activity to close; the rest of onCreate still runs and
            // builds the layout.
            finish();
        } else if (len == 1) {
            finish();
            // With exactly one profile, its token goes to the creation screen under the key
            // profile_token, so that screen opens for that profile.
            final String tokenID = profileRepository.getActiveProfiles().get(0).getToken();
            final Intent intent = new Intent(this, CreateProfileActivity.class);
            intent.putExtra("profile_token", tokenID);
            startActivity(intent);
        }

        setContentView(R.layout.activity_view_profile);

        /* make a map of string pairs and log an event */
        final HashMap<String, String> pairs = new HashMap<>();
        pairs.put("activity_name", getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("create_activity", pairs);

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        resultHandler = new ProfileHandler(this);
        recyclerView = findViewById(R.id.profiles_list_view);
        FloatingActionButton fabRedirect = findViewById(R.id.create_profile_fab);
        if (recyclerView != null)
            recyclerView.setLayoutManager(new NPALinearLayoutManager(this));

        /* on click, invoke the profile creation activity */
        fabRedirect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(ViewProfileActivity.this, CreateProfileActivity.class);
                // If a CreateProfileActivity instance is already in the task, it is brought to the
                // front instead of a second one being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        recyclerView.removeAllViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow is handled as a back press rather than navigating to a parent
            // screen.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * fetch the list of profiles available in local storage area.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final HashMap<String, String> pairs = new HashMap<>();
        pairs.put("activity_name", getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("resume_activity", pairs);

        loadProfiles();
    }

    public static class ProfileHandler extends Handler {
        private final WeakReference activityRef;

        ProfileHandler(ViewProfileActivity activity) {
            // A weak reference keeps a queued message from holding a destroyed activity in memory;
            // get then returns null, which handleMessage checks.
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final Bundle bundle = msg.getData();

            final ViewProfileActivity activity = (ViewProfileActivity) activityRef.get();
            if (activity == null) {
                return;
            }
            if (bundle.getInt("result", -1) == 1) {
                synchronized (activity.profiles) {
                    // A new adapter is set on every load, over the same list object the loader
                    // thread refills.
                    activity.recyclerView.setAdapter(new ProfileListAdapter(activity.profiles, activity));
                }
            }
        }
    }
}
