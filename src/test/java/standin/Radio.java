package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** What the phone's Bluetooth radio hears, for the tests and the launcher: Eddystone frames. */
public final class Radio {
  /**
   * Static helpers only; never instantiated.
   */
  private Radio() {
  }

  /** The advertisement of an Eddystone service data frame for 0xFEAA, tx power -20. */
  public static byte[] frame(byte[] body) {
    // The bytes are, in order: flags AD (0x06), a 16-bit service UUID list holding 0xFEAA in
    // little-endian order, then a service data AD. The service data length byte counts its type,
    // the UUID, frame type 0x10 (URL), the tx power and the body, so it equals body + 5. For
    // example, PAGE gives a 25-byte body and a length byte of 30.
    byte[] head = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xaa, (byte) 0xfe,
        (byte) (body.length + 5), 0x16, (byte) 0xaa, (byte) 0xfe, 0x10, (byte) -20};
    byte[] record = new byte[head.length + body.length];
    System.arraycopy(head, 0, record, 0, head.length);
    System.arraycopy(body, 0, record, head.length, body.length);
    return record;
  }

  /** The Eddystone URL advertisement of an http:// or https:// address. */
  public static byte[] urlFrame(String url) {
    int scheme = url.startsWith("https://") ? 3 : 2;
    // The rest goes in as plain ASCII, with none of the Eddystone expansion codes.
    byte[] rest = url.substring(scheme == 3 ? 8 : 7).getBytes(StandardCharsets.US_ASCII);
    byte[] body = new byte[rest.length + 1];
    body[0] = (byte) scheme;
    System.arraycopy(rest, 0, body, 1, rest.length);
    return frame(body);
  }

  /** The scans running now. */
  public static List<ScanCallback> scans() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // Scans are returned as a copy, so a callback that stops its scan while being handed a result
    // cannot disturb the iteration.
    return new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
  }

  /** Hands an advertisement of the device at the address to every running scan. */
  public static void advertise(String address, int rssi, byte[] record) {
    // The timestamp is 0 nanoseconds.
    ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
        ScanRecord.parseFromBytes(record), rssi, 0);
    for (ScanCallback callback : scans()) {
      callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
  }

  public static void advertise(String address, int rssi, String url) {
    advertise(address, rssi, urlFrame(url));
  }
}
