package android.support.v7.app;

/** Stand-in for the support library's action bar under its shrunk name; ActionBar does the work. */
public class a extends ActionBar {
    public a(android.app.ActionBar bar) {
        super(bar);
    }
}
