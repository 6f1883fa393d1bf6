package android.support.v4.app;

import android.view.ViewGroup;

/** Stand-in for the support library's FragmentPagerAdapter, over the framework's FragmentManager. */
public abstract class FragmentPagerAdapter {
    private final FragmentManager fragments;

    public FragmentPagerAdapter(FragmentManager fragments) {
        this.fragments = fragments;
    }

    /** The fragment of a page. */
    public abstract Fragment getItem(int position);

    /** The page count. */
    public abstract int getCount();

    /** Puts the fragment of the page into the container, in place of the one shown before. */
    public void show(ViewGroup container, int position) {
        fragments.manager.beginTransaction().replace(container.getId(), getItem(position)).commitNow();
    }
}
