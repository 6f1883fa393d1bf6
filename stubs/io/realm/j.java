package io.realm;

import android.content.Context;

/** Stand-in for Realm's initialiser under its shrunk name: records the app context. */
public class j {

    static Context context;

    /** Initialises Realm with the app context. */
    public static void a(Context c) {
        context = c.getApplicationContext();
    }
}
