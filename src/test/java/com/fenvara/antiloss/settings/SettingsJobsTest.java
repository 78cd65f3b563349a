/*
 * Checks behaviour that depends on AppSettings and on small helpers. Do-not-disturb decides
 * whether losing a tag sounds the alarm, and a stored usage value other than 1 stops start-up
 * behind the stored message. AppState's foreground check and NetworkUtils' availability check read
 * the shadowed ActivityManager and ConnectivityManager. The UI tests drive MainActivity with
 * broadcasts and run the main looper after each one, so the receiver has finished before the
 * assertions run.
 */
package com.fenvara.antiloss.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.fenvara.antiloss.TestHost;
import com.fenvara.antiloss.db.DeviceConfig;
import com.fenvara.antiloss.model.DeviceStatus;
import com.fenvara.antiloss.ui.DeviceFragment;
import com.fenvara.antiloss.ui.MainActivity;
import com.fenvara.antiloss.util.AlarmSoundPlayer;
import com.fenvara.antiloss.util.AppState;
import com.fenvara.antiloss.util.NetworkUtils;
import com.fenvara.eTracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/** The jobs the app settings and small utilities serve. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /** Sends a tag event as BleService does and lets MainActivity's receiver handle it. */
    private static void tagEvent(MainActivity activity, String action, String address, int rssi) {
        // The extra names are the ones the receiver reads. Idling the main looper runs the
        // broadcast's receiver before this method returns.
        activity.sendBroadcast(new Intent(action).putExtra("device_address", address)
                .putExtra("device_name", "Keys").putExtra("rssi", rssi));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts a stored tag in the device tab, then disconnects it; returns its row. */
    private static DeviceStatus loseTag(MainActivity activity, String address, int rssi) {
        // Inserted with version 0.
        DeviceConfig.insertDevice(address, "Keys", 0);
        // A found event first, so the tag is in the device tab when the disconnect arrives.
        tagEvent(activity, "com.fenvara.ble.action.device_found", address, rssi);
        tagEvent(activity, "com.fenvara.ble.action.device_disconnected", address, rssi);
        DeviceFragment fragment = (DeviceFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_content);
        // The assertion checks that the tag just lost sits at index 0; the second call in
        // doNotDisturb relies on that too.
        DeviceStatus row = fragment.getDevices().get(0);
        assertEquals(address, row.getAddress());
        return row;
    }

    @Test
    public void doNotDisturbSilencesTheLossAlarm() {
        // Clears the static singleton so the player, and the SoundPool inspected below, is built
        // afresh for this test.
        ReflectionHelpers.setStaticField(AlarmSoundPlayer.class, "instance", null);
        MainActivity activity = TestHost.launchMain();
        // The player's SoundPool is private, so it is read by reflection; its shadow records which
        // resources were played.
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(
                AlarmSoundPlayer.getInstance(activity), "soundPool"));

        AppSettings.getInstance(activity).setNotDisturbEnabled(true);
        // With do-not-disturb on, the lost row stays at status 0 and no alarm plays.
        assertEquals(0, loseTag(activity, "AA:01", -70).getStatus());
        assertFalse(sounds.wasResourcePlayed(R.raw.alarm));

        AppSettings.getInstance(activity).setNotDisturbEnabled(false);
        // Switched off, a second tag goes to status 3 and the alarm resource plays. A new address
        // is used because AA:01 is already lost.
        assertEquals(3, loseTag(activity, "AA:02", -50).getStatus());
        assertTrue(sounds.wasResourcePlayed(R.raw.alarm));
    }

    @Test
    public void usageOtherThanOneStopsTheStartWithTheStoredMessage() {
        AppSettings settings = AppSettings.getInstance(TestHost.app());
        // The usage and message are stored before launch, since the start-up check reads them.
        settings.setUsage(2);
        settings.setStatusMessage("Too many devices");
        MainActivity activity = TestHost.launchMain();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Too many devices", shadowOf(dialog).getMessage().toString());
        // The device tab is never built while start-up is blocked.
        assertNull(activity.findViewById(R.id.main_tab_device));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the button's handler run before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private static RunningAppProcessInfo process(String name, int importance) {
        // Pid 1 and a null package list; only the name and importance matter to the check.
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, 1, null);
        info.importance = importance;
        return info;
    }

    @Test
    public void appIsForegroundOnlyWhileItsProcessIs() {
        Context app = TestHost.app();
        String mine = app.getPackageName();
        ShadowActivityManager manager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));

        // Only the entry whose name is this app's package counts. The first list has it in the
        // foreground, so the check is true; the second has only another app there.
        manager.setProcesses(Arrays.asList(process("other.app", RunningAppProcessInfo.IMPORTANCE_CACHED),
                process(mine, RunningAppProcessInfo.IMPORTANCE_FOREGROUND)));
        assertTrue(AppState.isAppOnForeground(app));
        manager.setProcesses(Arrays.asList(process("other.app", RunningAppProcessInfo.IMPORTANCE_FOREGROUND),
                process(mine, RunningAppProcessInfo.IMPORTANCE_CACHED)));
        assertFalse(AppState.isAppOnForeground(app));
        // With no process entries at all the answer is false.
        manager.setProcesses(Collections.<RunningAppProcessInfo>emptyList());
        assertFalse(AppState.isAppOnForeground(app));
    }

    @Test
    public void networkIsAvailableOnlyWhileTheActiveOneIsConnected() {
        Context app = TestHost.app();
        ShadowConnectivityManager manager = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));

        // No active network, a disconnected one and a connected one give false, false and true.
        manager.setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isNetworkAvailable(app));
        manager.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(NetworkUtils.isNetworkAvailable(app));
        manager.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isNetworkAvailable(app));
    }
}
