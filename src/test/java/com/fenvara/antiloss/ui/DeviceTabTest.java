/*
 * Drives the device tab end to end. A shadowed BLE scan finds a tag, the tab connects it through
 * BleService, and tests then fire GATT events, signal changes and disconnections. They check the
 * row status, the list icon, bytes written to the tag, alarm sounds, vibration, the notification
 * and reconnect attempts. advert, connectTag, ch, press, advance, idle and sent are statically
 * imported from Tags. Each test begins with pairTag, which sets the main, service and gatt fields
 * the other helpers read.
 */
package com.fenvara.antiloss.ui;

import static com.fenvara.antiloss.ble.Tags.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvara.antiloss.TestHost;
import com.fenvara.antiloss.ble.BleService;
import com.fenvara.antiloss.ble.BleUuids;
import com.fenvara.antiloss.db.DeviceConfig;
import com.fenvara.antiloss.model.DeviceStatus;
import com.fenvara.antiloss.util.AlarmSoundPlayer;
import com.fenvara.antiloss.util.HexUtil;
import com.fenvara.eTracker.R;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The device tab, driven by BleService's broadcasts through MainActivity's BleReceiver. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTabTest {
    /**
     * The tag that gets paired.
     */
    private static final String TAG = "AA:BB:CC:DD:EE:01";
    /**
     * Advertised as Clouds at -80 alongside the tag; the title check shows the tab settles on iTAG
     * instead.
     */
    private static final String WEAK = "AA:BB:CC:DD:EE:02";

    private MainActivity main;
    private BleService service;
    private BluetoothGatt gatt;

    /** A scan finds the tag (type 1 when it advertises 0xfff0), the tab connects it, and it pairs. */
    private void pairTag(boolean type1) {
        // Launches a fresh MainActivity each time, so fields from an earlier test are never
        // reused.
        main = TestHost.launchMain();
        idle();
        service = main.getBleService();
        // Uses the first registered scan callback, so the activity's scan must already be running.
        ScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().iterator().next();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert(WEAK, "Clouds", false, -80));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert(TAG, "iTAG", type1, -60));
        idle();
        // The progress dialog stays up while the tab scans; after 10 seconds it closes and the
        // chosen tag's name shows in the title.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        advance(10000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("iTAG", ((TextView) main.findViewById(R.id.title_tv)).getText().toString());
        assertEquals(main.getString(R.string.pairing_device), ShadowToast.getTextOfLatestToast());
        // Completes the connection and keeps the GATT the later writes and reads go through.
        gatt = connectTag(service, TAG);
    }

    private DeviceStatus device() {
        return main.getFirstDevice();
    }

    private ListView list() {
        return main.findViewById(R.id.listView);
    }

    /** The icon the tab shows now, and its button. */
    private ImageView icon() {
        // A null convertView makes the adapter build a fresh row view, so the icon reflects the
        // state at this moment.
        return list().getAdapter().getView(0, null, list()).findViewById(R.id.operation_btn);
    }

    private int iconRes() {
        // The resource the drawable came from, compared against R.mipmap ids.
        return shadowOf(icon().getDrawable()).getCreatedFromResId();
    }

    private ShadowSoundPool sounds() {
        // The SoundPool is private to the player, so it is read by reflection.
        return shadowOf((android.media.SoundPool) ReflectionHelpers.getField(AlarmSoundPlayer.getInstance(main), "soundPool"));
    }

    private static void inBackground(boolean background) {
        // A single entry named after this app's package; cached importance counts as background,
        // foreground importance as foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = TestHost.app().getPackageName();
        process.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) TestHost.app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    @Test
    @Config(shadows = LocationRecordTest.HarbourGeocoder.class)
    public void pairedTagShowsYellowAndATapRingsItEveryFiveSecondsUntilTappedAgainOrClicked() {
        // Type 1, so writes go to the fff0 service's fff2 characteristic.
        pairTag(true);
        assertEquals(1, device().getStatus());
        assertEquals(R.mipmap.yellow, iconRes());
        assertEquals(main.getString(R.string.pairing_success), ShadowToast.getTextOfLatestToast());

        // A tap writes the ring sequence and turns the icon red.
        icon().performClick();
        byte[] ring = HexUtil.fromHex("5a6b03000101ca");
        assertArrayEquals(ring, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(R.mipmap.red, iconRes());
        // Emptying the characteristic's value shows whether a later write arrives.
        ch(gatt, BleUuids.uuidFff0Service, BleUuids.uuidFff2Char).setValue(new byte[0]);
        // After 5 seconds the same bytes are written again.
        advance(5000);
        assertArrayEquals(ring, ch(gatt, BleUuids.uuidFff0Service, BleUuids.uuidFff2Char).getValue());

        // A second tap writes the other sequence and turns the icon yellow. Ten seconds later the
        // latest write is still that one, so the repeats have stopped.
        icon().performClick();
        assertArrayEquals(HexUtil.fromHex("5a6b03000100c9"), shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(R.mipmap.yellow, iconRes());
        advance(10000);
        assertArrayEquals(HexUtil.fromHex("5a6b03000100c9"), shadowOf(gatt).getLatestWrittenBytes());

        // Ringing again, the tag's own click resets it and the repeats end.
        icon().performClick();
        press(gatt, BleUuids.uuidFfe0Service, BleUuids.uuidFfe1Char);
        assertEquals(R.mipmap.yellow, iconRes());
        // Cleared again; after 10 seconds it is still empty, so the tag's click ended the repeats.
        ch(gatt, BleUuids.uuidFff0Service, BleUuids.uuidFff2Char).setValue(new byte[0]);
        advance(10000);
        assertEquals(0, ch(gatt, BleUuids.uuidFff0Service, BleUuids.uuidFff2Char).getValue().length);

        // The next click records where the phone is.
        LocationRecordTest.phoneAt(22.5, 114.0);
        press(gatt, BleUuids.uuidFfe0Service, BleUuids.uuidFfe1Char);
        assertEquals(TAG, DeviceConfig.getLocations().get(0).getDeviceAddress());

        // With ring-on-find off, a tap marks the row but the tag is not rung.
        DeviceConfig.updateFindSettings(TAG, false, 5);
        icon().performClick();
        advance(5000);
        assertEquals(0, ch(gatt, BleUuids.uuidFff0Service, BleUuids.uuidFff2Char).getValue().length);
        assertEquals(R.mipmap.red, iconRes());
    }

    @Test
    public void tapWithRingOnFindOffLeavesTheTagSilent() {
        // Type 0, so the tag is reached through the 1802 service's alert level characteristic
        // instead.
        pairTag(false);
        DeviceConfig.updateFindSettings(TAG, false, 5);
        // warningStates is a static map shared with the fragment; removing the tag's entry means
        // the tap starts with no warning state for it.
        DeviceFragment.warningStates.remove(TAG);
        ch(gatt, BleUuids.uuid1802Service, BleUuids.uuidAlertLevelChar).setValue(new byte[0]);
        icon().performClick();
        advance(5000);
        assertEquals(0, ch(gatt, BleUuids.uuid1802Service, BleUuids.uuidAlertLevelChar).getValue().length);
        // The row still goes to status 3, though the tag is not rung.
        assertEquals(3, device().getStatus());
    }

    @Test
    public void lostTagRaisesTheAlarmAndIsAskedBackEveryFourSecondsUntilItReturns() {
        pairTag(false);
        // The app's process is reported as cached before the disconnection.
        inBackground(true);
        shadowOf(gatt).notifyDisconnection(TAG);
        idle();

        assertEquals(3, device().getStatus());
        assertTrue(sounds().wasResourcePlayed(R.raw.alarm));
        // Vibration starts 300 ms after the loss, not at once.
        advance(300);
        assertTrue(shadowOf(main.getSystemService(android.os.Vibrator.class)).isVibrating());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification uses id 110.
        assertNotNull(shadowOf(nm).getNotification(110));
        assertEquals(TAG, sent("com.fenvara.ble.action.device_lost").get(0).getStringExtra("device_address"));

        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TAG)).getBluetoothGatts();
        // Counts the GATT connections made so far; 4 seconds later exactly one more has been made.
        int tries = gatts.size();
        advance(4000);
        assertEquals(tries + 1, gatts.size());

        // The tag comes back: services found end the alarm and the reconnect loop.
        gatt = connectTag(service, TAG);
        tries = gatts.size();
        assertEquals(1, device().getStatus());
        assertFalse(device().isRinging());
        advance(8000);
        assertEquals(tries, gatts.size());
    }

    @Test
    public void warningsRaiseAlarmsThatARowTapSilences() {
        pairTag(false);
        // A weak -95 reading, checked after 3 seconds, puts the row at status 3 and writes 2 to
        // the alert level characteristic.
        shadowOf(gatt).setRssi(-95);
        advance(3000);
        assertEquals(3, device().getStatus());
        assertArrayEquals(new byte[]{2}, ch(gatt, BleUuids.uuid1802Service, BleUuids.uuidAlertLevelChar).getValue());
        assertTrue(sounds().wasResourcePlayed(R.raw.alarm));

        // During the alarm a swipe is refused; a row tap silences it.
        ScreensTest.drag(list(), list().getWidth() / 2f);
        assertEquals(1, list().getAdapter().getCount());
        // A row tap stops the ringing and sets the warning state to false.
        list().performItemClick(list().getChildAt(0), 0, 0);
        assertFalse(device().isRinging());
        assertFalse(DeviceFragment.warningStates.get(TAG));

        // A second press within a second asks the phone to ring with the find tune.
        DeviceConfig.setFindRing(TAG, 3);
        press(gatt, BleUuids.uuidFfe0Service, BleUuids.uuidFfe1Char);
        press(gatt, BleUuids.uuidFfe0Service, BleUuids.uuidFfe1Char);
        assertTrue(device().isRinging());
        assertTrue(sounds().wasResourcePlayed(R.raw.alarm_cat));
    }

    @Test
    public void batteryRestartAndSettingsResults() {
        pairTag(false);
        // batteryLevel has no getter here, so it is read by reflection; pairing left it at 87.
        assertEquals(87, (int) ReflectionHelpers.getField(device(), "batteryLevel"));

        // Status 133 with state 0 shows the dialog and turns Bluetooth off. Two seconds later the
        // adapter is back on, the dialog has closed, and new GATT connections have been made.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TAG)).simulateGattConnectionChange(133, 0);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        int before = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TAG)).getBluetoothGatts().size();
        advance(2000);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TAG)).getBluetoothGatts().size() > before);
        // The restart leaves a new connection that must be completed before the next steps.
        gatt = connectTag(service, TAG);

        // Any result but 1 reloads the tag from the database and keeps its live state.
        DeviceFragment fragment = (DeviceFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        // The database name changes behind the tab, so only a reload can show "Keys".
        DeviceConfig.updateDeviceNameAndIcon(TAG, "Keys", null);
        // A result code of 0 reloads the row from the database but keeps status 1 from the live
        // state.
        fragment.onActivityResult(1, 0, new Intent().putExtra("device_address", TAG));
        assertEquals("Keys", device().getName());
        assertEquals(1, device().getStatus());

        // Result 1 disconnects it without a loss alarm.
        int losses = sent("com.fenvara.ble.action.device_lost").size();
        fragment.onActivityResult(1, 1, new Intent().putExtra("device_address", TAG));
        idle();
        assertEquals(0, device().getStatus());
        assertEquals(losses, sent("com.fenvara.ble.action.device_lost").size());
    }
}
