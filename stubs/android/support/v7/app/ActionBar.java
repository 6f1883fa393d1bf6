package android.support.v7.app;

import android.graphics.drawable.Drawable;

/** Stand-in for the support library's action bar, over the activity's framework action bar. */
public class ActionBar {
    private final android.app.ActionBar bar;

    public ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Height in pixels. */
    public int b() {
        return bar.getHeight();
    }

    /** Title from a string resource. */
    public void a(int resId) {
        bar.setTitle(resId);
    }

    public void a(CharSequence title) {
        bar.setTitle(title);
    }

    /** Background. */
    public void a(Drawable background) {
        bar.setBackgroundDrawable(background);
    }

    /** Home as up. */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Home button enabled. */
    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }
}
