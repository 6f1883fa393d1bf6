package android.support.v7.app;

import android.graphics.drawable.Drawable;

/** Stand-in for the support library's ActionBar, over the activity's framework action bar. */
public class ActionBar {
    private final android.app.ActionBar bar;

    /**
     * The support library's ActionBar is abstract; this one wraps a framework bar.
     */
    public ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public int getHeight() {
        return bar.getHeight();
    }

    public void setTitle(int resId) {
        bar.setTitle(resId);
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }

    public void setBackgroundDrawable(Drawable background) {
        bar.setBackgroundDrawable(background);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }
}
