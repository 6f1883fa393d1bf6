package com.valletra.wondry2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import standin.Radio;
import standin.StandInServer;

/**
 * A fixed 360 by 640 dp screen gives the list rows stable sizes, which the swipe and height checks
 * rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityTest {
  /**
   * The address the radio advertises. Its page is p.html, which setUp writes into the temporary
   * folder the server serves.
   */
  private static final String PAGE = "http://beaconhub.example/p.html";

  /**
   * JUnit gives each test a fresh folder and deletes it after the test.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private StandInServer server;
  private Application app;
  private BluetoothAdapter adapter;
  /**
   * Built once per test in setUp. The activity's bind and the test's direct calls reach this same
   * service instance.
   */
  private ServiceController<BeaconScanningService> service;
  private ActivityController<MainActivity> controller;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // The title and meta description here are what the beacon row must show as its title and
    // description.
    Files.write(new File(folder.getRoot(), "p.html").toPath(), ("<html><head><title>Page P</title>"
        + "<meta name=\"description\" content=\"About P\"></head></html>").getBytes(StandardCharsets.UTF_8));
    server = new StandInServer(folder.getRoot()).start();
    server.useAsSettings();
    adapter = BluetoothAdapter.getDefaultAdapter();
    // Bluetooth is on by default. The first test switches it off before starting the activity.
    shadowOf(adapter).setEnabled(true);
    // as Android would: a bind to the scanning service connects to it
    Intent bind = new Intent(app, BeaconScanningService.class);
    service = Robolectric.buildService(BeaconScanningService.class, bind).create();
    // Robolectric does not bind real services by itself. Registering this intent with the
    // service's own binder makes the activity's bindService connect to the instance built above.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        bind, new ComponentName(app, BeaconScanningService.class), service.get().onBind(bind));
  }

  @After
  public void tearDown() {
    // The service is destroyed only while its static running flag is set.
    if (BeaconScanningService.running) {
      service.destroy();
    }
    server.stop();
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Up to 500 rounds. Each round advances the main looper by 10 ms and sleeps 20 ms of real
    // time, so work on other threads, such as the page fetch, can finish. The wait is therefore at
    // most about 15 seconds.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(20);
    }
    // Fails if the condition is still false after the last round.
    assertTrue(condition.getAsBoolean());
  }

  private MainActivity start(boolean introSeen) {
    app.getSharedPreferences(app.getString(R.string.phynet_preference_file_name), Context.MODE_PRIVATE)
        .edit().putBoolean(app.getString(R.string.intro_user_viewed_flag), introSeen).commit();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    // Robolectric records startService calls without running them. The recorded intent is passed
    // to the controller, so onStartCommand runs with flags 0 and start id 1.
    Intent started = shadowOf(app).getNextStartedService();
    if (started != null) {
      service.withIntent(started).startCommand(0, 1);
    }
    return activity;
  }

  /** The radio hears an Eddystone URL frame for http://beaconhub.example/p.html. */
  private void advertise() {
    // This reaches only scans that are already running, so it must come after start has started
    // the service.
    Radio.advertise("00:11:22:33:44:55", -55, PAGE);
  }

  /** The list once it shows one beacon row (after its header). */
  private static ListView listWithRow(MainActivity activity) throws InterruptedException {
    await(() -> {
      ListView list = activity.findViewById(android.R.id.list);
      // Two children means the header plus one beacon row.
      return list != null && list.getChildCount() == 2;
    });
    return activity.findViewById(android.R.id.list);
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  private static boolean refreshShown(MainActivity activity) {
    // A fresh menu goes through the activity's create and prepare steps, so the refresh item's
    // visibility reflects the fragment shown at that moment.
    Menu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
    return menu.findItem(R.id.action_refresh).isVisible();
  }

  private static void swipe(ListView list, View row) {
    int[] at = new int[2];
    list.getLocationOnScreen(at);
    // The gesture runs at the vertical middle of the row, offset by the list's position on screen.
    float y = at[1] + row.getTop() + row.getHeight() / 2f;
    long t = SystemClock.uptimeMillis();
    // Left to right: from x 50, through 300, to 10 px short of the list's right edge, with 100 ms
    // between events.
    list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 300, y, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, list.getWidth() - 10, y, 0));
  }

  @Test
  public void firstStartOpensIntroAndBluetoothOffIsShown() {
    // Bluetooth is off and the intro is unseen, so the first start should both open the intro and
    // ask to enable Bluetooth.
    shadowOf(adapter).setEnabled(false);
    MainActivity activity = start(false);
    // the latest first: the fragment's request to enable Bluetooth, then the intro
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    assertEquals(IntroActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    // declined: the screen resumes and does not ask again
    controller.pause().resume();
    assertNull(shadowOf(activity).getNextStartedActivity());

    // The second start, with Bluetooth on and the intro seen, must open nothing and show the
    // nearby title.
    shadowOf(adapter).setEnabled(true);
    activity = start(true);
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals(app.getString(R.string.title_nearby_beacons), activity.getActionBar().getTitle());
    // switched off while the list shows: the header says so
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    // Runs the main looper so the broadcast reaches its receiver before the header text is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(app.getString(R.string.error_bluetooth_off), text(activity.getWindow().getDecorView(), R.id.message_text));
  }

  @Test
  public void nearbyRowOpensItsPageStarsRefreshesAndSwitchesView() throws Exception {
    MainActivity activity = start(true);
    advertise();
    ListView list = listWithRow(activity);
    // Child 0 is the header, so the beacon's row is child 1.
    View row = list.getChildAt(1);
    assertEquals("Page P", text(row, R.id.title));
    assertEquals(PAGE, text(row, R.id.url));
    assertEquals("About P", text(row, R.id.description));
    assertEquals("Certified by beaconhub.example", text(row, R.id.certifiedText));
    // The range bars reflect the advertised rssi of -55.
    assertEquals(R.drawable.beacon_range_blue, shadowOf(((android.widget.ImageView) row.findViewById(R.id.range_bar6))
        .getDrawable()).getCreatedFromResId());
    // The enhanced view, on by default, shows up to 5 description lines. The compact view checked
    // below shows 2.
    assertEquals(5, ((TextView) row.findViewById(R.id.description)).getMaxLines());

    // Clicking the row at position 1 opens its page with ACTION_VIEW.
    shadowOf(list).performItemClick(1);
    Intent open = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals(PAGE, open.getDataString());

    // the star's android:onClick reaches the fragment through the activity
    ImageButton star = row.findViewById(R.id.favouritesButton);
    star.performClick();
    // The favourite state lives in the BeaconCache singleton, and the star's image follows it both
    // ways.
    assertTrue(BeaconCache.getInstance().isFavourited(PAGE));
    assertEquals(R.mipmap.favourite_selected, shadowOf(star.getDrawable()).getCreatedFromResId());
    star.performClick();
    assertFalse(BeaconCache.getInstance().isFavourited(PAGE));
    assertEquals(R.mipmap.favourite_unselected, shadowOf(star.getDrawable()).getCreatedFromResId());

    assertTrue(shadowOf(activity).clickMenuItem(R.id.action_enhanced_view));
    // Reading with a default of true makes sure the toggle actually stored false.
    assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("beacon_enhanced", true));
    // Rows redraw after the change, not at once, so the test waits for them.
    await(() -> ((TextView) list.getChildAt(1).findViewById(R.id.description)).getMaxLines() == 2);

    assertTrue(refreshShown(activity));
    assertTrue(shadowOf(activity).clickMenuItem(R.id.action_refresh));
    // Refresh empties the list down to its header and shows the scanning message. A new
    // advertisement then brings the row back.
    assertEquals(1, list.getCount());
    assertEquals(app.getString(R.string.scanning_for_beacons), text(activity.getWindow().getDecorView(), R.id.message_text));
    advertise();
    listWithRow(activity);
  }

  @Test
  public void favouritesListTheStarredBeaconAndASwipeRemovesIt() throws Exception {
    MainActivity activity = start(true);
    advertise();
    listWithRow(activity).getChildAt(1).findViewById(R.id.favouritesButton).performClick();

    assertTrue(shadowOf(activity).clickMenuItem(R.id.action_favourites));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof FavouriteBeaconsFragment);
    assertEquals(app.getString(R.string.title_favourite_beacons), activity.getActionBar().getTitle());
    // The favourites screen hides the refresh action that the nearby screen shows.
    assertFalse(refreshShown(activity));
    ListView list = listWithRow(activity);
    View row = list.getChildAt(1);
    assertEquals("Page P", text(row, R.id.title));
    // its icon has come while the service still hears it
    Beacon heard = (Beacon) service.get().getBeacons().get(0);
    // Gives the service's own beacon an icon bitmap, as if its icon had been fetched while it was
    // still in range.
    heard.iconBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

    assertTrue(shadowOf(activity).clickMenuItem(R.id.action_enhanced_view));
    await(() -> ((TextView) list.getChildAt(1).findViewById(R.id.description)).getMaxLines() == 2);

    swipe(list, list.getChildAt(0)); // the header stays
    // One second of looper time lets any reaction to the header swipe finish before the count is
    // checked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(2, list.getCount());
    swipe(list, row);
    await(() -> list.getCount() == 1);
    assertTrue(BeaconCache.getInstance().getFavourites().isEmpty());
    // the next scan does not bring it back
    service.get().onScanResults(Arrays.asList(heard.source));
    assertTrue(BeaconCache.getInstance().getFavourites().isEmpty());

    // Switching back runs a fragment transaction, so the looper is idled before the container is
    // checked.
    assertTrue(shadowOf(activity).clickMenuItem(R.id.action_nearby));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof NearbyBeaconsFragment);
  }

  private static Beacon favourite(String url, Bitmap header) {
    // Favourite rows are built straight into the cache here, with no scan involved. The header
    // bitmap may be null.
    Beacon beacon = BeaconCacheTest.beacon(url, url);
    beacon.favourited = true; // starred
    beacon.headerBitmap = header;
    return beacon;
  }

  @Test
  public void favouriteRowsShowOnlyTheirOwnBeaconAndGetTheirOwnHeightsBack() throws Exception {
    MainActivity activity = start(true);
    // Two favourites: one on the certified host with a 60 by 30 header image, and one on another
    // host with no header.
    BeaconCache.getInstance().addBeacon(favourite(PAGE, Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888)));
    BeaconCache.getInstance().addBeacon(favourite("http://vendor.example/q.html", null));
    assertTrue(shadowOf(activity).clickMenuItem(R.id.action_favourites));
    shadowOf(Looper.getMainLooper()).idle();
    ListView list = activity.findViewById(android.R.id.list);
    // Three children: the header and the two favourite rows.
    await(() -> list.getChildCount() == 3);
    assertEquals("Certified by beaconhub.example", text(list.getChildAt(1), R.id.certifiedText));
    // the certified beacon's row reused for the other one
    View reused = list.getAdapter().getView(2, list.getAdapter().getView(1, null, list), list);
    assertEquals(View.INVISIBLE, reused.findViewById(R.id.certifiedText).getVisibility());
    assertEquals("", text(reused, R.id.certifiedText));

    // compact rows show no webpage image; back to enhanced, it shows again
    assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.webpageImage).getVisibility());
    assertTrue(shadowOf(activity).clickMenuItem(R.id.action_enhanced_view));
    await(() -> list.getChildAt(1).findViewById(R.id.webpageImage).getVisibility() == View.GONE);
    assertTrue(shadowOf(activity).clickMenuItem(R.id.action_enhanced_view));
    await(() -> list.getChildAt(1).findViewById(R.id.webpageImage).getVisibility() == View.VISIBLE);

    // both swiped away before either collapse ends
    View tall = list.getChildAt(1), low = list.getChildAt(2);
    int[] heights = {tall.getHeight(), low.getHeight()};
    // The rows must differ in height, or the checks below could not tell whether each row got its
    // own height back.
    assertNotEquals(heights[0], heights[1]);
    // The second swipe starts while the first row is still collapsing.
    swipe(list, tall);
    swipe(list, low);
    await(() -> list.getCount() == 1);
    // Each row's layout height is restored to its own height from before the swipe, not to the
    // other row's height.
    assertEquals(heights[0], tall.getLayoutParams().height);
    assertEquals(heights[1], low.getLayoutParams().height);
  }
}
