package android.support.v7.app;

import android.support.v4.b.t;

/** Stand-in for the support library's activity base under its shrunk name. */
public class f extends AppCompatActivity {

    /** The fragment manager. */
    public t e() {
        return new t(getFragmentManager());
    }

    /** The action bar, or null when the theme has none. */
    public a g() {
        android.app.ActionBar bar = getActionBar();
        return (bar == null) ? null : new a(bar);
    }
}
