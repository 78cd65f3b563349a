package com.fenvara.antiloss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import com.fenvara.antiloss.ble.BleService;
import com.fenvara.antiloss.ui.DeviceFragment;
import com.fenvara.antiloss.ui.MainActivity;
import com.fenvara.antiloss.util.AlarmSoundPlayer;
import com.fenvara.antiloss.util.AudioPlayer;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.Supplier;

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

    /**
     * A phone with the BLE feature, Bluetooth switched on, a back and a front camera, and the
     * permissions MainActivity asks for already granted by the user.
     */
    public static void phoneWithBluetoothOn() {
        resetSingletons();
        shadowOf(app()).grantPermissions("android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.RECORD_AUDIO",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.WRITE_SETTINGS");
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    /**
     * The app keeps process-wide singletons; a real phone starts each run in a new process, while
     * Robolectric keeps one class loader for many tests. Each test starts them afresh.
     */
    public static void resetSingletons() {
        try {
            for (Class<?> type : new Class<?>[]{AlarmSoundPlayer.class, AudioPlayer.class}) {
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        DeviceFragment.warningStates.clear();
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
        return launchMainController().get();
    }

    /** launchMain, keeping the controller for tests that pause or save the activity. */
    public static ActivityController<MainActivity> launchMainController() {
        phoneWithBluetoothOn();
        createBleService();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Runs the main looper until the answer is there (not null, not false), for work that other
     * threads (HTTP, AsyncTask) finish; gives up after 10 s.
     */
    public static <T> T await(Supplier<T> answer) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = answer.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer within 10 s");
    }

    /**
     * Sends every http:// request, to 127.0.0.1 too, to the proxy on this local port (a stub
     * server); port 0 takes a port where nothing listens, so that no request leaves the machine,
     * as the build's surefire settings do for every test.
     */
    public static void proxyTo(int port) throws IOException {
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "");
    }
}
