/*
 * Checks that tag broadcasts handled by MainActivity write rows into the location and lost tables.
 * The phone's position comes from the shadowed LocationManager and every street address from the
 * HarbourGeocoder shadow. The tests poll with TestHost.await for the row instead of reading once.
 * For the same geocoder answer the two location modes store different text: the default mode keeps
 * the address line, and mode 2 joins country, locality and thoroughfare and appends the
 * coordinates. A disconnect followed by a loss writes only to the lost table.
 */
package com.fenvara.antiloss.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.fenvara.antiloss.TestHost;
import com.fenvara.antiloss.db.DeviceConfig;
import com.fenvara.antiloss.model.ContactDetail;
import com.fenvara.antiloss.model.ContactInfo;
import com.fenvara.antiloss.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A tag's click or loss records where the phone is, through the Baidu stand-in (location mode 1)
 * or the Google stand-in and Geocoder (mode 2), into the location and lost tables.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationRecordTest.HarbourGeocoder.class)
public class LocationRecordTest {
    /**
     * Inserted as "Keys" with version 1 in every test.
     */
    private static final String TAG = "AA:BB:CC:DD:EE:02";

    /** The phone's geocoding service; every Geocoder the code makes asks it. */
    @Implements(Geocoder.class)
    public static class HarbourGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address place = new Address(Locale.US);
            place.setAddressLine(0, "1 Harbour Road, Springfield");
            place.setCountryName("Utopia");
            place.setLocality("Springfield");
            place.setThoroughfare("Harbour Road");
            place.setLatitude(latitude);
            place.setLongitude(longitude);
            return Collections.singletonList(place);
        }
    }

    static void phoneAt(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The fix is stamped with the current time, and the GPS provider is enabled so it can be
        // read.
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private static void tag(MainActivity activity, String action) {
        // Only the address and name extras are sent.
        activity.sendBroadcast(new Intent(action).putExtra("device_address", TAG).putExtra("device_name", "Keys"));
    }

    @Test
    public void singleClickRecordsTheLocationThroughBaiduOrGoogle() throws Exception {
        MainActivity activity = TestHost.launchMain();
        DeviceConfig.insertDevice(TAG, "Keys", 1);
        phoneAt(22.5, 114.0);
        tag(activity, "com.fenvara.ble.action.device_single_click");
        // Polls until the first row is written.
        ContactInfo baidu = TestHost.await(() -> DeviceConfig.getLocations().isEmpty() ? null : DeviceConfig.getLocations().get(0));
        assertEquals("1 Harbour Road, Springfield", baidu.getAddress());
        // Coordinates come back as strings; 114.0 keeps its ".0" because the double is turned into
        // text.
        assertEquals("22.5", baidu.getLatitude());
        assertEquals("114.0", baidu.getLongitude());
        assertEquals("Keys", baidu.getName());
        assertEquals(TAG, baidu.getDeviceAddress());

        AppSettings.getInstance(activity).setLocationMode(2);
        phoneAt(23.25, 113.5);
        tag(activity, "com.fenvara.ble.action.device_single_click");
        // Waits for a second row; newest first puts it at index 0.
        ContactInfo google = TestHost.await(() -> DeviceConfig.getLocations().size() < 2 ? null : DeviceConfig.getLocations().get(0));
        // Country, locality and thoroughfare are joined with no separator, then the latitude and
        // longitude follow, each after a space.
        assertEquals("UtopiaSpringfieldHarbour Road 23.25 113.5", google.getAddress());
        assertEquals("23.25", google.getLatitude());
        assertEquals(TAG, google.getDeviceAddress());
        assertEquals(2, DeviceConfig.getLocations().size());
    }

    @Test
    public void googleWithoutAFixRecordsNothingUntilThePhoneHasOne() throws Exception {
        MainActivity activity = TestHost.launchMain();
        DeviceConfig.insertDevice(TAG, "Keys", 1);
        AppSettings.getInstance(activity).setLocationMode(2);
        // Mode 2 with no fix yet; idling the main looper lets this click finish before a fix
        // exists.
        tag(activity, "com.fenvara.ble.action.device_single_click");
        shadowOf(Looper.getMainLooper()).idle();
        phoneAt(23.25, 113.5);
        tag(activity, "com.fenvara.ble.action.device_single_click");
        TestHost.await(() -> DeviceConfig.getLocations().isEmpty() ? null : DeviceConfig.getLocations());
        // Exactly one row after the fix shows the first click stored nothing.
        assertEquals(1, DeviceConfig.getLocations().size());
    }

    @Test
    public void lostTagRecordsWhereThePhoneWas() throws Exception {
        MainActivity activity = TestHost.launchMain();
        DeviceConfig.insertDevice(TAG, "Keys", 1);
        phoneAt(22.5, 114.0);
        // The disconnect comes before the loss, as in a real loss.
        tag(activity, "com.fenvara.ble.action.device_disconnected");
        tag(activity, "com.fenvara.ble.action.device_lost");
        ContactDetail lost = TestHost.await(() -> DeviceConfig.getLostRecords().isEmpty() ? null : DeviceConfig.getLostRecords().get(0));
        assertEquals("1 Harbour Road, Springfield", lost.getAddress());
        assertEquals("22.5", lost.getLatitude());
        assertEquals("Keys", lost.getName());
        assertEquals(TAG, lost.getDeviceAddress());
        // The loss writes only to the lost table; the location table stays empty.
        assertEquals(0, DeviceConfig.getLocations().size());
    }
}
