/*
 * Shows a four-page introduction in a ViewPager with a row of four dot indicators that track the
 * selected page. Page text is read from string resources in onCreate before the adapter is built,
 * and getItem passes it to IntroFragment. When the user taps through, startScanningTouch records
 * in shared preferences that the intro has been seen and closes the activity.
 */
package com.valletra.wondry2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class IntroActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    //
    // SETUP MEMBERS
    //

    private String discoverText;
    private String browseText;
    private String exploreText;
    private String refreshText;

    /**
     * Kept as the field type so the adapter set on the pager in onCreate stays reachable from the
     * activity.
     */
    FragmentPagerAdapter pagerAdapter;

    /**
     * Holds exactly four dots in page order, filled in onCreate; updateDots indexes them 0 to 3.
     */
    private ArrayList<ImageView> dotViews;

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Returning false reports the menu item as not handled.
        return false;
    }

    public class IntroPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * Must stay 4, matching the four positions handled in getItem(int) and the four dot views.
         */
        private int pageCount = 4;

        public IntroPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            // Any position other than 0, 1 or 2 falls through to the Refresh page, so position 3
            // and any out-of-range value give the same fragment.
            if(position == 0)
                return IntroFragment.newInstance(0, "Discover", discoverText);
            else if(position == 1)
                return IntroFragment.newInstance(1, "Browse", browseText);
            else if(position == 2)
                return IntroFragment.newInstance(2, "Explore", exploreText);
            else
                return IntroFragment.newInstance(3, "Refresh", refreshText);
        }

        @Override
        public int getCount()
        {
            return pageCount;
        }
    }

    /**
     * Sets the selected image on the dot at the given index and the unselected image on the other
     * three. The loop bound is fixed at 4, so dotViews must hold four entries.
     */
    public void updateDots(int selected)
    {
        for(int i = 0; i < 4; i++)
        {
            if(i == selected)
                dotViews.get(i).setImageResource(R.drawable.pager_dot_selected);
            else
                dotViews.get(i).setImageResource(R.drawable.pager_dot_unselected);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // The description strings must be loaded before the adapter is created, because getItem
        // reads these fields when the pager first asks for fragments.
        discoverText = getString(R.string.intro_description_1);
        browseText = getString(R.string.intro_description_2);
        exploreText = getString(R.string.intro_description_3);
        refreshText = getString(R.string.intro_description_4);

        ViewPager viewPager = (ViewPager) findViewById(R.id.introPager);
        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        dotViews = new ArrayList<ImageView>();
        dotViews.add((ImageView) findViewById(R.id.dot1));
        dotViews.add((ImageView) findViewById(R.id.dot2));
        dotViews.add((ImageView) findViewById(R.id.dot3));
        dotViews.add((ImageView) findViewById(R.id.dot4));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int pos)
            {
                // Keeps the dots in step with swipes; onCreate makes no call, so the dots show
                // their layout state until the first page change.
                updateDots(pos);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent so a later getIntent returns the newest one rather than the
        // intent that first created the activity.
        setIntent(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Its View parameter gives it the signature Android needs for a layout onClick handler. The
     * flag is saved with apply, which writes in the background, and finish then closes the intro.
     */
    public void startScanningTouch(View view)
    {
        // Set preferences to indicate that the user has at least seen this screen
        SharedPreferences preferences = getSharedPreferences(getString(R.string.phynet_preference_file_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getString(R.string.intro_user_viewed_flag), true);
        editor.apply();

        finish();
    }
}
