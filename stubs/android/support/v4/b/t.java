package android.support.v4.b;

import android.app.FragmentManager;

/** Stand-in for the support library's fragment manager, over the framework's FragmentManager. */
public class t {
    final FragmentManager manager;

    public t(FragmentManager manager) {
        this.manager = manager;
    }
}
