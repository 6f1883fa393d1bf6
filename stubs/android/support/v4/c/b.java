package android.support.v4.c;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/** Stand-in for the support library's context helper under its shrunk name. */
public class b extends ContextCompat {

    /** A colour. */
    public static int c(Context context, int id) {
        return getColor(context, id);
    }

    /** A drawable. */
    public static Drawable a(Context context, int id) {
        return context.getDrawable(id);
    }
}
