package com.valletra.wondry2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.RemoteViewsService;

import com.valletra.phy_sdk.UrlMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.Radio;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BeaconScanningServiceTest {
  private static final String PAGE = "http://beaconhub.example/a.html";

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private StandInServer server;
  private BluetoothAdapter adapter;
  private Application app;
  private ShadowNotificationManager notifications;
  private ServiceController<BeaconScanningService> controller;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    File root = folder.getRoot();
    // The page links a relative icon and an absolute og:image header, and both are served from
    // this folder.
    Files.write(new File(root, "a.html").toPath(), ("<html><head><title>Page A</title>"
        + "<meta name=\"description\" content=\"About A\"><link rel=\"icon\" href=\"/icon.png\">"
        + "<meta property=\"og:image\" content=\"http://beaconhub.example/header.png\"></head></html>")
        .getBytes(StandardCharsets.UTF_8));
    for (String name : new String[] {"icon.png", "header.png"}) {
      try (FileOutputStream out = new FileOutputStream(new File(root, name))) {
        // Both images are 4x4 PNGs. The binding test deletes icon.png, so any icon it sees must
        // come from the cache.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
      }
    }
    server = new StandInServer(root).start();
    server.useAsSettings();
    adapter = BluetoothAdapter.getDefaultAdapter();
    // Bluetooth is switched on before the service starts.
    shadowOf(adapter).setEnabled(true);
    notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    // Every test begins with the service created and sent one start command, with flags 0 and
    // start id 1.
    controller = Robolectric.buildService(BeaconScanningService.class).create().startCommand(0, 1);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // This polls at most 500 rounds of 20 ms, idling the main looper each round so results from
    // download work are processed.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertTrue(condition.getAsBoolean());
  }

  /** The radio hears http://{body}, and PhyWebManager's first scan window ends. */
  private void advertise(String body) {
    Radio.advertise("00:11:22:33:44:55", -60, "http://" + body);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
  }

  private static UrlMetadata page(String url, String title) {
    UrlMetadata md = new UrlMetadata(RuntimeEnvironment.getApplication(), 1);
    md.resolvedUrl = url;
    md.beaconUrl = url;
    md.title = title;
    md.description = title + " text";
    return md;
  }

  private List<CharSequence> inboxLines() {
    // This expects the grouped notification to have been posted, and a missing one throws here.
    Notification grouped = notifications.getNotification(512);
    return Arrays.asList(grouped.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
  }

  @Test
  public void advertisedPageBecomesBeaconAndNotifications() throws Exception {
    BeaconScanningService service = controller.get();
    advertise("beaconhub.example/a.html");
    // Resolution happens in the background, so the test polls until exactly one beacon is listed.
    await(() -> service.getBeacons().size() == 1);

    Beacon beacon = (Beacon) service.getBeacons().get(0);
    assertEquals(PAGE, beacon.pageUrl);
    assertEquals("Page A", beacon.name);
    assertEquals("About A", beacon.subtitle);
    assertEquals("Certified by beaconhub.example", beacon.getCertificationText());
    // The single-page notification shows the description as big text and opens the page URL when
    // tapped.
    Notification single = notifications.getNotification(16);
    assertEquals("About A", single.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    assertEquals(PAGE, shadowOf(single.contentIntent).getSavedIntent().getDataString());
    assertEquals(Arrays.asList("Page A"), inboxLines());
    // Only two notifications exist: the page notification and the grouped summary.
    assertEquals(2, notifications.size());

    // the icon and header image are downloaded and kept in the cache
    BeaconCache cache = service.getBeaconCache();
    await(() -> cache.getFavouriteIcon(PAGE) != null && cache.getHeaderImage(PAGE) != null);
    assertNotNull(beacon.iconBitmap);
    assertNotNull(beacon.headerBitmap);

    controller.destroy();
    // Destroying the service clears the running flag and leaves no scans open.
    assertFalse(BeaconScanningService.running);
    assertTrue(Radio.scans().isEmpty());
  }

  @Test
  public void boundListenerGetsBeaconsInsteadOfNotifications() throws Exception {
    // The local binder hands back the service, which is what allows a listener to be set.
    BeaconScanningService service =
        ((BeaconScanningService.LocalBinder) controller.get().onBind(new Intent())).getService();
    // a favourite with a stored icon, from an earlier run
    UrlMetadata known = page(PAGE, "Old A");
    Beacon favourite = new Beacon(known);
    favourite.favourited = true;
    favourite.iconBitmap = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
    service.getBeaconCache().addBeacon(favourite);
    // With the icon gone from the server, the 3x3 icon can only come from the stored favourite.
    new File(folder.getRoot(), "icon.png").delete();

    List<List<Beacon>> updates = new ArrayList<>();
    int[] started = new int[1];
    service.setListener(new BeaconScanningService.ScanListener() {
      // Each update is copied so the recorded snapshot keeps what was delivered at that moment.
      public void onBeaconsUpdated(List<Beacon> beacons) { updates.add(new ArrayList<>(beacons)); }
      public void onScanStarted() { started[0]++; }
      public void onScanStopped() { }
    });
    // Setting the listener reports a scan start right away.
    assertTrue(started[0] > 0);
    advertise("beaconhub.example/a.html");
    await(() -> !updates.isEmpty() && !updates.get(updates.size() - 1).isEmpty());

    Beacon beacon = updates.get(updates.size() - 1).get(0);
    assertEquals("Page A", beacon.name);
    // The newly resolved beacon takes the favourite flag and icon kept in the cache, and the
    // listener replaces notifications entirely.
    assertTrue(beacon.favourited);
    assertEquals(3, beacon.iconBitmap.getWidth());
    assertEquals(0, notifications.size());
  }

  @Test
  public void staleCheckCancelsNotificationsOfBeaconsGone() throws Exception {
    BeaconScanningService service = controller.get();
    UrlMetadata a = page("http://beaconhub.example/x.html", "X");
    // Two pages produce notification 17 alongside 16, and the inbox lists both titles in order.
    service.onScanResults(Arrays.asList(a, page("http://beaconhub.example/y.html", "Y")));
    assertNotNull(notifications.getNotification(17));
    assertEquals(Arrays.asList("X", "Y"), inboxLines());

    // A scan holding only X leaves Y stale.
    service.onScanResults(Arrays.asList(a));
    // the check runs 30 s after the scan that the start began
    for (int i = 0; i < 400 && notifications.getNotification(17) != null; i++) {
      Thread.sleep(100);
    }
    assertNull(notifications.getNotification(17));
    // X's notification stays, and the summary's inbox now lists only X.
    assertNotNull(notifications.getNotification(16));
    assertEquals(Arrays.asList("X"), inboxLines());
  }

  @Test
  public void bluetoothStateBroadcasts() throws Exception {
    BeaconScanningService service = controller.get();
    UrlMetadata a = page("http://beaconhub.example/x.html", "X");
    service.onScanResults(Arrays.asList(a));
    assertNotNull(notifications.getNotification(16));

    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    shadowOf(Looper.getMainLooper()).idle();
    // With Bluetooth off, the service asks the user to turn it on. The new-task flag is needed
    // because the activity is started from a non-activity context.
    Intent enable = shadowOf(app).getNextStartedActivity();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
    assertTrue((enable.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    // back on: a rescan, and a beacon already announced is announced again
    for (ScanCallback callback : Radio.scans()) {
      adapter.getBluetoothLeScanner().stopScan(callback);
    }
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(Radio.scans().isEmpty());
    service.onScanResults(Arrays.asList(a));
    // X is announced again under id 17.
    assertNotNull(notifications.getNotification(17));
  }

  @Test
  public void bootStartsServiceAndWidgetGetsFactory() {
    // The boot broadcast alone must start the scanning service.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(BeaconScanningService.class.getName(), started.getComponent().getClassName());

    // The service also supplies the widget's factory, whose first item uses the widget_item
    // layout.
    RemoteViewsService.RemoteViewsFactory factory = controller.get().onGetViewFactory(new Intent());
    factory.onCreate();
    assertEquals(R.layout.widget_item, factory.getViewAt(0).getLayoutId());
  }
}
