/*
 * Checks the cold start under Robolectric: the application is MyApplication, and a launched
 * MainActivity stays open on the device tab with DeviceFragment in its content frame.
 */
package com.fenvara.antiloss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import com.fenvara.antiloss.ui.DeviceFragment;
import com.fenvara.antiloss.ui.MainActivity;
import com.fenvara.eTracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: Android (Robolectric) creates MyApplication, then the launcher activity shows the device tab. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsOnTheDeviceTab() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // launchMain grants permissions, switches Bluetooth on and binds BleService before setting
        // up the activity.
        MainActivity activity = TestHost.launchMain();

        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.main_tab_device).isSelected());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof DeviceFragment);
        assertNotNull(activity.findViewById(R.id.listView));
        // The exact string is compared, so order and separators matter.
        assertEquals("Clouds,iTAG", MyApplication.getInstance().getBleFilters());
    }
}
