package android.support.v4.b;

import android.view.ViewGroup;

/** Stand-in for the support library's fragment pager adapter (shrunk name x), over the framework's FragmentManager. */
public abstract class x {
    private final t fragments;

    public x(t fragments) {
        this.fragments = fragments;
    }

    /** The fragment of a page. */
    public abstract o a(int position);

    /** The page count. */
    public abstract int b();

    /** Puts the fragment of the page into the container, in place of the one shown before. */
    public void show(ViewGroup container, int position) {
        fragments.manager.beginTransaction().replace(container.getId(), a(position)).commitNow();
    }
}
