package android.support.design.widget;

import android.view.MenuItem;

/** Stand-in for the design library's NavigationView: only its item-selected listener is used. */
public class NavigationView {

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }
}
