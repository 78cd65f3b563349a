package com.fenvara.antiloss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.fenvara.antiloss.ble.BleService;
import com.fenvara.antiloss.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the Android host the way a phone would: a phone with BLE and Bluetooth on, the app's
 * BleService created by the system and handed to whoever binds it, and MainActivity launched.
 */
public final class TestHost {
    private TestHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone with the BLE feature and Bluetooth switched on. */
    public static void phoneWithBluetoothOn() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Creates BleService as the system does and makes bindService hand over its binder. */
    public static BleService createBleService() {
        BleService service = Robolectric.setupService(BleService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BleService.class),
                service.onBind(new Intent(app(), BleService.class)));
        return service;
    }

    /** Launches MainActivity on a BLE phone with the service bound; the device tab shows. */
    public static MainActivity launchMain() {
        phoneWithBluetoothOn();
        createBleService();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
