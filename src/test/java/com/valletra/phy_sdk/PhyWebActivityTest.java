/*
 * Drives PhyWebActivity end to end. Launch extras set the colours, the api key and the NFC
 * address, and Radio advertises the beacons. Each test writes the pages, images and app
 * configuration it needs into a temporary folder, and a fresh StandInServer is started on that
 * folder. After advertising, the tests advance the main looper 2300 ms, the window that the
 * manager tests show must pass before a list appears. They then poll the ListView with waitFor
 * while background loads post back, finding rows by their title text.
 */
package com.valletra.phy_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Radio.advertise;
import static standin.Radio.scans;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PhyWebActivityTest {
  /**
   * Prefix of the SDK's extras; the "campaign" extra below is added without it.
   */
  private static final String EXTRA = "com.valletra.phy_sdk.";

  /**
   * Each test gets a new folder, so no page or configuration written by one test reaches another.
   */
  @Rule public TemporaryFolder web = new TemporaryFolder();

  private StandInServer server;
  private Application app;

  @Before
  public void setUp() throws Exception {
    server = new StandInServer(web.getRoot()).start();
    server.useAsSettings();
    app = RuntimeEnvironment.getApplication();
    // Bluetooth is switched on so the activity's scan can find the advertised beacons.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void listsResolvedBeaconsOpensThemRefreshesAndCloses() throws Exception {
    // At 144 × 72 the header image has a 2:1 shape, which the height assertion below relies on;
    // the icon's size does not matter.
    png("/header.png", 144, 72);
    png("/icon.png", 8, 8);
    write("/p.html", "<html><head><title>Hub page</title>"
        + "<meta name=\"description\" content=\"A certified beacon\">"
        + "<meta property=\"og:image\" content=\"http://beaconhub.example/header.png\">"
        + "<link rel=\"icon\" href=\"/icon.png\"></head></html>");
    write("/q.html", "<html><head><title>Link page</title></head></html>");
    // Colours go in as int extras; a String colour is the case the last test covers.
    Intent launch = new Intent(app, PhyWebActivity.class)
        .putExtra(EXTRA + "api_key", "app1").putExtra("campaign", "spring")
        .putExtra(EXTRA + "actionbar_color_hex", 0xff112233)
        .putExtra(EXTRA + "text_color_hex", 0xffffee00)
        .putExtra(EXTRA + "cell_bar_color_hex", 0xff00aa00)
        .putExtra(EXTRA + "statusbar_color_hex", 0xff000011);
    PhyWebActivity activity = Robolectric.buildActivity(PhyWebActivity.class, launch).setup().get();
    // Each colour extra lands on one surface: the toolbar background, the title text and the
    // status bar. The cell bar colour is checked on a row further down.
    assertEquals(0xff112233, ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
    assertEquals(0xffffee00, ((TextView) activity.findViewById(R.id.toolbar_title)).getCurrentTextColor());
    assertEquals(0xff000011, activity.getWindow().getStatusBarColor());

    advertise("00:00:00:00:00:01", -60, "http://beaconhub.example/p.html");
    // The two signal strengths are chosen so that one row lights five bars and the other lights
    // one.
    advertise("00:00:00:00:00:02", -95, "http://links.example/q.html");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
    ListView list = activity.findViewById(R.id.beacon_list);
    // The rows appear before their images, because the header and favicon arrive later from
    // background loads, so the wait covers the images too.
    waitFor(() -> list.getCount() == 2 && row(list, "Hub page") != null
        && row(list, "Hub page").findViewById(R.id.ivHeader).getVisibility() == View.VISIBLE
        && ((ImageView) row(list, "Hub page").findViewById(R.id.ivBkonPhywWebFavicon)).getDrawable() != null);

    View hub = row(list, "Hub page");
    assertEquals("A certified beacon", text(hub, R.id.tvBkonPhyWebDesc));
    assertEquals("Certified by beaconhub.example", text(hub, R.id.certifiedText));
    assertEquals(View.VISIBLE, hub.findViewById(R.id.certifiedIcon).getVisibility());
    // For the 2:1 image the height is (list width − 32) / 2; a 352 px list would give 160.
    assertEquals("the header is scaled to the list width less 32 dp", (list.getWidth() - 32) / 2,
        hub.findViewById(R.id.ivHeader).getLayoutParams().height);
    assertEquals(0xff00aa00, ((ColorDrawable) hub.findViewById(R.id.bottom_rect).getBackground()).getColor());
    assertEquals("-60 dBm lights five of the six bars", "BBBBBG", bars(hub));
    // The second row is not certified. Its icon is INVISIBLE, which keeps its space, rather than
    // GONE.
    View link = row(list, "Link page");
    assertEquals(View.INVISIBLE, link.findViewById(R.id.certifiedIcon).getVisibility());
    assertEquals("BGGGGG", bars(link));

    int pos = list.getPositionForView(link);
    // The started activity's data is the row's page with query parameters added: phy_app_id taken
    // from api_key comes first, and the rest follow after '&'.
    list.performItemClick(link, pos, pos);
    String opened = shadowOf(activity).getNextStartedActivity().getDataString();
    assertTrue(opened, opened.startsWith("http://links.example/q.html?phy_app_id=app1&"));
    assertTrue("other String extras become query parameters", opened.contains("&campaign=spring"));

    // The pull empties the list at once, before any new scan result arrives.
    pull(activity.findViewById(R.id.swiperefresh));
    assertEquals(0, list.getCount());
    // Advertising one beacon again and passing the window once more shows that scanning resumes
    // after the refresh.
    advertise("00:00:00:00:00:01", -60, "http://beaconhub.example/p.html");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
    waitFor(() -> list.getCount() == 1);

    // The done button in the toolbar finishes the activity.
    activity.findViewById(R.id.toolbar_done).performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void nfcLaunchShowsTheTagsPageInTheNfcRow() throws Exception {
    // Three steps make NFC present and on: the hardware flag, the system feature, and then the
    // adapter itself, which is obtained only after the first two.
    ShadowNfcAdapter.setNfcHardwareExists(true);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    write("/tag.html", "<html><head><title>Tag page</title></head></html>");
    // The nfc_url extra is the address the SDK screen was launched with, standing in place of a
    // scanned tag.
    Intent launch = new Intent(app, PhyWebActivity.class)
        .putExtra(EXTRA + "nfc_url", "http://vendor.example/tag.html");
    PhyWebActivity activity = Robolectric.buildActivity(PhyWebActivity.class, launch).setup().get();
    ListView list = activity.findViewById(R.id.beacon_list);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
    waitFor(() -> row(list, "Tag page") != null);
    // The NFC row's layout has no range bars at all, so the lookup returns null rather than a
    // hidden view.
    assertNull("the NFC row has no signal bars", row(list, "Tag page").findViewById(R.id.range_bar1));
  }

  @Test
  public void aColourExtraOfTheWrongTypeLeavesItsDefaultAndTheApiKeyAfterItStillCounts()
      throws Exception {
    // The configuration for app id app7 is written at this path and lists one persisted page.
    write("/api/v2/apps/app7/sdk", "{\"persistedAbove\":[\"http://vendor.example/a.html\"]}");
    write("/a.html", "<html><head><title>Persisted page</title></head></html>");
    // A String is given where an int is expected, so the status bar keeps statBarColor; the
    // api_key extra placed after it must still be read.
    Intent launch = new Intent(app, PhyWebActivity.class)
        .putExtra(EXTRA + "statusbar_color_hex", "#ff0000").putExtra(EXTRA + "api_key", "app7");
    PhyWebActivity activity = Robolectric.buildActivity(PhyWebActivity.class, launch).setup().get();
    assertEquals(activity.getColor(R.color.statBarColor), activity.getWindow().getStatusBarColor());
    // One scan is running, so the bad extra did not stop startup.
    assertEquals(1, scans().size());
    ListView list = activity.findViewById(R.id.beacon_list);
    waitFor(() -> row(list, "Persisted page") != null);
  }

  // --- helpers ---

  private static View row(ListView list, String title) {
    // Only the rows currently laid out are children, not every adapter item. A missing title
    // returns null, which the waitFor conditions poll for.
    for (int i = 0; i < list.getChildCount(); i++) {
      if (title.equals(text(list.getChildAt(i), R.id.tvBkonPhyWebTitle))) {
        return list.getChildAt(i);
      }
    }
    return null;
  }

  private static String text(View row, int id) {
    // The id must name a TextView in the row, or the cast or the getText call fails.
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /** B for a lit bar, G for a grey one. */
  private static String bars(View row) {
    int[] ids = {R.id.range_bar1, R.id.range_bar2, R.id.range_bar3, R.id.range_bar4,
        R.id.range_bar5, R.id.range_bar6};
    StringBuilder out = new StringBuilder();
    for (int id : ids) {
      // A bar counts as lit only when its drawable was created from beacon_range_blue; any other
      // resource reads as G.
      int res = shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
      out.append(res == R.drawable.beacon_range_blue ? "B" : "G");
    }
    return out.toString();
  }

  /** A finger pulling 200 px down from the top of the view. */
  private static void pull(View view) {
    long t = SystemClock.uptimeMillis();
    // All four events share the down time t, so the view reads them as one gesture: down at y 10,
    // moves to 110 and then 210 in 50 ms steps, and up at 210, with x fixed at 100.
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 110, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 210, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 210, 0));
  }

  private void png(String path, int width, int height) throws Exception {
    // Writes a blank PNG of the given size; only its dimensions matter to the tests.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        .compress(Bitmap.CompressFormat.PNG, 100, out);
    write(path, out.toByteArray());
  }

  private void write(String path, String html) throws Exception {
    write(path, html.getBytes(StandardCharsets.UTF_8));
  }

  private void write(String path, byte[] bytes) throws Exception {
    // A leading '/' in path still resolves under the folder root, and parent folders such as
    // api/v2/apps/app7 are created as needed.
    File file = new File(web.getRoot(), path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
  }

  /** Runs the main looper, 20 ms of clock a step, until the condition holds (10 s at most). */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // The deadline is in real time. Each step advances the looper's clock 20 ms and sleeps 20 ms
    // so background threads can post their results. The closing assert checks the condition once
    // more, so one met on the last step still passes.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(20);
    }
    assertTrue("condition not met in 10 s", condition.getAsBoolean());
  }
}
