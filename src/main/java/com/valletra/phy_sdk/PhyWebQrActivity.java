/*
 * Scans QR codes with the back camera and, when a code looks like a web address, resolves it into
 * a one-entry list of page metadata that opens in a browser when tapped. onCreate reads intent
 * extras for colours, an app key and extra query parameters, builds the visit query, starts a
 * background settings fetch, and creates the camera source once permission is held. The camera
 * starts only when two flags are both set, permission and surface readiness, which the permission
 * result, onResume and the surface callbacks change. Detections are deduplicated through
 * lastScanned and handled on the UI thread. Non-URL codes show a label, while URL codes go to
 * loadBeacon, whose listener consults the filterType returned by the settings fetch.
 */
package com.valletra.phy_sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

public class PhyWebQrActivity extends AppCompatActivity {

    private static final String LOG_TAG = PhyWebQrActivity.class.getSimpleName();

    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; this is one of the two gates checked
     * by startCameraSource.
     */
    private boolean surfaceReady;
    /**
     * Besides marking that permission is held, this acts as a start-pending flag:
     * startCameraSource clears it after each start attempt, and surfaceDestroyed sets it again
     * after stopping the source, so the next surfaceCreated restarts the camera.
     */
    private boolean permissionGranted;

    private SurfaceView cameraView;
    private TextView scanLabel;
    private CameraSource cameraSource;

    /**
     * Built once in onCreate by buildQueryString and passed to every visit report in loadBeacon.
     */
    private String queryParams;
    private String apiKey;
    /**
     * Holds String-valued intent extras other than the recognised keys; they are appended to
     * queryParams.
     */
    private HashMap<String, String> extraParams;
    /**
     * Stays null until the settings fetch returns a filterType. In loadBeacon, any value other
     * than "ALL" marks beacons whose URL lacks the certifying host as inactive.
     */
    private String filterType;

    /**
     * Written on the detector's thread and read later on the UI thread by handleScanResult; it
     * also suppresses repeat handling of the same code.
     */
    private String lastScanned;
    /**
     * Set to null by every non-URL or inactive result. The onReady listener shows this field, not
     * the beacon it was called for, and shows nothing while it is null.
     */
    private UrlMetadata currentBeacon;
    private BeaconAdapter beaconAdapter;

    private ImageButton lightButton;
    /**
     * Tracks torch state for the toggle; it flips only when a Camera could be reached.
     */
    private boolean flashOn;

    /**
     * Called when the activity is first created.  This initializes the Activity
     * layout, the Toolbar, the result list and the camera.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phy_web_qr);

        cameraView = (SurfaceView) findViewById(R.id.camera_view);
        cameraView.getHolder().addCallback(new SurfaceCallback());
        surfaceReady = false;
        permissionGranted = false;
        scanLabel = (TextView) findViewById(R.id.scan_label);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView titleView = (TextView) findViewById(R.id.toolbar_title);
        TextView doneView = (TextView) findViewById(R.id.toolbar_done);
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Defaults to the resource colour, can be overridden by the cell bar extra below, and is
        // handed to the adapter once that exists.
        int barColour = android.support.v4.content.ContextCompat.getColor(this, R.color.primaryColour);
        try {
            // Read parameters from the intent
            extraParams = new HashMap<>();
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Each extra has its own try, so a bad one skips only itself. Colours arrive as
                // Integers or as hex strings such as "#FF6A1B9A".
                for (String key : extras.keySet()) {
                    try {
                        Object value = extras.get(key);

                        // Keys are matched exactly. A recognised key is never copied into
                        // extraParams, whatever its value type.
                        if (key.equals("com.valletra.phy_sdk.api_key")) {
                            // Key contains the Physical Web app ID
                            apiKey = value.toString();

                        } else if (key.equals("com.valletra.phy_sdk.actionbar_color_hex")) {
                            int colour = colourOf(value);
                            toolbar.setBackground(new ColorDrawable(colour));

                        } else if (key.equals("com.valletra.phy_sdk.text_color_hex")) {
                            int textColour = colourOf(value);
                            titleView.setTextColor(textColour);
                            doneView.setTextColor(textColour);

                        } else if (key.equals("com.valletra.phy_sdk.cell_bar_color_hex")) {
                            // Kept in a local because the adapter is not created until after the
                            // loop.
                            barColour = colourOf(value);

                        } else if (value instanceof String) {
                            // Other parameters are user-defined; collect them as strings
                            extraParams.put(key, value.toString());
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, String.valueOf(e.getLocalizedMessage()));
                    }
                }
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
        }

        // Must run after the extras loop, because it reads apiKey and extraParams.
        buildQueryString();

        // The fetch reads apiKey, so it starts after the extras loop. Its result can set
        // filterType, which loadBeacon uses to decide what is listed.
        new BeaconInfoTask().execute(new String[0]);

        beaconAdapter = new BeaconAdapter(this);
        // The adapter's private field is set directly, since BeaconAdapter is an inner class of
        // this activity.
        beaconAdapter.barColour = barColour;
        ListView beaconList = (ListView)findViewById(R.id.beacon_list);
        beaconList.setAdapter(beaconAdapter);
        beaconList.setOnItemClickListener(itemClickListener);

        // Set up the flash light button if the device has a flash
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            lightButton = (ImageButton) findViewById(R.id.light_button);
            lightButton.setBackgroundResource(R.drawable.light_off);
            lightButton.setOnClickListener(flashClickListener);
            flashOn = false;
        }

        // Request permission to use the camera
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            // We already have camera permission, so create the camera source
            permissionGranted = true;
            // This only builds the source. Starting waits in startCameraSource until the surface
            // also exists.
            createCameraSource();
        } else {
            // We don't have CAMERA permissions, request them now
            requestCameraPermission();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Callback received once a response to our permission request has been received.
     *
     * @param requestCode - The int code request that was originally sent to the activity
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the request code used by both calls in requestCameraPermission.
        if (requestCode != 1) {
            Log.d(LOG_TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array counts as a denial. In that case no camera source is created and
        // permissionGranted stays false, so startCameraSource keeps returning early.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Log.e(LOG_TAG, "Permission not granted: results len = " + grantResults.length +
                    " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Limited functionality!")
                    .setMessage("Camera access has not been granted. You will not be able to scan QR codes.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            Log.d(LOG_TAG, "Camera permission granted - initialize the camera source");
            // We have permission, so create the CameraSource
            permissionGranted = true;
            createCameraSource();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(LOG_TAG, "----> onResume");
        // This starts the camera only if the surface is ready and a start is pending. Otherwise
        // surfaceCreated performs the start later.
        startCameraSource();
    }

    /**
     *  Flash light button listener
     */
    View.OnClickListener flashClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The reflective lookup returns null when no Camera field can be read, and then the
            // tap changes nothing.
            Camera camera = getCamera(cameraSource);

            try {
                if (camera != null) {
                    Camera.Parameters params = camera.getParameters();
                    // The flag is flipped before the new mode is applied, and the button
                    // background follows the flag.
                    if (!flashOn) {
                        flashOn = true;
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        lightButton.setBackgroundResource(R.drawable.light_on);
                    } else {
                        flashOn = false;
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        lightButton.setBackgroundResource(R.drawable.light_off);
                    }
                    // Changed parameters only take effect once written back to the camera.
                    camera.setParameters(params);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Listener for when a user clicks on a website in the list
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Open the resolved URL of the tapped entry.
            final UrlMetadata metadata = (UrlMetadata)beaconAdapter.getItem(position);
            // The adapter holds at most one item, so only position 0 can be tapped.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(metadata.resolvedUrl));
            startActivity(i);
        }
    };

    /**
     * Function used to get the hidden camera reference from a camera source.
     * Used so we can turn on the flashlight.
     *
     * @param source - The camera source.
     * @return the camera, or null if none is open
     */
    private static Camera getCamera(CameraSource source) {
        // Reflect over the camera source's fields to reach its private Camera instance.
        Field[] declaredFields = CameraSource.class.getDeclaredFields();
        // Scans every declared field of CameraSource and uses the first one whose type is exactly
        // Camera.
        for (Field field : declaredFields) {

            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                try {
                    return (Camera) field.get(source);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Stops after the first Camera-typed field even when reading it failed, so the
                // result is null in that case.
                break;
            }
        }
        return null;
    }

    /**
     * Called if the permission to access the camera has not been granted yet.
     *
     * If a rationale should be shown, an explanation dialog comes first, so the user
     * understands why we need permission
     */
    private void requestCameraPermission() {
        Log.w(LOG_TAG, "Camera permission is not granted. Requesting permission");
        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // With no rationale to show, the system request goes out at once with code 1, which
        // onRequestPermissionsResult expects.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, 1);
            return;
        }

        final Activity activity = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Beacon Tuner needs access to the camera");
        builder.setMessage("The camera is needed to scan QR Codes.");
        builder.setPositiveButton(android.R.string.ok, null);
        // The request is sent from the dismiss listener, so it follows whether the dialog is
        // closed with OK or by any other dismissal.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onDismiss(DialogInterface dialog) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1);
            }
        });
        builder.show();
    }

    /**
     * Starts the camera source.
     *
     * The camera source starts scanning for QR codes only when the surface is created and
     * the camera permission has been granted by the user.
     */
    private void startCameraSource() {
        // Both gates must hold. surfaceCreated and onResume each call this, so whichever of them
        // comes last performs the start.
        if (!permissionGranted || !surfaceReady) {
            return;
        }

        try {
            // I/O and security failures are only logged, and the start-pending flag below is still
            // cleared.
            cameraSource.start(cameraView.getHolder());
        } catch (IOException ie) {
            Log.e("CAMERA SOURCE", ie.getMessage());
        } catch (SecurityException se) {
            Log.e("CAMERA SOURCE", se.getMessage());
        }

        // Clearing the flag stops a later onResume with the surface still alive from starting the
        // source a second time. surfaceDestroyed re-arms it after stopping the source.
        permissionGranted = false;
    }

    /**
     * Creates the camera source and preview
     */
    private void createCameraSource() {
        Log.v(LOG_TAG, "---> createCameraSource");
        Context context = getApplicationContext();

        BarcodeDetector barcodeDetector =
                new BarcodeDetector.Builder(context)
                        .build();
        // receiveDetections runs on the detector's thread, so UI work is posted with
        // runOnUiThread.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void receiveDetections(Detector.Detections<Barcode> result) {
                SparseArray<Barcode> barcodes = result.getDetectedItems();
                // Only the first detected barcode in a frame is used.
                if (barcodes.size() != 0) {
                    final String scanned = barcodes.valueAt(0).displayValue;
                    // Empty display values are ignored and leave lastScanned unchanged.
                    if (scanned.length() <= 0) return;

                    // A code that is held in view keeps matching lastScanned and is handled once.
                    // Scanning code A, then B, then A again handles all three.
                    if (lastScanned == null || !lastScanned.equals(scanned)) {
                        // A new code was scanned; handle it on the UI thread.
                        lastScanned = scanned;
                        // handleScanResult reads lastScanned when it runs, so if a newer code
                        // arrives first, the newer code is the one handled.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleScanResult();
                            }
                        });
                    }
                }

            }
        });

        // The camera source is still built below either way. This branch only logs diagnostics.
        if (!barcodeDetector.isOperational()) {
            Log.w(LOG_TAG, "Detector dependencies are not yet available.");

            // Check for low storage and warn about it.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Passing a null receiver returns the current sticky broadcast without registering
            // anything, so a non-null result means the low-storage broadcast is active.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Log.w(LOG_TAG, getString(R.string.low_storage_error));
            }
        }

        // Uses the back camera at a requested 15 frames per second with autofocus, and feeds
        // frames to the detector set up above.
        cameraSource = new CameraSource.Builder(context, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(true)
                .build();
    }

    private static int colourOf(Object value) {
        // An Integer is used as is. Anything else goes through Color.parseColor, which throws on
        // an unparsable string, and the per-extra catch in onCreate then skips that extra.
        return (value instanceof Integer) ? (Integer) value : Color.parseColor(value.toString());
    }

    private void buildQueryString() {
        // apiKey is concatenated as it stands, with no URL encoding.
        queryParams = "phy_app_id=" + apiKey;

        // The device id is the Android secure ANDROID_ID setting, appended without encoding.
        String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        queryParams += "&phy_device_id=" + deviceId;

        String lang = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        // If both language and country are empty, only "-" remains and it is replaced by an empty
        // value. "en" with no country still gives "en-".
        if (lang.length() == 1) {
            lang = "";
        }

        queryParams += "&phy_language=" + lang;

        // Extras are appended in HashMap iteration order, so parameter order is not fixed. Keys
        // go in as given and values URL-encoded, after the three phy_ parameters.
        Iterator iterator = extraParams.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            Object value = entry.getValue();
            // Values are cast to String, which holds because onCreate puts only String extras into
            // the map.
            queryParams += "&" + key + "=" + Uri.encode((String) value);
        }
    }

    private void handleScanResult() {
        String scanned = lastScanned;

        if (scanned.startsWith("BEGIN:VCARD")) {
            currentBeacon = null;
            beaconAdapter.clear();
            scanLabel.setVisibility(View.VISIBLE);
            scanLabel.setText(R.string.qr_scan_vcard);

        } else if (scanned.startsWith("SMSTO")) {
            currentBeacon = null;
            beaconAdapter.clear();
            scanLabel.setVisibility(View.VISIBLE);
            scanLabel.setText(R.string.qr_scan_sms);

        } else if (scanned.startsWith("MAILTO") || scanned.startsWith("MATMSG")) {
                currentBeacon = null;
                beaconAdapter.clear();
                scanLabel.setVisibility(View.VISIBLE);
                scanLabel.setText(R.string.qr_scan_email);

        } else {
            Pattern pattern = Pattern.compile("[-a-zA-Z0-9@:%_\\+.~#?&//=]{2,256}\\.[a-z]{2,4}\\b(\\/[-a-zA-Z0-9@:%_\\+.~#?&//=]*)?");
            Matcher match = pattern.matcher(scanned);
            if (match.find()) {
                // Scanned data is a URL
                if (!scanned.startsWith("http")) {
                    scanned = "http://" + scanned;
                }

                // Create a dummy beacon
                currentBeacon = new UrlMetadata(this, 2);
                currentBeacon.beaconUrl     = scanned;
                currentBeacon.rssi          = -30;
                currentBeacon.txPower       = -60;

                // The result arrives through the listener, and the visit report carries the query
                // built by buildQueryString.
                loadBeacon(currentBeacon);

            } else {
                currentBeacon = null;
                beaconAdapter.clear();
                scanLabel.setVisibility(View.VISIBLE);
                scanLabel.setText(R.string.qr_scan_unkown);
            }
        }
    }

    /**
     *  Attaches the result listener to the beacon and reports the visit with the request parameters
     */
    private void loadBeacon(UrlMetadata beacon) {
        // onFailed and the inactive branches of onReady post to the UI thread. The display branch
        // and onUpdated update views directly.
        beacon.setListener(new UrlMetadata.Listener() {
            @Override
            public void onReady(final UrlMetadata beacon) {
                // A beacon that resolves to no URL is shown as inactive.
                if (beacon.resolvedUrl == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showInactiveBeacon();
                        }
                    });
                } else if (filterType != null && !filterType.equals("ALL")
                        && !beacon.beaconUrl.contains("//linkhub.example")) {
                    // This branch is reached when a filter other than "ALL" is set and the scanned
                    // URL does not contain the certifying host's address. While the settings fetch
                    // is pending, filterType is null and every resolved beacon falls through to
                    // display.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showInactiveBeacon();
                        }
                    });

                } else {
                    // Uses currentBeacon, so nothing is shown if a non-URL scan has nulled it
                    // since this lookup began.
                    if (currentBeacon != null) {
                        scanLabel.setVisibility(View.INVISIBLE);
                        beaconAdapter.setBeacon(currentBeacon);
                    }
                }
            }


            // Data changes on the listed beacon only need the single row to be redrawn.
            @Override
            public void onUpdated() {
                // Refresh the list when the beacon's data changes.
                beaconAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed() {
                // A failed lookup looks the same to the user as an inactive beacon.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showInactiveBeacon();
                    }
                });
            }
        });

        beacon.reportVisit(queryParams);
    }

    /**
     * Shared by all three inactive cases: it drops the beacon, empties the list and shows the
     * inactive label.
     */
    private void showInactiveBeacon() {
        currentBeacon = null;
        beaconAdapter.clear();
        scanLabel.setVisibility(View.VISIBLE);
        scanLabel.setText(R.string.qr_scan_inactive);
    }


    /**
     * ListAdapter that shows the beacon created from the scanned QR code.
     */
    private class BeaconAdapter extends BaseAdapter {
        /**
         * Colour of the bottom bar in each row, set by onCreate from the resource default or an
         * intent extra.
         */
        private int barColour;
        private LayoutInflater inflater;
        private Context context;
        private UrlMetadata beacon;

        public BeaconAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        public void clear() {
            beacon = null;
            notifyDataSetChanged();
        }

        public void setBeacon(UrlMetadata beacon) {
            this.beacon = beacon;
            notifyDataSetChanged();
        }

        /**
         * The list has one row while a beacon is set and none after clear.
         */
        public int getCount() { return (beacon == null) ? 0 : 1; }

        /**
         * Returns the single beacon whatever position is passed.
         */
        public Object getItem(int position) { return beacon; }

        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // getView is called only while getCount is 1, so beacon is non-null here.
            UrlMetadata urlMetadata = beacon;

            // Inflate the view
            convertView = inflater.inflate(R.layout.listitem_phy_web_qr, null);

            ImageView mHeaderImage = (ImageView) convertView.findViewById(R.id.ivHeader);

            mHeaderImage.setImageBitmap(urlMetadata.image);

            if (urlMetadata.image != null) {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int imageHeight = urlMetadata.image.getHeight();
                int imageWidth  = urlMetadata.image.getWidth();

                Integer displayedImageWidth;
                Integer displayedImageHeight;
                // Target width in dp is the list width minus 32 dp. For example, a 1080 px list at
                // density 3 gives 360 − 32 = 328 dp. A 656×328 image then scales by 0.5 to a
                // height of 164 dp.
                displayedImageWidth = (int)(parent.getWidth() / displayMetrics.density) - 32;
                float factor = displayedImageWidth / (float)imageWidth;
                displayedImageHeight = (int)(imageHeight * factor);

                ViewGroup.LayoutParams params = mHeaderImage.getLayoutParams();
                // Converts the dp height back to pixels, so 164 dp at density 3 becomes 492 px.
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, displayedImageHeight, getResources().getDisplayMetrics());
                mHeaderImage.setLayoutParams(params);
                mHeaderImage.setVisibility(View.VISIBLE);
            } else {
                mHeaderImage.setVisibility(View.GONE);
            }

            // Update the view with the metadata
            ((TextView) convertView.findViewById(R.id.tvBkonPhyWebTitle)).setText(urlMetadata.title);
            ((TextView) convertView.findViewById(R.id.tvBkonPhyWebDesc)).setText(urlMetadata.description);

            // Without an icon, the favicon view keeps whatever the layout sets.
            if (urlMetadata.icon != null) {
                ((ImageView) convertView.findViewById(R.id.ivBkonPhywWebFavicon)).setImageBitmap(
                        urlMetadata.icon);
            }

            // Get the certified footer details
            ImageView phyCert = (ImageView) convertView.findViewById(R.id.certifiedIcon);
            TextView phyCertText = (TextView) convertView.findViewById(R.id.certifiedText);

            // The check is made on the lowercased beacon URL. Both the icon and the text are
            // hidden and cleared when the host is absent.
            if (urlMetadata.beaconUrl.toLowerCase().contains("linkhub.example")) {
                phyCert.setVisibility(View.VISIBLE);
                phyCertText.setVisibility(View.VISIBLE);
                phyCertText.setText("Certified by LINKHUB.example");
            } else {
                phyCert.setVisibility(View.GONE);
                phyCertText.setVisibility(View.GONE);
                phyCertText.setText("");
            }

            ((RelativeLayout) convertView.findViewById(R.id.bottom_rect)).setBackground(
                    new ColorDrawable(barColour));

            return convertView;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.v(LOG_TAG, "----> surfaceChanged");
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.v(LOG_TAG, "----> surfaceCreated");
            // Marks the surface ready and tries to start. This succeeds only if a start is
            // pending.
            surfaceReady = true;
            startCameraSource();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The camera source is torn down only if one was created, which the permission allowed,
            // and starts again once the surface is created anew.
            surfaceReady = false;
            Log.v(LOG_TAG, "----> surfaceDestroyed");
            // The source exists only after permission was granted. Stopping it and re-arming the
            // flag lets the next surfaceCreated start it again.
            if (cameraSource != null) {
                cameraSource.stop();
                permissionGranted = true;
            }
        }
    }

    /**
     * maxLength only sets the chunk size; the loop reads until end of stream, so longer bodies are
     * returned whole. The caller closes the stream.
     */
    private String readStream(InputStream is, int maxLength) throws IOException {
        Reader reader = null;
        reader = new InputStreamReader(is, "UTF-8");
        // The whole body is read, maxLength chars at a time.
        char[] buffer = new char[maxLength];
        StringBuilder result = new StringBuilder();
        int count;
        // read returns -1 only at end of stream. Each chunk appends only the count characters
        // actually read.
        while ((count = reader.read(buffer)) != -1) {
            result.append(buffer, 0, count);
        }
        return result.toString();
    }

    private String fetchBeaconInfo(String... params) throws IOException {
        InputStream is = null;
        // Used as the read chunk size, not as a limit on the response.
        int len = 500;

        try {
            // The base address comes from the phy_sdk.qr_config_server system property, with a
            // built-in default, and the app key is inserted into the path.
            URL url = new URL(System.getProperty("phy_sdk.qr_config_server", "https://my.linkhub.example") +
            "/api/v2/apps/" + apiKey + "/sdk?" +
            "apiKey=YOUR_API_KEY"
            );

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Reads time out after 10 seconds and connects after 15 seconds, and either timeout
            // lands in the catch below.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setUseCaches(false);
            conn.connect();

            int response = conn.getResponseCode();
            // A non-200 status is returned as its number as text, such as "404", which
            // onInfoLoaded skips because it is at most 4 characters long.
            if (response != HttpURLConnection.HTTP_OK)
                return Integer.toString(response);

            // Convert the InputStream into a string
            is = conn.getInputStream();

            String contentAsString = readStream(is, len);
            return contentAsString;

            // Makes sure that the InputStream is closed after the app is
            // finished using it.
        } catch (Exception e) {
            // Failures inside the try are logged and the method falls through to return an empty
            // string.
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));

        } finally {
            // An IOException from close escapes the method and reaches the catch in fetchInfo.
            if (is != null) {
                is.close();
            }
        }

        return "";
    }

    /**
     * The network call runs in doInBackground on a worker thread, and the result is handled in
     * onPostExecute on the UI thread, so filterType is written on the UI thread.
     */
    private class BeaconInfoTask extends AsyncTask {
        protected String fetchInfo(String... params) {
            try {
                return fetchBeaconInfo(params);
            } catch (IOException e) {
                // This text is longer than 4 characters and is not JSON, so onInfoLoaded's parse
                // fails and the current filter stays in place.
                return "Unable to retrieve beacon info. URL may be invalid.";
            }
        }

        protected void onInfoLoaded(String result) {
            // Received a response from the backend.
            System.out.println(result);

            try {
                // Empty results and status-code strings such as "404" are skipped. Anything longer
                // must parse as a JSON object; otherwise the catch keeps the current filter.
                if (result.length() > 4) {
                    JSONObject settings = new JSONObject(result);
                    if (settings.has("filterType")) {
                        filterType = settings.getString("filterType");
                    }
                }
            } catch (Exception e) {
                // Keep the current filter if the response cannot be parsed
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds only because onCreate calls execute with a String array, which
            // becomes this params array.
            return fetchInfo((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread with the String returned by doInBackground.
            onInfoLoaded((String)result);
        }
    }
}
