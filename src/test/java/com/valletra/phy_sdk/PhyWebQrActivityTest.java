package com.valletra.phy_sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PhyWebQrActivityTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private StandInServer server;
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    // The server is started on the folder root, so every path given to write and page is relative
    // to what it serves.
    server = new StandInServer(folder.getRoot()).start();
    server.useAsSettings();
    System.setProperty("phy_sdk.qr_config_server", server.url(""));
    // This registers a single back-facing camera at id 0 so the activity has a camera to open.
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    ShadowCamera.addCameraInfo(0, back);
  }

  @After
  public void tearDown() {
    server.stop();
    System.clearProperty("phy_sdk.qr_config_server");
  }

  private void write(String path, String text) throws Exception {
    File file = new File(folder.getRoot(), path);
    // Missing parent folders such as api/v2/apps/app2 are created first so nested paths can be
    // served.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private void page(String path, String title) throws Exception {
    // Each page has a title, an "About <title>" description, an icon link and an og:image tag,
    // which the row assertions read back.
    write(path, "<html><head><title>" + title + "</title><meta name=description content='About "
        + title + "'><link rel=icon href=/icon.png><meta property=og:image content="
        + "'http://vendor.example/icon.png'></head><body></body></html>");
    // Every call rewrites the same 16x8 PNG at the root, so all pages share the icon served at
    // /icon.png.
    try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "icon.png"))) {
      Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  /** Starts the screen as the app does, camera granted or not, with more extras (key, value). */
  private ActivityController<PhyWebQrActivity> start(String apiKey, boolean grant, String... extras) {
    // The permission is granted before the activity is built, so it is already in place when the
    // activity is created.
    if (grant) {
      shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }
    // Every intent carries the API key and a campaign extra of "spring", which the first test
    // expects to find again in the opened page's query.
    Intent intent = new Intent(app, PhyWebQrActivity.class)
        .putExtra("com.valletra.phy_sdk.api_key", apiKey).putExtra("campaign", "spring");
    // Extras are read as key/value pairs, so an odd count would index past the end and throw.
    for (int i = 0; i < extras.length; i += 2) {
      intent.putExtra(extras[i], extras[i + 1]);
    }
    return Robolectric.buildActivity(PhyWebQrActivity.class, intent).setup();
  }

  private PhyWebQrActivity start(String apiKey, boolean grant) {
    return start(apiKey, grant, new String[0]).get();
  }

  private void createSurface(PhyWebQrActivity activity) {
    surface(activity, true);
  }

  /**
   * This calls every callback registered on the fake holder directly, because Robolectric never
   * creates or destroys the surface on its own.
   */
  private static void surface(PhyWebQrActivity activity, boolean created) {
    ShadowSurfaceView.FakeSurfaceHolder holder =
        shadowOf((SurfaceView) activity.findViewById(R.id.camera_view)).getFakeSurfaceHolder();
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      if (created) {
        callback.surfaceCreated(holder);
      } else {
        callback.surfaceDestroyed(holder);
      }
    }
  }

  private static Camera camera(PhyWebQrActivity activity) {
    // Both fields are private, so reflection reaches them. A null source means no camera is open,
    // and null is returned instead of throwing.
    Object source = ReflectionHelpers.getField(activity, "cameraSource");
    return source == null ? null : ReflectionHelpers.getField(source, "camera");
  }

  /** Shows the camera an NV21 preview frame (640x480, the camera's default) holding a QR code. */
  private static void show(PhyWebQrActivity activity, String text) throws Exception {
    BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
    // NV21 holds a full-size luma plane followed by an interleaved chroma plane of half that size:
    // 640 * 480 = 307200 luma bytes plus 153600 chroma bytes, 460800 in all.
    byte[] frame = new byte[640 * 480 * 3 / 2];
    // Luma 255 makes the whole picture white, and chroma 128 is the neutral midpoint, so the frame
    // has no colour cast.
    Arrays.fill(frame, 0, 640 * 480, (byte) 255);
    Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
    for (int y = 0; y < 240; y++) {
      for (int x = 0; x < 240; x++) {
        if (qr.get(x, y)) {
          // Dark modules are set to luma 0, shifted 200 columns and 120 rows, which centres the
          // 240-pixel code: (640 - 240) / 2 = 200 and (480 - 240) / 2 = 120.
          frame[(y + 120) * 640 + x + 200] = 0;
        }
      }
    }
    // The surface must already be created, or camera returns null and shadowOf fails here.
    shadowOf(camera(activity)).invokePreviewCallback(frame);
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // This polls at most 500 times with 20 ms sleeps, about 10 s, idling the main looper each
    // round so results posted from background work are handled.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertTrue(condition.getAsBoolean());
  }

  private static boolean labelIs(PhyWebQrActivity activity, int text) {
    TextView label = activity.findViewById(R.id.scan_label);
    // Only a visible label counts, so a label that was hidden after a page resolved never matches,
    // even if its text is unchanged.
    return label.getVisibility() == View.VISIBLE
        && label.getText().toString().equals(activity.getString(text));
  }

  private static View row(PhyWebQrActivity activity) {
    ListView list = activity.findViewById(R.id.beacon_list);
    // A row is returned only when the adapter holds exactly one entry. Zero or several entries
    // give null, which later tests use to check that the list was cleared.
    return list.getAdapter().getCount() == 1 ? list.getChildAt(0) : null;
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void scannedUrlIsResolvedIntoTheRowWhichOpensItsPage() throws Exception {
    page("mm/p.html", "Spring sale");
    PhyWebQrActivity activity = start("app1", true);
    createSurface(activity);
    assertTrue(shadowOf(camera(activity)).isPreviewing());

    // mm/none.html was never written, so this URL resolves to nothing and only the inactive label
    // shows.
    show(activity, "http://links.example/mm/none.html");
    await(() -> labelIs(activity, R.string.qr_scan_inactive));

    show(activity, "http://links.example/mm/p.html");
    // The favicon arrives after the row is filled, so the wait also covers the image.
    await(() -> row(activity) != null && ((ImageView) row(activity)
        .findViewById(R.id.ivBkonPhywWebFavicon)).getDrawable() != null);
    View row = row(activity);
    assertEquals("Spring sale", text(row, R.id.tvBkonPhyWebTitle));
    assertEquals("About Spring sale", text(row, R.id.tvBkonPhyWebDesc));
    // app1 has no config file, so the certified caption stays hidden and the bottom bar keeps the
    // app's primary colour.
    assertEquals(View.GONE, row.findViewById(R.id.certifiedText).getVisibility());
    assertEquals(activity.getColor(R.color.primaryColour),
        ((ColorDrawable) row.findViewById(R.id.bottom_rect).getBackground()).getColor());
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.scan_label).getVisibility());

    ListView list = activity.findViewById(R.id.beacon_list);
    // Tapping the row opens the page with phy_app_id set to the API key, plus the campaign extra
    // passed in at start.
    list.performItemClick(row, 0, 0);
    String opened = shadowOf(activity).getNextStartedActivity().getDataString();
    assertTrue(opened, opened.startsWith("http://links.example/mm/p.html?phy_app_id=app1&"));
    assertTrue(opened, opened.contains("&campaign=spring"));

    activity.findViewById(R.id.toolbar_done).performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void configuredFilterListsOnlyLinkhubPagesInTheHexColoursGiven() throws Exception {
    // This is served as app2's SDK config. The CERTIFIED filter type lets only pages from the
    // certified host reach the list.
    write("api/v2/apps/app2/sdk", "{\"filterType\":\"CERTIFIED\"}");
    page("v.html", "Vendor");
    page("c.html", "Certified");
    // both colour keys come before the API key in the extras
    PhyWebQrActivity activity = start("app2", true,
        "com.valletra.phy_sdk.actionbar_color_hex", "#FF112233",
        "com.valletra.phy_sdk.cell_bar_color_hex", "#FF00AA00").get();
    // The action bar hex extra is read as ARGB and set as the toolbar background.
    assertEquals(0xFF112233,
        ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
    createSurface(activity);

    // A vendor URL with no scheme is filtered out, so the inactive label shows and no row appears.
    show(activity, "vendor.example/v.html");
    await(() -> labelIs(activity, R.string.qr_scan_inactive));

    // The linkhub page passes the filter. Its row shows the certification caption and takes its
    // bar colour from the cell bar hex extra.
    show(activity, "linkhub.example/c.html");
    await(() -> row(activity) != null);
    assertEquals("Certified", text(row(activity), R.id.tvBkonPhyWebTitle));
    assertEquals("Certified by LINKHUB.example", text(row(activity), R.id.certifiedText));
    assertEquals(0xFF00AA00,
        ((ColorDrawable) row(activity).findViewById(R.id.bottom_rect).getBackground()).getColor());
  }

  @Test
  public void cameraStartsAgainWhenTheScreenComesBack() throws Exception {
    ActivityController<PhyWebQrActivity> controller = start("app1", true, new String[0]);
    PhyWebQrActivity activity = controller.get();
    createSurface(activity);
    controller.pause();
    // Pausing and then destroying the surface must release the camera, which the null reference
    // confirms.
    surface(activity, false);
    assertNull(camera(activity));

    controller.resume();
    // The camera only comes back once the surface is created again after the resume.
    createSurface(activity);
    assertTrue(shadowOf(camera(activity)).isPreviewing());
  }

  @Test
  public void otherKindsOfCodeShowTheirLabelAndFireOnce() throws Exception {
    page("mm/p.html", "Spring sale");
    PhyWebQrActivity activity = start("app1", true);
    createSurface(activity);
    show(activity, "http://links.example/mm/p.html");
    // A resolved row has to be present first so that each later code can be seen clearing it.
    await(() -> row(activity) != null);

    String[] codes = {"BEGIN:VCARD\nFN:Ann\nEND:VCARD", "SMSTO:+4412345:Hi", "MAILTO:a@b.example",
        "MATMSG:TO:a@b.example;SUB:Hi;;", "just some words"};
    // Labels pair with codes by index, and both MAILTO and MATMSG map to the email label.
    int[] labels = {R.string.qr_scan_vcard, R.string.qr_scan_sms, R.string.qr_scan_email,
        R.string.qr_scan_email, R.string.qr_scan_unkown};
    for (int i = 0; i < codes.length; i++) {
      show(activity, codes[i]);
      // These checks read the label straight after each frame, with no polling.
      assertTrue(codes[i], labelIs(activity, labels[i]));
      assertNull(row(activity));
    }

    ((TextView) activity.findViewById(R.id.scan_label)).setText("held");
    // The text repeats the previous frame, so it must not fire again, and the hand-set label
    // stays.
    show(activity, "just some words");
    assertEquals("held", ((TextView) activity.findViewById(R.id.scan_label)).getText().toString());
  }

  @Test
  public void refusedPermissionLeavesTheScreenOpenWithoutCamera() throws Exception {
    // With a rationale requested, the activity shows its explanation dialog before asking for the
    // permission.
    shadowOf(app.getPackageManager())
        .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
    PhyWebQrActivity activity = start("app1", false);

    AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Beacon Tuner needs access to the camera", shadowOf(rationale).getTitle());
    // No request is made until the dialog's positive button is pressed, and it then uses request
    // code 1.
    assertNull(shadowOf(activity).getLastRequestedPermission());
    rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(getMainLooper()).idle();
    assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

    // Robolectric does not deliver a permission result on its own, so the denial is passed back in
    // with the same request code.
    activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("Limited functionality!",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    // Even with a surface, no camera opens after the denial, and the activity stays open.
    createSurface(activity);
    assertNull(camera(activity));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void lightButtonSwitchesTheTorch() throws Exception {
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    PhyWebQrActivity activity = start("app1", true);
    View button = activity.findViewById(R.id.light_button);
    // Before a surface exists there is no camera, so a click leaves the off drawable in place.
    button.performClick();
    assertEquals(R.drawable.light_off, shadowOf(button.getBackground()).getCreatedFromResId());

    createSurface(activity);
    // With the camera open, each click switches the flash mode between torch and off and swaps the
    // drawable to match.
    button.performClick();
    assertEquals(Camera.Parameters.FLASH_MODE_TORCH,
        camera(activity).getParameters().getFlashMode());
    assertEquals(R.drawable.light_on, shadowOf(button.getBackground()).getCreatedFromResId());
    button.performClick();
    assertEquals(Camera.Parameters.FLASH_MODE_OFF,
        camera(activity).getParameters().getFlashMode());
    assertEquals(R.drawable.light_off, shadowOf(button.getBackground()).getCreatedFromResId());
  }
}
