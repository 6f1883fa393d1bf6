/*
 * Hosts one list fragment at a time in fragment_container and sends the options menu and the row
 * star clicks to whichever fragment is shown there. The compact or enhanced choice lives in the
 * default shared preferences under beacon_enhanced, with enhanced as the default, and is pushed
 * into the shown fragment when the user toggles it.
 */
package com.valletra.wondry2;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

/**
 * The app's main screen: the nearby beacons, or the favourites chosen from the menu. The intro
 * opens first until the user has left it through its start button.
 */
public class MainActivity extends AppCompatActivity {

    static final int VIEW_MODE_COMPACT = 0;
    static final int VIEW_MODE_ENHANCED = 4;

    // read by both list fragments: an image resource as the app bar background
    public Boolean useAppBarImage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the layout is set, so the field the fragments consult holds the resource
        // value before showFragment attaches any of them.
        useAppBarImage = getResources().getBoolean(R.bool.useHeaderBackImage);
        setContentView(R.layout.activity_main);

        SharedPreferences preferences = getSharedPreferences(getString(R.string.phynet_preference_file_name), MODE_PRIVATE);
        // The flag defaults to false, so the intro is started on every creation of this activity,
        // rotations included, until the flag is stored; this activity is still built underneath
        // it.
        if (!preferences.getBoolean(getString(R.string.intro_user_viewed_flag), false)) {
            startActivity(new Intent(this, IntroActivity.class));
        }
        // On recreation the fragment manager restores whichever list was shown, favourites
        // included; replacing it here would always fall back to the nearby list.
        if (savedInstanceState == null) {
            showFragment(NearbyBeaconsFragment.newInstance());
        }
    }

    private void showFragment(Fragment fragment) {
        // No back stack is kept, so Back leaves the activity rather than returning to the previous
        // list. The commit runs later on the main thread, so shownFragment() called right after
        // may still return the old fragment.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    private Fragment shownFragment() {
        return getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Uses the same default as onOptionsItemSelected, so with nothing stored the item shows as
        // checked.
        menu.findItem(R.id.action_enhanced_view).setChecked(
                PreferenceManager.getDefaultSharedPreferences(this).getBoolean("beacon_enhanced", true));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment shown = shownFragment();
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            if (shown instanceof NearbyBeaconsFragment) ((NearbyBeaconsFragment) shown).onRefresh();
        } else if (id == R.id.action_favourites) {
            if (!(shown instanceof FavouriteBeaconsFragment)) showFragment(FavouriteBeaconsFragment.newInstance());
        } else if (id == R.id.action_nearby || id == android.R.id.home) {
            if (!(shown instanceof NearbyBeaconsFragment)) showFragment(NearbyBeaconsFragment.newInstance());
        } else if (id == R.id.action_enhanced_view) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Flips the stored value. With nothing stored it reads true, so the first tap stores
            // false, unchecks the item and sends VIEW_MODE_COMPACT (0).
            boolean enhanced = !preferences.getBoolean("beacon_enhanced", true);
            preferences.edit().putBoolean("beacon_enhanced", enhanced).apply();
            item.setChecked(enhanced);
            int mode = enhanced ? VIEW_MODE_ENHANCED : VIEW_MODE_COMPACT;
            // Only the shown fragment is told, and the two fragments take the mode through
            // differently named methods.
            if (shown instanceof NearbyBeaconsFragment) ((NearbyBeaconsFragment) shown).setViewMode(mode);
            if (shown instanceof FavouriteBeaconsFragment) ((FavouriteBeaconsFragment) shown).setDisplayMode(mode);
        } else {
            // Items not handled here go to the framework and its result is returned; every handled
            // item returns true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // android:onClick of the star in list_item_nearby_beacon
    public void onFavouriteClicked(View button) {
        Fragment shown = shownFragment();
        // The view must be an ImageButton or the cast throws; clicks that arrive while favourites
        // is shown are dropped.
        if (shown instanceof NearbyBeaconsFragment) ((NearbyBeaconsFragment) shown).onFavouriteClicked((ImageButton) button);
    }

    // opens the page in the browser, as the SDK's screens do
    public void openUrl(String url, String title) {
        // Throws ActivityNotFoundException when no app on the device handles the URL.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
