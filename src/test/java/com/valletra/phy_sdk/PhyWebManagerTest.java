/*
 * Tests PhyWebManager through its listener, and tests UrlMetadata directly. manager() wires a
 * BeaconListener that replaces shown with a copy of each list it receives, so assertions always
 * read the latest list. Radio advertises frames or URLs under device addresses, and page() and
 * config() write each test's pages and per-app configuration into a temporary folder with a fresh
 * StandInServer started on it. AsyncTask work runs at once but its results post to the main
 * looper. idle() delivers only what is due now, while idleFor advances the clock past the 2.3 s
 * window or the 45 s scan.
 */
package com.valletra.phy_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Radio.advertise;
import static standin.Radio.frame;
import static standin.Radio.scans;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PhyWebManagerTest {
  @Rule public TemporaryFolder web = new TemporaryFolder();

  private StandInServer server;
  private Application app;
  /**
   * Stays null until the first onBeacons call; each call replaces the list rather than appending
   * to it.
   */
  private List<UrlMetadata> shown;
  /**
   * Counts onUpdated calls and is reset by hand between resolutions.
   */
  private int updates;

  @Before
  public void setUp() throws Exception {
    server = new StandInServer(web.getRoot()).start();
    server.useAsSettings();
    app = RuntimeEnvironment.getApplication();
    // Bluetooth is switched on so setScanFlags can start a scan; one test turns it off again.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    // background work runs at once; its results still wait for the main looper
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void bleScanResolvesBeaconsInDistanceOrderAndStopsAfter45s() throws Exception {
    page("/far.html", "Far away", "");
    page("/near.html", "Near by", "");
    PhyWebManager manager = manager("app1");
    manager.setScanFlags(1 | 4);

    advertise("00:00:00:00:00:01", -90, "http://vendor.example/far.html");
    advertise("00:00:00:00:00:02", -40, "http://vendor.example/near.html");
    // idle() runs only what is due now without advancing the clock, so the resolved pages are
    // still held back.
    idle();
    assertTrue("nothing is listed inside the 2.3 s window", shown.isEmpty());

    // After 2.3 s the list comes in distance order, -40 dBm before -90 dBm, whatever the advertise
    // order.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
    assertEquals(2, shown.size());
    assertEquals("Near by", shown.get(0).title);
    assertEquals("http://vendor.example/near.html", shown.get(0).resolvedUrl);
    assertEquals("Far away", shown.get(1).title);

    // One scan is running; 45 s later it has stopped by itself.
    assertEquals(1, scans().size());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
    assertEquals(0, scans().size());
  }

  @Test
  public void appConfigurationListsPersistedBeaconsAboveAndBelow() throws Exception {
    page("/above.html", "Above", "");
    page("/below.html", "Below", "");
    page("/scanned.html", "Scanned", "");
    config("app2", "{\"persistedAbove\":[\"http://vendor.example/above.html\"],"
        + "\"persistedBelow\":[\"http://vendor.example/below.html\"]}");
    PhyWebManager manager = manager("app2");
    manager.setScanFlags(1 | 4);
    // Persisted pages are listed right after idle(), without waiting out the 2.3 s window.
    idle();
    assertEquals(2, shown.size());

    advertise("00:00:00:00:00:03", -40, "http://vendor.example/scanned.html");
    idle();
    // The scanned page is placed between the above and below lists.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
    assertEquals("Above", shown.get(0).title);
    assertEquals("Scanned", shown.get(1).title);
    assertEquals("Below", shown.get(2).title);
  }

  @Test
  public void aLongConfigurationIsListedThoughNoScanHasStarted() throws Exception {
    // With Bluetooth off no scan starts, yet the configuration is still listed.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    page("/above.html", "Above", "");
    // Sixteen entries point at gone.html, which is never written. None of them appears, while the
    // one good page does.
    config("app7", "{\"persistedAbove\":[\"http://vendor.example/above.html\"],\"persistedBelow\":["
        + String.join(",", java.util.Collections.nCopies(16, "\"http://vendor.example/gone.html\""))
        + "]}");
    manager("app7").setScanFlags(1 | 4);
    idle();
    assertEquals(List.of("Above"), titles());
  }

  @Test
  public void nfcTagAndLaunchUrlBecomeTheNfcBeaconAtTheTop() throws Exception {
    ShadowNfcAdapter.setNfcHardwareExists(true);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    page("/tag.html", "Tag page", "");
    page("/launch.html", "Launch page", "");
    PhyWebManager manager = manager("app3");
    // An NDEF intent whose only message has a URI as its first record.
    Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra("scanType", "modal")
        .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {
            new NdefMessage(NdefRecord.createUri("http://vendor.example/tag.html"))});
    manager.handleIntent(tag);
    idle();
    // The tag's page heads the list under the label nfctag.
    assertEquals("nfctag", shown.get(0).label);
    assertEquals("Tag page", shown.get(0).title);

    // A second manager, given only the launch URL extra, also lists that page first.
    manager("app3").handleIntent(new Intent().putExtra("scanType", "modal")
        .putExtra("com.valletra.phy_sdk.nfc_url", "http://vendor.example/launch.html"));
    idle();
    assertEquals("Launch page", shown.get(0).title);
  }

  /**
   * UrlMetadata is built in mode 2, and each page is expected to produce two onUpdated calls, with
   * both icon and image set.
   */
  @Test
  public void urlMetadataResolvesAndLoadsIconAndHeaderInMode2() throws Exception {
    png("/icon.png");
    png("/logo.png");
    png("/og.png");
    // The JSON-LD Organization logo supplies the image here, and the icon's relative href comes
    // back as an absolute address.
    page("/ld.html", "With JSON-LD", "<script type=\"application/ld+json\">"
        + "[{\"@type\":\"Organization\",\"logo\":\"http://vendor.example/logo.png\"}]</script>"
        + "<link rel=\"icon\" href=\"/icon.png\">");
    // This page has only og:image, which still yields an image.
    page("/og.html", "With og:image", "<meta property=\"og:image\" content=\"http://vendor.example/og.png\">");

    UrlMetadata ld = resolve("http://vendor.example/ld.html");
    idle();
    assertEquals(2, updates);
    assertEquals("With JSON-LD", ld.title);
    assertEquals("http://vendor.example/icon.png", ld.iconUrl);
    assertNotNull(ld.icon);
    assertNotNull(ld.image);

    updates = 0;
    UrlMetadata og = resolve("http://vendor.example/og.html");
    idle();
    assertEquals(2, updates);
    assertNotNull(og.image);

    final boolean[] failed = {false};
    // A page that was never written makes resolution call onFailed.
    UrlMetadata missing = new UrlMetadata(app, 2);
    missing.beaconUrl = "http://vendor.example/missing.html";
    missing.setListener(listener(() -> failed[0] = true));
    missing.reportVisit("");
    idle();
    assertTrue(failed[0]);

    failed[0] = false;
    write("/no-url.json", "{\"metadata\":[{\"title\":\"No address\"}]}".getBytes(StandardCharsets.UTF_8));
    // The resolver address is read from this system property; the reply has a title but no page
    // address.
    System.setProperty("phy_sdk.resolver_url", server.url("/no-url.json"));
    missing.reportVisit("");
    idle();
    assertTrue("a reply without the page's address fails too", failed[0]);
  }

  @Test
  public void framesDecodeSchemesSuffixesAndUuidsAndDropMalformedOnes() throws Exception {
    PhyWebManager manager = manager("app4");
    manager.setScanFlags(1);
    advertise("00:00:00:00:00:10", -40, urlFrame(3, "vendor", 0x07, "/a", 0x00, "b"));
    advertise("00:00:00:00:00:11", -40, urlFrame(0, "vendor", 0x0a));
    // 17 bytes: a leading 4, then 16 UUID bytes that are all zero except the last, 0x2a, which
    // ends the urn:uuid as ...00002a.
    byte[] uuid = new byte[17];
    uuid[0] = 4;
    uuid[16] = 0x2a;
    advertise("00:00:00:00:00:12", -40, frame(uuid));
    // Also starts with 4 but is too short for a UUID, so it is dropped.
    advertise("00:00:00:00:00:13", -40, frame(new byte[] {4, 1, 2, 3}));
    // Scheme 9 is absent from the expected list, so this frame is dropped.
    advertise("00:00:00:00:00:14", -40, urlFrame(9, "vendor.example/"));
    // A second advertisement from address :10 adds no entry and changes none.
    advertise("00:00:00:00:00:10", -40, "http://ignored.example/");

    List<String> urls = new ArrayList<>();
    // Read straight after advertising with flags 1, without idling the looper.
    for (UrlMetadata md : shown) {
      urls.add(md.beaconUrl);
    }
    assertEquals(List.of("https://vendor.com/a.com/b", "http://www.vendor.net",
        "urn:uuid:00000000-0000-0000-0000-00000000002a"), urls);
  }

  @Test
  public void rangeDuplicatesAndFilterTypeDecideWhatIsListed() throws Exception {
    page("/range0.html", "Range 0", "");
    page("/range2.html", "Range 2", "");
    page("/dup.html", "Duplicate", "");
    page("/mm/0123456789abcdef01234567x.html", "Page id x", "");
    page("/mm/0123456789abcdef01234567y.html", "Page id y", "");
    page("/other.html", "Other vendor", "");
    PhyWebManager manager = manager("app5");
    manager.setScanFlags(1 | 4);
    // At -95 dBm, phy_web_range=0 drops the page while phy_web_range=2 keeps it.
    advertise("00:00:00:00:00:20", -95, "http://vendor.example/range0.html?phy_web_range=0");
    advertise("00:00:00:00:00:21", -95, "http://vendor.example/range2.html?phy_web_range=2");
    // Two devices sending the same URL are listed once.
    advertise("00:00:00:00:00:22", -40, "http://vendor.example/dup.html");
    advertise("00:00:00:00:00:23", -41, "http://vendor.example/dup.html");
    // Two links paths that differ only in the last character before .html; only the first, x, is
    // listed.
    advertise("00:00:00:00:00:24", -40, "http://links.example/mm/0123456789abcdef01234567x.html");
    advertise("00:00:00:00:00:25", -41, "http://links.example/mm/0123456789abcdef01234567y.html");
    advertise("00:00:00:00:00:26", -40, "http://other.example/other.html");
    idle();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
    // Range 2 comes last because of its weaker -95 dBm signal.
    assertEquals(List.of("Duplicate", "Page id x", "Other vendor", "Range 2"), titles());
    // Stops the first manager before a second one is built.
    manager.stop();

    // With filterType VENDOR only the vendor.example page stays and the other.example one is
    // dropped.
    config("app6", "{\"filterType\":\"VENDOR\"}");
    manager = manager("app6");
    manager.setScanFlags(1 | 4);
    idle();
    advertise("00:00:00:00:00:30", -40, "http://other.example/other.html");
    advertise("00:00:00:00:00:31", -40, "http://vendor.example/dup.html");
    idle();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
    assertEquals(List.of("Duplicate"), titles());
  }

  // --- helpers ---

  private PhyWebManager manager(String appId) {
    PhyWebManager manager = new PhyWebManager(app, appId);
    // onNoBeacons does nothing, so shown keeps the last list it received.
    manager.setBeaconListener(new PhyWebManager.BeaconListener() {
      @Override
      public void onBeacons(List<UrlMetadata> beacons) {
        shown = new ArrayList<>(beacons);
      }

      @Override
      public void onNoBeacons() {
      }
    });
    return manager;
  }

  private UrlMetadata resolve(String url) {
    UrlMetadata md = new UrlMetadata(app, 2);
    md.beaconUrl = url;
    md.setListener(listener(null));
    // Resolution starts here and finishes on the looper, so callers run idle() before checking.
    md.reportVisit("");
    return md;
  }

  private UrlMetadata.Listener listener(Runnable onFailed) {
    return new UrlMetadata.Listener() {
      @Override
      public void onReady(UrlMetadata urlMetadata) {
      }

      @Override
      public void onUpdated() {
        updates++;
      }

      @Override
      public void onFailed() {
        onFailed.run();
      }
    };
  }

  private void page(String path, String title, String head) throws Exception {
    // Any query is cut from the path before writing, so a path with parameters maps to the plain
    // file.
    write(path.replaceAll("\\?.*", ""), ("<html><head><title>" + title + "</title>" + head
        + "</head><body></body></html>").getBytes(StandardCharsets.UTF_8));
  }

  private void config(String appId, String json) throws Exception {
    write("/api/v2/apps/" + appId + "/sdk", json.getBytes(StandardCharsets.UTF_8));
  }

  private void png(String path) throws Exception {
    // A blank 4 × 4 image; only its presence is checked.
    android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4,
        android.graphics.Bitmap.Config.ARGB_8888);
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
    write(path, out.toByteArray());
  }

  private void write(String path, byte[] bytes) throws Exception {
    File file = new File(web.getRoot(), path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
  }

  /** An Eddystone URL frame: scheme code, then text parts and suffix codes. */
  private static byte[] urlFrame(int scheme, Object... parts) {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    out.write(scheme);
    for (Object part : parts) {
      if (part instanceof Integer) {
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each Integer part becomes
        // one code byte.
        out.write((Integer) part);
      } else {
        // Text parts are written as ASCII bytes, one per character.
        out.writeBytes(((String) part).getBytes(StandardCharsets.US_ASCII));
      }
    }
    return frame(out.toByteArray());
  }

  private List<String> titles() {
    List<String> titles = new ArrayList<>();
    for (UrlMetadata md : shown) {
      titles.add(md.title);
    }
    return titles;
  }

  /**
   * Runs only the tasks due at the current clock; delayed ones wait for idleFor.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
