package com.lorverex.billsapp.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.preference.PreferenceFragmentCompat;

import com.lorverex.billsapp.activities.SettingsActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.db.MasterInfoManager;
import app.model.Company;
import app.model.LineItem;
import app.model.ShoppingCart;
import app.util.BillGenerator;
import testing.AppTestBase;

/** Jobs run as the system runs them: queued work, broadcasts, alarms, on a signed-in company. */
@Config(shadows = JobsTestBase.WorkQueue.class)
public abstract class JobsTestBase extends AppTestBase {

    /** The job scheduler, keeping the work each enqueue hands it (Robolectric's drops it). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(new Intent(item.getIntent()).setComponent(job.getService()));
            return super.enqueue(job, item);
        }
    }

    protected Company company;

    @Before
    public void signedInCompany() {
        WorkQueue.work.clear();
        company = signIn();
    }

    /** Runs the queued work as the system would: on a worker thread, the main looper running. */
    protected List<String> runQueuedWork() throws Exception {
        List<String> actions = new ArrayList<>();
        while (!WorkQueue.work.isEmpty()) {
            Intent intent = WorkQueue.work.remove(0);
            actions.add(intent.getAction());
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Object service = Robolectric.buildService(type.asSubclass(android.app.Service.class)).create().get();
            Method work = type.getDeclaredMethod("onHandleWork", Intent.class);
            work.setAccessible(true);
            Thread worker = new Thread(() -> {
                try {
                    work.invoke(service, intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            worker.start();
            idleUntil(() -> !worker.isAlive());
        }
        return actions;
    }

    /** The connectivity broadcast the system sends when the network comes back. */
    protected void networkBack() {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** The app's data gone, as on a new install, and the same company signed in again. */
    protected void freshInstall() throws Exception {
        for (String db : app.databaseList()) app.deleteDatabase(db);
        freshApp();
        WorkQueue.work.clear();
        MasterInfoManager.getInstance(app).saveCompany(company);
        MasterInfoManager.getInstance(app).selectCompany(company.getPubtoken());
    }

    /** A quick bill for one line, as the quick-bill box saves it (from the screen {@code on}). */
    protected void quickBill(Activity on, String customer, String item, double qty, double rate) {
        ShoppingCart cart = new ShoppingCart();
        cart.setSessionId(customer);
        cart.addItem(new LineItem(null, item, qty, rate, null, null, null, item, null, null, false, false, null, 0,
                null, null));
        assertTrue(new BillGenerator(on, cart).generate());
        ShadowLooper.idleMainLooper();
    }

    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        boolean met = done.getAsBoolean();
        for (int i = 0; i < 300 && !met; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            met = done.getAsBoolean();
        }
        assertTrue("timed out", met);
    }

    /** Taps the entry {@code key} of the settings screen (the home grid's settings) and starts what it opens. */
    protected <T extends Activity> T openFromSettings(String key, Class<T> type) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference(key).performClick();
        return follow(settings, type);
    }

    protected Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    protected static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
    }
}
