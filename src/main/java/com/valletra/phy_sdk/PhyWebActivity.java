/*
 * Shows a pull-to-refresh list of nearby beacon URLs reported by PhyWebManager, styled with
 * colours and settings read from the launching intent's extras. onCreate parses those extras,
 * builds the list adapter and creates the scanner with the API key, passing any other string
 * extras to it as parameters. If an NFC URL extra was present, onCreate also hands the launch
 * intent to the scanner at once. onResume sets the scan flags and installs a listener whose
 * results replace the adapter's rows, and onPause stops the scanner. Tapping a row opens its
 * resolved URL in whatever app handles it.
 */
package com.valletra.phy_sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PhyWebActivity extends AppCompatActivity {

    private static final String logTag = PhyWebActivity.class.getSimpleName();

    /**
     * Holds the rows shown in the list; the scanner's listener and the refresh gesture both
     * replace or clear its contents.
     */
    private PhyWebActivity.BeaconListAdapter adapter;
    /**
     * Created in onCreate only after the extras are parsed, so that apiKey and the extra
     * parameters are known; onNewIntent, onPause and refreshBeacons all assume it is already set.
     */
    private PhyWebManager scanner;
    private String apiKey;
    private String nfcUrl;
    /**
     * Set when the nfc_url extra is present; onCreate then forwards the launch intent to the
     * scanner.
     */
    private Boolean nfcMode;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Collects the string-valued extras whose keys are not among the recognised settings; each is
     * later passed to the scanner through addParam.
     */
    private HashMap<String, String> extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phy_web);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView tvTitle = (TextView) findViewById(R.id.toolbar_title);
        TextView tvDone = (TextView) findViewById(R.id.toolbar_done);

        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nfcMode = false;
        int btmColor = ContextCompat.getColor(this, R.color.primaryColour);
        int statBarColor = ContextCompat.getColor(this, R.color.statBarColor);
        // A failing cast or a null value skips only that entry; its setting keeps the default
        // set above.
        try {
            // Extras without a matching key and with a non-String value are dropped. The colour
            // extras must be boxed Integers, otherwise the cast fails.
            extras = new HashMap();
            Bundle incoming = getIntent().getExtras();

            if (incoming != null) {
                Set<String> keys = incoming.keySet();
                for (String key : keys) {
                    try {
                        Object value = incoming.get(key);
                        if (key.equals("com.valletra.phy_sdk.api_key")) {
                            // Any value type is accepted and turned into a string with
                            // toString(). A null value throws and skips this entry.
                            apiKey = value.toString();
                        } else if (key.equals("com.valletra.phy_sdk.nfc_url")) {
                            nfcMode = true;
                            // If this extra is present, nfcMode is true even when the cast
                            // fails or the value is null.
                            nfcUrl = (String) value;
                        } else if (key.equals("com.valletra.phy_sdk.actionbar_color_hex")) {
                            int color = (Integer) value;
                            toolbar.setBackground(new ColorDrawable(color));
                        } else if (key.equals("com.valletra.phy_sdk.text_color_hex")) {
                            int color = (Integer) value;
                            tvTitle.setTextColor(color);
                            tvDone.setTextColor(color);
                        } else if (key.equals("com.valletra.phy_sdk.cell_bar_color_hex")) {
                            // Kept in a local and copied into the adapter below, because the
                            // adapter does not exist yet while the extras are read.
                            btmColor = (Integer) value;
                        }else if (key.equals("com.valletra.phy_sdk.statusbar_color_hex")) {
                            statBarColor = (Integer) value;
                        } else if (value.getClass().getSimpleName().equals("String")) {
                            extras.put(key, value.toString());
                        }
                    } catch (Exception err) {
                        Log.e(logTag, String.valueOf(err.getLocalizedMessage()));
                    }
                }
            }
        } catch (Exception err) {
            Log.e(logTag, err.getLocalizedMessage());
        }


        // bottomColor is set before the adapter is attached, so the first rows drawn already use
        // the chosen bar colour.
        this.adapter = new PhyWebActivity.BeaconListAdapter(this);
        this.adapter.bottomColor = btmColor;
        ListView lv = (ListView) findViewById(R.id.beacon_list);
        lv.setAdapter(this.adapter);
        // itemClickListener is a field initialiser, so it is already set when onCreate runs.
        lv.setOnItemClickListener(this.itemClickListener);

        // Status bar colouring needs API 21 or later; on older devices the statusbar colour extra
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // draw the status bar background and clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);


            // finally change the color
            window.setStatusBarColor(statBarColor);
        }


        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull clears the list and hides the spinner at once, then applies the same scan
                // flags as refreshBeacons. The listener set in onResume stays in place to refill
                // the rows.
                scanner.stop();
                adapter.clearItems();
                swipeRefresh.setRefreshing(false);
                scanner.setScanFlags(11);
            }
        });
        // The refresh listener above uses scanner only when a pull happens, which is after this
        // assignment.
        scanner = new PhyWebManager(this, apiKey);
        for (String key : extras.keySet()) {
            scanner.addParam(key, extras.get(key));
        }

        // Must come after the scanner is built, because onNewIntent calls into it. The launch
        // intent is tagged with scanType "modal" before the scanner handles it.
        if (nfcMode) {
            Intent nfcIntent = getIntent();
            nfcIntent.putExtra("scanType", "modal");
            onNewIntent(nfcIntent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Receives both intents delivered to the running activity and the launch intent forwarded
        // from onCreate in NFC mode.
        scanner.handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanner.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs after onCreate, so the scanner exists here. Flags and listener are
        // reapplied each time the activity returns to the front, after onPause stopped it.
        refreshBeacons();
    }

    // Clamps the RSSI to [-100, -50] (127 counts as -100) and maps it onto 0..1.
    public static float rssiToFraction(int rssi) {
        float rssiNum = rssi;
        float safeRSSI;
        if (rssiNum == 127 || rssiNum < -100) {
            safeRSSI = -100f;
        } else if (rssiNum > -50) {
            safeRSSI = -50f;
        } else {
            safeRSSI = rssiNum;
        }
        float offset = safeRSSI + 100f;
        float doubledOffset = offset * 2f;
        return doubledOffset / 100f;
    }

    /**
     * Returns false for a null URL or one without a host. The host is lowercased before matching.
     */
    public static boolean isCertifiedHost(String url) {
        if (url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        // Matches the exact domain or any subdomain. Because the suffix test includes the leading
        // dot, a host such as xbeaconhub.example does not match.
        return host.equals("beaconhub.example") || host.endsWith(".beaconhub.example");
    }

    private class BeaconListAdapter extends BaseAdapter {
        private ArrayList<UrlMetadata> items;
        private LayoutInflater inflater;
        /**
         * Background colour for the bottom strip of every row; onCreate sets it from the cell bar
         * colour extra.
         */
        public int bottomColor;

        public BeaconListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.items = new ArrayList<UrlMetadata>();
        }

        public void clearItems() {
            this.items.clear();
            this.notifyDataSetChanged();
        }

        /**
         * Replaces the whole contents rather than merging, so each scan result shows exactly the
         * beacons it reports.
         */
        public void setItems(Collection<UrlMetadata> items) {
            this.items.clear();
            this.items.addAll(items);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids are not stable across setItems calls.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            UrlMetadata data = this.items.get(i);


            View listItem;
            // Rows labelled "nfctag" use the NFC layout and skip the signal bars further down.
            if (data.label.equals("nfctag")) {
                listItem = this.inflater.inflate(R.layout.listitem_phy_web_nfc, null);
            } else {
                listItem = this.inflater.inflate(R.layout.listitem_phy_web, null);
            }

            ImageView ivHeader = (ImageView) listItem.findViewById(R.id.ivHeader);

            ivHeader.setImageBitmap(data.image);
            if(data.image != null) {

                DisplayMetrics metrics = getResources().getDisplayMetrics();
                Integer bmpHeight = data.image.getHeight();
                Integer bmpWidth = data.image.getWidth();
                // Scales the header to the list width minus 16 dp on each side while keeping its
                // aspect ratio. Example: a 1080 px list at density 3 is 360 dp, minus 32 gives
                // 328. A 656×328 bitmap then gives a scale of 0.5 and a height of 164 dp, which
                // becomes 492 px.
                float scale = (int) (viewGroup.getWidth() / metrics.density) - (16 * 2);
                scale = scale / bmpWidth;
                int newHeight = (int) (scale * bmpHeight);


                ViewGroup.LayoutParams layoutParam = ivHeader.getLayoutParams();
                layoutParam.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newHeight, PhyWebActivity.this.getResources().getDisplayMetrics());
                ivHeader.setLayoutParams(layoutParam);
                ivHeader.setVisibility(View.VISIBLE);
            }else{
                // Without a header bitmap the image view is removed from the layout, so it takes
                // no space.
                ivHeader.setVisibility(View.GONE);
            }

            TextView tvTitle = (TextView) listItem.findViewById(R.id.tvBkonPhyWebTitle);
            tvTitle.setText(data.title);

            TextView tvDesc = (TextView) listItem.findViewById(R.id.tvBkonPhyWebDesc);
            tvDesc.setText(data.description);

            if (data.icon != null) {
                ImageView ivIcon = (ImageView) listItem.findViewById(R.id.ivBkonPhywWebFavicon);
                ivIcon.setImageBitmap(data.icon);
            }

            if (!data.label.equals("nfctag")) {
                ImageView vBar1 = (ImageView)listItem.findViewById(R.id.range_bar1);
                ImageView vBar2 = (ImageView)listItem.findViewById(R.id.range_bar2);
                ImageView vBar3 = (ImageView)listItem.findViewById(R.id.range_bar3);
                ImageView vBar4 = (ImageView)listItem.findViewById(R.id.range_bar4);
                ImageView vBar5 = (ImageView)listItem.findViewById(R.id.range_bar5);
                ImageView vBar6 = (ImageView)listItem.findViewById(R.id.range_bar6);

                // Each bar turns blue once the fraction passes its threshold. Example: an RSSI of
                // -75 gives 0.5, which lights bars one to three. Bar one stays grey only at the
                // floor of -100.
                float rangeFrac = rssiToFraction(data.rssi);
                if (rangeFrac > 0f) {
                    vBar1.setImageResource(R.drawable.beacon_range_blue);
                } else {
                    vBar1.setImageResource(R.drawable.beacon_range_grey);
                }

                if (rangeFrac > 0.17) {
                    vBar2.setImageResource(R.drawable.beacon_range_blue);
                } else {
                    vBar2.setImageResource(R.drawable.beacon_range_grey);
                }

                if (rangeFrac > 0.34) {
                    vBar3.setImageResource(R.drawable.beacon_range_blue);
                } else {
                    vBar3.setImageResource(R.drawable.beacon_range_grey);
                }

                if (rangeFrac > 0.51) {
                    vBar4.setImageResource(R.drawable.beacon_range_blue);
                } else {
                    vBar4.setImageResource(R.drawable.beacon_range_grey);
                }

                if (rangeFrac > 0.68) {
                    vBar5.setImageResource(R.drawable.beacon_range_blue);
                } else {
                    vBar5.setImageResource(R.drawable.beacon_range_grey);
                }

                if (rangeFrac > 0.84) {
                    vBar6.setImageResource(R.drawable.beacon_range_blue);
                } else {
                    vBar6.setImageResource(R.drawable.beacon_range_grey);
                }
            }



            ImageView certifiedIcon = (ImageView) listItem.findViewById(R.id.certifiedIcon);
            TextView certifiedText = (TextView) listItem.findViewById(R.id.certifiedText);

            // The certified badge is hidden with INVISIBLE rather than GONE, so rows keep the same
            // height whether or not they carry it.
            if (isCertifiedHost(data.beaconUrl)) {
                certifiedIcon.setVisibility(View.VISIBLE);
                certifiedText.setVisibility(View.VISIBLE);
                certifiedText.setText("Certified by beaconhub.example");

            } else {
                certifiedIcon.setVisibility(View.INVISIBLE);
                certifiedText.setVisibility(View.INVISIBLE);
                certifiedText.setText("");
            }

            RelativeLayout bottomRect = (RelativeLayout) listItem.findViewById(R.id.bottom_rect);
            bottomRect.setBackground(new ColorDrawable(this.bottomColor));

            return listItem;
        }
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long itemId) {
            UrlMetadata data = (UrlMetadata) PhyWebActivity.this.adapter.getItem(pos);

            // Opens resolvedUrl rather than beaconUrl with a generic view intent, so the system
            // chooses the app that handles it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.resolvedUrl)));
        }
    };


    private void refreshBeacons() {
        this.scanner.setScanFlags(11);
        // A new listener object is installed on every resume; it writes into the adapter owned by
        // this activity.
        this.scanner.setBeaconListener(new ScanStateListener());
    }

    private class ScanStateListener implements PhyWebManager.BeaconListener {

        @Override
        public void onNoBeacons() {
            // With no beacons found, the current rows are kept and only a redraw is requested.
            // Rows are emptied only by the pull-to-refresh gesture.
            PhyWebActivity.this.adapter.notifyDataSetChanged();
        }


        @Override
        public void onBeacons(List<UrlMetadata> beaconData) {
            // Each result list replaces the shown rows completely.
            PhyWebActivity.this.adapter.setItems(beaconData);
        }
    }
}
