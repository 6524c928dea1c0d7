package ui;

import androidx.appcompat.app.ActionBar;

/**
 * The calls the screens make on their action bar, handed on to the support action bar.
 */
public class ActionBarHelper {

    private final ActionBar actionBar;

    public ActionBarHelper(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    public void setHomeAsUpEnabled(boolean enabled) {
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    public void setHomeEnabled(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }
}
