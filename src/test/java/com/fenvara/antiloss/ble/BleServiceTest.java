/*
 * Drives BleService through the app's own binding: setUp launches MainActivity and takes the bound
 * service, then each test plays tags with the Tags helpers and checks the broadcasts sent, the
 * GATT writes and the stored device records. Timed behaviour, such as the ten-second scan, the
 * one-second double press and the signal checks, is driven only by advancing the main looper's
 * clock.
 */
package com.fenvara.antiloss.ble;

import static com.fenvara.antiloss.ble.Tags.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import com.fenvara.antiloss.TestHost;
import com.fenvara.antiloss.db.DeviceConfig;
import com.fenvara.antiloss.ui.MainActivity;
import com.fenvara.antiloss.util.HexUtil;

import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BleService as MainActivity binds it; the tags are played by Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    private static final String ITAG = "AA:BB:CC:DD:EE:01";
    private static final String CLOUDS = "AA:BB:CC:DD:EE:02";
    private static final String PHONE = "AA:BB:CC:DD:EE:03";
    /**
     * Prefix of most actions checked; the battery and restart actions are spelled out in full.
     */
    private static final String P = "com.fenvara.ble.action.";

    private BleService service;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        MainActivity activity = TestHost.launchMain();
        idle();
        // The service MainActivity bound, so each test sees the state the launch left.
        service = activity.getBleService();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Test
    public void scanListsNamedTagsOnlyAndStopsAfterTenSeconds() {
        // MainActivity started the scan when the service was bound.
        assertEquals(1, sent(P + "device_scanning").size());
        // The single registered scan callback; calling it stands for advertisements arriving.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert(ITAG, "iTAG", true, -60));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert(CLOUDS, "Clouds", false, -70));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert(PHONE, "Phone", true, -50));
        idle();

        // ITAG, advertising fff0, is stored with version 1; CLOUDS, without it, with version 0;
        // PHONE advertises fff0 under another name and is not stored.
        assertEquals(1, DeviceConfig.getVersion(ITAG));
        assertEquals("iTAG", DeviceConfig.getDeviceName(ITAG));
        assertEquals(0, DeviceConfig.getVersion(CLOUDS));
        assertTrue(DeviceConfig.hasDevice(CLOUDS));
        assertFalse(DeviceConfig.hasDevice(PHONE));
        List<Intent> found = sent(P + "device_found");
        // Only the two stored tags are announced, ITAG first, with name, address and RSSI.
        assertEquals(2, found.size());
        assertEquals(ITAG, found.get(0).getStringExtra("device_address"));
        assertEquals("iTAG", found.get(0).getStringExtra("device_name"));
        assertEquals(-60, found.get(0).getIntExtra("rssi", 0));

        // The stop comes between 9000 and 10000 ms after the scan started, and the scan callback
        // is then unregistered.
        advance(9000);
        assertTrue(sent(P + "device_stop_scan").isEmpty());
        advance(1000);
        assertEquals(1, sent(P + "device_stop_scan").size());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The device tab then connects the strongest tag found.
        assertEquals(1, shadowOf(adapter.getRemoteDevice(ITAG)).getBluetoothGatts().size());
    }

    @Test
    public void connectedTagGetsNotificationsLinkLossAndBatteryRead() {
        assertFalse(service.connect("not an address"));
        DeviceConfig.insertDevice(ITAG, "iTAG", 1);
        DeviceConfig.updateAntilossSettings(ITAG, true, true, 5);
        BluetoothGatt gatt = connectTag(service, ITAG);

        assertEquals(1, sent(P + "device_connected").size());
        assertEquals(1, sent(P + "device_gatt_services_discovered").size());
        for (UUID[] button : new UUID[][]{{BleUuids.uuidFfe0Service, BleUuids.uuidFfe1Char},
                {BleUuids.uuidFff0Service, BleUuids.uuidFff1Char}}) {
            // Both button characteristics must have notifications switched on through their 2902
            // descriptors.
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                    ch(gatt, button[0], button[1]).getDescriptor(BleUuids.uuid2902Descriptor).getValue());
        }
        assertArrayEquals(new byte[]{2}, ch(gatt, BleUuids.uuid1803Service, BleUuids.uuidAlertLevelChar).getValue());
        assertEquals(ITAG, sent("com.fenvara.ble.action_update_battery_level").get(0).getStringExtra("device_address"));
        // 87 is what connectTag put in 2a19 of service 180f, so the service read the battery and
        // keeps it per address.
        assertEquals(87, service.getBatteryLevel(ITAG));
        assertEquals(Integer.valueOf(87), service.getBatteryLevels().get(ITAG));

        shadowOf(adapter).setEnabled(false);
        assertFalse(service.connect(CLOUDS));
    }

    @Test
    public void findWritesTheAlertLevelOrTheCommandBytes() {
        BluetoothGatt gatt = connectTag(service, ITAG);

        service.sendAlertLevel((byte) 2, ITAG);
        // The last written bytes and the characteristic value together show which characteristic
        // sendAlertLevel wrote.
        assertArrayEquals(new byte[]{2}, shadowOf(gatt).getLatestWrittenBytes());
        assertArrayEquals(new byte[]{2}, ch(gatt, BleUuids.uuid1802Service, BleUuids.uuidAlertLevelChar).getValue());
        // sendCommand writes the decoded bytes of its hex string to the fff2 characteristic of
        // fff0.
        service.sendCommand("5a6b03000101ca", ITAG);
        assertArrayEquals(HexUtil.fromHex("5a6b03000101ca"), shadowOf(gatt).getLatestWrittenBytes());
        assertArrayEquals(HexUtil.fromHex("5a6b03000101ca"), ch(gatt, BleUuids.uuidFff0Service, BleUuids.uuidFff2Char).getValue());
    }

    @Test
    public void aPressIsAClickAndASecondWithinASecondAsksToRing() {
        BluetoothGatt gatt = connectTag(service, ITAG);

        press(gatt, BleUuids.uuidFfe0Service, BleUuids.uuidFfe1Char);
        assertEquals(1, sent(P + "device_single_click").size());
        advance(900);
        // A second press 900 ms later, even on the other button, sends find_waring instead of a
        // click, as two clicks for three presses confirms.
        press(gatt, BleUuids.uuidFff0Service, BleUuids.uuidFff1Char);
        assertEquals(ITAG, sent(P + "find_waring").get(0).getStringExtra("device_address"));
        // After 1500 ms more, a press is a plain click again and no new ring request is sent.
        advance(1500);
        press(gatt, BleUuids.uuidFfe0Service, BleUuids.uuidFfe1Char);
        assertEquals(2, sent(P + "device_single_click").size());
        assertEquals(1, sent(P + "find_waring").size());
    }

    @Test
    public void disconnectStopsWritesAndRemovedTagIsNotReconnected() {
        BluetoothGatt gatt = connectTag(service, ITAG);
        service.sendAlertLevel((byte) 1, ITAG);

        service.disconnect(ITAG);
        idle();
        assertEquals(ITAG, sent(P + "device_disconnected").get(0).getStringExtra("device_address"));
        // Writes after disconnect reach no characteristic: the last written byte stays the 1 from
        // before.
        service.sendCommand("5a6b03000101ca", ITAG);
        service.sendAlertLevel((byte) 2, ITAG);
        assertArrayEquals(new byte[]{1}, shadowOf(gatt).getLatestWrittenBytes());

        // A tracked tag is connected again; a removed one is not.
        service.reconnectAll();
        // reconnectAll opened a second GATT for ITAG and closed the first; after removeDevice the
        // count stays at two.
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(ITAG)).getBluetoothGatts();
        assertEquals(2, gatts.size());
        assertTrue(shadowOf(gatt).isClosed());
        service.removeDevice(ITAG);
        service.reconnectAll();
        assertEquals(2, gatts.size());
    }

    @Test
    public void weakSignalIsReportedOnceUntilItRecovers() {
        BluetoothGatt gatt = connectTag(service, ITAG);
        // A weak -95 RSSI gives one antiloss_waring within 3000 ms and no more over the next 6000
        // ms.
        shadowOf(gatt).setRssi(-95);
        advance(3000);
        assertEquals(ITAG, sent(P + "antiloss_waring").get(0).getStringExtra("device_address"));
        advance(6000);
        assertEquals(1, sent(P + "antiloss_waring").size());

        // Once -70 is seen the warning rearms, so a new drop to -95 warns again.
        shadowOf(gatt).setRssi(-70);
        advance(3000);
        shadowOf(gatt).setRssi(-95);
        advance(3000);
        assertEquals(2, sent(P + "antiloss_waring").size());
    }

    @Test
    public void gattError133AsksForABluetoothRestart() {
        service.connect(ITAG);
        // GATT status 133 on disconnect asks for a Bluetooth restart under its own action, instead
        // of the usual disconnect broadcast.
        shadowOf(adapter.getRemoteDevice(ITAG)).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        idle();

        assertEquals(ITAG, sent("com.calm.ble.action_restart_ble").get(0).getStringExtra("device_address"));
        assertTrue(sent(P + "device_disconnected").isEmpty());
    }
}
