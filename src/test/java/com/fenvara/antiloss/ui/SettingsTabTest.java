/*
 * Opens MainActivity's settings tab and checks the do-not-disturb switch, the version label and
 * the device-name row. settingsTab launches the app, taps the tab and idles the main looper so the
 * settings views exist before any findViewById.
 */
package com.fenvara.antiloss.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvara.antiloss.TestHost;
import com.fenvara.antiloss.settings.AppSettings;
import com.fenvara.eTracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    private static MainActivity settingsTab() {
        MainActivity activity = TestHost.launchMain();
        activity.findViewById(R.id.main_tab_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void doNotDisturbSwitchSavesAndItsDialogTurnsItOff() {
        MainActivity activity = settingsTab();
        ToggleButton dnd = activity.findViewById(R.id.switch_btn);
        // Do-not-disturb starts off in a fresh install.
        assertFalse(dnd.isChecked());

        // Turning the switch on saves the setting at once and shows a dialog; its negative button
        // is expected to turn both switch and setting back off.
        dnd.performClick();
        assertTrue(AppSettings.getInstance(activity).isNotDisturbEnabled());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dnd.isChecked());
        assertFalse(AppSettings.getInstance(activity).isNotDisturbEnabled());
    }

    @Test
    public void versionShowsAndDeviceNameNeedsATag() {
        MainActivity activity = settingsTab();
        // The version label is expected to read 1.0.
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.version_tv)).getText().toString());

        // With no tag connected, the rename row starts no screen and shows the no_link_error toast
        // instead.
        activity.findViewById(R.id.layout5).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.no_link_error), ShadowToast.getTextOfLatestToast());
    }
}
