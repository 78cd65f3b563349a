/*
 * Drives MainActivity under Robolectric through its tab bar, back key and Bluetooth enable prompt,
 * checking which fragment sits in R.id.fragment_content after each step. The helpers shown and tap
 * work as a pair: a tap only queues fragment work on the main looper, so shown drains that looper
 * before reading the container. The tab test also carries the chosen tab through a pause,
 * saveInstanceState and a new activity built from that bundle.
 */
package com.fenvara.antiloss.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.fenvara.antiloss.TestHost;
import com.fenvara.eTracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    /**
     * Idles the main looper first because fragment transactions commit asynchronously; without it
     * findFragmentById would still return the previous tab's fragment.
     */
    private static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    private static void tap(MainActivity activity, int tabId) {
        activity.findViewById(tabId).performClick();
    }

    @Test
    public void tabsSwitchShowAgainAndAreRestoredAfterRecreation() {
        ActivityController<MainActivity> controller = TestHost.launchMainController();
        MainActivity activity = controller.get();
        Fragment device = shown(activity);
        assertTrue(device instanceof DeviceFragment);
        // A tag's shutter press before the photo tab was ever opened is ignored.
        activity.sendBroadcast(new Intent("com.fenvara.ble.action_take_photo"));
        shadowOf(Looper.getMainLooper()).idle();

        tap(activity, R.id.main_tab_setting);
        assertTrue(shown(activity) instanceof SettingFragment);
        // The old tab's fragment is expected to be detached, not destroyed, so that the assertSame
        // further down can get the same instance back.
        assertTrue(device.isDetached());
        assertTrue(activity.findViewById(R.id.main_tab_setting).isSelected());
        assertFalse(activity.findViewById(R.id.main_tab_device).isSelected());

        tap(activity, R.id.main_tab_photograph);
        assertTrue(shown(activity) instanceof PhotoFragment);
        tap(activity, R.id.main_tab_location);
        assertTrue(shown(activity) instanceof BaiduLocationFragment);

        tap(activity, R.id.main_tab_device);
        // Same instance as at launch, so returning to a tab reattaches its fragment instead of
        // building a new one.
        assertSame(device, shown(activity));
        assertTrue(device.isVisible());

        tap(activity, R.id.main_tab_setting);
        // The setting tab is stored as index 3 in the "state" preferences; the default of -1 makes
        // a missing key fail the check instead of matching.
        assertEquals(3, activity.getSharedPreferences("state", Context.MODE_PRIVATE).getInt("active_fragment", -1));

        // Android recreates the activity from its saved state; the saved tab is active again.
        Bundle saved = new Bundle();
        // Pausing before saving follows the order Android uses; the bundle then seeds a new
        // activity from a separate controller.
        controller.pause().saveInstanceState(saved);
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertTrue(recreated.findViewById(R.id.main_tab_setting).isSelected());
        // The restored active tab is expected to be both selected and disabled.
        assertFalse(recreated.findViewById(R.id.main_tab_setting).isEnabled());
        assertTrue(shown(recreated) instanceof SettingFragment);
    }

    @Test
    public void backTwiceFinishes() {
        MainActivity activity = TestHost.launchMain();
        // The first back press only shows the exit toast; the second comes with no clock advance
        // between them and is expected to finish the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.exit_text), ShadowToast.getTextOfLatestToast());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedBluetoothEnableRequestFinishes() {
        // Bluetooth starts on and the service exists, then the adapter is switched off so that
        // setup is expected to ask the user to enable it.
        TestHost.phoneWithBluetoothOn();
        TestHost.createBleService();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Result code 0 is Activity.RESULT_CANCELED, the user's refusal, which is expected to
        // finish the activity.
        shadowOf(activity).receiveResult(request, 0, null);
        assertTrue(activity.isFinishing());
    }
}
