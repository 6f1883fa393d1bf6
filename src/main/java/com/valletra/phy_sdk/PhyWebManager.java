/*
 * Finds nearby URL beacons through Bluetooth LE scanning and NFC tags, wraps each one in a
 * UrlMetadata entry, and reports a filtered and ordered list to a BeaconListener. The constructor
 * picks a scanner for the API level and routes scanner and NFC callbacks into onDeviceFound and
 * onNfcTag. It also builds the visit query string and starts an AsyncTask that fetches a JSON
 * configuration naming a filter and persisted URLs. Scan records are searched for a service-data
 * frame, whose bytes decode into a URL through prefix and suffix tables, and RSSI and transmit
 * power give an estimated distance. The shared lists beacons and visibleBeacons, with seenIds and
 * seenKeys for de-duplication, are reset by rebuildBeacons and refilled by scans, NFC and
 * observeMeta callbacks, while scanMode decides whether listeners hear about an entry at once or
 * only after its onReady.
 */
package com.valletra.phy_sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.URLUtil;

import com.valletra.phy_sdk.scan.BleScanner;
import com.valletra.phy_sdk.scan.LeScanner;
import com.valletra.phy_sdk.scan.LollipopScanner;
import com.valletra.phy_sdk.scan.NfcHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhyWebManager {
  private static final SparseArray<String> SCHEME_PREFIXES = new SparseArray<String>() {{
      put(0, "http://www.");
      put(1, "https://www.");
      put(2, "http://");
      put(3, "https://");
      put(4, "urn:uuid:");
    }};

  /**
   * Codes 0 to 13 in the URL body expand to domain endings; codes 0 to 6 carry a trailing slash
   * and 7 to 13 do not. Any other byte is copied as a single character.
   */
  private static final SparseArray<String> DOMAIN_SUFFIXES = new SparseArray<String>() {{
      put(0,  ".com/");
      put(1,  ".org/");
      put(2,  ".edu/");
      put(3,  ".net/");
      put(4,  ".info/");
      put(5,  ".biz/");
      put(6,  ".gov/");
      put(7,  ".com");
      put(8,  ".org");
      put(9,  ".edu");
      put(10, ".net");
      put(11, ".info");
      put(12, ".biz");
      put(13, ".gov");
    }};

  /**
   * observeMeta and sortAndNotify pass the live visibleBeacons field to onBeacons, which this
   * class changes in place later, while scan mode 0 passes a fresh copy. onNoBeacons is called
   * from the onUpdated callback of any observed entry.
   */
  public interface BeaconListener {
    abstract public void onBeacons(List<UrlMetadata> beacons);
    abstract public void onNoBeacons();
  }

  private Context context;
  private String filterType;
  private String queryParams;
  private BeaconListener listener;
  private String appId;
  private String userId;
  /**
   * nfcScanning and scanning stop a scanner from being started twice; stopScan and onScanTimeout
   * reset them.
   */
  private Boolean nfcScanning;
  /**
   * handleIntent sets this after its own rebuildBeacons call, so the next rebuildBeacons skips its
   * reset once and keeps the entry pushed by the NFC intent.
   */
  private Boolean intentPending;
  private HashMap<String, String> extraParams;
  private BluetoothAdapter bluetoothAdapter;
  private Boolean scanning;
  /**
   * beacons holds every known entry in order: persisted-above first, scanned and NFC entries next,
   * persisted-below at the tail; visibleBeacons holds the ones acceptMeta let through.
   */
  private ArrayList<UrlMetadata> beacons;
  private ArrayList<UrlMetadata> visibleBeacons;
  private Handler handler;
  private BleScanner bleScanner;
  private NfcHelper nfcHelper;
  private int trailingPersistedCount;
  private ArrayList<UrlMetadata> persistedAboveList;
  private ArrayList<UrlMetadata> persistedBelowList;
  private ArrayList<String> seenIds;
  private ArrayList<String> seenKeys;
  private String deviceId;
  /**
   * 0 is effects mode, 1 observe mode and 2 overlap mode, as set in setScanFlags, startPassiveScan
   * and handleIntent.
   */
  private int scanMode;
  /**
   * When true, startScan schedules a sort-and-notify 2.3 seconds in; setScanFlags clears it for
   * mode 0.
   */
  private Boolean repeatScan;
  /**
   * While false, during the first scan window, observeMeta holds back scanned entries;
   * onScanWindowEnd and rebuildBeacons set it to true.
   */
  private Boolean reported;

  /**
   * Fetches the configuration off the main thread and parses it in onPostExecute.
   */
  private class BeaconFetchTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... params) {
      String configJson;
      // This text is returned only when fetchConfig throws; it is not JSON, so parseConfig's catch
      // discards it.
      configJson = "Unable to retrieve beacon info. URL may be invalid.";
      try {
        configJson = fetchConfig(params);
      } catch (IOException e) {
        // keep the default message
      }

      return configJson;
    }

    // Handles the response from the server containing the configuration
    // parameters.
    @Override
    protected void onPostExecute(String result) {
      parseConfig(result);
    }

    // Parses the configuration returned by the server and registers the persisted beacons.
    protected void parseConfig(String result) {
      try {
        // Results of four characters or fewer are skipped, which covers the empty string and a
        // bare non-200 status such as "404" from fetchConfig.
        if (result.length() > 4) {
          JSONObject jsonResult = new JSONObject(result);

          if (jsonResult.has("filterType")) {
            filterType = jsonResult.getString("filterType");
          }

          if (jsonResult.has("persistedAbove")) {
            JSONArray urlArray = jsonResult.getJSONArray("persistedAbove");
            final int persistedAboveCount = (urlArray != null) ? urlArray.length() : 0;
            synchronized (this) {
              for (int i = 0; i < persistedAboveCount; ++i) {
                String theUrl = urlArray.get(i).toString();
                final UrlMetadata md = new UrlMetadata(context, scanMode);
                md.label = "PersistedAbove";
                md.beaconUrl = theUrl;
                md.notes = "PersistedAbove";
                // Persisted entries get fixed signal values, and updateDistance is never run on
                // them. A distance of -Double.MAX_VALUE sorts them first in sortAndNotify and
                // makes inRange skip its range check.
                md.rssi = -30;
                md.txPower = -51;
                md.distance = -Double.MAX_VALUE;
                beacons.add(md);
                persistedAboveList.add(md);
                // When ready, observeMeta puts persisted-above entries at the head of
                // visibleBeacons.
                observeMeta(md);
              }
            }
          }

          if (jsonResult.has("persistedBelow")) {
            JSONArray urlArray = jsonResult.getJSONArray("persistedBelow");
            final int persistedBelowCount = (urlArray != null) ? urlArray.length() : 0;
            // trailingPersistedCount records how many persisted-below entries sit at the tail, so
            // scanned beacons are inserted just before them.
            trailingPersistedCount = persistedBelowCount;
            synchronized (this) {
              for (int i = 0; i < persistedBelowCount; ++i) {
                String theUrl = urlArray.get(i).toString();
                final UrlMetadata md = new UrlMetadata(context, scanMode);
                md.label = "PersistedBelow";
                md.beaconUrl = theUrl;
                md.notes = "PersistedBelow";
                md.rssi = -30;
                md.txPower = -51;
                // Double.MAX_VALUE sorts these entries last and also makes inRange skip the range
                // check.
                md.distance = Double.MAX_VALUE;
                beacons.add(md);
                persistedBelowList.add(md);
                observeMeta(md);
              }
            }
          }
        }
      } catch (Exception e) {
        // malformed configuration is ignored
      }
    }
  }

  public PhyWebManager (Context context, String appId)  {
    this.context = context;
    this.appId = appId;

    this.scanning = false;
    this.nfcScanning = false;
    this.intentPending = false;

    // deviceId has to be set before buildQueryString runs below, because it goes into the query
    // string.
    this.deviceId = Settings.Secure.getString(context.getContentResolver(),
                                              Settings.Secure.ANDROID_ID);

    this.extraParams = new HashMap<>();

    // Ensure BLE is available on the device, before initializing it.
    if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      Log.e("PhyWebManager", context.getResources().getString(R.string.ble_not_supported));
    }

    // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
    // BluetoothAdapter through BluetoothManager.
    final BluetoothManager bluetoothManager =
        (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

    // A missing BLE feature, Bluetooth manager or enabled adapter is only logged; construction
    // goes on, and startScan checks the adapter again before it scans.
    if (bluetoothManager == null) {
      Log.e("PhyWebManager", context.getResources().getString(R.string.no_bluetooth_manager));
    }

    bluetoothAdapter = (bluetoothManager != null) ? bluetoothManager.getAdapter() : null;

    // Checks if Bluetooth is supported on the device.
    if ((bluetoothAdapter == null) || !bluetoothAdapter.isEnabled()) {
      Log.e("PhyWebManager", context.getResources().getString(R.string.no_bluetooth_adapter));
    }

    // LeScanner is used below API 21, LollipopScanner from API 21 on.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      bleScanner = new LeScanner();
    } else {
      bleScanner = new LollipopScanner();
    }

    // Every advertisement the scanner reports goes to onDeviceFound with the device address as the
    // label.
    bleScanner.setListener(new BleScanner.Listener() {
      @Override
      public void onDeviceFound(String address, int rssi, byte[] scanRecord) {
        PhyWebManager.this.onDeviceFound(address, rssi, scanRecord);
      }
    });

    nfcHelper = new NfcHelper(this.context);
    // A null nfcHelper marks NFC as unavailable; isNfcAvailable and isNfcEnabled test for this.
    if (!nfcHelper.isAvailable()) {
      nfcHelper = null;
    } else {
      nfcHelper.setListener(new NfcHelper.NfcListener() {
        @Override
        public void onNfcTag(String url) {
          PhyWebManager.this.onNfcTag(url);
        }
      });
    }

    // Holds the 45-second scan timeout; startScan clears it before posting a new one.
    handler = new Handler();

    buildQueryString();

    repeatScan = true;
    trailingPersistedCount = 0;
    persistedAboveList = new ArrayList<>();
    persistedBelowList = new ArrayList<>();
    // The lists exist before the configuration arrives, even when no scan or NFC has started.
    rebuildBeacons();
    // Started last because parseConfig adds to beacons and the persisted lists, which must already
    // exist.
    BeaconFetchTask beaconFetchTask = new BeaconFetchTask();
    beaconFetchTask.execute();
  }

  /**
   * Rejects an entry whose resolvedUrl was already seen or is null, that inRange refuses, whose
   * beaconUrl lacks the fixed host substring while a filterType other than "ALL" is set, or whose
   * pageId was already seen. The null test comes before inRange, which dereferences resolvedUrl.
   * Accepting records both keys, so a second call for the same entry returns false; callers clear
   * seenIds and seenKeys before they evaluate entries again.
   */
  private Boolean acceptMeta(UrlMetadata md) {
    // seenIds and seenKeys are created by rebuildBeacons, which the constructor runs.
    Boolean superseded = seenIds.contains(md.resolvedUrl);
    if (superseded || (null == md.resolvedUrl) || !inRange(md) ||
        ((null != filterType) && !filterType.equals("ALL") && !md.beaconUrl.contains("//vendor.example")) ||
        ((null != md.pageId) && (seenKeys.contains(md.pageId)))) {
      return false;
    }

    seenIds.add(md.resolvedUrl);
    if (null != md.pageId) {
      seenKeys.add(md.pageId);
    }

    return true;
  }


  private String fetchConfig(String... params) throws IOException {
    InputStream is = null;
    String resultString = "";
    // The host comes from the system property phy_sdk.config_server, with a built-in default, and
    // the path includes appId.
    String serverUrl = System.getProperty("phy_sdk.config_server", "https://my.vendor.example") +
        "/api/v2/apps/" + appId +
        "/sdk?apiKey=YOUR_API_KEY";

    try {
      URL url = new URL(serverUrl);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setReadTimeout(10000 /* milliseconds */);
      conn.setConnectTimeout(15000 /* milliseconds */);
      conn.setRequestMethod("GET");
      conn.setDoInput(true);
      // Starts the query
      conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
      conn.setUseCaches (false);
      conn.connect();
      int responseCode = conn.getResponseCode();
      // HTTP_OK is 200. Any other status is returned as its decimal digits, which parseConfig
      // skips by length.
      if (responseCode != HttpsURLConnection.HTTP_OK) {
        resultString = Integer.toString(responseCode);
      } else {
        is = conn.getInputStream();
        // The whole body is read, 500 characters at a time.
        resultString = readStream(is, 500);
      }
    } catch (Exception e) {
      Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
      // Any failure while connecting or reading yields an empty result and not an exception; only
      // closing the stream can still throw.
      resultString = "";
    } finally {
      if (is != null) {
        is.close();
      }
    }

    return resultString;
  }

  /**
   * Decodes the stream as UTF-8 and appends each chunk until read returns -1, so bufferSize limits
   * only the chunk size, not the total length.
   */
  private String readStream(InputStream is, int bufferSize) throws java.io.IOException {
    Reader reader = null;
    reader = new InputStreamReader(is, "UTF-8");
    char[] buffer = new char[bufferSize];
    StringBuilder result = new StringBuilder();
    int count;
    while ((count = reader.read(buffer)) != -1) {
      result.append(buffer, 0, count);
    }
    return result.toString();
  }

  // Given the raw bytes of a beacon's service data frame, extracts a URL.
  private static String decodeUrl(byte[] serviceData, int offset) {
    // An empty payload after the offset has no URL.
    if (serviceData.length == offset) {
      // An offset at or past the end means there is no scheme byte, so there is nothing to decode.
      return null;
    }
    StringBuilder urlBuilder = new StringBuilder();
    if (offset >= serviceData.length) {
      return null;
    }
    // The byte is signed, so values of 0x80 and above look up negative keys and return null.
    byte schemeByte = serviceData[offset++];
    String scheme = SCHEME_PREFIXES.get(schemeByte);
    if (scheme == null) {
      return null;
    }

    urlBuilder.append(scheme);
    // isNetworkUrl holds for the http and https prefixes, codes 0 to 3, which go to body decoding;
    // code 4 goes to UUID decoding.
    if (URLUtil.isNetworkUrl(scheme)) {
      return decodeUrlBody(serviceData, offset, urlBuilder);
    } else if ("urn:uuid:".equals(scheme)) {
      return decodeUuid(serviceData, offset, urlBuilder);
    }
    return null;
  }

  // Decodes the rest of a URL, expanding the domain suffix codes.
  private static String decodeUrlBody(byte[] serviceData, int offset, StringBuilder urlBuilder) {
    // Every byte from offset to the end of the array is part of the body; there is no terminator.
    for (int i = offset; i < serviceData.length; i++) {
      byte ch = serviceData[i];
      String suffix = DOMAIN_SUFFIXES.get(ch);
      if (suffix != null) {
        urlBuilder.append(suffix);
      } else {
        urlBuilder.append((char)ch);
      }
    }

    return urlBuilder.toString();
  }

  private void onNfcTag(String url) {
    if (null != url) {
      // NFC entries use the same fixed rssi of -30 and txPower of -51 as persisted entries.
      UrlMetadata urlMetadata = new UrlMetadata(context, scanMode);
      urlMetadata.label = "nfctag";
      urlMetadata.beaconUrl = url;
      urlMetadata.notes = "NFC";
      urlMetadata.rssi = -30;
      urlMetadata.txPower = -51;

      // With rssi -30 and txPower -51 the estimate is 10^((-51+30-41)/20), about 0.0008 before any
      // averaging, so an NFC entry passes any range limit.
      updateDistance(urlMetadata);
      // Goes to the head of beacons, ahead of persisted-above entries, until a sort reorders the
      // list.
      beacons.add(0, urlMetadata);

      // Mode 0 notifies at once with a copy of the whole list; modes 1 and 2 wait for the entry's
      // onReady.
      if (scanMode == 0) {
        visibleBeacons = new ArrayList<UrlMetadata>(beacons);
        if (listener != null) {
          listener.onBeacons(visibleBeacons);
        }
      } else if ((scanMode == 1) ||
          (scanMode == 2)) {
        observeMeta(urlMetadata);
      }
    }
  }

  /**
   * A device already in beacons, matched by label, only gets its rssi and distance updated, with
   * no notification. Only a new device is decoded and added.
   */
  private void onDeviceFound(String label, int rssi, byte[] scanRecord) {
      // Check if we already know about that device.
      Boolean found = false;
      for (UrlMetadata md : beacons) {
        if (md.label.equals(label)) {
          found = true;

          // Update rssi and compute distance
          md.rssi = rssi;
          updateDistance(md);
          break;
        }
      }

      if (!found) {
        // The returned frame begins at its length byte: index 1 is the AD type, 2 and 3 the UUID,
        // 4 the frame type, 5 the transmit power and 6 the scheme byte, which is why decoding
        // starts at offset 6.
        byte[] eddyData = findEddystoneFrame(scanRecord);
        if (null != eddyData) {
          String decodedUrl = PhyWebManager.decodeUrl(eddyData, 6);
          if (null != decodedUrl) {
            synchronized (this) {
              final UrlMetadata md = new UrlMetadata(context, scanMode);
              md.label = label;
              md.beaconUrl = decodedUrl;
              md.notes = "BLE";
              md.rssi = rssi;
              // The signed byte is used as txPower in dBm.
              md.txPower = eddyData[5];
              updateDistance(md);			// Compute distance

              // keep the persisted-below beacons at the end of the list.
              if ((trailingPersistedCount > 0) && (beacons.size() >= trailingPersistedCount)) {
                int pos = beacons.size() - trailingPersistedCount;
                beacons.add(pos, md);
              } else {
                beacons.add(md);
              }

              // Without a listener the entry is added but not observed, so in modes 1 and 2 it
              // gets no onReady processing.
              if (listener != null) {
                if (scanMode == 0) {
                  visibleBeacons = new ArrayList<UrlMetadata>(beacons);
                  if (listener != null) {
                    listener.onBeacons(visibleBeacons);
                  }
                }
                else if ((scanMode == 1) ||
                    (scanMode == 2)) {
                  observeMeta(md);
                }
              }
            }
          }
        }
      }
  }

  /**
   * Walks the advertisement data structures, where each length byte is followed by that many
   * bytes, so the next structure starts at start + length + 1. Any exception, such as an index
   * past the end, is caught and returns null.
   */
  private byte[] findEddystoneFrame(byte[] scanRecord) {
    byte[] data = null;
    int length;
    int start;
    Boolean found = false;
    try {
      start = 0;
      int recordLength = scanRecord.length;

      do {
        length=scanRecord[start];

        // AD type 0x16 is service data with a 16-bit UUID, stored little-endian, so bytes 0xaa
        // 0xfe match UUID 0xFEAA (of its frames, only URL frames, type 0x10) and 0xd8 0xfe match
        // 0xFED8.
        if (scanRecord[start + 1] == 0x16) {
          if ((scanRecord[start + 2] == (byte)0xaa) && (scanRecord[start + 3] == (byte)0xfe)
              && (scanRecord[start + 4] == 0x10)) {
            found = true;
            break;
          }
          if ((scanRecord[start + 2] == (byte)0xd8) && (scanRecord[start + 3] == (byte)0xfe)) {
            found = true;
            break;
          }
        }
        start = start + length + 1;
      } while (start <= recordLength);

      if (found) {
        // Copies length + 1 bytes starting at the length byte, so the copy covers the whole
        // structure including its length byte.
        data = Arrays.copyOfRange(scanRecord, start, start + length + 1);
      }
    } catch (Exception e) {
      // a malformed scan record yields no frame
    }

    return data;
  }

  // Decodes the Uuid from a byte array of service data.
  private static String decodeUuid(byte[] serviceData, int offset, StringBuilder urlBuilder) {
    // Reads 16 bytes from the offset as two big-endian longs; fewer than 16 bytes throws
    // BufferUnderflowException and returns null.
    ByteBuffer buffer = ByteBuffer.wrap(serviceData);
    buffer.order(ByteOrder.BIG_ENDIAN);
    long mostSignificantBytes = 0, leastSignificantBytes = 0;
    try {
      buffer.position(offset);
      mostSignificantBytes = buffer.getLong();
      leastSignificantBytes = buffer.getLong();
    } catch (BufferUnderflowException e) {
      Log.w("PhyWebManager", "decodeUrnUuid BufferUnderflowException!");
      return null;
    }

    // UUID.toString gives the 8-4-4-4-12 hexadecimal form after "urn:uuid:".
    urlBuilder.append(new UUID(mostSignificantBytes, leastSignificantBytes).toString());
    return urlBuilder.toString();
  }

  // Sets up a UrlMetadata instance and starts it generating data.
  private void observeMeta(final UrlMetadata md) {
    // Setup listener
    md.setListener(new UrlMetadata.Listener() {
      @Override
      public void onReady(UrlMetadata md) {
        synchronized(this) {
          // Special processing for persisted beacons
          if (md.notes.equals("PersistedAbove")) {
            if (acceptMeta(md)) visibleBeacons.add(0,md);
            if (listener != null) {
              listener.onBeacons(visibleBeacons);
            }
          } else if (md.notes.equals("PersistedBelow")) {
            if (acceptMeta(md)) visibleBeacons.add(md);
            if (listener != null) {
              listener.onBeacons(visibleBeacons);
            }
          } else  { // the rest of the meta objects
            // Other entries are shown only after the first scan window has ended and reported is
            // true, and only when acceptMeta accepts them.
            if (reported && acceptMeta(md)) {
              if (trailingPersistedCount>0) {
                // For example, with 6 visible entries and a trailing count of 2, the entry goes in
                // at index 4, ahead of the persisted-below tail.
                int pos=visibleBeacons.size()-trailingPersistedCount;
                // Clamped to 0 because visibleBeacons can hold fewer entries than
                // trailingPersistedCount when some persisted-below entries were rejected.
                pos = (pos<0)?0:pos;
                visibleBeacons.add(pos,md);
              } else {
                visibleBeacons.add(md);
              }
              if (listener != null) {
                listener.onBeacons(visibleBeacons);
              }
            }
          }
        }
      }

      @Override
      public void onUpdated() {
        // Any update of an observed entry is reported as onNoBeacons, with no list passed.
        if (listener != null) {
          listener.onNoBeacons();
        }
      }

      @Override
      public void onFailed() {

      }
    });
    // The listener is set before reportVisit receives the current query string, so no callback
    // arrives before it is in place.
    md.reportVisit(queryParams);
  }

  /**
   * Reads the single digit after "phy_web_range=": 0 allows distance up to 0.25, 1 up to 0.6, 2
   * has no limit, and 3 to 9 reject the entry. A negative or Double.MAX_VALUE distance skips the
   * check, and a marker at index 0 is ignored because i must be above 0. For example,
   * "...?phy_web_range=1" with distance 0.8 returns false.
   */
  private boolean inRange(UrlMetadata md) {
    boolean result = true;

    String decodedUrl = md.resolvedUrl;

    int i = decodedUrl.indexOf("phy_web_range=");
    int start = i + "phy_web_range=".length();
    if ((i > 0) && (start < decodedUrl.length()) &&
        (decodedUrl.charAt(start) >= '0') && (decodedUrl.charAt(start) <= '9')) {
      String rangeDigit = decodedUrl.substring(start, start + 1);
      int range = Integer.parseInt(rangeDigit);
      if ((range != 2) && (md.distance >= 0) && (md.distance != Double.MAX_VALUE)) {
        if (range == 0) {
          if (md.distance > .25) {
            result = false;
          }
        } else if (range == 1) {
          if (md.distance > 0.6) {
            result = false;
          }
        } else {
          result = false;
        }
      }
    }

    return result;
  }

  private void updateDistance(UrlMetadata md) {
    int rssi = md.rssi;
    // RSSI values of 127 and 128 are skipped and leave the distance unchanged.
    if ((rssi != 127) && (rssi != 128)) {
      double distance = md.distance;
      int txPower = md.txPower;

      // For example, txPower -20 and rssi -70 give 10^((-20+70-41)/20) = 10^0.45, about 2.82. With
      // a previous distance of 2.0 the stored value becomes (2.0+2.82)/2 = 2.41, while a previous
      // 0.0 takes the new estimate as it is.
      final double nDistance = Math.pow(10, (txPower - rssi - 41) / 20.0);
      md.distance = (distance != 0.0) ? (distance + nDistance) / 2 : nDistance;
    }
  }

  private void rebuildBeacons() {
    // If the activity was just launched by an nfc tag.
    if (intentPending) {
      // if ignoring the first BLE cycle...
      intentPending = false;
    } else  {
      // The lists are created on the first call and cleared on later calls, so the list objects
      // stay the same across rebuilds.
      if (null == beacons) {
        beacons = new ArrayList<UrlMetadata>();
      } else {
        beacons.clear();
      }

      if (null == visibleBeacons) {
        visibleBeacons = new ArrayList<UrlMetadata>();
      } else {
        visibleBeacons.clear();
      }

      if (null == seenIds) {
        seenIds = new ArrayList<String>();
      } else {
        seenIds.clear();
      }

      if (null == seenKeys) {
        seenKeys = new ArrayList<String>();
      } else {
        seenKeys.clear();
      }

      // reported is set to true before the persisted entries are re-added.
      reported = true;


      // Persisted entries go back through acceptMeta, which also fills seenIds again; an entry
      // with no resolvedUrl yet is not re-added here.
      if (persistedAboveList != null) {
        for (final UrlMetadata md : persistedAboveList) {
          if (acceptMeta(md)) {
            beacons.add(md);
          }
        }
      }

      if (persistedBelowList != null) {
        for (final UrlMetadata md : persistedBelowList) {
          if (acceptMeta(md)) {
            beacons.add(md);
          }
        }
      }

      // if there are any recently persisted beacons ...
      if ((persistedAboveList != null) || (persistedBelowList != null)) {
        // move the accepted beacons to the visible list
        visibleBeacons = new ArrayList<UrlMetadata>(beacons);
        // visibleBeacons is replaced by a copy of beacons, so a list handed to the listener
        // earlier no longer changes after this point.
        if (listener != null) {
          listener.onBeacons(visibleBeacons);
        }
      }
    }
  }

  /**
   * Runs 2.3 seconds after a scan starts; after the sort, reported turns true, so later onReady
   * calls add scanned entries directly.
   */
  private void onScanWindowEnd() {
    sortAndNotify();
    reported = true;
  }

  private void startScan() {
    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
      if (!scanning) {
        if (!nfcScanning) {
          // The lists are kept while NFC is running, so entries added through NFC are not wiped.
          rebuildBeacons();
        }

        if (repeatScan) {
          reported = false;
          // A separate Handler is used so that removeCallbacksAndMessages on the field handler
          // below cannot cancel this scan-window callback.
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() {
            public void run() {
              onScanWindowEnd();
            }
          }, 2300);
        }

        scanning = true;
        bleScanner.start();
        // Clears any earlier timeout, so only one 45-second timeout is pending at a time.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            onScanTimeout();
          }
        }, 45000);
      }
    }
  }

  private void stopScan() {
    if (scanning) {
      scanning = false;
      bleScanner.stop();
    }

    // nfcScanning becomes true only in startNfc after isNfcEnabled, so nfcHelper is not null here.
    if (nfcScanning) {
      nfcScanning = false;
      nfcHelper.stop();
    }
  }

  /**
   * For example, appId "a1", deviceId "x" and locale en_US give
   * "phy_app_id=a1&phy_device_id=x&phy_language=en-US" before user and extra parameters.
   */
  private void buildQueryString() {
    queryParams = "phy_app_id=" + appId;
    queryParams += "&phy_device_id=" + deviceId;

    String lang = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    // The string has length 1 only when both language and country are empty, which leaves just
    // "-".
    if (lang.length() == 1) {
      lang = "";
    }
    queryParams += "&phy_language=" + lang;

    if (userId != null) {
      queryParams += "&phy_user_id=" + userId;
    }

    // Extra parameters follow HashMap iteration order, which is not specified. Keys are appended
    // as given and only values are encoded.
    for (Map.Entry<String, String> entry : extraParams.entrySet())
    {
      String key = entry.getKey();
      String value = entry.getValue();
      // Values are URL-encoded, so spaces, '&' and '=' stay inside their parameter.
      queryParams += "&" + key + "=" + Uri.encode(value);
    }
  }


  private void sortAndNotify() {

    if (beacons.size() > 0) {
      synchronized (this) {
        // Double.compare sorts ascending, so persisted-above entries at -Double.MAX_VALUE come
        // first and persisted-below entries at Double.MAX_VALUE come last.
        Collections.sort(beacons, new Comparator() {
          public int byDistance(UrlMetadata beaconA, UrlMetadata beaconB) {
            return Double.compare(beaconA.distance, beaconB.distance);
          }

          public int compare(Object a, Object b) {
            return byDistance((UrlMetadata) a, (UrlMetadata) b);
          }
        });

        // The seen sets are cleared so acceptMeta judges the sorted list from scratch and does not
        // reject entries it accepted before.
        visibleBeacons.clear();
        seenIds.clear();
        seenKeys.clear();
        for (final UrlMetadata md : beacons) {
          if (acceptMeta(md)) {
            visibleBeacons.add(md);
          }
        }

        // An empty result is not reported, so the listener keeps the last non-empty list it was
        // given.
        if ((visibleBeacons.size() > 0) && (listener != null)) {
          listener.onBeacons(visibleBeacons);
        }
      }
    }
  }

  /**
   * Sets the scan mode from the given flags and starts the requested scans.
   * @param flags flags that indicate what to do.
   */
  public void setScanFlags(int flags) {
    // flag 4: observe mode, flag 8: overlap mode, otherwise effects mode;
    // flag 2 starts NFC, flag 1 starts the BLE scan.
    if ((flags & 4) == 4) {
      scanMode = 1;
    } else if ((flags & 8) == 8) {
      scanMode = 2;
    } else {
      scanMode = 0;
      repeatScan = false;
    }

    if ((flags & 2) == 2) {
      startNfc();
    }

    if ((flags & 1) == 1) {
      startScan();
    }
  }

  /**
   * Adds an extra parameter to the query string sent with each visit report.
   * @param key Field identifier for the extra data.
   * @param value Field value for the extra data.
   */
  public void addParam(String key, String value) {
    // A repeated key replaces the old value, and the query string is rebuilt right away for visits
    // reported after this call.
    extraParams.put(key, value);
    buildQueryString(); // rebuild the query string
  }

  public boolean isNfcAvailable() {
    return nfcHelper != null;
  }

  public boolean isNfcEnabled() {
    return (nfcHelper != null) && nfcHelper.isEnabled();
  }

  public void startPassiveScan() {
    // Unlike setScanFlags, this leaves repeatScan as it is.
    scanMode = 1;
    startScan();
  }

  public void startNfc() {
    if (isNfcEnabled()) {
      if (!nfcScanning) {
        // The lists are not reset while a BLE scan is running, so entries already found are kept.
        if (!scanning) {
          rebuildBeacons();
        }

        nfcScanning=true;
        nfcHelper.start();
      }
    }
  }

  public void stop() {
    stopScan();
  }

  public void setBeaconListener(BeaconListener listener) {
    this.listener = listener;
  }

  public void onScanTimeout() {
    // Only the BLE scan stops; NFC stays active, and clearing scanning lets a later startScan
    // begin a new scan.
    scanning = false;
    bleScanner.stop();
  }

  public void handleIntent(Intent intent) {
    Bundle bundle = intent.getExtras();
    if ((null != bundle) && bundle.containsKey("scanType")) {
      // Only the "modal" scan type changes the mode, setting it to 2, overlap mode.
      if (bundle.getString("scanType", "").equals("modal")) {
        scanMode = 2;
      }
    }

    // push the data from the nfc tag into nfchelper.
    if (isNfcAvailable()) {
      // The order matters: the rebuild runs first and intentPending is set after it, so the next
      // rebuild from startScan or startNfc is skipped once and keeps the tag's entry.
      rebuildBeacons();
      intentPending = true;
      nfcHelper.handleIntent(intent);
    }
  }

}
