package com.fenvara.antiloss.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvara.antiloss.MyApplication;

/**
 * Runs DeviceConfig's SQL, with its bound arguments, on lz_antiloss.db opened through
 * DatabaseHelper with the application's context.
 */
public class DatabaseManager {
    private static DatabaseManager instance;
    private final MyApplication application;
    private final DatabaseHelper helper;

    private DatabaseManager(MyApplication application) {
        this.application = application;
        this.helper = new DatabaseHelper(application);
    }

    /**
     * One manager for the running application; a new application instance gets its own.
     */
    public static synchronized DatabaseManager getInstance() {
        MyApplication application = MyApplication.getInstance();
        if (instance == null || instance.application != application) {
            instance = new DatabaseManager(application);
        }
        return instance;
    }

    public Cursor query(String sql, String[] args) {
        return helper.getReadableDatabase().rawQuery(sql, args);
    }

    public void insert(String sql, String[] args) {
        execute(sql, args);
    }

    public void update(String sql, String[] args) {
        execute(sql, args);
    }

    public void delete(String sql, String[] args) {
        execute(sql, args);
    }

    private void execute(String sql, String[] args) {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.execSQL(sql, args == null ? new Object[0] : args);
    }
}
