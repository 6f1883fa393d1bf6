package android.support.v4.content;

import android.content.Context;

/** Stand-in for the support library's context helper, handing on to the framework Context. */
public class ContextCompat {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
