package com.valletra.phy_sdk;

import static org.junit.Assert.assertNotNull;

import org.robolectric.RuntimeEnvironment;
import android.bluetooth.BluetoothAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test
  public void runs() {
    BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
    shadowOf(a).setEnabled(true);
    assertNotNull(a.getBluetoothLeScanner());
    assertNotNull(RuntimeEnvironment.getApplication().getString(R.string.ble_not_supported));
  }
}
