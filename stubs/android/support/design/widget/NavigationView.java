package android.support.design.widget;

import android.view.MenuItem;

/** Stand-in for the design library's NavigationView: only its item-selected listener is used. */
public class NavigationView {

    /** Called when a navigation item is selected. */
    public interface a {
        boolean a(MenuItem item);
    }
}
