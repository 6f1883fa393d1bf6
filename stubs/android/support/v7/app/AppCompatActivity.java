package android.support.v7.app;

import android.app.Activity;

/** Stand-in for the support library's activity base: the framework Activity does its work. */
public class AppCompatActivity extends Activity {
}
