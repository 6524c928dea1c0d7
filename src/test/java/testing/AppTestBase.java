package testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lorverex.billsapp.activities.HomeActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import app.db.MasterInfoManager;
import app.model.Company;
import stub.BackendServer;

/**
 * Runs each test on a fresh app: the singletons of the app's own classes are dropped (Robolectric gives
 * every test a new application and data folder, but static fields live on), the stand-in backend runs
 * on 127.0.0.1 and the app's server setting points at it, and {@link #signIn()} selects a company the
 * backend knows, as the app has one after sign-in. The steps through the screens that the tests share
 * follow.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String TOKEN = "test-company-token";
    protected static BackendServer server;
    private static List<Field> singletons;

    protected Application app;

    @Before
    public void freshApp() throws Exception {
        if (server == null) {
            server = new BackendServer(0, BackendServer.KEYSTORE);
            System.setProperty("billsapp.server.url", server.getUrl());
            System.setProperty("javax.net.ssl.trustStore", BackendServer.KEYSTORE);
            System.setProperty("javax.net.ssl.trustStorePassword", "billsapp");
        }
        for (Field field : singletons()) {
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
    }

    /** Saves and selects a company whose token the backend knows. */
    protected Company signIn() {
        String pubtoken = server.addCompany(TOKEN, "Test Shop", null);
        Company company = new Company("Test Shop", pubtoken, TOKEN, 1, "Owner", "owner@localhost",
                "9876543210", "1", null, null, 1, pubtoken, "IN", -1);
        MasterInfoManager.getInstance(app).saveCompany(company);
        MasterInfoManager.getInstance(app).selectCompany(pubtoken);
        return company;
    }

    /** Clicks entry {@code position} of a home grid and returns the launcher. */
    public static HomeActivity home(int gridId, int position) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        GridView grid = home.findViewById(gridId);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** Starts the activity that {@code from} started last, as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " not started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, parcelled(next)).setup().get();
    }

    /** The intent as the other side gets it: through a Parcel, so it shares no objects with the sender. */
    protected static Intent parcelled(Intent intent) {
        if (intent == null) return null;
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(AppTestBase.class.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /** Hands the result of a finished activity back to the one that started it. */
    protected static void returnResult(Activity from, Activity finished) {
        assertNotNull(finished.getClass().getSimpleName() + " did not finish", finished.isFinishing() ? finished : null);
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                parcelled(shadowOf(finished).getResultIntent()));
        ShadowLooper.idleMainLooper();
    }

    /** The dialog fragment shown under {@code tag}, also inside the screen's fragments. */
    @SuppressWarnings("unchecked")
    protected static <T extends DialogFragment> T dialog(FragmentActivity activity, String tag) {
        ShadowLooper.idleMainLooper();
        T found = (T) find(activity.getSupportFragmentManager(), tag);
        assertNotNull("no dialog " + tag, found);
        return found;
    }

    private static Fragment find(FragmentManager fm, String tag) {
        Fragment f = fm.findFragmentByTag(tag);
        for (int i = 0; f == null && i < fm.getFragments().size(); i++) {
            f = find(fm.getFragments().get(i).getChildFragmentManager(), tag);
        }
        return f;
    }

    /** The latest alert dialog shown (progress dialogs aside). */
    protected static AlertDialog alert() {
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) found = (AlertDialog) d;
        }
        assertNotNull("no alert dialog", found);
        return found;
    }

    protected static void answer(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The view {@code id} in an activity, fragment, dialog or view. */
    protected static View view(Object root, int id) {
        View v = root instanceof Activity ? ((Activity) root).findViewById(id)
                : root instanceof Fragment ? ((Fragment) root).requireView().findViewById(id)
                : root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((View) root).findViewById(id);
        assertNotNull("no view " + id, v);
        return v;
    }

    protected static void type(Object root, int id, String text) {
        ((TextView) view(root, id)).setText(text);
    }

    protected static void pick(Object root, int listId, int position) {
        AdapterView<?> list = (AdapterView<?>) view(root, listId);
        ShadowLooper.idleMainLooper();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    protected static void click(Object root, int id) {
        view(root, id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Static fields holding an instance of their own class (or named like one), in the app's sources. */
    private static List<Field> singletons() throws IOException, ClassNotFoundException {
        if (singletons == null) {
            singletons = new ArrayList<>();
            for (String root : new String[]{"src/main/java", "stubs/android/java"}) {
                Path base = Paths.get(root);
                List<String> names;
                try (Stream<Path> files = Files.walk(base)) {
                    names = files.filter(p -> p.toString().endsWith(".java"))
                            .map(p -> base.relativize(p).toString().replace('/', '.').replaceAll("\\.java$", ""))
                            .collect(Collectors.toList());
                }
                for (String name : names) {
                    Class<?> type;
                    try {
                        type = Class.forName(name, false, AppTestBase.class.getClassLoader());
                    } catch (ClassNotFoundException | LinkageError e) {
                        continue; // kept out of the build
                    }
                    for (Field field : type.getDeclaredFields()) {
                        int mod = field.getModifiers();
                        if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()
                                && (field.getType() == type || field.getName().toLowerCase().contains("instance"))) {
                            field.setAccessible(true);
                            singletons.add(field);
                        }
                    }
                }
            }
        }
        return singletons;
    }
}
