package com.fenvara.antiloss.ble;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/** SKELETON: to be written (issue 5). */
public class BleService extends Service {
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean initialize() { return true; }
    public void scan(boolean enable) { }
    public boolean connect(String address) { return false; }
    public void disconnect(String address) { }
    public void removeDevice(String address) { }
    public void disconnectAll() { }
    public void reconnectAll() { }
    public void alertLostDevice(String address) { }
    public void sendAlertLevel(byte level, String address) { }
    public void sendCommand(String hex, String address) { }
    public Map<String, Integer> getBatteryLevels() { return new HashMap<String, Integer>(); }
    public int getBatteryLevel(String address) { return 0; }
}
