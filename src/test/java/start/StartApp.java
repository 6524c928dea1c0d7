/*
 * Builds the launch intent, either from the package's launcher entry or from the activity
 * property, and adds the extras property as string extras. It then runs the activity through
 * Robolectric's full setup and lets queued main-thread work finish before reading the window. The
 * window's decor view is walked for its text and then drawn at a fixed size into a bitmap.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program in its host as a launcher would, prints the text on the screen and saves a PNG
 * of the window under target/. Not a test: run it with
 * {@code mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}, optionally with
 * {@code -Dactivity=com.lorverex.billsapp.activities.SettingsActivity -Dextras=key=value,key2=value2}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent;
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Takes the first activity that answers ACTION_MAIN with CATEGORY_LAUNCHER in this
            // package; get(0) throws if there is none.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, PackageManager.MATCH_ALL).get(0);
            intent = main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        } else {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        }
        // Each comma-separated piece splits at its first '=', so "a=b=c" gives key a the value
        // "b=c"; pieces with no '=' or with an empty key, such as the empty default, are skipped.
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + " ==");
        printText(root);

        // The decor view is measured and laid out at exactly the bitmap's size, so drawing fills
        // the whole 480×800 canvas.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file takes the activity's simple name, so a later run of the same activity
        // overwrites it.
        File out = new File("target", activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== screenshot: " + out.getAbsolutePath());
    }

    private static void printText(View view) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextView subclasses, so their text prints too; children
        // follow depth-first in child order.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
