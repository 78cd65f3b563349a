/*
 * Plays BLE tags for the tests on Robolectric's Bluetooth shadows. connectTag lets the service
 * open a GATT, gives that GATT a tag's services and reports the connection, so discovery,
 * notification setup and the battery read run as on a phone; press then feeds button notifications
 * through the callback the service registered. advert builds raw scan records, sent filters the
 * broadcasts the application has recorded, and idle and advance run the shared main looper, the
 * second also moving its clock.
 */
package com.fenvara.antiloss.ble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import com.fenvara.antiloss.TestHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;


/**
 * Plays BLE tags for the tests with Robolectric's Bluetooth shadows: their advertisements, their
 * GATT services (a type 1 iTAG with a battery at 87 %), their button, and the broadcasts the app
 * sent.
 */
public final class Tags {
    private Tags() {
    }

    /** Connects the service to a tag with the services of a type 1 iTAG and a battery at 87 %. */
    public static BluetoothGatt connectTag(BleService service, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(service.connect(address));
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
        // The newest GATT, so after a reconnect the new one is used rather than a closed one.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        BluetoothGattCharacteristic battery = characteristic("2a19", BluetoothGattCharacteristic.PROPERTY_READ);
        battery.setValue(new byte[]{87});
        shadowOf(gatt).addDiscoverableService(service("ffe0", characteristic("ffe1", notify)));
        shadowOf(gatt).addDiscoverableService(service("fff0", characteristic("fff1", notify), characteristic("fff2", write)));
        // 2a06 sits in both 1802 (write without response) and 1803 (write), so each lookup must
        // name its service.
        shadowOf(gatt).addDiscoverableService(service("1802", characteristic("2a06", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)));
        shadowOf(gatt).addDiscoverableService(service("1803", characteristic("2a06", write)));
        shadowOf(gatt).addDiscoverableService(service("180f", battery));
        shadowOf(gatt).notifyConnection(address);
        // Runs the callbacks queued by the connection before the GATT is handed back.
        idle();
        return gatt;
    }

    public static UUID uuid(String shortUuid) {
        // Puts the short id into the Bluetooth base UUID: ffe0 gives
        // 0000ffe0-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    public static BluetoothGattService service(String shortUuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService s = new BluetoothGattService(uuid(shortUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            s.addCharacteristic(c);
        }
        return s;
    }

    public static BluetoothGattCharacteristic characteristic(String shortUuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(shortUuid), properties, 0);
        // Every characteristic gets a 2902 descriptor, so the service can switch notifications on
        // and the tests can read its value.
        c.addDescriptor(new BluetoothGattDescriptor(BleUuids.uuid2902Descriptor, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    public static BluetoothGattCharacteristic ch(BluetoothGatt gatt, UUID service, UUID characteristic) {
        return gatt.getService(service).getCharacteristic(characteristic);
    }

    /** The tag's button: a notification, as the platform delivers it. */
    public static void press(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattCharacteristic c = ch(gatt, service, characteristic);
        // Calls the service's callback directly with the byte 1, then idles so the broadcasts it
        // causes are sent.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, new byte[]{1});
        idle();
    }

    /** An advertisement: flags, optionally the 0xfff0 service, and the complete local name. */
    public static ScanResult advert(String address, String name, boolean fff0, int rssi) {
        byte[] head = fff0 ? new byte[]{2, 1, 6, 3, 3, (byte) 0xf0, (byte) 0xff} : new byte[]{2, 1, 6};
        // Room for the head, one length byte, one type byte and the name.
        byte[] record = new byte[head.length + 2 + name.length()];
        System.arraycopy(head, 0, record, 0, head.length);
        // The length counts the type byte and the name: iTAG gives 5.
        record[head.length] = (byte) (name.length() + 1);
        record[head.length + 1] = 9;
        System.arraycopy(name.getBytes(), 0, record, head.length + 2, name.length());
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0L);
    }

    /** The broadcasts of this action sent so far. */
    public static List<Intent> sent(String action) {
        List<Intent> intents = new ArrayList<Intent>();
        // Recorded broadcasts accumulate, so the returned list covers every send so far in the
        // test.
        for (Intent intent : shadowOf(TestHost.app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void advance(long millis) {
        // Moves the looper's clock forward, running tasks that come due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
