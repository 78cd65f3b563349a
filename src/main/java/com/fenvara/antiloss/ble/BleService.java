package com.fenvara.antiloss.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.fenvara.antiloss.MyApplication;
import com.fenvara.antiloss.db.DeviceConfig;
import com.fenvara.antiloss.util.HexUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's Bluetooth LE service: it scans for tags, keeps a GATT connection to each tag the app
 * tracks, and tells MainActivity's BleReceiver everything through broadcasts whose extras are
 * "device_address" (and for a found tag "device_name" and "rssi").
 *
 * GATT callbacks arrive on a Binder thread, so the state they share with the main thread is held
 * in concurrent maps; all timing (scan limit, signal polling, double press) uses SystemClock and a
 * Handler on the main looper.
 */
public class BleService extends Service {
    private static final String TAG = "BleService";

    private static final String ACTION_DEVICE_FOUND = "com.fenvara.ble.action.device_found";
    private static final String ACTION_DEVICE_SCANNING = "com.fenvara.ble.action.device_scanning";
    private static final String ACTION_DEVICE_STOP_SCAN = "com.fenvara.ble.action.device_stop_scan";
    private static final String ACTION_DEVICE_CONNECTED = "com.fenvara.ble.action.device_connected";
    private static final String ACTION_DEVICE_DISCONNECTED = "com.fenvara.ble.action.device_disconnected";
    private static final String ACTION_SERVICES_DISCOVERED = "com.fenvara.ble.action.device_gatt_services_discovered";
    private static final String ACTION_SINGLE_CLICK = "com.fenvara.ble.action.device_single_click";
    private static final String ACTION_FIND_WARNING = "com.fenvara.ble.action.find_waring";
    private static final String ACTION_ANTILOSS_WARNING = "com.fenvara.ble.action.antiloss_waring";
    private static final String ACTION_UPDATE_BATTERY = "com.fenvara.ble.action_update_battery_level";
    private static final String ACTION_RESTART_BLE = "com.calm.ble.action_restart_ble";

    /** A scan stops by itself after this long. */
    private static final long SCAN_PERIOD_MS = 10 * 1000;
    /** While a tag is connected its signal strength is read this often. */
    private static final long RSSI_PERIOD_MS = 3 * 1000;
    /** Below this signal strength (dBm) the tag is taken to be moving out of range. */
    private static final int WEAK_RSSI = -90;
    /** A press this soon after the tag's previous press is a double press. */
    private static final long DOUBLE_PRESS_MS = 1000;
    /** The status some phones' stacks report when a connection fails and only a Bluetooth restart helps. */
    private static final int GATT_ERROR_133 = 133;

    private static final UUID BATTERY_SERVICE = UUID.fromString(BleUuids.batteryServiceUuidString);
    private static final UUID BATTERY_LEVEL_CHAR = UUID.fromString(BleUuids.batteryLevelCharUuidString);

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    /**
     * A GATT read or write waiting its turn. Android runs one such operation at a time per
     * connection, so each waits until the callback of the previous one has come.
     */
    private interface GattOperation {
        /** Starts the operation; false when Android refused it (no callback will come). */
        boolean start(BluetoothGatt gatt);
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private boolean scanning = false;

    /** Every tracked tag by address, with its GATT client; reconnectAll connects these again. */
    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<String, BluetoothGatt>();
    /** Addresses of the tags connected right now. */
    private final Set<String> connectedAddresses = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** Addresses whose weak signal has been reported and has not recovered since. */
    private final Set<String> weakAddresses = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Map<String, Integer> batteryLevels = new ConcurrentHashMap<String, Integer>();
    /** SystemClock.elapsedRealtime() of each tag's last button press. */
    private final Map<String, Long> lastPressTimes = new ConcurrentHashMap<String, Long>();
    /** Per address, the operation in flight first, then those waiting. */
    private final Map<String, LinkedList<GattOperation>> pendingOperations = new HashMap<String, LinkedList<GattOperation>>();

    private final Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            scan(false);
        }
    };

    /** Reads the signal strength of every connected tag, and comes again while any is connected. */
    private final Runnable rssiRunnable = new Runnable() {
        @Override
        public void run() {
            for (String address : connectedAddresses) {
                BluetoothGatt gatt = gatts.get(address);
                if (gatt != null) {
                    gatt.readRemoteRssi();
                }
            }
            if (!connectedAddresses.isEmpty()) {
                handler.postDelayed(this, RSSI_PERIOD_MS);
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (!MyApplication.getInstance().bleScanEnabled) {
                return;
            }
            BluetoothDevice device = result.getDevice();
            ScanRecord record = result.getScanRecord();
            // The name the tag advertises; the name cached for the device when it has none.
            String name = record != null ? record.getDeviceName() : null;
            if (name == null) {
                name = device.getName();
            }
            if (!isFilteredName(name)) {
                return;
            }
            String address = device.getAddress();
            if (!DeviceConfig.hasDevice(address)) {
                // Type 1 tags advertise service 0xfff0 and are rung by command bytes.
                List<ParcelUuid> uuids = record != null ? record.getServiceUuids() : null;
                boolean hasFff0 = uuids != null && uuids.contains(new ParcelUuid(BleUuids.uuidFff0Service));
                DeviceConfig.insertDevice(address, name, hasFff0 ? 1 : 0);
            }
            Intent intent = new Intent(ACTION_DEVICE_FOUND);
            intent.putExtra("device_address", address);
            intent.putExtra("device_name", name);
            intent.putExtra("rssi", result.getRssi());
            sendBroadcast(intent);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "scan failed: " + errorCode);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            Log.d(TAG, "connection state " + address + ": status " + status + ", state " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                connectedAddresses.add(address);
                broadcast(ACTION_DEVICE_CONNECTED, address);
                gatt.discoverServices();
                handler.removeCallbacks(rssiRunnable);
                handler.postDelayed(rssiRunnable, RSSI_PERIOD_MS);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectedAddresses.remove(address);
                weakAddresses.remove(address);
                synchronized (BleService.this) {
                    pendingOperations.remove(address);
                }
                if (status == GATT_ERROR_133) {
                    // MainActivity restarts Bluetooth and then calls reconnectAll.
                    broadcast(ACTION_RESTART_BLE, address);
                } else {
                    broadcast(ACTION_DEVICE_DISCONNECTED, address);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            String address = gatt.getDevice().getAddress();
            // The button reports its presses as notifications on 0xffe1 or, on type 1 tags, 0xfff1.
            enableNotification(gatt, getCharacteristic(gatt, BleUuids.uuidFfe0Service, BleUuids.uuidFfe1Char));
            enableNotification(gatt, getCharacteristic(gatt, BleUuids.uuidFff0Service, BleUuids.uuidFff1Char));
            // The tag's own link-loss alert: it rings by itself when the link is lost, or stays off.
            BluetoothGattCharacteristic linkLoss = getCharacteristic(gatt, BleUuids.uuid1803Service, BleUuids.uuidAlertLevelChar);
            if (linkLoss != null) {
                queueWrite(gatt, linkLoss, new byte[]{(byte) (DeviceConfig.isAntilossLightOn(address) ? 2 : 0)});
            }
            BluetoothGattCharacteristic battery = getCharacteristic(gatt, BATTERY_SERVICE, BATTERY_LEVEL_CHAR);
            if (battery != null) {
                queueRead(gatt, battery);
            }
            broadcast(ACTION_SERVICES_DISCOVERED, address);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleValue(gatt, characteristic);
            }
            nextOperation(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            nextOperation(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            nextOperation(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            handleValue(gatt, characteristic);
        }

        /**
         * Reports a weak signal once; after the signal has come back the next weak reading is
         * reported again.
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            String address = gatt.getDevice().getAddress();
            if (rssi < WEAK_RSSI) {
                if (weakAddresses.add(address)) {
                    broadcast(ACTION_ANTILOSS_WARNING, address);
                }
            } else {
                weakAddresses.remove(address);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Takes the phone's Bluetooth adapter; false when the phone has none.
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Starts a scan of SCAN_PERIOD_MS (a call while scanning starts the period again), or stops
     * it. The start and the stop are broadcast; with Bluetooth off nothing starts.
     */
    public void scan(boolean enable) {
        if (enable) {
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                return;
            }
            handler.removeCallbacks(stopScanRunnable);
            handler.postDelayed(stopScanRunnable, SCAN_PERIOD_MS);
            if (!scanning) {
                scanning = true;
                bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
            }
            broadcast(ACTION_DEVICE_SCANNING, null);
        } else if (scanning) {
            scanning = false;
            handler.removeCallbacks(stopScanRunnable);
            if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
            broadcast(ACTION_DEVICE_STOP_SCAN, null);
        }
    }

    /**
     * Starts a connection to the tag and tracks it. A tag already connected stays as it is; for
     * any other the old GATT client is closed and a new one opened, since Android keeps only a
     * few clients. False for an address that is not a Bluetooth address, or with Bluetooth off.
     */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()
                || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        if (connectedAddresses.contains(address)) {
            return true;
        }
        BluetoothGatt old = gatts.remove(address);
        if (old != null) {
            old.close();
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        gatts.put(address, device.connectGatt(this, false, gattCallback));
        return true;
    }

    /** Disconnects the tag but keeps tracking it. */
    public void disconnect(String address) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /** Disconnects the tag and stops tracking it, so that it is not connected again. */
    public void removeDevice(String address) {
        disconnect(address);
        BluetoothGatt gatt = gatts.remove(address);
        if (gatt != null) {
            gatt.close();
        }
        batteryLevels.remove(address);
        lastPressTimes.remove(address);
    }

    public void disconnectAll() {
        for (String address : gatts.keySet()) {
            disconnect(address);
        }
    }

    public void reconnectAll() {
        for (String address : new ArrayList<String>(gatts.keySet())) {
            connect(address);
        }
    }

    /**
     * Called again and again while the tag is lost: tries to connect to it, so that its return
     * (services found) ends the loss alarm.
     */
    public void alertLostDevice(String address) {
        connect(address);
    }

    /** Writes the level to the tag's Immediate Alert (0 off, 1 mild, 2 high). */
    public void sendAlertLevel(byte level, String address) {
        writeToTag(address, BleUuids.uuid1802Service, BleUuids.uuidAlertLevelChar, new byte[]{level});
    }

    /** Writes a type 1 tag's command, given in lowercase hex, to 0xfff2. */
    public void sendCommand(String hex, String address) {
        writeToTag(address, BleUuids.uuidFff0Service, BleUuids.uuidFff2Char, HexUtil.fromHex(hex));
    }

    public Map<String, Integer> getBatteryLevels() {
        return batteryLevels;
    }

    /** The last level the tag reported, 0 before any. */
    public int getBatteryLevel(String address) {
        Integer level = batteryLevels.get(address);
        return level != null ? level : 0;
    }

    private boolean isFilteredName(String name) {
        if (name == null) {
            return false;
        }
        for (String filter : MyApplication.getInstance().getBleFilters().split(",")) {
            if (filter.trim().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private void broadcast(String action, String address) {
        Intent intent = new Intent(action);
        if (address != null) {
            intent.putExtra("device_address", address);
        }
        sendBroadcast(intent);
    }

    /** The characteristic of a discovered service, or null when the tag has no such one. */
    private BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID charUuid) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        return service != null ? service.getCharacteristic(charUuid) : null;
    }

    /** Turns notifications on, locally and in the tag's configuration descriptor 0x2902. */
    private void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return;
        }
        gatt.setCharacteristicNotification(characteristic, true);
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.uuid2902Descriptor);
        if (descriptor != null) {
            queueOperation(gatt, new GattOperation() {
                @Override
                public boolean start(BluetoothGatt gatt) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    return gatt.writeDescriptor(descriptor);
                }
            });
        }
    }

    /** A value read or notified: a battery level, or a press of the tag's button. */
    private void handleValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String address = gatt.getDevice().getAddress();
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(BATTERY_LEVEL_CHAR)) {
            Integer level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            if (level != null) {
                batteryLevels.put(address, level);
                broadcast(ACTION_UPDATE_BATTERY, address);
            }
        } else if (uuid.equals(BleUuids.uuidFfe1Char) || uuid.equals(BleUuids.uuidFff1Char)) {
            // A second press within DOUBLE_PRESS_MS asks the phone to ring.
            long now = SystemClock.elapsedRealtime();
            Long last = lastPressTimes.put(address, now);
            if (last != null && now - last < DOUBLE_PRESS_MS) {
                broadcast(ACTION_FIND_WARNING, address);
            } else {
                broadcast(ACTION_SINGLE_CLICK, address);
            }
        }
    }

    /** Queues a write to a connected tag; nothing is written to a tag that is not connected. */
    private void writeToTag(String address, UUID serviceUuid, UUID charUuid, byte[] value) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt == null || !connectedAddresses.contains(address)) {
            return;
        }
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, serviceUuid, charUuid);
        if (characteristic != null) {
            queueWrite(gatt, characteristic, value);
        }
    }

    private void queueWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value) {
        queueOperation(gatt, new GattOperation() {
            @Override
            public boolean start(BluetoothGatt gatt) {
                characteristic.setValue(value);
                return gatt.writeCharacteristic(characteristic);
            }
        });
    }

    private void queueRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        queueOperation(gatt, new GattOperation() {
            @Override
            public boolean start(BluetoothGatt gatt) {
                return gatt.readCharacteristic(characteristic);
            }
        });
    }

    /** Adds the operation to the tag's queue and starts it when nothing else is in flight. */
    private synchronized void queueOperation(BluetoothGatt gatt, GattOperation operation) {
        String address = gatt.getDevice().getAddress();
        LinkedList<GattOperation> queue = pendingOperations.get(address);
        if (queue == null) {
            queue = new LinkedList<GattOperation>();
            pendingOperations.put(address, queue);
        }
        queue.add(operation);
        if (queue.size() == 1) {
            startOperations(gatt, queue);
        }
    }

    /** The operation in flight has finished: drops it and starts the next one. */
    private synchronized void nextOperation(BluetoothGatt gatt) {
        LinkedList<GattOperation> queue = pendingOperations.get(gatt.getDevice().getAddress());
        if (queue != null && !queue.isEmpty()) {
            queue.removeFirst();
            startOperations(gatt, queue);
        }
    }

    /**
     * Starts the head of the queue. An operation Android refuses gets no callback, so it is
     * dropped and the next one started at once.
     */
    private void startOperations(BluetoothGatt gatt, LinkedList<GattOperation> queue) {
        while (!queue.isEmpty() && !queue.getFirst().start(gatt)) {
            queue.removeFirst();
        }
    }
}
