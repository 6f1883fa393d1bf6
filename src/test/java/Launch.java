/*
 * Runs the app inside Robolectric with a StandInServer on a local folder set through
 * useAsSettings, and plays the host's part. Every service in the manifest is created up front and
 * registered for binding, and start requests are replayed on those services after setup and
 * throughout the settle loop. Beacons given on the command line are advertised through Radio. The
 * settle loop alternates looper time with real sleeps so background work can post back, and only
 * after it are the visible texts printed and the screenshot taken from the decor view.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.Radio;
import standin.StandInServer;

/**
 * Starts one of the app's activities as the Android host would, on a phone with Bluetooth and NFC:
 * mvn -q test -Dtest=Launch [-Dactivity=class] [-Dextras=key=value,...] [-Dbeacons=url@rssi,...]
 * [-Dweb=folder] [-Dsettle=seconds]. Extras whose value starts with # are colours (Integers).
 * It prints the texts on the screen and writes target/screenshot-(activity).png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

  @Test
  public void launch() throws Exception {
    // The folder is created even when empty, so the server always has a root; files the launched
    // screens should load go here.
    File web = new File(System.getProperty("web", "target/launch-web"));
    web.mkdirs();
    StandInServer server = new StandInServer(web).start();
    server.useAsSettings();
    Context app = RuntimeEnvironment.getApplication();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    // The hardware and feature flags are set before NfcAdapter.getDefaultAdapter is called, so
    // that it returns an adapter to enable.
    ShadowNfcAdapter.setNfcHardwareExists(true);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);

    String name = System.getProperty("activity", "");
    // With no activity given, the manifest's launcher intent is used, so the app must declare one.
    Intent intent = name.isEmpty()
        ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
        : new Intent().setClassName(app, name);
    // Values cannot contain commas. Pairs without '=' are skipped, including the single empty
    // string that an unset property yields.
    for (String pair : System.getProperty("extras", "").split(",")) {
      if (pair.contains("=")) {
        // The key ends at the first '=', so "a=b=c" gives key a and value "b=c".
        String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(key.length() + 1);
        if (value.startsWith("#")) {
          // Color.parseColor turns "#ff0000" into 0xffff0000, stored as an Integer object that
          // getIntExtra can read; a malformed colour throws IllegalArgumentException.
          intent.putExtra(key, (Integer) Color.parseColor(value));
        } else {
          intent.putExtra(key, value);
        }
      }
    }
    // asSubclass throws ClassCastException when the named class is not an Activity.
    Class<? extends Activity> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // the host runs the manifest's services: a bind connects to the service, a start starts it
    Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
    // info.services is null when the manifest declares no services.
    for (ServiceInfo service : info.services == null ? new ServiceInfo[0] : info.services) {
      ComponentName component = new ComponentName(app, service.name);
      Intent bind = new Intent().setComponent(component);
      ServiceController<? extends Service> controller =
          Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class), bind).create();
      // A bindService call with an intent naming this component receives the binder from the
      // service's own onBind.
      shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, component, controller.get().onBind(bind));
      services.put(component, controller);
    }
    // setup() runs the activity through create, start and resume; any services it asks to start
    // during those steps are started only by the next line.
    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
    startServices(services);

    int device = 1;
    for (String beacon : System.getProperty("beacons", "").split(",")) {
      if (!beacon.isEmpty()) {
        String[] urlRssi = beacon.split("@");
        // Each beacon gets its own address, 00:11:22:33:44:01, then :02 and so on. "url@-70"
        // advertises at -70 dBm, and a bare URL at -60.
        Radio.advertise(String.format("00:11:22:33:44:%02X", device++),
            urlRssi.length > 1 ? Integer.parseInt(urlRssi[1]) : -60, urlRssi[0]);
      }
    }
    // settle is in seconds of wall time, default 5. Each round advances the main looper's clock
    // 100 ms, starts any services requested meanwhile and sleeps 100 ms of real time. With settle
    // 5 there are therefore at most 50 rounds, and the looper clock moves at most 5 s.
    long end = System.currentTimeMillis() + 1000L * Integer.getInteger("settle", 5);
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      startServices(services);
      Thread.sleep(100);
    }

    View screen = activity.getWindow().getDecorView();
    // "(finished)" marks an activity that called finish() during the run.
    System.out.println("--- " + type.getName() + (activity.isFinishing() ? " (finished)" : ""));
    printTexts(screen);
    // At w360dp-h640dp-xhdpi, with 2 px per dp, the screen is 720 × 1280 px; a view with zero
    // width or height would make createBitmap throw.
    Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(shot));
    File file = new File("target/screenshot-" + type.getSimpleName() + ".png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      // The quality argument has no effect on lossless PNG.
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("--- screenshot: " + file.getAbsolutePath());
    server.stop();
  }

  private static void startServices(Map<ComponentName, ServiceController<? extends Service>> services) {
    Intent started;
    // Drains Robolectric's queue of started-service intents, consuming every one. Only intents
    // naming a manifest service get onStartCommand, always with flags 0 and start id 1.
    while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      if (services.containsKey(started.getComponent())) {
        services.get(started.getComponent()).withIntent(started).startCommand(0, 1);
      }
    }
  }

  private static void printTexts(View view) {
    // A hidden or gone view is skipped together with all its children.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Buttons and other TextView subclasses print their labels too, and texts come out depth-first
    // in child order.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
