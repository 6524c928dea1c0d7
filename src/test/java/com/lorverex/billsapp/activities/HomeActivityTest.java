/*
 * Signs in, builds the home screen and taps every entry of its four grids in turn. Each tap must
 * either start an activity, which is then built from that very intent and must show views, or open
 * a dialog or dialog fragment, or move the home pager to page 1. After each tap the open dialogs
 * are dismissed and the pager is reset, so that the next entry is judged on its own. The two
 * private helpers search for and close dialog fragments.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lorverex.billsapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import testing.AppTestBase;

/** The program's start: the launcher opens, and every entry of its grids opens its screen or dialog. */
public class HomeActivityTest extends AppTestBase {

    @Test
    public void everyGridEntryOpensItsScreen() throws Exception {
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int opened = 0;
        for (int gridId : new int[]{R.id.bill_grid, R.id.printer_grid, R.id.report_grid, R.id.management_grid}) {
            GridView grid = home.findViewById(gridId);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // Each entry gets a fresh view from its adapter, and its position also serves as
                // its id.
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                // The main looper is idled so that anything the click posts runs before the
                // outcome is checked.
                ShadowLooper.idleMainLooper();
                // getNextStartedActivity takes the intent out of the queue, so each loop sees only
                // what its own tap started.
                Intent next = shadowOf(home).getNextStartedActivity();
                if (next != null) {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    // The screen is built from the captured intent so it gets its extras, and it
                    // is torn down again before the next entry.
                    ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, next).setup();
                    View content = screen.get().findViewById(android.R.id.content);
                    assertTrue(type.getSimpleName() + " shows no views", content != null
                            && ((android.view.ViewGroup) content).getChildCount() > 0);
                    screen.pause().stop().destroy();
                } else {
                    // A tap that starts no activity passes if it shows a dialog, shows a dialog
                    // fragment, or turns the pager to page 1.
                    assertTrue("entry " + i + " of grid " + gridId + " opened nothing",
                            ShadowDialog.getLatestDialog() != null || openDialogFragment(home) != null
                                    || ((androidx.viewpager.widget.ViewPager) home.findViewById(R.id.home_pager)).getCurrentItem() == 1);
                    dismissDialogs(home);
                }
                opened++;
            }
        }
        // The lower bound makes sure the loops really ran; grids with fewer entries would
        // otherwise pass without testing anything.
        assertTrue(opened >= 20);
    }

    /**
     * Searches the top-level fragments and one level of their children, and returns the first
     * dialog fragment found or null.
     */
    private static DialogFragment openDialogFragment(HomeActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) return (DialogFragment) f;
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                if (c instanceof DialogFragment) return (DialogFragment) c;
            }
        }
        return null;
    }

    /**
     * Fragments are dismissed one at a time with an idle after each, so that each removal is done
     * before the next search. The shadow dialog record is then reset and the pager returned to
     * page 0, so that no earlier outcome is counted for the next entry.
     */
    private static void dismissDialogs(HomeActivity home) {
        DialogFragment f;
        while ((f = openDialogFragment(home)) != null) {
            f.dismissAllowingStateLoss();
            ShadowLooper.idleMainLooper();
        }
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();
        ((androidx.viewpager.widget.ViewPager) home.findViewById(R.id.home_pager)).setCurrentItem(0);
        ShadowLooper.idleMainLooper();
    }
}
