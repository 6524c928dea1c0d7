package base;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ui.ActionBarHelper;

/**
 * Base of the app's screens: an AppCompatActivity whose action bar is reached through
 * getActionBarHelper.
 */
public class BaseActivity extends AppCompatActivity {

    /** Null when the screen has no action bar. */
    public ActionBarHelper getActionBarHelper() {
        ActionBar actionBar = getSupportActionBar();
        return actionBar != null ? new ActionBarHelper(actionBar) : null;
    }
}
