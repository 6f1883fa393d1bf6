/*
 * Shows the user's favourite beacons in a list filled from BeaconCache. Users can swipe a row away
 * to unfavourite it or tap a row to open the beacon's site, and a header image moves with the
 * scroll. onCreateView prepares the header image and calls setupList, which wires up the adapter,
 * swipe handling and scroll tracking. onResume then takes the store and loads the rows. A swipe
 * clears the favourite flag in the store and rebuilds the rows from it. The list carries a header
 * view at position 0, so adapter index equals list position minus one throughout.
 */
package com.valletra.wondry2;

import android.annotation.SuppressLint;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valletra.wondry2.textfields.BeaconListLightTextField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FavouriteBeaconsFragment extends ListFragment {

    /**
     * Assigned in setupList; updateHeaderPosition returns early while it is still null.
     */
    BeaconListView beaconList;

    private ImageView backgroundImage;
    private Bitmap headerBitmap;
    private Drawable headerGradient;
    private BeaconCache favouritesStore;
    private FavouriteBeaconAdapter adapter;
    /**
     * Read from the "beacon_enhanced" preference (default true) in setupList and changed by
     * setDisplayMode; getView reads it on every bind to choose row line limits and whether the
     * webpage image shows.
     */
    private Boolean enhanced = true;
    private int toolbarHeight = 0;
    private int backgroundHeight = 0;
    /**
     * Scroll-tracking state owned by updateHeaderPosition: measured row heights keyed by list
     * position, the last first-visible position, and the summed height of rows scrolled past it.
     */
    Map<Integer, Integer> itemHeights = new HashMap<Integer, Integer>();
    int firstVisible = 0;
    int scrollOffset = 0;

    /**
     * Holds its own Beacon objects built from BeaconData, so rows change only when replaceAll runs
     * and the caller then calls notifyDataSetChanged.
     */
    private class FavouriteBeaconAdapter extends BaseAdapter {
        private ArrayList <Beacon> beacons = new ArrayList <Beacon> ();
        private LayoutInflater inflater;

        FavouriteBeaconAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public Beacon getBeacon(int position) {
            return(beacons.get(position));
        }

        /**
         * Clears before adding, so passing the same collection twice gives no duplicate rows; an
         * empty collection empties the list.
         */
        public void replaceAll(Collection <BeaconData> beaconData) {
            beacons.clear();
            for (BeaconData data : beaconData) {
                Beacon beacon = new Beacon(data);
                beacons.add(beacon);
            }
        }

        @Override
        public int getCount() {
            return beacons.size();
        }

        @Override
        public Object getItem(int position) {
            return getBeacon(position);
        }

        @Override
        public long getItemId(int position) {
            // The adapter position doubles as the id, so ids change whenever the list is rebuilt.
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Inflates a row only when none is offered for reuse; every field below is set on each
            // call so a reused row shows no leftover content.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.list_item_favourite_beacon, parent, false);
            }

            TextView nameTextView = (TextView) view.findViewById(R.id.title);
            TextView urlTextView = (TextView) view.findViewById(R.id.url);
            TextView subtitleTextView = (TextView) view.findViewById(R.id.description);
            ImageView iconImageView = (ImageView) view.findViewById(R.id.icon);
            ImageView webpageImageView = (ImageView) view.findViewById(R.id.webpageImage);
            ImageView certifiedIconImageView = (ImageView) view.findViewById(R.id.certifiedIcon);
            BeaconListLightTextField certifiedTextTextView = (BeaconListLightTextField) view.findViewById(R.id.certifiedText);
            ImageButton favouriteButton = (ImageButton) view.findViewById(R.id.favouritesButton);

            final Beacon beacon = beacons.get(position);

            // Every row here is a favourite, so the button always shows the selected image; the
            // tag records which adapter position the button belongs to.
            favouriteButton.setTag(position);
            favouriteButton.setImageResource(R.mipmap.favourite_selected);

            nameTextView.setText("");
            urlTextView.setText("");
            subtitleTextView.setText(R.string.metadata_loading);
            nameTextView.setText(beacon.name);
            subtitleTextView.setText(beacon.subtitle);

            // The certification views are hidden again when this check fails, because a recycled
            // row may still show them for the beacon it showed before.
            if (beacon.phyNet && beacon.getCertificationText() != null) {
                certifiedIconImageView.setVisibility(View.VISIBLE);
                certifiedTextTextView.setVisibility(View.VISIBLE);
                certifiedTextTextView.setText(beacon.getCertificationText());
            } else {
                certifiedIconImageView.setVisibility(View.INVISIBLE);
                certifiedTextTextView.setVisibility(View.INVISIBLE);
                certifiedTextTextView.setText("");
            }

            if (beacon.iconBitmap != null) {
                iconImageView.setImageBitmap(beacon.iconBitmap);
            } else {
                iconImageView.setImageDrawable(null);
            }

            // Compact mode hides the webpage image, which a row bound in enhanced mode may show.
            if (enhanced) {
                if (beacon.headerBitmap != null) {
                    webpageImageView.setVisibility(View.VISIBLE);
                    webpageImageView.setImageBitmap(beacon.headerBitmap);
                } else {
                    webpageImageView.setVisibility(View.GONE);
                }
            } else {
                webpageImageView.setVisibility(View.GONE);
            }

            if (enhanced) {
                subtitleTextView.setMaxLines(5);
                nameTextView.setMaxLines(2);
            } else {
                subtitleTextView.setMaxLines(2);
                nameTextView.setMaxLines(1);
            }

            return(view);
        }
    }

    public static FavouriteBeaconsFragment newInstance() {
        FavouriteBeaconsFragment fragment = new FavouriteBeaconsFragment();
        return fragment;
    }

    private void setupList(View view) {
        setHasOptionsMenu(true);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read before the adapter is created so the first binding already uses the stored mode.
        enhanced = preferences.getBoolean("beacon_enhanced", true);
        setupToolbar();
        adapter = new FavouriteBeaconAdapter(getActivity());
        setListAdapter(adapter);
        beaconList = (BeaconListView) view.findViewById(android.R.id.list);
        beaconList.setFavourites(true);
        beaconList.displayMetrics = getActivity().getResources().getDisplayMetrics();
        beaconList.updateLogoSize();
        SwipeDismissTouchListener touchListener = new SwipeDismissTouchListener(beaconList,
            new SwipeDismissTouchListener.DismissCallbacks() {
                @Override
                public boolean canDismiss(int position) {
                    // position 0 is the list header, which holds no beacon
                    return(position > 0);
                }
                @Override
                public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                    // Positions are shifted by one because of the list header view
                    for (int position: reverseSortedPositions) {
                        // Only the store flag is cleared here, the adapter list is unchanged, so
                        // every position in the loop still refers to the same beacon; e.g.
                        // dismissing list position 3 unfavourites adapter beacon 2.
                        // reloadFavourites afterwards rebuilds the rows from the store.
                        removeFavouriteAt(position - 1);
                    }
                    adapter.notifyDataSetChanged();
                    reloadFavourites();
                }
        });
        beaconList.setOnTouchListener(touchListener);
        beaconList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateHeaderPosition(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private android.support.v7.app.ActionBar getSupportActionBar() {
        return (((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar());
    }

    /**
     * Stretches the width to the display width and keeps the original height, so aspect ratio is
     * not preserved; e.g. a 720x300 bitmap on a 1080-wide display becomes 1080x300.
     */
    public Bitmap scaleToScreenWidth(Bitmap bitmap) {
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth =  size.x;
        return(Bitmap.createScaledBitmap(bitmap, screenWidth, bitmap.getHeight(), true));
    }

    /**
     * enhanced becomes true only for VIEW_MODE_ENHANCED; notifyDataSetChanged makes getView rebind
     * the rows with the new limits and image visibility.
     */
    public void setDisplayMode(final int mode) {
        ListView list = getListView();
        enhanced = (mode == MainActivity.VIEW_MODE_ENHANCED);

        if (list != null) {
            adapter.notifyDataSetChanged();
            list.requestLayout();
        }
    }

    // Moves the header background image along with the list's accumulated scroll offset
    public void updateHeaderPosition(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (beaconList == null) {
            return;
        }
        int firstVisiblePosition = beaconList.getFirstVisiblePosition();
        final int childCount = beaconList.getChildCount();

        if (childCount > 0) {
            View firstVisibleChild = beaconList.getChildAt(0);
            toolbarHeight = getSupportActionBar().getHeight();

            // Records the current first row's height so it can be added or subtracted once that
            // row leaves or returns.
            itemHeights.put(firstVisiblePosition, firstVisibleChild.getHeight());

            // Moving forward adds the height of the row just scrolled off (position - 1), moving
            // back subtracts the height of the row that reappeared. Only a known height is
            // applied, and one row per change is accounted.
            if (firstVisiblePosition != firstVisible) {
                if (firstVisiblePosition > firstVisible) {
                    if (itemHeights.containsKey(firstVisiblePosition - 1)) {
                        scrollOffset += itemHeights.get(firstVisiblePosition - 1);
                    }
                } else if (firstVisiblePosition < firstVisible) {
                    if (itemHeights.containsKey(firstVisiblePosition)) {
                        scrollOffset -= itemHeights.get(firstVisiblePosition);
                    }

                }
            }
            firstVisible = firstVisiblePosition;

            final int rawTop = firstVisibleChild.getTop();
            // Total scrolled distance is the rows passed plus how far the first child is above the
            // list top. E.g. offset 200 and child top -50 give mTop 250, so the image spans -250
            // to -250 + backgroundHeight (350 for a height of 600).
            final int mTop = -rawTop + scrollOffset;
            final int top = -mTop;
            final int bottom = top + backgroundHeight;

            // While the image bottom stays at or below the toolbar it follows the scroll; once it
            // would rise above, its bottom is pinned to the toolbar height, and only when it
            // currently sits lower.
            if (bottom >= toolbarHeight) {
                backgroundImage.setTop(top);
                backgroundImage.setBottom(bottom);
            } else if (bottom < toolbarHeight && backgroundImage.getBottom() > toolbarHeight) {
                backgroundImage.setBottom(toolbarHeight);
            }
        }
    }

    public void setupToolbar() {
        // The plain colour background is set first; on Lollipop and later with useAppBarImage set,
        // an image replaces it.
        getSupportActionBar().setTitle(R.string.title_favourite_beacons);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.favouritesColourToolbar)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.getWindow().setStatusBarColor(android.support.v4.content.ContextCompat.getColor(mainActivity, R.color.favouritesColourStatus));
            if (mainActivity.useAppBarImage) {
                // Looks up the app bar image by a name stored in a string resource. A missing name
                // gives id 0, and the bundled default image is used instead.
                int drawableResourceId = getResources().getIdentifier(
                    getResources().getString(R.string.favoriteBeaconsAppBarImageName), "mipmap", mainActivity.getPackageName());
                drawableResourceId = (drawableResourceId != 0) ? drawableResourceId : R.mipmap.header_back_favourites;
                Drawable actionBarImage = android.support.v4.content.ContextCompat.getDrawable(mainActivity.getApplicationContext(), drawableResourceId);
                getSupportActionBar().setBackgroundDrawable(actionBarImage);
            }
        }

    }

    /**
     * Clears the favourite flag keyed by pageUrl in the store; the row stays until
     * reloadFavourites runs. Needs favouritesStore, which is only assigned in onResume.
     */
    public void removeFavouriteAt(int position) {
        Beacon beacon = adapter.getBeacon(position);
        if (beacon != null) {
            favouritesStore.setFavourited(false, beacon.pageUrl);
        } else {
            Log.e("FavouriteBeacons", "removeFavouriteBeaconAtIndex(): beacon is null");
        }
    }

    public void reloadFavourites() {
        ArrayList <BeaconData> fav = favouritesStore.getFavourites();
        // A null result leaves the current rows as they are.
        if (fav != null) {
            adapter.replaceAll(fav);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite_beacons, container, false);
        toolbarHeight = getSupportActionBar().getHeight();
        backgroundImage = (ImageView) view.findViewById(R.id.backgroundImageViewFavourites);
        int drawableResourceId = getResources().getIdentifier(getResources().getString(R.string.favoriteBeaconsHeaderBackImageName),
            "mipmap", getActivity().getPackageName());
        drawableResourceId = (drawableResourceId != 0) ? drawableResourceId : R.mipmap.header_back_favourites;
        // headerBitmap is decoded even when the gradient is shown, because backgroundHeight is
        // always taken from its height.
        headerBitmap = scaleToScreenWidth(BitmapFactory.decodeResource(getResources(), drawableResourceId));
        headerGradient = getActivity().getResources().getDrawable(R.drawable.header_back_favourites_gradient);
        // The bitmap is used when the resource flag asks for it or the gradient cannot be loaded,
        // otherwise the gradient.
        if (getResources().getBoolean(R.bool.useHeaderBackImage) || headerGradient == null) {
            backgroundImage.setImageBitmap(headerBitmap);
        } else {
            backgroundImage.setImageDrawable(headerGradient);
        }
        backgroundHeight = headerBitmap.getHeight();
        backgroundImage.getLayoutParams().height = backgroundHeight;
        // Must run before addHeaderView, since beaconList is first assigned inside setupList.
        setupList(view);

        View stubView = inflater.inflate(R.layout.favourite_list_header, null);

        // Added as not selectable, which is why clicks and swipes at position 0 are ignored
        // elsewhere.
        beaconList.addHeaderView(stubView, null, false);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Position 0 is the header; id -1 is rejected as well before the index is shifted by one.
        if (position == 0 || id == -1) {
            return;
        }

        Beacon beacon = adapter.getBeacon(position - 1);
        MainActivity mainActivity = (MainActivity) getActivity();

        if (beacon == null || mainActivity == null) {
            Log.e("FavouriteBeaconsFrag", "mainActivity or beacon == null");
        } else {
            mainActivity.openUrl(beacon.siteUrl, beacon.name);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_refresh);
        // The refresh action is hidden because this list is not filled by scanning.
        item.setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        getSupportActionBar().setTitle(R.string.title_favourite_beacons);
        // The store is taken here, not in onCreateView, so removals and reloads only work after
        // the first resume.
        favouritesStore = BeaconCache.getInstance();
        reloadFavourites();
    }

}
