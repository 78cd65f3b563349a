/*
 * Creates the app's SQLite schema of five tables the first time the database file is opened;
 * DeviceConfig queries these tables by the same table and column names.
 */
package com.fenvara.antiloss.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * The location and lost tables share one column layout, with coordinates and time kept as text
     * and the longitude column spelled lontitude, the name every query must use.
     */
    private static String createLocationTable = "CREATE TABLE location_tb (id integer primary key autoincrement,latitude text,lontitude text,address text,time text,name text,deviceaddress text)";
    private static String createLostTable="CREATE TABLE lost_tb (id integer primary key autoincrement,latitude text,lontitude text,address text,time text,name text,deviceaddress text)";
    /**
     * The unique address makes a second insert for the same device fail, and the defaults fill
     * every setting that insertDevice leaves out.
     */
    private static String createDeviceTable = "create table ble_device_tb(id integer primary key autoincrement,address varchar unique,name varchar,iconPath varchar,isAntilossOn boolean default true,isAntilossLightOn boolean default true,antilossVolume integer default 5,antilossRing integer default 0,isFindLightOn boolean default true,findVolume integer default 5,findRing integer default 0,version integer default 0)";
    private static String createDeviceCountTable = "CREATE TABLE ble_device_count (id integer primary key autoincrement,address text,packageName text)";
    /**
     * id is a plain primary key, so setAdmin's replace on id 1 keeps a single row.
     */
    private static String createAdminTable = "CREATE TABLE admin_tb (id integer primary key,admin integer)";

    public DatabaseHelper(Context context) {
        super(context, "lz_antiloss.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(createLocationTable);
        database.execSQL(createLostTable);
        database.execSQL(createDeviceTable);
        database.execSQL(createDeviceCountTable);
        database.execSQL(createAdminTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
