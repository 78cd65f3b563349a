/*
 * Walks MainActivity into the screens it starts (map choice, operation guide, device renaming and
 * password prompt) and checks the device and location lists fed by DeviceConfig rows and
 * broadcasts. A screen the activity starts is rebuilt by open from the intent Robolectric
 * recorded, so a test holds both activities and passes results back by hand with receiveResult.
 * bleEvent plays a tag's broadcast and drag a finger's swipe; each helper idles the main looper so
 * receivers, clicks and list updates land before the next assertion.
 */
package com.fenvara.antiloss.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenvara.antiloss.MyApplication;
import com.fenvara.antiloss.TestHost;
import com.fenvara.antiloss.db.DeviceConfig;
import com.fenvara.antiloss.settings.AppSettings;
import com.fenvara.antiloss.util.Md5Util;
import com.fenvara.eTracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The screens as the app opens them: tabs, settings rows, and a resume in password mode. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The tag address used in every broadcast and DeviceConfig row, so events and stored rows
     * refer to the same device.
     */
    private static final String ADDR = "AA:BB:CC:DD:EE:01";

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen of that class that the activity started, or null. */
    private static Intent started(Activity a, Class<?> type) {
        // Takes started intents in order and drops those for other classes, so a later call will
        // not see them again; returns null when the queue runs out.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (type.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // Building from the recorded intent gives the new screen the extras the starting activity
        // sent.
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** A BleService broadcast ("com.fenvara.ble.action." + action) about the tag ADDR named Keys. */
    private static void bleEvent(String action) {
        // Every event also carries the name Keys and an rssi of -50.
        Intent event = new Intent("com.fenvara.ble.action." + action)
                .putExtra("device_address", ADDR).putExtra("device_name", "Keys").putExtra("rssi", -50);
        TestHost.app().sendBroadcast(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Drags row 0 of the list sideways by dx pixels. */
    static void drag(ListView list, float dx) {
        View row = list.getChildAt(0);
        // Aims at the middle of row 0; y adds the row's top because the events go to the list, not
        // the row.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN, a MOVE to half of dx, a MOVE to all of it, then UP, 50 ms apart, so the list sees
        // a drag and not a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mapChoiceSwitchesTheLocationTabAndTheGuideShows() {
        MainActivity main = TestHost.launchMain();
        click(main, R.id.main_tab_location);
        assertEquals(BaiduLocationFragment.class,
                main.getSupportFragmentManager().findFragmentById(R.id.fragment_content).getClass());

        click(main, R.id.main_tab_setting);
        click(main, R.id.layout3);
        MapSelectActivity map = open(main, MapSelectActivity.class);
        assertTrue(((RadioButton) map.findViewById(R.id.map_baidu)).isChecked());
        click(map, R.id.map_google);
        assertTrue(map.isFinishing());
        // The second map choice is expected to store location mode 2, and the location tab then
        // swaps fragment type.
        assertEquals(2, AppSettings.getInstance(main).getLocationMode());
        click(main, R.id.main_tab_location);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof GoogleLocationFragment);

        click(main, R.id.main_tab_setting);
        click(main, R.id.layout4);
        OprationTextActivity guide = open(main, OprationTextActivity.class);
        // The guide screen is expected to show the operation_text string in its guide_text view.
        assertEquals(main.getString(R.string.operation_text), text(guide.getWindow().getDecorView(), R.id.guide_text));
    }

    @Test
    public void renamedDeviceShowsItsNewNameInTheDeviceTabAndLocationRows() {
        MainActivity main = TestHost.launchMain();
        // A stored device and a location under its name set up both places the new name must
        // reach.
        DeviceConfig.insertDevice(ADDR, "Keys", 0);
        DeviceConfig.insertLocation(1.0, 2.0, "Home", "Keys", ADDR);
        bleEvent("device_found");
        click(main, R.id.main_tab_setting);
        click(main, R.id.layout5);
        // Peeked, not taken, so started inside open still finds this intent; the request is kept
        // to hand the result back later.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        EditDeviceNameActivity edit = open(main, EditDeviceNameActivity.class);
        EditText name = (EditText) edit.findViewById(R.id.name_edit);
        assertEquals("Keys", name.getText().toString());

        // A name of only spaces counts as empty, so saving is refused with a toast and the screen
        // stays open.
        name.setText("  ");
        click(edit, R.id.save_btn);
        assertEquals(edit.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        name.setText("Wallet");
        click(edit, R.id.save_btn);
        assertTrue(edit.isFinishing());
        // The result code 2 and the edit screen's result intent are handed to MainActivity by
        // hand, as if the screen had returned.
        shadowOf(main).receiveResult(request, 2, shadowOf(edit).getResultIntent());
        click(main, R.id.main_tab_device);
        assertEquals("Wallet", text(main.findViewById(R.id.fragment_content), R.id.title_tv));
        click(main, R.id.main_tab_location);
        ListView rows = (ListView) main.findViewById(R.id.location_list);
        assertEquals("Wallet", text(rows.getChildAt(0), R.id.item_entity_name));
    }

    @Test
    public void locationRowsSlideOpenAndDeleteAndLostRecordsReload() {
        MainActivity main = TestHost.launchMain();
        DeviceConfig.insertLocation(1.0, 2.0, "Home", "Keys", ADDR);
        DeviceConfig.insertLocation(1.0, 2.0, "Office", "Keys", ADDR);
        click(main, R.id.main_tab_location);
        ListView locations = (ListView) main.findViewById(R.id.location_list);
        // Newest first: Office, inserted second, is row 0.
        assertEquals("Office", text(locations.getChildAt(0), R.id.item_address_value));

        View row = locations.getChildAt(0);
        // The delete button's width is how far a left drag should scroll the row open.
        int rightWidth = row.findViewById(R.id.item_right).getWidth();
        drag(locations, -rightWidth);
        // Dragging left by that width scrolls the row exactly that far; dragging right closes it
        // back to 0.
        assertEquals(rightWidth, row.getScrollX());
        drag(locations, rightWidth);
        assertEquals(0, row.getScrollX());

        // Clicking the revealed button deletes that row, leaving only Home.
        locations.getChildAt(0).findViewById(R.id.item_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, locations.getAdapter().getCount());
        assertEquals("Home", text(locations.getChildAt(0), R.id.item_address_value));

        ListView lost = (ListView) main.findViewById(R.id.lost_list);
        DeviceConfig.insertLost(1.0, 2.0, "Park", "Keys", ADDR);
        // A record inserted after the tab opened is not shown until notifyLostLocationSaved, which
        // makes the list reload.
        assertEquals(0, lost.getAdapter().getCount());
        DeviceConfig.notifyLostLocationSaved();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Park", text(lost.getChildAt(0), R.id.item_address_value));
        lost.getChildAt(0).findViewById(R.id.item_right).performClick();
        // Deleting from the lost list also removes the stored record.
        assertEquals(0, lost.getAdapter().getCount());
        assertEquals(0, DeviceConfig.getLostRecords().size());
    }

    @Test
    public void swipePastAThirdRemovesTheDeviceRow() {
        MainActivity main = TestHost.launchMain();
        DeviceConfig.insertDevice(ADDR, "Keys", 0);
        // Scan start, found and stop in that order are expected to put the tag in the device list.
        bleEvent("device_scanning");
        bleEvent("device_found");
        bleEvent("device_stop_scan");
        ListView list = (ListView) main.findViewById(R.id.listView);
        int width = list.getChildAt(0).getWidth();

        // With a row 1000 px wide, 250 px stays under a third and keeps the row, while 500 px
        // passes it and removes the row.
        drag(list, width / 4f);
        assertEquals(1, list.getAdapter().getCount());
        drag(list, width / 2f);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void passwordPromptOpensOnlyInModeOneAndOnlyTheRightPasswordPasses() {
        ActivityController<MainActivity> controller = TestHost.launchMainController();
        MainActivity main = controller.get();
        // Password mode is off by default, so launch starts no prompt.
        assertNull(started(main, PasswordConfirmActivity.class));

        // Mode 1 with the Md5Util.md5 hash of 1234; commit writes synchronously, so the resume
        // that follows reads it.
        main.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putInt("password_mode", 1).putString("password", Md5Util.md5("1234")).commit();
        controller.pause().resume();
        PasswordConfirmActivity prompt = open(main, PasswordConfirmActivity.class);
        // The prompt itself must not start another prompt.
        assertNull(started(prompt, PasswordConfirmActivity.class));
        EditText password = (EditText) prompt.findViewById(R.id.password_edit);

        password.setText("9999");
        click(prompt, R.id.confirm_btn);
        assertEquals(prompt.getString(R.string.password_wrong), ShadowToast.getTextOfLatestToast());
        // Back is refused while the password is wrong, and the application still flags a check as
        // needed.
        prompt.onBackPressed();
        assertFalse(prompt.isFinishing());
        assertTrue(MyApplication.getInstance().needPasswordCheck);

        password.setText("1234");
        click(prompt, R.id.confirm_btn);
        assertTrue(prompt.isFinishing());
        // After the right password, resuming MainActivity starts no new prompt.
        controller.pause().resume();
        assertNull(started(main, PasswordConfirmActivity.class));
    }
}
