/*
 * Static data-access helpers over the DatabaseManager singleton for the tables DatabaseHelper
 * creates: per-device settings keyed by Bluetooth address in ble_device_tb, saved-location and
 * lost-location history, a device count table and a one-row admin flag. Each single-value reader
 * runs one query, copies the first row out of the cursor, closes it, and otherwise returns a fixed
 * fallback, so a missing device yields a default instead of an error. Writers bind every value as
 * a string parameter; boolean settings go through boolToString and are read back through
 * stringToBool. Rows in ble_device_tb must exist, via insertDevice, before the update helpers
 * change anything.
 */
package com.fenvara.antiloss.db;

import android.content.Intent;
import android.database.Cursor;

import com.fenvara.antiloss.MyApplication;
import com.fenvara.antiloss.model.ContactDetail;
import com.fenvara.antiloss.model.ContactInfo;
import com.fenvara.antiloss.model.DeviceStatus;
import com.fenvara.antiloss.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceConfig {
    /**
     * Receivers must register this exact action string to hear notifyLostLocationSaved.
     */
    public static final String ACTION_LOST_LOCATION_SAVED = "com.fenvara.ble.action.lost_location_saved";

    /**
     * Returns every saved location, newest first by id; a null cursor gives null rather than an
     * empty list, so callers must check for both.
     */
    public static final List<ContactInfo> getLocations() {
        Cursor cursor = DatabaseManager.getInstance().query("select * from location_tb order by id DESC", null);
        List<ContactInfo> locations = null;
        if(cursor != null) {
            locations = new ArrayList<>();

            while(cursor.moveToNext()) {
                ContactInfo location = new ContactInfo();
                location.setId(cursor.getInt(cursor.getColumnIndex("id")));
                location.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
                // The stored column is lontitude, mapped onto the longitude property.
                location.setLongitude(cursor.getString(cursor.getColumnIndex("lontitude")));
                location.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                location.setTime(cursor.getString(cursor.getColumnIndex("time")));
                location.setName(cursor.getString(cursor.getColumnIndex("name")));
                location.setDeviceAddress(cursor.getString(cursor.getColumnIndex("deviceaddress")));
                locations.add(location);
            }

            cursor.close();
        }

        return locations;
    }

    /**
     * Coordinates are stored with String.valueOf, so 31.25 becomes "31.25", and the time is
     * stamped now as text in yyyy-MM-dd HH:mm:ss form; the id comes from autoincrement, so the
     * newest row sorts first in getLocations.
     */
    public static void insertLocation(double latitude, double longitude, String address, String name, String deviceAddress) {
        DatabaseManager.getInstance().insert("INSERT INTO location_tb (latitude,lontitude,address,time,name,deviceaddress) VALUES (?,?,?,?,?,?)", new String[]{String.valueOf(latitude), String.valueOf(longitude), address, DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss"), name, deviceAddress});
    }

    public static void deleteLocation(int id) {
        // An id with no row deletes nothing.
        DatabaseManager.getInstance().delete("delete from location_tb where id=?", new String[]{String.valueOf(id)});
    }

    public static void setAntilossRing(String address, int ring) {
        // Changes nothing when the address has no row; getAntilossRing then keeps returning 5.
        DatabaseManager.getInstance().update("update ble_device_tb set antilossRing=?  where address=?", new String[]{String.valueOf(ring), address});
    }

    public static void insertDeviceCount(String address, String packageName) {
        // This table has no unique constraint, so calling again for the same address adds another
        // row; isDeviceCounted only asks whether any exists.
        DatabaseManager.getInstance().insert("insert into ble_device_count(address,packageName) values(?,?)", new String[]{address, packageName});
    }

    public static void insertDevice(String address, String name, int version) {
        // Only address, name and version are set; the schema supplies the rest, so a new device
        // starts with anti-loss and both lights on, volumes 5 and rings 0. A repeat address breaks
        // the unique constraint, which hasDevice lets callers avoid.
        DatabaseManager.getInstance().insert("insert into ble_device_tb(address,name,version) values(?,?,?)", new String[]{address, name, String.valueOf(version)});
    }

    public static void updateDeviceNameAndIcon(String address, String name, String iconPath) {
        // Matches by address only; the name copies in location_tb and lost_tb are changed
        // separately by updateLocationName and updateLostName.
        DatabaseManager.getInstance().update("update ble_device_tb set name=?,iconPath=? where address=?", new String[]{name, iconPath, address});
    }

    public static void updateFindSettings(String address, boolean findLightOn, int findVolume) {
        // Booleans are bound as "true" or "false" text, which isFindLightOn reads back through
        // stringToBool.
        DatabaseManager.getInstance().update("update ble_device_tb set isFindLightOn=?,findVolume=? where address=?", new String[]{boolToString(findLightOn), String.valueOf(findVolume), address});
    }

    public static void updateAntilossSettings(String address, boolean antilossOn, boolean antilossLightOn, int antilossVolume) {
        DatabaseManager.getInstance().update("update ble_device_tb set isAntilossOn=?,isAntilossLightOn=?,antilossVolume=? where address=?", new String[]{boolToString(antilossOn), boolToString(antilossLightOn), String.valueOf(antilossVolume), address});
    }

    /**
     * Same shape as getLocations, but reads lost_tb into ContactDetail.
     */
    public static List<ContactDetail> getLostRecords() {
        Cursor cursor = DatabaseManager.getInstance().query("select * from lost_tb order by id DESC", null);
        List<ContactDetail> records = null;
        if(cursor != null) {
            records = new ArrayList<>();

            while(cursor.moveToNext()) {
                ContactDetail record = new ContactDetail();
                record.setId(cursor.getInt(cursor.getColumnIndex("id")));
                record.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
                record.setLongitude(cursor.getString(cursor.getColumnIndex("lontitude")));
                record.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                record.setTime(cursor.getString(cursor.getColumnIndex("time")));
                record.setName(cursor.getString(cursor.getColumnIndex("name")));
                record.setDeviceAddress(cursor.getString(cursor.getColumnIndex("deviceaddress")));
                records.add(record);
            }

            cursor.close();
        }

        return records;
    }

    /**
     * Writes the row only; the broadcast is separate, so notifyLostLocationSaved belongs after
     * this call for the listening screen to see the new row.
     */
    public static void insertLost(double latitude, double longitude, String address, String name, String deviceAddress) {
        DatabaseManager.getInstance().insert("INSERT INTO lost_tb (latitude,lontitude,address,time,name,deviceaddress) VALUES (?,?,?,?,?,?)", new String[]{String.valueOf(latitude), String.valueOf(longitude), address, DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss"), name, deviceAddress});
    }

    public static void deleteLost(int id) {
        DatabaseManager.getInstance().delete("delete from lost_tb where id=?", new String[]{String.valueOf(id)});
    }

    public static void setFindRing(String address, int ring) {
        // Changes nothing for an address without a row, as with setAntilossRing.
        DatabaseManager.getInstance().update("update ble_device_tb set findRing=?  where address=?", new String[]{String.valueOf(ring), address});
    }

    public static void updateLocationName(String deviceAddress, String name) {
        // Renames every saved location of this device at once, since rows are matched by
        // deviceaddress, not by id.
        DatabaseManager.getInstance().update("update location_tb set name=? where deviceaddress=?", new String[]{name, deviceAddress});
    }

    /**
     * Returns false when the device has no row; see stringToBool for the stored values.
     */
    public static boolean isAntilossLightOn(String address) {
        // Starts false, so a device with no row reads as light off even though the schema default
        // is true.
        boolean lightOn = false;
        Cursor cursor = DatabaseManager.getInstance().query("select isAntilossLightOn from ble_device_tb where address=?", new String[]{address});
        if(cursor != null && cursor.moveToNext()) {
            lightOn = stringToBool(cursor.getString(cursor.getColumnIndex("isAntilossLightOn")));
        }
        if(cursor != null) {
            cursor.close();
        }

        return lightOn;
    }

    public static int getAdmin() {
        // Row id 1 is the only row setAdmin writes.
        Cursor cursor = DatabaseManager.getInstance().query("select  admin from admin_tb  where id = 1", null);
        // Fallback 1 applies until setAdmin has run; after setAdmin(0) this returns 0.
        int admin = 1;
        if(cursor != null && cursor.moveToNext()) {
            admin = cursor.getInt(cursor.getColumnIndex("admin"));
        }
        if(cursor != null) {
            cursor.close();
        }

        return admin;
    }

    public static int getAntilossRing(String address) {
        Cursor cursor = DatabaseManager.getInstance().query("select antilossRing from ble_device_tb where address=?", new String[]{address});
        // Fallback 5 applies only with no row; a row from insertDevice holds the schema default 0,
        // so a new device reads 0 and an unknown one 5.
        int ring = 5;
        if(cursor != null && cursor.moveToNext()) {
            ring = cursor.getInt(cursor.getColumnIndex("antilossRing"));
        }
        if(cursor != null) {
            cursor.close();
        }

        return ring;
    }

    public static void setAdmin(int admin) {
        // replace into removes any row with id 1 and inserts the new one, so the table never grows
        // past that row; it goes through update() although it may insert.
        DatabaseManager.getInstance().update("replace into admin_tb values(1,?);", new String[]{String.valueOf(admin)});
    }

    public static void updateLostName(String deviceAddress, String name) {
        // Same as updateLocationName, for the lost history.
        DatabaseManager.getInstance().update("update lost_tb set name=? where deviceaddress=?", new String[]{name, deviceAddress});
    }

    public static int getAntilossVolume(String address) {
        Cursor cursor = DatabaseManager.getInstance().query("select antilossVolume from ble_device_tb where address=?", new String[]{address});
        // This fallback matches the schema default 5, so a missing row and a fresh row read the
        // same.
        int volume = 5;
        if(cursor != null && cursor.moveToNext()) {
            volume = cursor.getInt(cursor.getColumnIndex("antilossVolume"));
        }
        if(cursor != null) {
            cursor.close();
        }

        return volume;
    }

    public static boolean isAntilossOn(String address) {
        // Defaults false with no row, opposite to the schema default true for a stored row.
        boolean antilossOn = false;
        Cursor cursor = DatabaseManager.getInstance().query("select isAntilossOn from ble_device_tb where address=?", new String[]{address});
        if(cursor != null) {
            if(cursor.moveToNext()) {
                antilossOn = stringToBool(cursor.getString(cursor.getColumnIndex("isAntilossOn")));
            }

            cursor.close();
        }

        return antilossOn;
    }

    // Boolean columns are stored as the strings "true"/"false"
    private static String boolToString(boolean value) {
        return value?"true":"false";
    }

    /**
     * Reads what boolToString wrote, and the schema's "default true", which SQLite since 3.23
     * stores as 1. Null or any other text reads as false.
     */
    private static boolean stringToBool(String value) {
        // Example: "TRUE" and "true" read true, while "false" and "0" read false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public static boolean isFindLightOn(String address) {
        // Same fallback and parsing as isAntilossOn, on the find light column.
        boolean findLightOn = false;
        Cursor cursor = DatabaseManager.getInstance().query("select isFindLightOn from ble_device_tb where address=?", new String[]{address});
        if(cursor != null) {
            if(cursor.moveToNext()) {
                findLightOn = stringToBool(cursor.getString(cursor.getColumnIndex("isFindLightOn")));
            }

            cursor.close();
        }

        return findLightOn;
    }

    public static int getFindRing(String address) {
        Cursor cursor = DatabaseManager.getInstance().query("select findRing from ble_device_tb where address=?", new String[]{address});
        // Fallback 5 with no row, against the schema default 0 in a stored row, as in
        // getAntilossRing.
        int ring = 5;
        if(cursor != null && cursor.moveToNext()) {
            ring = cursor.getInt(cursor.getColumnIndex("findRing"));
        }
        if(cursor != null) {
            cursor.close();
        }

        return ring;
    }

    public static int getDefaultVolume(String address) {
        // Ignores the address and returns the same 5 the schema uses for both volume columns.
        return 5;
    }

    /**
     * Returns null when the address has no row.
     */
    public static DeviceStatus getBleDevice(String address) {
        Cursor cursor = DatabaseManager.getInstance().query("select * from ble_device_tb where address=?", new String[]{address});
        DeviceStatus device = null;
        // Only identity columns are copied; the alarm settings are read by their own getters.
        if(cursor != null && cursor.moveToNext()) {
            device = new DeviceStatus();
            device.setId(cursor.getInt(cursor.getColumnIndex("id")));
            device.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            device.setName(cursor.getString(cursor.getColumnIndex("name")));
            device.setIconPath(cursor.getString(cursor.getColumnIndex("iconPath")));
            device.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
        }
        if(cursor != null) {
            cursor.close();
        }

        return device;
    }

    public static int getDeviceId(String address) {
        Cursor cursor = DatabaseManager.getInstance().query("select id from ble_device_tb where address=?", new String[]{address});
        // 0 means no row, because autoincrement ids start at 1.
        int id = 0;
        if(cursor != null) {
            if(cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex("id"));
            }

            cursor.close();
        }

        return id;
    }

    public static int getVersion(String address) {
        Cursor cursor = DatabaseManager.getInstance().query("select version from ble_device_tb where address=?", new String[]{address});
        // 0 is both the fallback and the schema default, so a missing device and a version-0
        // device look alike.
        int version = 0;
        if(cursor != null && cursor.moveToNext()) {
            version = cursor.getInt(cursor.getColumnIndex("version"));
        }
        if(cursor != null) {
            cursor.close();
        }

        return version;
    }

    public static String getDeviceName(String address) {
        Cursor cursor = DatabaseManager.getInstance().query("select name from ble_device_tb where address=?", new String[]{address});
        // The empty string is returned only when the address has no row.
        String name = "";
        if(cursor != null && cursor.moveToNext()) {
            name = cursor.getString(cursor.getColumnIndex("name"));
        }
        if(cursor != null) {
            cursor.close();
        }

        return name;
    }

    public static boolean hasDevice(String address) {
        // Checks existence only; calling it before insertDevice keeps the unique address
        // constraint from failing.
        Cursor cursor = DatabaseManager.getInstance().query("select id from ble_device_tb where address=?", new String[]{address});
        boolean found = false;
        if(cursor != null && cursor.moveToNext()) {
            found = true;
        }
        if(cursor != null) {
            cursor.close();
        }

        return found;
    }

    /**
     * Tells the location screen that a lost record was added, so that it reloads its lists.
     */
    public static void notifyLostLocationSaved() {
        // Goes out via the application context, so callers need no activity of their own.
        MyApplication.getInstance().sendBroadcast(new Intent(ACTION_LOST_LOCATION_SAVED));
    }

    public static boolean isDeviceCounted(String address) {
        // True as soon as one row exists for the address, however many insertDeviceCount added.
        Cursor cursor = DatabaseManager.getInstance().query("select id from ble_device_count where address=?", new String[]{address});
        boolean found = false;
        if(cursor != null && cursor.moveToNext()) {
            found = true;
        }
        if(cursor != null) {
            cursor.close();
        }

        return found;
    }
}
