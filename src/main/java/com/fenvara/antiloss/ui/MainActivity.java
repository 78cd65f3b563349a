/*
 * Runs the main screen of a Bluetooth Low Energy tag app. Four tabs swap device, photo, location
 * and settings fragments in one container, and the chosen tab is remembered in shared preferences.
 * onCreate checks Bluetooth support, permissions and a stored usage flag, then binds and starts
 * BleService and registers BleReceiver, which turns the service's broadcasts into calls on the
 * fragments. A button click or a lost-device event starts a location fix through the Baidu client
 * or Google Play services, chosen by the app's location mode, and the resulting address is saved
 * through DeviceConfig as a plain or lost record. pendingAddress, lostMode, selectedDeviceName and
 * selectedAddress are shared by the receiver, a repeating alert runnable and the location
 * callbacks.
 */
package com.fenvara.antiloss.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.b.a.c.b.b_2;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.fenvara.antiloss.BaseActivity;
import com.fenvara.antiloss.ble.BleService;
import com.fenvara.antiloss.db.DeviceConfig;
import com.fenvara.antiloss.net.VersionChecker;
import com.fenvara.antiloss.model.DeviceStatus;
import com.fenvara.antiloss.model.Snapshot;
import com.fenvara.antiloss.settings.AppSettings;
import com.fenvara.antiloss.util.AppInfo;
import com.fenvara.antiloss.util.PermissionHelper;
import com.fenvara.eTracker.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Index of the active tab (0 device, 1 photo, 2 location, 3 settings). It is static, so every
     * instance of the activity in the process shares it; the persisted copy lives in prefs under
     * "active_fragment".
     */
    private static int selectedTab = 0;
    private LinearLayout deviceTab;
    private LinearLayout locationTab;
    private LinearLayout settingTab;
    private LinearLayout photoTab;
    private SettingFragment settingFragment;
    private PhotoFragment photoFragment;
    private DeviceFragment deviceFragment;
    private BaiduLocationFragment baiduLocateFragment;
    private GoogleLocationFragment googleLocateFragment;
    private BleService bleService;

    private BleReceiver bleReceiver;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The fragment now shown in R.id.fragment_content. switchFragment compares against it to skip
     * a transaction when the tab is already shown, and onSaveInstanceState stores it so initTabs
     * can restore it.
     */
    private android.support.v4.app.Fragment currentFragment;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Built while the activity object is constructed on the main thread, so the runnables it posts
     * (the repeating lost alert and the back-press reset) run on that thread.
     */
    private Handler mainHandler = new Handler();
    private Handler restartHandler = new Handler();
    /**
     * Address and name attached to the next saved location. A single-click broadcast sets both,
     * and a disconnect broadcast sets the address. The geocode task and the Baidu listener read
     * them when they store a record.
     */
    private String selectedAddress;
    private String selectedDeviceName;
    private ErrorReceiver errorReceiver;
    /**
     * Chooses where a location fix is stored: true after a device_lost broadcast (lost record plus
     * notification), false after a single click (plain location record).
     */
    private boolean lostMode = false;
    private AppSettings appSettings;
    private LocationClient baiduClient;
    /**
     * Addresses reported by action_dev_add_lost, kept without duplicates and pruned when a device
     * re-pairs or a lost entry is removed.
     */
    private List<String> lostAddresses = new ArrayList<String>();
    /**
     * The single device the repeating lost alert targets; the empty string means none, and a newer
     * lost report replaces an older one.
     */
    private String pendingAddress = "";
    /**
     * True for two seconds after the first Back press; a second press in that window finishes the
     * activity.
     */
    private boolean exitPending = false;
    /**
     * Created lazily by locateWithGoogle, which also reconnects it, and disconnected in onDestroy
     * if still connected.
     */
    com.google.android.gms.location.LocationClient googleClient;
    GooglePlayServicesClient.ConnectionCallbacks googleConnectionCallbacks =
            new GooglePlayServicesClient.ConnectionCallbacks() {

                // Fires after googleClient.connect() succeeds. It geocodes the last known
                // location; if that is null the task still runs, returns null and nothing is
                // saved.
                @Override
                public void onConnected(Bundle dataBundle) {
                    if (googleClient != null) {
                        Location currentLocation = null;

                        if (googleClient.getLastLocation() != null) {
                            currentLocation = googleClient.getLastLocation();
                        }
                        ReverseGeocodeTask geocodeTask = new ReverseGeocodeTask(MainActivity.this);
                        geocodeTask.execute(currentLocation);
                    }
                }

                @Override
                public void onDisconnected() {
                }
            };
    GooglePlayServicesClient.OnConnectionFailedListener googleConnectionFailedListener =
            new GooglePlayServicesClient.OnConnectionFailedListener() {
                // Called when there was an error connecting the client to the service.
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    if (!lostMode) {

                    }
                }
            };
    public BaiduLocationListener baiduListener = new BaiduLocationListener();
    /**
     * Receives the BleService instance once bindService in onCreate completes; bleService stays
     * null until then and again after the service disconnects.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to BleService.LocalBinder, which works because the service runs
            // in this process. A failed initialize closes the screen; otherwise a scan starts at
            // once.
            bleService = ((BleService.LocalBinder) service).getService();
            if (!bleService.initialize()) {
                Log.d(tag, "BleService initialize failed  ...");
                finish();
            } else {
                Log.d(tag, "Scanning from MainActivity  ...");
                bleService.scan(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }
    };
    /**
     * Addresses from device_timing_found broadcasts, each added only once.
     */
    private List<String> timingAddresses = new ArrayList<String>();
    private List<String> alarmAddresses = new ArrayList<String>();
    private final String tag = "MainActivity";
    private Handler idleHandler = new Handler();
    /**
     * First runs 5 seconds after onCreate posts it, then reposts itself every 4 seconds until
     * onDestroy removes it. Each run asks the service to alert pendingAddress when one is set.
     */
    private Runnable lostAlertRunnable = new Runnable() {

        @Override
        public void run() {
            if (!pendingAddress.equals("")) {
                bleService.alertLostDevice(pendingAddress);
            }

            mainHandler.postDelayed(this, 4 * 1000);
        }
    };
    /**
     * Passed to PermissionHelper in onCreate; a denial closes the activity, a grant needs no
     * action.
     */
    PermissionHelper.PermissionCallback permissionListener = new PermissionHelper.PermissionCallback() {

        @Override
        public void onGranted() {
        }

        @Override
        public void onDenied() {
            finish();
        }
    };

    /**
     * Wires the four tab views to onClick and sets the initial fragment and highlighted tab. On a
     * fresh start it shows DeviceFragment; on recreation the fragment comes back from the saved
     * state instead.
     */
    private void initTabs(Bundle savedInstanceState) {
        // The "state" preferences file holds only the active tab index written by saveActiveTab.
        prefs = getSharedPreferences("state", Context.MODE_APPEND);
        prefsEditor = prefs.edit();
        deviceTab = (LinearLayout) findViewById(R.id.main_tab_device);
        photoTab = (LinearLayout) findViewById(R.id.main_tab_photograph);
        locationTab = (LinearLayout) findViewById(R.id.main_tab_location);
        settingTab = (LinearLayout) findViewById(R.id.main_tab_setting);
        deviceTab.setOnClickListener(this);
        photoTab.setOnClickListener(this);
        locationTab.setOnClickListener(this);
        settingTab.setOnClickListener(this);
        // A null bundle means a fresh launch. A disabled, selected tab marks the current one and
        // cannot be clicked again, since a disabled view does not fire onClick.
        if (savedInstanceState == null) {
            if (this.deviceFragment == null) {
                this.deviceFragment = new DeviceFragment();
            }

            this.switchFragment(this, this.deviceFragment, null, null);
            deviceTab.setEnabled(false);
            deviceTab.setSelected(true);
        } else {
            // Reads the fragment stored by onSaveInstanceState under the same "mLastFragment" key;
            // the fragment manager has already reattached it, so no transaction is needed.
            currentFragment = this.getSupportFragmentManager().getFragment(savedInstanceState, "mLastFragment");
            // The tab highlight is taken from preferences, not from the bundle; for example a
            // stored 2 selects the location tab.
            int activePosition = prefs.getInt("active_fragment", 0);
            switch (activePosition) {
                case 0:
                    deviceTab.setEnabled(false);
                    deviceTab.setSelected(true);
                    break;
                case 1:
                    photoTab.setEnabled(false);
                    photoTab.setSelected(true);
                    break;

                case 2:
                    locationTab.setEnabled(false);
                    locationTab.setSelected(true);
                    break;

                case 3:
                    settingTab.setEnabled(false);
                    settingTab.setSelected(true);
                    break;
                // Any index outside 0 to 3 falls back to the device tab.
                default:
                    deviceTab.setEnabled(false);
                    deviceTab.setSelected(true);
                    break;
            }
        }
    }

    /**
     * Shows fragment in R.id.fragment_content with one transaction, unless it is already current.
     * The previous fragment is detached, which keeps it in the manager but drops its view, and the
     * new one is added the first time and reattached afterwards.
     */
    private void switchFragment(android.support.v4.app.FragmentActivity activity, android.support.v4.app.Fragment fragment, String tag,
                                android.support.v4.app.Fragment to_hide) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // Calling with the fragment already shown does nothing, so repeated clicks create no
        // transactions.
        if (this.currentFragment != fragment) {

            if (fragment != null) {
                // Example: device to photo detaches DeviceFragment and adds PhotoFragment; photo
                // back to device detaches PhotoFragment, and DeviceFragment, already added but
                // detached, is reattached.
                if (this.currentFragment != null && this.currentFragment != fragment) {
                    ft.detach(this.currentFragment);
                }
                if (to_hide != null) {
                    ft.hide(to_hide);
                }

            }
            // Adding only when not yet added keeps a fragment from being added twice; tag is null
            // for every call in this class.
            if (!fragment.isAdded()) {
                ft.add(R.id.fragment_content, fragment, tag);
            }
            if (fragment.isDetached()) {
                ft.attach(fragment);
            }
            // currentFragment is updated before commit, so the next call compares against the
            // fragment just requested.
            this.currentFragment = fragment;
            ft.commit();
        }
    }

    /**
     * Shows message with an OK button that finishes the activity; used when the registry rejects
     * the app or the stored usage flag blocks it.
     */
    private void showMessageAndExit(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");

        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.about_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                    }
                });
        builder.create().show();
    }

    /**
     * Reports a newly paired device to the registry endpoint with a POST carrying lang,
     * package_name and device_serial. The response is handled asynchronously by the callback
     * below; a failure is only logged.
     */
    private void registerDevice(String pagename, final String deviceSerial) {
        Locale local = getResources().getConfiguration().locale;
        String lang = local.getCountry();
        String language = null;
        // Only the country code is checked: "CN" maps to "cn", and "US" and every other country
        // map to "en".
        if (lang.equals("CN")) {
            language = "cn";
        } else if (lang.equals("US")) {
            language = "en";
        } else {
            language = "en";
        }

        Log.e(tag, "取到的语言是： " + " " + language);
        Log.d(tag, "上传的包名为： " + pagename + "   设备地址： " + deviceSerial);
        com.b.a.c.c params = new com.b.a.c.c();
        params.b("lang", language);
        params.b("package_name", pagename);
        params.b("device_serial", deviceSerial);
        com.b.a.a_2 http = new com.b.a.a_2();
        // The first callback overload receives an error and a message and only logs. The second
        // receives the response, whose text it hands to handleRegisterResult.
        http.a(b_2.a.POST, "http://registry.example/api/device/count?", params, new com.b.a.c.a.d() {

            @Override
            public void a(com.b.a.b.b error, String msg) {
                Log.i(tag, "网络请求失败------------------:" + msg);
            }

            @Override
            public void a(com.b.a.c.d res) {
                Log.d(tag, "网络请求成功------------------:" + (String) res.a);

                // Any exception from parsing or applying the response, such as malformed JSON or a
                // missing nested object, shows an error dialog and closes the activity.
                try {
                    handleRegisterResult((String) res.a, deviceSerial);

                } catch (Exception e) {
                    showMessageAndExit("该应用没有在示例科技注册，请联系管理员！");
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Persists the tab index synchronously with commit, then broadcasts it so other components can
     * follow the tab change.
     */
    private void saveActiveTab(int i) {
        prefsEditor.putInt("active_fragment", i);
        prefsEditor.commit();
        broadcastTabChange(i);
    }

    /**
     * Broadcasts the new tab index as the "active_fragment" extra under the fragment_change
     * action.
     */
    private void broadcastTabChange(int i) {
        Intent intent = new Intent("com.fenvara.ble.action.fragment_change");
        intent.putExtra("active_fragment", i);
        sendBroadcast(intent);
    }

    /**
     * Gets a Google location fix and hands it to ReverseGeocodeTask, using the client's state to
     * decide the path. Without Play services it only shows a toast.
     */
    private void locateWithGoogle() {
        // Check that Google Play services is available
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)
                == ConnectionResult.SUCCESS) {

            // The first call only connects; the fix then arrives through
            // googleConnectionCallbacks.onConnected.
            if (googleClient == null) {
                googleClient = new com.google.android.gms.location.LocationClient(this,
                        googleConnectionCallbacks, googleConnectionFailedListener);
                googleClient.connect();
            } else {

                // When already connected, the last known location is used directly; a null
                // location is skipped here, so nothing is saved.
                if (googleClient.isConnected()) {
                    Location currentLocation = null;

                    currentLocation = googleClient.getLastLocation();

                    if (currentLocation != null) {
                        ReverseGeocodeTask geocodeTask = new ReverseGeocodeTask(MainActivity.this);
                        geocodeTask.execute(currentLocation);
                    }
                } else {
                    // A client that exists but is not connected is reconnected, and onConnected
                    // later delivers the fix.
                    googleClient.connect();
                }
            }
        } else {
            Toast.makeText(this,
                    getResources().getString(R.string.google_service_invalid),
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Applies the registry response for deviceSerial. Gson maps the JSON onto Snapshot; only
     * version 1 is acted on, and any other version is just logged.
     */
    protected void handleRegisterResult(String json, String deviceSerial) {

        Snapshot sh = new com.google.gson.Gson().fromJson(json, Snapshot.class);
        // status.start becomes the usage flag. The serial is recorded as counted, so this device
        // is not reported again, and the flag is persisted in appSettings.
        if (sh.version == 1) {

            int usagle = sh.status.start;

            Log.e(tag, "usagle=: " + usagle + "  count=: " + sh.status.end);
            DeviceConfig.insertDeviceCount(deviceSerial, AppInfo.getAppPackageName(this));
            appSettings.setUsage(usagle);
            // A flag other than 1 stores detail.text as the status message and exits. onCreate
            // checks the same flag on later launches and shows that message instead of the UI.
            if (appSettings.getUsage() != 1) {
                appSettings.setStatusMessage(sh.detail.text);

                showMessageAndExit(sh.detail.text);
            }

        } else {
            Log.d(tag, "输入的设备不存在------------------------:");

        }
    }

    /**
     * Filters address parts before ReverseGeocodeTask appends them. Null, empty and
     * whitespace-only values are rejected, and so is the literal text "null" after trimming; for
     * example "  null " gives false, while " Paris " gives true and is appended untrimmed.
     */
    public boolean isValidText(String value) {

        if (value == null) {
            return false;
        }

        if (value.length() == 0) {
            return false;
        }

        if ("".equals(value.trim())) {
            return false;
        }

        if ("null".equals(value.trim())) {
            return false;
        }

        return true;
    }

    /**
     * Returns the first device in DeviceFragment's list, or null when the fragment was never
     * created or the list is empty.
     */
    public DeviceStatus getFirstDevice() {
        if (deviceFragment == null) {
            return null;
        }
        List<DeviceStatus> deviceList = deviceFragment.getDevices();
        if (deviceList.size() == 0) {
            return null;
        }
        return deviceList.get(0);
    }

    public BleService getBleService() {
        return bleService;
    }

    /**
     * Shown from the version-check thread when the check returns 404; its only button finishes the
     * activity.
     */
    public void showPromptAndExit() {

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.attention)
                .setMessage(R.string.prompt)
                .setPositiveButton(R.string.switch_on_DND,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                            }
                        }).create();
        // Not cancelable, so Back or an outside tap cannot dismiss it; only the button closes it.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Request code 1 is the Bluetooth enable request from onResume; request code 9 with result
     * code 2 delivers a chosen device address in the "device_address" extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refusing to turn on Bluetooth closes the screen; this branch skips the super call.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            finish();
        } else {
            // The chosen device is loaded from DeviceConfig, marked with status 1 and made the
            // device fragment's current device and title.
            if (requestCode == 9 && resultCode == 2 && deviceFragment != null) {
                Log.i("onActivityResult", "----" + resultCode);
                String address = data.getStringExtra("device_address");
                DeviceStatus mDevice = DeviceConfig.getBleDevice(address);
                mDevice.setStatus(1);
                Log.i("getName", "----" + mDevice.getName());
                deviceFragment.setTitleText(mDevice.getName());
                deviceFragment.setDevice(mDevice);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each tab case shows its fragment, selects and disables its own tab, enables the other three,
     * and saves the index through saveActiveTab.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_tab_device:// 设备
                if (deviceFragment == null) {
                    deviceFragment = new DeviceFragment();
                }

                switchFragment(this, deviceFragment, null, null);
                deviceTab.setSelected(true);
                deviceTab.setEnabled(false);
                photoTab.setSelected(false);
                photoTab.setEnabled(true);
                locationTab.setSelected(false);
                locationTab.setEnabled(true);
                settingTab.setSelected(false);
                settingTab.setEnabled(true);
                selectedTab = 0;
                saveActiveTab(selectedTab);
                break;
            case R.id.main_tab_location:// 定位
                // The location and settings cases save and broadcast the index before switching
                // fragments, while the device and photo cases save afterwards.
                selectedTab = 2;
                saveActiveTab(selectedTab);

                // Mode 1 uses the Baidu map fragment. Otherwise the Google fragment is used only
                // when Play services is available; if not, a toast is shown and the previous
                // fragment stays on screen while the location tab is still highlighted.
                if (appSettings.getLocationMode() == 1) {
                    if (baiduLocateFragment == null) {
                        baiduLocateFragment = new BaiduLocationFragment();
                    }

                    switchFragment(this, baiduLocateFragment, null, null);
                } else {
                    // Check that Google Play services is available
                    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext())
                            == ConnectionResult.SUCCESS) {
                        if (googleLocateFragment == null) {
                            googleLocateFragment = new GoogleLocationFragment();
                        }

                        switchFragment(this, googleLocateFragment, null, null);
                    } else {
                        Toast.makeText(this,
                                getResources().getString(R.string.not_support_google),
                                Toast.LENGTH_SHORT).show();
                    }
                }

                deviceTab.setSelected(false);
                deviceTab.setEnabled(true);
                photoTab.setSelected(false);
                photoTab.setEnabled(true);
                locationTab.setSelected(true);
                locationTab.setEnabled(false);
                settingTab.setSelected(false);
                settingTab.setEnabled(true);
                break;
            case R.id.main_tab_photograph:// 摄影

                if (photoFragment == null) {
                    photoFragment = new PhotoFragment();
                }

                switchFragment(this, photoFragment, null, null);
                selectedTab = 1;
                deviceTab.setSelected(false);
                deviceTab.setEnabled(true);
                photoTab.setSelected(true);
                photoTab.setEnabled(false);
                locationTab.setSelected(false);
                locationTab.setEnabled(true);
                settingTab.setSelected(false);
                settingTab.setEnabled(true);

                saveActiveTab(selectedTab);
                break;
            case R.id.main_tab_setting:// 设置
                selectedTab = 3;
                saveActiveTab(selectedTab);

                if (this.settingFragment == null) {
                    this.settingFragment = new SettingFragment();
                }

                switchFragment(this, settingFragment, null, null);
                deviceTab.setSelected(false);
                deviceTab.setEnabled(true);
                photoTab.setSelected(false);
                photoTab.setEnabled(true);
                locationTab.setSelected(false);
                locationTab.setEnabled(true);
                settingTab.setSelected(true);
                settingTab.setEnabled(false);
                break;
            default:
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appSettings = AppSettings.getInstance(this);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // A device without a Bluetooth adapter, or without the BLE feature, gets a toast and the
        // activity finishes without loading the layout.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported,
                    Toast.LENGTH_SHORT).show();
            finish();
        } else if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported,
                    Toast.LENGTH_SHORT).show();
            finish();
        } else {
            String[] permissions = new String[]{
                    "android.permission.CAMERA",
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.RECORD_AUDIO",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.WRITE_SETTINGS"};

            // The result comes back through onRequestPermissionsResult, which forwards to
            // PermissionHelper and then to permissionListener.
            PermissionHelper.getInstance().requestPermissions(this, permissions, permissionListener);

            Log.d(tag, "取出手机能否使用的状态是：  " + appSettings.getUsage());
            // The flag was stored by handleRegisterResult on an earlier run. Any value other than
            // 1 skips all setup, so bleReceiver stays null and onDestroy skips the unregister
            // calls.
            if (appSettings.getUsage() != 1) {
                Log.e(tag, "设备数量超过指定数量---------");

                showMessageAndExit(appSettings.getStatusMessage());

            } else {
                // The layout must be set before initTabs, which looks up the tab views by id.
                setContentView(R.layout.activity_main);
                initTabs(savedInstanceState);
                bleReceiver = new BleReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.fenvara.ble.action.device_found");
                intentFilter.addAction("com.fenvara.ble.action.device_scanning");
                intentFilter.addAction("com.fenvara.ble.action.device_stop_scan");
                intentFilter.addAction("com.fenvara.ble.action.device_connected");
                intentFilter.addAction("com.fenvara.ble.action.device_disconnected");
                intentFilter.addAction("com.fenvara.ble.action.find_waring");
                intentFilter.addAction("com.fenvara.ble.action.waring_stop");
                intentFilter.addAction("com.fenvara.ble.action.device_single_click");
                intentFilter.addAction("com.fenvara.ble.action.device_gatt_services_discovered");
                intentFilter.addAction("com.fenvara.ble.action.device_lost");
                intentFilter.addAction("com.fenvara.ble.action.antiloss_waring");
                intentFilter.addAction("com.calm.ble.action_restart_ble");
                intentFilter.addAction("com.calm.ble.action_restart_ble1");
                // 计时器用
                intentFilter.addAction("com.fenvara.ble.action.device_timing_found");
                intentFilter.addAction("com.fenvara.ble.action.action_lost_remove");
                // 监控丢失
                intentFilter.addAction("com.calm.ble.action_dev_add_lost");
                // 拍照事件
                intentFilter.addAction("com.fenvara.ble.action_take_photo");
                intentFilter.addAction("com.fenvara.ble.action_update_battery_level");
                // BleReceiver receives every action listed above; the filter and the receiver's
                // branches must list the same strings.
                registerReceiver(bleReceiver, intentFilter);
                Intent gattServiceIntent = new Intent();
                gattServiceIntent.setClass(this, BleService.class);
                gattServiceIntent.setAction("com.fenvara.ble.action.normal_start");
                // Binding gives this activity the service instance through serviceConnection.
                // Starting the same intent lets the service keep running after onDestroy unbinds
                // it.
                bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);

                startService(gattServiceIntent);

                // 百度定位
                baiduClient = new LocationClient(this);
                // The client is configured here but not started. BleReceiver starts it on demand,
                // and the listener stops it after the first fix that has an address string.
                baiduClient.registerLocationListener(baiduListener);
                LocationClientOption option = new LocationClientOption();
                option.setOpenGps(true);
                option.setCoorType("bd09ll");
                option.setAddrType("all");
                // With a 1000 ms scan span the client reports about once a second while started.
                option.setScanSpan(1000);
                baiduClient.setLocOption(option);

                // 注册百度地图的错误处理广播
                IntentFilter errorFilter = new IntentFilter();
                // These two actions are turned into toasts by ErrorReceiver.
                errorFilter.addAction("permission check error");
                errorFilter.addAction("network error");
                errorReceiver = new ErrorReceiver();
                registerReceiver(errorReceiver, errorFilter);
                // Starts the repeating lost alert 5 seconds after setup.
                mainHandler.postDelayed(lostAlertRunnable, 5 * 1000);

                // Shows the prompt dialog when the check returns 404
                new Thread() {
                    // Runs the version check off the main thread. Only a 404 result shows the
                    // blocking prompt; any other value leaves the app running.
                    public void run() {

                        int original_plist = VersionChecker.fetchVersion();
                        if (original_plist == 404) {
                            // A dialog needs a Looper on the thread that shows it, so this thread
                            // prepares one and then loops to service the dialog.
                            Looper.prepare();
                            showPromptAndExit();
                            Looper.loop();
                        }
                    }
                }.start();

            }
        }
    }

    /**
     * Tears down what onCreate registered, then ends the whole process.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A non-null bleReceiver means the full setup branch of onCreate ran, which is when the
        // service was bound and both receivers registered.
        if (bleReceiver != null) {
            unbindService(serviceConnection);
            unregisterReceiver(bleReceiver);
            unregisterReceiver(errorReceiver);
        }

        if (googleClient != null && googleClient.isConnected()) {
            googleClient.disconnect();
        }

        // Stops the repeating lost alert so it no longer reposts on mainHandler.
        mainHandler.removeCallbacks(lostAlertRunnable);
        // System.exit(0) ends the process, including anything still running in it.
        System.exit(0);
    }

    /**
     * Back needs two presses within two seconds to leave. The first sets exitPending and shows a
     * hint; a runnable clears the flag after 2000 ms.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (exitPending) {
                finish();
            } else {
                exitPending = true;
                Toast.makeText(getApplicationContext(), R.string.exit_text,
                        Toast.LENGTH_SHORT).show();
                // A second press counts only while the toast shows.
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }

            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Forwards permission results to PermissionHelper, which calls permissionListener.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.getInstance().onRequestPermissionsResult(this,
                requestCode, permissions, grantResults);

    }

    /**
     * Asks the user to turn on Bluetooth each time the activity resumes with it off; request code
     * 1 is matched in onActivityResult.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!bluetoothAdapter.isEnabled()) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            }
        }
    }

    /**
     * Stores the current fragment under "mLastFragment" so initTabs can read it back after
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        getSupportFragmentManager().putFragment(outState, "mLastFragment", currentFragment);
        super.onSaveInstanceState(outState);
    }

    /**
     * Turns BleService broadcasts into UI updates, location requests and lost-device tracking.
     * Each action matches at most one branch across the two if-chains.
     */
    public class BleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Creating the device fragment here means the branches below can call it even before
            // the device tab has been shown.
            if (deviceFragment == null) {
                deviceFragment = new DeviceFragment();
            }

            String action = intent.getAction();

            String address = null;
            String name = null;
            Bundle extras = intent.getExtras();

            // address and name stay null when the intent carries no extras.
            if (extras != null) {

                address = intent.getExtras().getString(
                        "device_address", null);
                name = intent.getExtras().getString("device_name", null);
            }

            Log.d(tag, "BleReceiver------action:" + action
                    + " ---- device_address:" + address);

            if (action.equals("com.fenvara.ble.action.device_found")) {
                // Only devices already known to DeviceConfig are listed; unknown addresses are
                // ignored, and known ones get the broadcast name and signal strength.
                int rssi = extras.getInt("rssi");
                DeviceStatus device = DeviceConfig.getBleDevice(address);

                if (device != null) {
                    device.setName(name);
                    device.setRssi(rssi);
                    deviceFragment.addDevice(device);
                }

            } else if (action.equals("com.fenvara.ble.action.antiloss_waring")) {

                deviceFragment.triggerAntilossWarning(address);

            } else if (action.equals("com.fenvara.ble.action.device_single_click")) {
                Log.d(tag, "Mainactivity ---ACTION_DEV_SINGLE_CLICK  -<-----------");
                // 如果是进入拍照页面，那么就发消息给摄像头呼吸键事件
                if (photoTab.isSelected()) {
                    photoFragment.clickedTakePhoto();
                    return;
                }
                // A missing entry in warningStates counts as not warning.
                Boolean isWarning = DeviceFragment.warningStates.get(address);

                // 如果在正在报警，那么此click消息用来撤销警告
                if (isWarning != null && isWarning) {

                    deviceFragment.resetDeviceStatus(address);
                } else {
                    // 否则将进行定位

                    Log.d(tag, "定位:----------------------");

                    // Otherwise the click requests a plain location fix for this device: its name
                    // and address are recorded and lostMode is cleared, so the result is saved as
                    // a normal location record.
                    selectedDeviceName = DeviceConfig
                            .getDeviceName(address);
                    selectedAddress = address;
                    lostMode = false;

                    // Mode 1 starts the Baidu client; any other mode uses Google Play services.
                    if (appSettings.getLocationMode() == 1) {
                        Log.d(tag, "百度定位--");
                        baiduClient.start();
                    } else {
                        Log.d(tag, "google定位--");
                        locateWithGoogle();
                    }
                }

            } else if (action.equals("com.fenvara.ble.action.find_waring")) {

                deviceFragment.triggerFindWarning(address);

            } else if (action
                    .equals("com.fenvara.ble.action.device_gatt_services_discovered")) {

                Toast.makeText(MainActivity.this,
                        R.string.pairing_success,
                        Toast.LENGTH_SHORT).show();
                // Status 1 marks the device connected in the list, the same value onActivityResult
                // uses.
                deviceFragment.updateDeviceStatus(address, 1);

                // 绑定一个设备就上传一次，在做按键事件的时候，不再上传。
                if (!DeviceConfig.isDeviceCounted(address)) {
                    // Each device is reported to the registry only once, and only while the
                    // network is up; without network the report waits for a later pairing.
                    Log.e(tag, "此设备没有上传---------");
                    if (!AppInfo.isNetworkDisconnected(MainActivity.this)) {
                        Log.e(tag, "手机网络正常---------");
                        registerDevice(
                                AppInfo.getAppPackageName(MainActivity.this),
                                address);
                    }
                }

                // The reconnected address is removed from both lost lists by copying each list and
                // rebuilding it without that address; for example lostAddresses [A, B] with
                // address A becomes [B].
                List<String> that = new ArrayList<String>();
                that.addAll(lostAddresses);
                List<String> that2 = new ArrayList<String>();
                that2.addAll(alarmAddresses);
                lostAddresses.clear();
                alarmAddresses.clear();

                for (String t : that2) {
                    if (!address.equals(t)) {
                        alarmAddresses.add(t);
                    }
                }

                for (String t : that) {
                    if (!address.equals(t)) {
                        lostAddresses.add(t);
                    }
                }

                // Clears the alert target whatever device it held, so the repeating lost alert
                // goes quiet.
                pendingAddress = "";

            } else if (action.equals("com.fenvara.ble.action.device_connected")) {

                Log.i(tag, "设备(" + address + ")已连接 ...");

            } else if (action.equals("com.fenvara.ble.action.action_lost_remove")) {
                // Only clears the alert target if it is this device.
                if (pendingAddress.equals(address)) {
                    pendingAddress = "";
                }

                List<String> that = new ArrayList<String>();
                that.addAll(lostAddresses);
                lostAddresses.clear();
                for (String t : that) {
                    if (!address.equals(t)) {
                        lostAddresses.add(t);
                    }
                }

                // The alarm list is rebuilt without the address and without duplicates; for
                // example [B, A, B] with address A becomes [B].
                that.clear();
                that.addAll(alarmAddresses);
                alarmAddresses.clear();
                for (String t : that) {
                    if (!address.equals(t)) {
                        if (!alarmAddresses.contains(t)) {
                            alarmAddresses.add(t);
                        }
                    }
                }

            } else if (action.equals("com.fenvara.ble.action.device_timing_found")) {
                // Records a timing device once; repeats are ignored.
                if (!timingAddresses.contains(address)) {
                    timingAddresses.add(address);
                }

            } else if (action.equals("com.calm.ble.action_restart_ble")) {
                // Power-cycles Bluetooth with UI feedback: all links are dropped and the adapter
                // disabled, then after 2 seconds it is enabled again.
                Toast.makeText(
                        MainActivity.this,
                        getResources().getString(
                                R.string.restatrbluetooth),
                        Toast.LENGTH_SHORT).show();
                deviceFragment.showRestartDialog();
                bleService.disconnectAll();
                bluetoothAdapter.disable();
                restartHandler.postDelayed(new Runnable() {
                    public void run() {

                        bluetoothAdapter.enable();
                        try {
                            // The runnable waits a further 2 seconds inside itself before closing
                            // the scan dialog and reconnecting every device.
                            Thread.sleep(2000);
                            deviceFragment.dismissScanDialog();
                            bleService.reconnectAll();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }, 2000);

            } else if (action.equals("com.calm.ble.action_restart_ble1")) {
                // A silent power-cycle: no toast, no dialog and no reconnect call, with the
                // adapter enabled again after 3 seconds.
                bleService.disconnectAll();
                bluetoothAdapter.disable();

                restartHandler.postDelayed(new Runnable() {
                    public void run() {

                        bluetoothAdapter.enable();

                    }
                }, 3000);

            }
            else if (action.equals("com.fenvara.ble.action.device_scanning")) {
                // The scan start and stop broadcasts show and close the device fragment's scan
                // dialog.
                deviceFragment.showScanDialog();

            } else if (action.equals("com.fenvara.ble.action.device_stop_scan")) {
                deviceFragment.finishScanning();

            }

            else if (action.equals("com.fenvara.ble.action_update_battery_level")) {
                Log.d(tag, "更新电量:设备地址：" + address);
                // A broadcast without an address refreshes every level from the service; with one,
                // only that device's level is updated.
                if (address == null) {
                    deviceFragment.updateDeviceValues(bleService
                            .getBatteryLevels());
                } else {
                    deviceFragment.setDeviceLevel(address,
                            bleService.getBatteryLevel(address));
                }
            }

            // Status 0 marks the device as disconnected, and the address becomes the one used by
            // the next saved location.
            if (action.equals("com.fenvara.ble.action.device_disconnected")) {

                selectedAddress = address;
                deviceFragment.updateDeviceStatus(address, 0);

            } else if (action.equals("com.calm.ble.action_dev_add_lost")) {

                // The address is added to lostAddresses once, and pendingAddress makes
                // lostAlertRunnable alert it every 4 seconds.
                if (!lostAddresses.contains(address)) {
                    lostAddresses.add(address);
                }

                pendingAddress = address;

            } else if ("com.fenvara.ble.action_take_photo".equals(action)) {
                // The photo tab may never have been opened, and then there is no camera to use.
                if (photoFragment != null) {
                    photoFragment.clickedTakePhoto();
                }

            } else if (action.equals("com.fenvara.ble.action.device_lost")) {
                // A lost device triggers a fix saved as a lost record. The name comes from the
                // broadcast, while selectedAddress keeps the value last set by a click or
                // disconnect broadcast.
                Bundle values = intent.getExtras();
                selectedDeviceName = values.getString("device_name", null);
                lostMode = true;

                if (appSettings.getLocationMode() == 1) {
                    baiduClient.start();
                } else {
                    locateWithGoogle();
                }

            }
        }
    }

    /**
     * Shows a toast for the two error actions registered in onCreate; other actions are ignored.
     */
    private class ErrorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.d(tag, "百度地图action: " + action);
            if (action.equals("permission check error")) {
                Toast.makeText(MainActivity.this,
                        R.string.baidu_lbs_api_key_error, Toast.LENGTH_SHORT).show();
            } else if (action.equals("network error")) {
                Toast.makeText(MainActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reverse-geocodes one Location off the main thread, then stores the address text through
     * DeviceConfig on the main thread. lostMode is read when the task finishes, not when it
     * starts.
     */
    private class ReverseGeocodeTask extends AsyncTask<Location, String, String> {
        /**
         * Keeps the input location, so showAddress saves the original coordinates next to the
         * address text.
         */
        Location location;
        Context mContext;

        public ReverseGeocodeTask(Context context) {
            super();
            mContext = context;
        }

        @Override
        protected String doInBackground(Location... loc) {

            // Geocoder resolves the coordinates into address parts in the device's default locale;
            // at most one result is requested.
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

            String result = null;

            List<Address> addressList = null;

            // Without a location or an address the result is null, and showAddress records
            // nothing.
            if (loc == null || loc.length == 0) {
                return null;
            }

            // Only the first location passed to execute is used.
            location = loc[0];

            if (location == null) {
                return null;
            }

            try {
                // An IOException, such as an unreachable geocoding backend, yields null. An
                // IllegalArgumentException from out-of-range coordinates is logged with those
                // coordinates and also yields null.
                addressList = geocoder.getFromLocation(
                        location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e1) {
                e1.printStackTrace();
                return null;
            } catch (IllegalArgumentException e2) {
                // Builds a log line naming the rejected latitude and longitude.
                String errorString = "Illegal arguments "
                        + Double.toString(location.getLatitude())
                        + " , "
                        + Double.toString(location.getLongitude())
                        + " passed to address service";
                Log.d("NOVA", errorString);
                e2.printStackTrace();
                return null;
            }

            // Parts are joined with no separator, followed by the address's own latitude and
            // longitude after spaces; for example country "France", locality "Paris", 48.85 and
            // 2.35 give "FranceParis 48.85 2.35".
            if (addressList != null && addressList.size() > 0) {
                Address address = addressList.get(0);
                StringBuilder addressText = new StringBuilder();
                for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
                }

                // Each part is appended only if isValidText accepts it, in the order country,
                // admin area, locality, sub-locality, thoroughfare.
                if (isValidText(address.getCountryName())) {
                    addressText.append(address.getCountryName());
                }

                if (isValidText(address.getAdminArea())) {
                    addressText.append(address.getAdminArea());
                }

                if (isValidText(address.getLocality())) {
                    addressText.append(address.getLocality());
                }

                if (isValidText(address.getSubLocality())) {
                    addressText.append(address.getSubLocality());
                }

                if (isValidText(address.getThoroughfare())) {
                    addressText.append(address.getThoroughfare());
                }

                addressText.append(" " + address.getLatitude());
                addressText.append(" " + address.getLongitude());

                result = addressText.toString();
            } else {
                result = null;
            }

            return result;
        }

        /**
         * Saves the geocoded text for the selected device. A null or empty result stores nothing.
         */
        protected void showAddress(String result) {
            Log.d("NOVA", "Google 定位:" + result);

            if (TextUtils.isEmpty(result)) {
                if (!lostMode) {

                }
            } else {
                // Not lost mode: a plain location record. Lost mode: a lost record, followed by
                // notifyLostLocationSaved.
                if (!lostMode) {
                    DeviceConfig.insertLocation
                            (location.getLatitude(),
                                    location.getLongitude(), result,
                                    selectedDeviceName,
                                    selectedAddress);

                } else {
                    DeviceConfig.insertLost
                            (location.getLatitude(),
                                    location.getLongitude(), result,
                                    selectedDeviceName,
                                    selectedAddress);
                    DeviceConfig.notifyLostLocationSaved();
                }
            }

        }

        /**
         * AsyncTask calls this on the main thread with the value doInBackground returned.
         */
        @Override
        protected void onPostExecute(String address) {
            showAddress(address);
        }

    }

    /**
     * Receives Baidu fixes about once a second while the client runs. The first fix that has an
     * address string stops the client and is saved; fixes without an address are ignored, so the
     * client keeps trying.
     */
    private class BaiduLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {

            if (location != null) {

                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                String locationDesc = location.getAddrStr();

                // Fixes without an address string leave the client running, so the next fix is
                // tried.
                if (!TextUtils.isEmpty(locationDesc)) {

                    baiduClient.stop();

                    // An empty device name means no record is written, although the client has
                    // already stopped.
                    if (TextUtils.isEmpty(selectedDeviceName)) {

                    } else {
                        // lostMode picks a lost record plus notification over a plain location
                        // record, as in ReverseGeocodeTask.showAddress.
                        if (lostMode) {
                            DeviceConfig.insertLost
                                    (latitude, longitude, locationDesc,
                                            selectedDeviceName, selectedAddress);
                            DeviceConfig.notifyLostLocationSaved();

                        } else {
                            DeviceConfig.insertLocation
                                    (latitude, longitude, locationDesc,
                                            selectedDeviceName, selectedAddress);

                        }
                    }

                }
            }

        }

    }
}
