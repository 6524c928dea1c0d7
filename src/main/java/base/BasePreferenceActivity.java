/*
 * Gives the framework preference screens the AppCompat action bar. A lazily built
 * AppCompatDelegate receives the activity's lifecycle calls, content-view calls and title changes.
 * The delegate's decor view, which holds the support action bar, therefore wraps whatever content
 * the subclass sets.
 */
package base;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import ui.ActionBarHelper;

/**
 * Base of the framework-preference screens: a PreferenceActivity that gets the AppCompat action
 * bar through an AppCompatDelegate, reached through getActionBarHelper.
 */
public class BasePreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    /**
     * Built on first use and then kept, so every lifecycle and content call reaches the same
     * delegate; no callback is passed.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    /** Null when the screen has no action bar. */
    public ActionBarHelper getActionBarHelper() {
        ActionBar actionBar = getDelegate().getSupportActionBar();
        return actionBar != null ? new ActionBarHelper(actionBar) : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory goes in before super.onCreate, so layouts inflated from then on use
        // AppCompat's widgets.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // All three setContentView forms and addContentView route content into the delegate's
        // layout; a route that bypassed it would place views outside the AppCompat decor and its
        // action bar.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // Keeps the action bar's title in step with the activity title.
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
