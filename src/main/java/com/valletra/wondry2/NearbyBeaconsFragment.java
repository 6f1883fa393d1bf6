/*
 * Shows a list of nearby beacons supplied by a background scanning service, with a banner image
 * behind a header row that follows the list as it scrolls. onCreateView builds the views,
 * registers a Bluetooth state receiver and creates the service connection. onResume then either
 * binds to the service or re-attaches to an existing binding. The service calls back through
 * onScanStarted, onBeaconsUpdated and onScanStopped to copy beacons into the adapter and refresh
 * the title. The connecting, serviceBound and unbinding flags stop duplicate binds and unbinds,
 * and a handler hides the scanning indicator after 8 seconds if no results arrive.
 */
package com.valletra.wondry2;

import android.app.ListFragment;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valletra.wondry2.textfields.BeaconListLightTextField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearbyBeaconsFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener, BeaconScanningService.ScanListener {

    private ImageView backgroundImage;                      // width matches device, height does not
    private Bitmap headerBitmap;                            // bitmap to scale to match device display width
    private Drawable headerGradient;                        // alternative for using a bitmap if one is not specified

    private Boolean enhancedView = true;                    // show image and lines of content if true
    private View headerView;                                // space above list items
    private BeaconListLightTextField messageText;           // to display bluetooth off / on messages

    private int actionBarHeight = 0;                        // the height of the app's compat.ActionBar
    private int headerHeight = 0;                           // the height of the top banner image

    private BeaconScanningService scanningService;          // reference to the background scanning service
    /**
     * Created in onCreateView and used for both bindService and unbindService, so binding works
     * only after onCreateView has run.
     */
    private ServiceConnection serviceConnection;
    private Boolean serviceBound = false;
    /**
     * True while a bind is pending. onServiceConnected clears it, and onRefresh clears it so that
     * a bind that never completed can be retried.
     */
    private Boolean connecting = false;
    /**
     * Set just before unbindService and cleared by onServiceDisconnected, so
     * disconnectFromScanningService unbinds at most once per binding.
     */
    private Boolean unbinding = false;
    private Boolean bluetoothRequested = false;             // the enable prompt has been shown

    private NotificationManager notificationManager;
    private Handler handler = new Handler();
    /**
     * Built in setupViews, posted by showScanningState and cancelled by hideScanningState.
     */
    private Runnable timeoutRunnable;                       // to call hideScanningState() when scanning state times out

    private BeaconCache beaconStore;

    private WebView noBeaconsWebView;
    private ProgressBar progressBar;
    private SwipeRefreshWidget swipeRefresh;
    private BeaconListAdapter adapter;

    BeaconListView beaconList;                           // convenience pointer to the extended / custom listview object

    private String bluetoothOffMessage;
    private String scanningMessage;

    /**
     * Defaults to false. In that state updateTitle changes neither the title nor the no-beacons
     * web view.
     */
    public Boolean titleCountEnabled = false;              // enables the beacon count in the action bar title

    // if bluetooth is off when this fragment is loaded
    private void requestBluetoothEnable(BluetoothAdapter aBluetoothAdapter) {
        // Shows the system prompt for turning Bluetooth on, using request code 0.
        Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBluetoothIntent, 0);
    }

    // triggered by swipe refresh
    @Override
    public void onRefresh() {
        // Clearing both guard flags lets connectToScanningService start a new bind even if an
        // earlier bind or unbind never finished.
        connecting = false;
        unbinding = false;
        if (scanningService != null && serviceBound) {
            scanningService.resetSeen();
        } else if (scanningService == null || !serviceBound) {
            connectToScanningService();
        }
        adapter.clear();
        beaconList.resetScrollState();
        // The list returns to its top, so the banner's scroll tracking restarts from zero to
        // match.
        scrollOffset = 0;
        lastFirstVisible = 0;
        updateTitle();
        // A rescan is requested only if the service is already bound. On the unbound path,
        // connectToScanningService has already called onScanStarted, so showScanningState posts
        // the timeout twice. The first timeout to fire runs hideScanningState, which removes the
        // second.
        if (scanningService != null && serviceBound) {
            scanningService.rescan();
        }
        showScanningState();
    }

    // switches between the enhanced (viewMode 4) and compact list item layouts
    public void setViewMode(int viewMode) {
        ListView listView = getListView();
        enhancedView = (viewMode == MainActivity.VIEW_MODE_ENHANCED);
        if (listView != null) {
            // Rebuilding the rows makes getView read the new enhancedView value, which sets the
            // page-image visibility and the line limits. requestLayout then remeasures the rows,
            // whose heights change.
            adapter.notifyDataSetChanged();
            listView.requestLayout();
        }
    }

    /**
     * Maps each list position, with the header row at position 0, to the last measured height of
     * the row shown there. updateHeaderOnScroll uses these heights to total the rows scrolled
     * past.
     */
    Map<Integer, Integer> itemHeights = new HashMap<Integer, Integer>();

    int lastFirstVisible = 0;
    /**
     * scrollOffset is the sum of the heights of rows that have scrolled fully above the top.
     * lastFirstVisible is the first visible position when the last scroll event arrived.
     */
    int scrollOffset = 0;

    /**
     * Moves the banner image up in step with the list. It reads positions and child offsets from
     * beaconList and ignores the callback's arguments.
     */
    public void updateHeaderOnScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (beaconList != null) {
            int firstVisible = beaconList.getFirstVisiblePosition();
            if (beaconList.getChildCount() > 0) {
                View firstChild = beaconList.getChildAt(0);
                // Re-read on each scroll rather than relying on the value captured in
                // onCreateView.
                actionBarHeight = getSupportActionBar().getHeight();

                itemHeights.put(firstVisible, firstChild.getHeight());

                // Each change of the first visible position adjusts scrollOffset by one row.
                // Scrolling down adds the height of the row that just left the top. Scrolling up
                // subtracts the height of the row that came back.
                if (firstVisible != lastFirstVisible) {
                    if (firstVisible > lastFirstVisible) {
                        if (itemHeights.containsKey(firstVisible - 1)) {
                            scrollOffset += itemHeights.get(firstVisible - 1);
                        }
                    } else if (firstVisible < lastFirstVisible) {
                        // scrolled up
                        if (itemHeights.containsKey(firstVisible)) {
                            scrollOffset -= itemHeights.get(firstVisible);
                        }
                    }
                }

                lastFirstVisible = firstVisible;

                // The scrolled distance is the rows passed plus the part of the top child above
                // the list edge. Example: the header row (300 px) has scrolled past and the new
                // top child has top -20, so scrollOffset is 300 and the image top is -20 - 300 =
                // -320. With headerHeight 600 the image bottom is 280.
                int backgroundImageTop = -(-firstChild.getTop() + scrollOffset);
                int backgroundImageBottom = backgroundImageTop + headerHeight;

                // While the image bottom is at or below the action bar, the image moves freely.
                // Once it would pass above, its bottom is pinned to the action bar. The second
                // branch acts only once per crossing, because the pinned bottom then equals
                // actionBarHeight.
                if (backgroundImageBottom >= actionBarHeight) {
                    backgroundImage.setTop(backgroundImageTop);
                    backgroundImage.setBottom(backgroundImageBottom);
                } else if (backgroundImageBottom < actionBarHeight && backgroundImage.getBottom() > actionBarHeight) {
                    backgroundImage.setBottom(actionBarHeight);
                }
            }
        }
    }

    public void onFavouriteClicked(ImageButton favouriteButton) {
        // The tag holds the adapter position that getView set, so no header offset is needed,
        // unlike in onListItemClick.
        Integer buttonClickPosition = (Integer) favouriteButton.getTag();
        Beacon beacon = adapter.getBeacon(buttonClickPosition);
        if (beacon != null) {
            // The flag is toggled only while the service is bound, so the beacon and the cache
            // stay in agreement. The button image is changed directly instead of rebuilding the
            // list.
            if (scanningService != null && serviceBound) {
                // The new favourite flag is saved to the cache keyed by pageUrl.
                beacon.favourited = !beacon.favourited;
                scanningService.getBeaconCache().setFavourited(beacon.favourited, beacon.pageUrl);
                if (beacon.favourited) {
                    favouriteButton.setImageResource(R.mipmap.favourite_selected);
                } else {
                    favouriteButton.setImageResource(R.mipmap.favourite_unselected);
                }
            } else {
                Log.e("NearbyBeaconsFragment", "favouriteButtonPress(): mBeaconScanningService not connected");
            }
        }
    }
    
    /**
     * Keeps its own list of beacons for the rows, separate from the service's list.
     */
    private class BeaconListAdapter extends BaseAdapter { 
        private LayoutInflater inflater = null;
        public ArrayList<Beacon> beacons;

        BeaconListAdapter(Context aContext) {
            inflater = LayoutInflater.from(aContext);      
            beacons = new ArrayList<Beacon>();
        }

        public Beacon getBeacon(int aPos) { 
            // Positions at or past the end return null, and a negative position returns the first
            // beacon. Example: with 3 beacons, getBeacon(3) is null and getBeacon(-1) is beacon 0.
            return aPos < beacons.size() ? (aPos < 0 ? beacons.get(0) : beacons.get(aPos)) : null;
        }

        public void clear() {
            beacons.clear();
            notifyDataSetChanged();
        }

        /**
         * Copies the entries into the adapter's own list. Later changes to the passed list show
         * only after the next call.
         */
        public void setBeacons(List<Beacon> aNewList) {
            beacons.clear();
            beacons.addAll(aNewList);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return beacons.size(); 
        }

        @Override
        public Object getItem(int aPos) {
            return getBeacon(aPos);
        }

        @Override
        public long getItemId(int aPos) {
            // The adapter position doubles as the row id.
            return aPos;
        }

        @Override
        public View getView(int aPos, View aView, ViewGroup aParent) {
            View view = aView;
            // A recycled row still shows the previous beacon's state, so every view below is set
            // again on each call.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.list_item_nearby_beacon, aParent, false);
            }

            // used for height property of some views further below
            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();

            TextView titleTextView = (TextView) view.findViewById(R.id.title);
            TextView uriTextView = (TextView) view.findViewById(R.id.url);
            ImageView faviconImageView = (ImageView) view.findViewById(R.id.icon);
            ImageView pageImageView = (ImageView) view.findViewById(R.id.webpageImage);
            ImageView certifiedIcon = (ImageView) view.findViewById(R.id.certifiedIcon);
            BeaconListLightTextField certifiedText = (BeaconListLightTextField) view.findViewById(R.id.certifiedText);
            ImageButton favouriteButton = (ImageButton) view.findViewById(R.id.favouritesButton);
            ImageView rangeBar1 = (ImageView) view.findViewById(R.id.range_bar1);
            ImageView rangeBar2 = (ImageView) view.findViewById(R.id.range_bar2);
            ImageView rangeBar3 = (ImageView) view.findViewById(R.id.range_bar3);
            ImageView rangeBar4 = (ImageView) view.findViewById(R.id.range_bar4);
            ImageView rangeBar5 = (ImageView) view.findViewById(R.id.range_bar5);
            ImageView rangeBar6 = (ImageView) view.findViewById(R.id.range_bar6);

            TextView descriptionTextView = (TextView) view.findViewById(R.id.description);

            Beacon beacon = beacons.get(aPos);

            // onFavouriteClicked uses this tag to find the beacon for the button.
            favouriteButton.setTag(aPos);

            // mark favourited beacons
            if (beacon.favourited) {
                favouriteButton.setImageResource(R.mipmap.favourite_selected);
            } else {
                favouriteButton.setImageResource(R.mipmap.favourite_unselected);
            }

            titleTextView.setText("");
            uriTextView.setText("");
            descriptionTextView.setText(R.string.metadata_loading);

            titleTextView.setText(beacon.name);
            uriTextView.setText(beacon.siteUrl);
            descriptionTextView.setText(beacon.subtitle);

            //  beacon_range_blue
            if (beacon.normalizedSignal() > 0.0f) rangeBar1.setImageResource(R.drawable.beacon_range_blue);
            else rangeBar1.setImageResource(R.drawable.beacon_range_grey);

            if (beacon.normalizedSignal() > 0.17) rangeBar2.setImageResource(R.drawable.beacon_range_blue);
            else rangeBar2.setImageResource(R.drawable.beacon_range_grey);

            if (beacon.normalizedSignal() > 0.34) rangeBar3.setImageResource(R.drawable.beacon_range_blue);
            else rangeBar3.setImageResource(R.drawable.beacon_range_grey);

            if (beacon.normalizedSignal() > 0.51) rangeBar4.setImageResource(R.drawable.beacon_range_blue);
            else rangeBar4.setImageResource(R.drawable.beacon_range_grey);

            if (beacon.normalizedSignal() > 0.68) rangeBar5.setImageResource(R.drawable.beacon_range_blue);
            else rangeBar5.setImageResource(R.drawable.beacon_range_grey);

            if (beacon.normalizedSignal() > 0.84) rangeBar6.setImageResource(R.drawable.beacon_range_blue);
            else rangeBar6.setImageResource(R.drawable.beacon_range_grey);

            // Certification is shown only for phyNet beacons that have certification text.
            // INVISIBLE keeps the items' space, so the row layout does not shift between beacons.
            if (beacon.phyNet && beacon.getCertificationText() != null) {
                // show the certification image & text items
                certifiedIcon.setVisibility(View.VISIBLE);
                certifiedText.setVisibility(View.VISIBLE);
                certifiedText.setText(beacon.getCertificationText());
            } else {
                // hide the certification image & text items
                certifiedIcon.setVisibility(View.INVISIBLE);
                certifiedText.setVisibility(View.INVISIBLE);
                certifiedText.setText("");
            }

            // A transparent image clears any favicon left from a recycled row.
            if (beacon.iconBitmap != null) faviconImageView.setImageBitmap(beacon.iconBitmap);
            else faviconImageView.setImageResource(android.R.color.transparent);

            if (enhancedView) {
                if (beacon.headerBitmap != null) {
                    pageImageView.setImageBitmap(beacon.headerBitmap);
                    // aspect ratio based on width;  new height is original height times new width over original width
                    // divide screen width by display density to seem screen width independent of pixel density
                    // subtract 32 to account for left and right padding (16 each)
                    Integer webpageImageHeight =
                            (int) (beacon.headerBitmap.getHeight() *
                                    ((float) ((int) (aParent.getWidth() / metrics.density) - 32) / beacon.headerBitmap.getWidth()));

                    // set the height of the image view in dip
                    ViewGroup.LayoutParams layoutParams = pageImageView.getLayoutParams();
                    // Example: parent 1080 px wide at density 3 gives 360 dp, minus 32 gives 328
                    // dp. A 600x300 bitmap then gets 300 * 328 / 600 = 164 dp, which
                    // applyDimension turns back into 492 px.
                    layoutParams.height = (int)
                            TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    webpageImageHeight,
                                    getResources().getDisplayMetrics());
                    pageImageView.setLayoutParams(layoutParams);
                    pageImageView.setVisibility(View.VISIBLE);
                } else {
                    // GONE frees the image's space, so rows without a header bitmap, and every row
                    // in compact mode, stay short.
                    pageImageView.setVisibility(View.GONE);
                }
            } else {
                pageImageView.setVisibility(View.GONE);
            }

            if (enhancedView) {
                // Enhanced rows allow more title and description lines than compact rows.
                descriptionTextView.setMaxLines(5);
                titleTextView.setMaxLines(2);
            } else {
                descriptionTextView.setMaxLines(2);
                titleTextView.setMaxLines(1);
            }

            return view;
        }
    }

    // return self from newInstance
    public static NearbyBeaconsFragment newInstance() {
        // No arguments bundle is attached. All setup happens in the lifecycle methods.
        NearbyBeaconsFragment fragment = new NearbyBeaconsFragment();
        return fragment;
    }

    private void connectToScanningService() {
        // Does nothing while a bind is pending or a live binding exists. connecting stays true
        // until onServiceConnected or onRefresh clears it.
        if (!connecting && (!serviceBound || scanningService == null)) {
            connecting = true;

            // if scanning service isn't already running then start it...
            if (!BeaconScanningService.running) {
                // Starting the service explicitly, besides binding, keeps it running after this
                // fragment unbinds.
                getActivity().startService(new Intent(getActivity(), BeaconScanningService.class));
                Log.e("NearbyBeacons", "establishConnectionToScanningService(): starting scanning service");
            }

            // The scanning indicator appears at once, before the connection callback arrives.
            onScanStarted();

            // bind service so we can tell if it disappears
            Intent intent = new Intent(getActivity(), BeaconScanningService.class);
            // BIND_AUTO_CREATE creates the service if needed. The result arrives in
            // serviceConnection.onServiceConnected.
            getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void disconnectFromScanningService() {
        // unbindService throws if the connection is no longer bound, so the unbinding flag stops a
        // second call until onServiceDisconnected resets it.
        if (!unbinding && scanningService != null && serviceBound) {
            unbinding = true;
            // The short scan timer is started while the reference is still live, before unbinding.
            scanningService.startShortScanTimer();
            getActivity().unbindService(serviceConnection);
        }
    }

    private android.support.v7.app.ActionBar getSupportActionBar() {
        // Requires the host activity to be an AppCompatActivity, or the cast throws
        // ClassCastException.
        return ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
    }

    private void setupViews(View fragmentView) {
        setHasOptionsMenu(true);
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The compact or enhanced choice comes from the beacon_enhanced preference and defaults to
        // enhanced.
        enhancedView = sharedPreferences.getBoolean("beacon_enhanced", true);

        swipeRefresh = (SwipeRefreshWidget) fragmentView.findViewById(R.id.swipe_refresh_widget);
        swipeRefresh.setColorSchemeResources(R.color.swipe_refresh_widget_first_color, R.color.swipe_refresh_widget_second_color);
        swipeRefresh.setOnRefreshListener(this);

        progressBar = (ProgressBar) fragmentView.findViewById(R.id.scanProgressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        noBeaconsWebView = (WebView)fragmentView.findViewById(R.id.no_beacons_webview);
        noBeaconsWebView.setWebViewClient(new WebViewClient());
        // Loads the page bundled in the app's assets. It stays visible behind the list until
        // updateTitle finds beacons.
        noBeaconsWebView.loadUrl("file:///android_asset/no_beacons.html");
        setNoBeaconsVisible(true);

        // applyToolbarStyle casts the host to MainActivity on Lollipop and later.
        applyToolbarStyle();

        getSupportActionBar().setTitle(R.string.title_nearby_beacons);

        // create and set the custom listview adapater
        adapter = new BeaconListAdapter(getActivity());
        // The adapter is set after onCreateView has added the header view, the order ListView
        // requires on older platforms.
        setListAdapter(adapter);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Created here so that showScanningState has a runnable to post.
        timeoutRunnable = new Runnable() {
            public void run() {
                hideScanningState();
            }
        };
    }

    // toggle the visibility of the web view shown when no beacons are found
    private void setNoBeaconsVisible(Boolean visible) {
        // Switches only between VISIBLE and GONE and skips the call when the view is already in
        // the wanted state.
        if (visible) {
            if (noBeaconsWebView.getVisibility() == View.GONE) noBeaconsWebView.setVisibility(View.VISIBLE);
        } else {
            if (noBeaconsWebView.getVisibility() != View.GONE) noBeaconsWebView.setVisibility(View.GONE);
        }
    }

    // scale a bitmap to the display width, keeping its height
    public Bitmap scaleToDisplayWidth(Bitmap aSourceBitmap) {
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // Only the width changes, so the aspect ratio changes too. Example: a 720x400 bitmap on a
        // 1080 px wide display becomes 1080x400, and its height stays 400.
        return Bitmap.createScaledBitmap(aSourceBitmap, width, aSourceBitmap.getHeight(), true);
    }

    // called when a beacon scanning session is started/restarted
    @Override
    public void onScanStarted() {
        showScanningState();
    }

    public void applyToolbarStyle() {
        // A plain toolbar colour is always set first. On Lollipop and later, the status bar is
        // coloured and, if useAppBarImage is set, an image replaces the colour.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primaryColourToolbar)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MainActivity mainActivity = (MainActivity)getActivity();
            mainActivity.getWindow().setStatusBarColor(android.support.v4.content.ContextCompat.getColor(mainActivity, R.color.primaryColourStatus));
            if (mainActivity.useAppBarImage) {
                // getIdentifier returns 0 when no resource has that name; the bundled default is
                // used then.
                int appBarImageId = getResources().getIdentifier(getResources().getString(R.string.allBeaconsAppBarImageName), "mipmap", mainActivity.getPackageName());
                if (appBarImageId == 0) appBarImageId = R.mipmap.header_back_primary;
                Drawable appBarImage = android.support.v4.content.ContextCompat.getDrawable(mainActivity.getApplicationContext(), appBarImageId);
                getSupportActionBar().setBackgroundDrawable(appBarImage);
            }
        }
    }
    
    // called while scanning session is active, and once more when the session ends
    @Override
    public void onBeaconsUpdated(List<Beacon> aBeaconsList) {
        // The adapter is null-checked because the service may report before the views exist. Any
        // update, even an empty list, ends the scanning indicator and cancels its timeout.
        if (adapter != null) {
            adapter.setBeacons(aBeaconsList);
        }
        hideScanningState();
        updateTitle();
    }

    // called once after a beacon scanning session has ended
    @Override
    public void onScanStopped() {
        // Only redraws the rows. The beacon list itself was already set by onBeaconsUpdated.
        adapter.notifyDataSetChanged();
    }

    // update the action bar title
    public void updateTitle() {
        if (titleCountEnabled) {
            // The title uses the singular for one beacon and the plural otherwise. Example: 0
            // gives "No Beacons Nearby" and shows the web view, while 3 gives "3 Beacons Nearby"
            // and hides it.
            if (adapter.getCount() == 1) {
                // update the action bar label
                setNoBeaconsVisible(false);
                getSupportActionBar().setTitle(adapter.getCount() + " Beacon Nearby");
            } else if (adapter.getCount() == 0) {
                getSupportActionBar().setTitle("No Beacons Nearby");
                // show the no beacons web view behind the list
                setNoBeaconsVisible(true);
            } else {
                setNoBeaconsVisible(false);
                getSupportActionBar().setTitle(adapter.getCount() + " Beacons Nearby");
            }
        }
    }

    // called when beacon scanning session is started or restarted
    public void showScanningState() {
        // Posts the timeout first, so hideScanningState runs after 8000 ms even if the service
        // never reports. The swipe spinner is turned off because the progress bar replaces it.
        handler.postDelayed(timeoutRunnable, 8000);
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        // messageText is not null-checked here, so this needs onCreateView to have run.
        messageText.setText(scanningMessage);
        messageText.setVisibility(View.VISIBLE);
    }

    // called when beacon scanning session is complete
    public void hideScanningState() {
        // Passing null removes every pending post on this handler, including duplicate timeouts
        // from repeated showScanningState calls.
        handler.removeCallbacksAndMessages(null);
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);
    }

    // listener for BluetoothAdapter.ACTION_STATE_CHANGED to record current state
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra falls back to ERROR, which matches neither branch, so nothing
                // happens.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    // UI changes are run on the UI thread, which needs the fragment to still be
                    // attached so that getActivity is non-null.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (messageText != null) {
                                messageText.setText(bluetoothOffMessage);
                                messageText.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else if (state == BluetoothAdapter.STATE_ON) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (messageText != null) {
                                messageText.setVisibility(View.GONE);
                            }
                            // After Bluetooth comes back, the scanning state is shown and a bind
                            // starts if none exists.
                            onScanStarted();
                            if (scanningService == null || !serviceBound) {
                                connectToScanningService();
                            }
                        }
                    });
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The banner image and header are set up before setupViews, which attaches the adapter.
        View fragmentView = inflater.inflate(R.layout.fragment_nearby_beacons, container, false);

        final MainActivity mainActivity = (MainActivity) getActivity();

        // height of the action bar
        actionBarHeight = getSupportActionBar().getHeight();

        // set the pixels based on absolute pixel size of the scaled bitmap
        backgroundImage = (ImageView) fragmentView.findViewById(R.id.backgroundImageViewPrimary);
        int primaryHeaderImageId = getResources().getIdentifier(getResources().getString(R.string.allBeaconsHeaderBackImageName), "mipmap", getActivity().getPackageName());
        // getIdentifier returns 0 when no mipmap has the configured name, and the bundled header
        // is used then.
        if (primaryHeaderImageId == 0) primaryHeaderImageId = R.mipmap.header_back_primary;
        // headerHeight comes from this bitmap even when the gradient is displayed instead, because
        // scaling keeps the decoded height.
        headerBitmap = scaleToDisplayWidth(BitmapFactory.decodeResource(getResources(), primaryHeaderImageId));
        headerGradient = getActivity().getResources().getDrawable(R.drawable.header_back_primary_gradient);
        // The bitmap is used when the boolean resource asks for it, or when no gradient drawable
        // was loaded.
        if (getResources().getBoolean(R.bool.useHeaderBackImage) || headerGradient == null)
            backgroundImage.setImageBitmap(headerBitmap);
        else
            backgroundImage.setImageDrawable(headerGradient);
        headerHeight = headerBitmap.getHeight();
        backgroundImage.getLayoutParams().height = headerHeight;

        // load the listview fill and attach a scroll listener
        beaconList = (BeaconListView) fragmentView.findViewById(android.R.id.list);

        // the layout (from  beacon_list_header.xml) for the header area above the list of beacons
        headerView = inflater.inflate(R.layout.beacon_list_header, null);
        // Passing false makes the header row unselectable. The header occupies list position 0, so
        // beacon rows sit one position after their adapter positions.
        beaconList.addHeaderView(headerView, null, false);

        // set list header parameters based on device display parameters
        beaconList.displayMetrics = mainActivity.getResources().getDisplayMetrics();
        beaconList.updateLogoSize();

        beaconList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            // Each scroll event updates the banner position.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // move the banner image along with the scrolled list
                updateHeaderOnScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        // get a reference to the embedded textview
        messageText = (BeaconListLightTextField) headerView.findViewById(R.id.message_text);

        bluetoothOffMessage = getResources().getString(R.string.error_bluetooth_off);
        scanningMessage = getResources().getString(R.string.scanning_for_beacons);

        setupViews(fragmentView);

        // initialise notification manager and ensure previous notifications are cleared
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification posted by this app when the list opens.
        notificationManager.cancelAll();

        // Registered on the activity, so onDestroy must unregister it from the same activity.
        mainActivity.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to the service's LocalBinder, so this works only for the
                // in-process service.
                scanningService = ((BeaconScanningService.LocalBinder) service).getService();
                scanningService.setListener(NearbyBeaconsFragment.this);
                // Setting serviceBound and clearing connecting lets later refresh, favourite and
                // resume calls use the service directly.
                serviceBound = true;
                connecting = false;
                // Fills the list straight away with beacons the service already holds, without
                // waiting for the next update.
                adapter.setBeacons(scanningService.getBeacons());
                updateTitle();
                Log.e("NearbyBeacons", "onServiceConnected(): connected to scanning service, " +
                        scanningService.getBeacons() + " existing beacons");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the reference and serviceBound makes the next onResume, onRefresh or
                // Bluetooth-on event bind again.
                scanningService = null;
                serviceBound = false;
                unbinding = false;
                Log.e("NearbyBeacons", "onServiceDisconnected(): lost connection to scanning service");
            }
        };

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (scanningService != null) {
            // The long scan timer is started first. disconnectFromScanningService then starts the
            // short timer if the service is still bound.
            scanningService.startLongScanTimer();
        }

        getActivity().unregisterReceiver(bluetoothStateReceiver);
        disconnectFromScanningService();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // we subtract one to account for the header row
        if (position != 0 && id != AdapterView.INVALID_ROW_ID) {
            Beacon beacon = adapter.getBeacon(position-1);
            MainActivity mainActivity = (MainActivity)getActivity();
            if (beacon != null && mainActivity != null) {
                // Opens the beacon's site URL with its name through the host activity.
                mainActivity.openUrl(beacon.siteUrl, beacon.name);
            } else {
                Log.e("NearbyBeaconsFragment", "onListItemClick(): mainActivity or beacon == null");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause asks the service to start its short scan timer, whether or not a binding is
        // current.
        if (scanningService != null)
            scanningService.startShortScanTimer();
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The refresh menu item is shown whenever this fragment prepares the menu.
        menu.findItem(R.id.action_refresh).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // On an existing binding, the listener is registered again and the list is refilled from
        // the service. Otherwise a new bind starts.
        if (scanningService != null && serviceBound) {
            scanningService.setListener(NearbyBeaconsFragment.this);
            if (adapter != null) {
                adapter.setBeacons(scanningService.getBeacons());
                adapter.notifyDataSetChanged();
            }
        } else {
            connectToScanningService();
        }

        updateTitle();
        beaconStore = BeaconCache.getInstance();

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = null;

        // getAdapter returns null on devices without Bluetooth, which leads to the unsupported
        // message below.
        if (bluetoothManager != null) bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            // Without Bluetooth support, a toast and the Bluetooth-off message appear, and no
            // enable prompt is shown.
            Toast.makeText(getActivity().getApplicationContext(), R.string.error_bluetooth_support,
                    Toast.LENGTH_LONG).show();
            // adjust the visible text in the beacon list when bluetooth is off
            if (messageText != null) {
                messageText.setText(bluetoothOffMessage);
                messageText.setVisibility(View.VISIBLE);
            }
        } else if (!bluetoothAdapter.isEnabled()) {
            // adjust the visible text in the beacon list when bluetooth is off
            if (messageText != null) {
                messageText.setText(bluetoothOffMessage);
                messageText.setVisibility(View.VISIBLE);
            }
            // Request code 0 is used for the enable prompt. It is shown once, so the resume that
            // follows a declined prompt does not show it again.
            if (!bluetoothRequested) {
                // bluetoothRequested is reset nowhere in this code, so the prompt is shown only
                // once per fragment instance.
                bluetoothRequested = true;
                requestBluetoothEnable(bluetoothAdapter);
            }
        }
    }

    @Override
    public void onStart() {
        // Adds nothing to the base onStart. Setup happens in onCreateView and onResume.
        super.onStart();
    }
}
