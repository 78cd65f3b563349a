/*
 * Checks the static DeviceConfig store through the getters and setters the app itself calls. It
 * covers a tag row's values before and after insertion and after settings changes, the stored
 * version code, and the location and lost-record tables with their renames, deletions and
 * newest-first order. It also checks the per-address count flag. Each test starts from empty
 * tables, as its first assertions confirm.
 */
package com.fenvara.antiloss.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvara.antiloss.model.ContactDetail;
import com.fenvara.antiloss.model.ContactInfo;
import com.fenvara.antiloss.model.DeviceStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** lz_antiloss.db through DeviceConfig, under the names its callers use. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigTest {
    /**
     * A four-digit year, then month, day, hour, minute and second as two digits each, with dashes,
     * a space and colons between them; String.matches needs the whole getTime value to fit this
     * pattern.
     */
    private static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

    /** A tag's settings as the alarm and find code read them: id, version, lights, on, volume, rings. */
    private static String tag(String address) {
        // Joins the eight values with commas so that one string comparison checks every column at
        // once. The order is id, version, find light, loss light, loss switch, loss volume, loss
        // ring, find ring.
        return DeviceConfig.getDeviceId(address) + "," + DeviceConfig.getVersion(address) + ","
                + DeviceConfig.isFindLightOn(address) + "," + DeviceConfig.isAntilossLightOn(address) + ","
                + DeviceConfig.isAntilossOn(address) + "," + DeviceConfig.getAntilossVolume(address) + ","
                + DeviceConfig.getAntilossRing(address) + "," + DeviceConfig.getFindRing(address);
    }

    @Test
    public void tagRowTakesSchemaDefaultsAndItsSettingsChange() {
        assertNull(DeviceConfig.getBleDevice("AA:01"));
        // With no row for the address the getters return these values rather than failing: zeros,
        // false switches, and 5 for the volume and both rings.
        assertEquals("0,0,false,false,false,5,5,5", tag("AA:01"));

        DeviceConfig.insertDevice("AA:01", "Keys", 1);
        DeviceStatus device = DeviceConfig.getBleDevice("AA:01");
        assertEquals("AA:01", device.getAddress());
        assertEquals("Keys", device.getName());
        assertNull(device.getIconPath());
        // Inserting with version 1 gives the first row id 1, version 1, all three switches on,
        // volume 5 and both rings 0. The switches and rings differ from the no-row values checked
        // above.
        assertEquals("1,1,true,true,true,5,0,0", tag("AA:01"));

        // The two booleans and the number set the loss light, the loss switch and the volume (here
        // 8). Of the find settings, only the find light appears in tag's output.
        DeviceConfig.updateAntilossSettings("AA:01", false, false, 8);
        DeviceConfig.updateFindSettings("AA:01", false, 3);
        assertEquals("1,1,false,false,false,8,0,0", tag("AA:01"));
        DeviceConfig.updateAntilossSettings("AA:01", true, true, 2);
        // Only the loss light, loss switch and volume change here; the find light stays false, so
        // each update touches only its own columns.
        assertEquals("1,1,false,true,true,2,0,0", tag("AA:01"));
        // A second address still gets the no-row values, so updates are keyed by address.
        assertEquals("0,0,false,false,false,5,5,5", tag("AA:02"));
    }

    @Test
    public void versionCodeIsOneUntilStoredThenTheLastStored() {
        // Before any setAdmin call the version code reads 1. Later writes simply overwrite it, and
        // a smaller 3 replaces 404, so the store keeps the last value and not the largest.
        assertEquals(1, DeviceConfig.getAdmin());
        DeviceConfig.setAdmin(404);
        assertEquals(404, DeviceConfig.getAdmin());
        DeviceConfig.setAdmin(3);
        assertEquals(3, DeviceConfig.getAdmin());
    }

    @Test
    public void locationsAreListedNewestFirstRenamedAndDeleted() {
        assertTrue(DeviceConfig.getLocations().isEmpty());
        // The three inserts take ids 1, 2 and 3 in call order.
        DeviceConfig.insertLocation(22.5, 114.25, "Street 1", "Keys", "AA:01");
        DeviceConfig.insertLocation(23.5, 113.75, "Street 2", "Bag", "AA:02");
        DeviceConfig.insertLocation(24.5, 112.5, "Street 3", "Keys", "AA:01");
        // Renaming by device address changes both AA:01 rows, ids 1 and 3. deleteLocation then
        // removes a row by id, not by address.
        DeviceConfig.updateLocationName("AA:01", "Car keys");
        DeviceConfig.deleteLocation(2);

        // Newest first gives id 3, then id 1. The latitude and longitude come back as the strings
        // that were stored, so 24.5 prints as "24.5".
        List<ContactInfo> rows = DeviceConfig.getLocations();
        assertEquals(2, rows.size());
        ContactInfo row = rows.get(0);
        assertEquals("3|24.5|112.5|Street 3|Car keys|AA:01", row.getId() + "|" + row.getLatitude() + "|"
                + row.getLongitude() + "|" + row.getAddress() + "|" + row.getName() + "|" + row.getDeviceAddress());
        assertTrue(row.getTime().matches(TIME));
        assertEquals(1, rows.get(1).getId());
        assertEquals("Car keys", rows.get(1).getName());
    }

    @Test
    public void lostRecordsAreListedNewestFirstRenamedAndDeleted() {
        assertTrue(DeviceConfig.getLostRecords().isEmpty());
        // Inserted as ids 1 and 2. The rename changes only the AA:02 row and the delete removes id
        // 1, leaving a single row.
        DeviceConfig.insertLost(22.5, 114.25, "Street 1", "Keys", "AA:01");
        DeviceConfig.insertLost(23.5, 113.75, "Street 2", "Bag", "AA:02");
        DeviceConfig.updateLostName("AA:02", "Red bag");
        DeviceConfig.deleteLost(1);

        List<ContactDetail> rows = DeviceConfig.getLostRecords();
        assertEquals(1, rows.size());
        ContactDetail row = rows.get(0);
        assertEquals("2|23.5|113.75|Street 2|Red bag|AA:02", row.getId() + "|" + row.getLatitude() + "|"
                + row.getLongitude() + "|" + row.getAddress() + "|" + row.getName() + "|" + row.getDeviceAddress());
        assertTrue(row.getTime().matches(TIME));
    }

    @Test
    public void deviceIsCountedOnceItsCountIsStored() {
        // The flag is per address: storing a count for AA:01, with a package name as its second
        // argument, leaves AA:02 uncounted.
        assertFalse(DeviceConfig.isDeviceCounted("AA:01"));
        DeviceConfig.insertDeviceCount("AA:01", "com.fenvara.eTracker");
        assertTrue(DeviceConfig.isDeviceCounted("AA:01"));
        assertFalse(DeviceConfig.isDeviceCounted("AA:02"));
    }
}
