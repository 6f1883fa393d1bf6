package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

/** Stand-in for the support library's AppCompatActivity: the framework Activity does its work. */
public class AppCompatActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        // A new wrapper each call, unlike AppCompatActivity, which returns one instance.
        return new FragmentManager(getFragmentManager());
    }

    /** The action bar, or null when the theme has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return (bar == null) ? null : new ActionBar(bar);
    }
}
