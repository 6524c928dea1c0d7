package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.storage.PreferenceStore;
import app.sync.SubscriptionStatusTask;
import testing.AppTestBase;

/** CatalogueSteps through the screens as a user does: the launcher's grids, started screens, pickers, dialogs. */
final class CatalogueSteps {
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** Clicks entry {@code position} of a launcher grid and opens the screen it starts. */
    static <T extends Activity> T openFromHome(int gridId, int position) {
        controllers.clear();
        return next(AppTestBase.home(gridId, position));
    }

    /** Opens the screen that {@code from} started last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return start((Class<T>) classOf(intent), intent);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The user comes back to {@code screen}. */
    static void resume(Activity screen) {
        controllers.get(screen).pause().resume();
        ShadowLooper.idleMainLooper();
    }

    /** The picker {@code screen} asked for answers with {@code uri}. */
    static void answer(Activity screen, String action, Uri uri) {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The document {@code screen} asked to create is placed in a new file; returns it once written. */
    static File savedDocument(Activity screen) {
        try {
            File file = File.createTempFile("document", ".csv");
            answer(screen, Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(file));
            waitFor(() -> file.length() > 0);
            return file;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    static AlertDialog waitForDialog(Predicate<AlertDialog> which) {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            found[0] = d;
            return d != null && d.isShowing() && which.test(d);
        });
        return found[0];
    }

    /** The backend's answer for an unpaid account (the free plan) as the app stores it. */
    static void freePlan(Context context) {
        new SubscriptionStatusTask(context).syncSubscriptionStatus(false);
        assertEquals(2003, app.util.AppUtils.getStoredIntValue(context));
    }

    /** The screen offers the subscription with {@code message}; declining it closes the screen. */
    static void declineOffer(Activity locked, int message) {
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(locked.getString(message), shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(locked.isFinishing());
    }

    /** Test only: a paid plan. */
    static void paidPlan(Context context) {
        PreferenceStore.getInstance(context).putInt(context.getString(com.lorverex.billsapp.R.string.sp_scan_mode), 2004);
    }
}
