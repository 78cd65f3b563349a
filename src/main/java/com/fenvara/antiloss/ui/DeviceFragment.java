/*
 * Shows the tracked Bluetooth tag as a list row and runs its alarms; addDevice and setDevice keep
 * the list at one device at most. The hosting activity and BLE service push connection changes,
 * battery levels, scan results and warnings into the public methods, which edit the DeviceStatus
 * objects in devices and then refresh the adapter. The row button acts by status code: 0 starts a
 * connect, 1 enters the find alarm state, 2 retries the connect and 3 stops an alarm. Remote
 * alarms repeat through warningHandler every 5 s while the static warningStates entry for the
 * address is true, with messages keyed by the device id so each device's repeats can be cancelled
 * on their own. Local alarms play a tune through AlarmSoundPlayer and vibrate through the shared
 * vibrateRunnable. bleService is fetched lazily from MainActivity, and the views exist only after
 * onCreateView.
 */
package com.fenvara.antiloss.ui;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvara.antiloss.ble.BleService;
import com.fenvara.antiloss.db.DeviceConfig;
import com.fenvara.antiloss.model.DeviceStatus;
import com.fenvara.antiloss.settings.AppSettings;
import com.fenvara.antiloss.util.AlarmSoundPlayer;
import com.fenvara.antiloss.util.AppState;
import com.fenvara.antiloss.view.SwipeListView;
import com.fenvara.eTracker.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceFragment extends Fragment {
    private class DeviceAdapter extends BaseAdapter {
        private Handler handler = new Handler();

        @Override
        public int getCount() {
            // The row count is the live size of devices, so any change to the list needs a notify
            // call before it reaches the screen.
            return DeviceFragment.this.devices.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressLint({"NewApi"})
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on each call and only the operation button is bound: its
            // icon follows the device status and its click runs the per-status action below.
            View rootView = LayoutInflater.from(DeviceFragment.this.getActivity()).inflate(R.layout.device_item, null);
            ImageView operationBtn = (ImageView) rootView.findViewById(R.id.operation_btn);
            final DeviceStatus device = DeviceFragment.this.devices.get(position);
            operationBtn.setImageResource(device.getStatusIcon());
            operationBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The service is fetched lazily; if MainActivity still has none to give, the
                    // click does nothing.
                    if (DeviceFragment.this.bleService == null) {
                        DeviceFragment.this.ensureBleService();
                    }
                    if (DeviceFragment.this.bleService != null) {
                        switch (device.getStatus()) {
                            // Status 0 marks the row as 2 while connecting. If connect refuses at
                            // once, the row drops back to 0 after 1000 ms; a request that is
                            // accepted leaves status 2 until another call changes it.
                            case 0:
                                device.setStatus(2);
                                if (!DeviceFragment.this.bleService.connect(device.getAddress())) {
                                    DeviceFragment.this.resetHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            device.setStatus(0);
                                        }
                                    }, 1000);
                                    return;
                                }
                                return;
                            // Status 1 starts a find alarm: the flag in warningStates lets
                            // warningHandler keep repeating, the first repeat is queued 5 s later
                            // under the device's message id, and the row turns to 3.
                            case 1:
                                String deviceAddress = device.getAddress();
                                // Device types other than 1 use alert level 2 (arg1 2, obj the
                                // address). Type 1 sends a hex command instead (arg1 99, obj a
                                // String array). With ring-on-find off, arg1 89 sends nothing.
                                if (DeviceConfig.getVersion(deviceAddress) != 1) {
                                    if (DeviceConfig.isFindLightOn(device.getAddress())) {
                                        DeviceFragment.warningStates.put(device.getAddress(), true);
                                        DeviceFragment.this.bleService.sendAlertLevel((byte) 2, device.getAddress());
                                    }
                                    // Status 3 is set even when nothing was sent, so the button
                                    // next offers the stop action.
                                    device.setStatus(3);
                                    DeviceAdapter.this.notifyDataSetInvalidated();
                                    Message msg = DeviceFragment.this.warningHandler.obtainMessage(DeviceFragment.this.getMessageWhat(device.getAddress()));
                                    msg.arg1 = DeviceConfig.isFindLightOn(device.getAddress()) ? 2 : 89;
                                    msg.obj = device.getAddress();
                                    // Queued even with arg1 89; the handler ignores such a
                                    // message, so no repeat chain starts.
                                    DeviceFragment.this.warningHandler.sendMessageDelayed(msg, 5000);
                                    return;
                                }
                                if (DeviceConfig.isFindLightOn(device.getAddress())) {
                                    DeviceFragment.warningStates.put(device.getAddress(), true);
                                    DeviceFragment.this.bleService.sendCommand("5a6b03000101ca", device.getAddress());
                                }
                                // Packs the address and command for the handler, which reads
                                // obj[0] as the address and obj[1] as the command.
                                String[] objArr = new String[]{deviceAddress, "5a6b03000101ca"};
                                device.setStatus(3);
                                DeviceAdapter.this.notifyDataSetInvalidated();
                                Message msg2 = DeviceFragment.this.warningHandler.obtainMessage(DeviceFragment.this.getMessageWhat(device.getAddress()));
                                msg2.arg1 = DeviceConfig.isFindLightOn(device.getAddress()) ? 99 : 89;
                                msg2.obj = objArr;
                                DeviceFragment.this.warningHandler.sendMessageDelayed(msg2, 5000);
                                return;
                            // Status 2 retries the connect; a refused request still resets the row
                            // to 0 after 1000 ms.
                            case 2:
                                if (!DeviceFragment.this.bleService.connect(device.getAddress())) {
                                    device.setStatus(2);
                                    DeviceFragment.this.resetHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            device.setStatus(0);
                                        }
                                    }, 1000);
                                    return;
                                }
                                return;
                            // Status 3 stops the alarm: clearing the flag ends the repeat chain, a
                            // stop signal is sent, and the row returns to 1 or 0 by the
                            // fragment-wide connected flag rather than a per-device state.
                            case 3:
                                DeviceFragment.warningStates.put(device.getAddress(), false);
                                // Type 1 devices take a hex command to stop and other types alert
                                // level 0, matching the two kinds of start signal sent in case 1.
                                if (DeviceConfig.getVersion(device.getAddress()) == 1) {
                                    DeviceFragment.this.bleService.sendCommand("5a6b03000100c9", device.getAddress());
                                    if (DeviceFragment.this.connected) {
                                        device.setStatus(1);
                                    } else {
                                        device.setStatus(0);
                                    }
                                    DeviceAdapter.this.notifyDataSetInvalidated();
                                    // Also drops a repeat that is already queued, so none fires
                                    // after the stop.
                                    DeviceFragment.this.warningHandler.removeMessages(DeviceFragment.this.getMessageWhat(device.getAddress()));
                                } else {
                                    DeviceFragment.this.bleService.sendAlertLevel((byte) 0, device.getAddress());
                                    if (DeviceFragment.this.connected) {
                                        device.setStatus(1);
                                    } else {
                                        device.setStatus(0);
                                    }
                                    DeviceAdapter.this.notifyDataSetInvalidated();
                                    DeviceFragment.this.warningHandler.removeMessages(DeviceFragment.this.getMessageWhat(device.getAddress()));
                                }
                                // Ringing means local sound and vibration are running.
                                // vibrateRunnable is shared, so removing it stops vibration for
                                // every device.
                                if (device.isRinging()) {
                                    device.setRinging(false);
                                    DeviceFragment.this.vibrateHandler.removeCallbacks(DeviceFragment.this.vibrateRunnable);
                                    AlarmSoundPlayer.getInstance(DeviceFragment.this.getActivity()).stop(device.getAddress());
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                }
            });
            return rootView;
        }
    }

    /**
     * Static, so alarm flags outlive any one fragment instance. Keyed by address; true keeps
     * warningHandler repeating for that device.
     */
    public static Map<String, Boolean> warningStates = new HashMap<>();
    private BleService bleService;
    /**
     * Created with the fragment, so updates that come before onCreateView only change data;
     * initViews attaches it to the list view.
     */
    private DeviceAdapter adapter = new DeviceAdapter();
    /**
     * One flag for all devices, set by updateDeviceStatus: true after any non-zero status, false
     * after a disconnect.
     */
    private boolean connected = false;
    /**
     * Tracked devices; the adapter and the listeners read it by position.
     */
    private List<DeviceStatus> devices = new ArrayList<>();
    private View rootView;
    private final String tag = getClass().getSimpleName();
    private ProgressDialog progressDialog;
    /**
     * Set in onActivityResult when the user asks for a disconnect, so the next disconnect report
     * is handled without an alarm.
     */
    private boolean rescanPending = false;
    /**
     * Runs the 1000 ms fallbacks that return a row whose connect was refused to status 0.
     */
    private Handler resetHandler = new Handler();
    private TextView titleView;
    private Button leftButton;
    private SwipeListView listView;
    /**
     * Vibrates for 250 ms and reposts itself every 1000 ms until removeCallbacks, which drops
     * every pending post of it; started 200 ms after an alarm, it buzzes at 200, 1200, 2200 ms and
     * so on.
     */
    private Runnable vibrateRunnable = new Runnable() {
        @Override
        public void run() {
            DeviceFragment.this.vibrator.vibrate(250);
            DeviceFragment.this.vibrateHandler.postDelayed(this, 1000);
        }
    };
    private Handler vibrateHandler = new Handler();
    private Vibrator vibrator;
    // Repeats the device alarm every 5 s while its warning state stays true.
    // arg1 99: hex command in obj[1] for address obj[0]; 89: nothing is sent; otherwise an alert level.
    private Handler warningHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(DeviceFragment.this.tag, "WarningHandler.handleMessage: " + msg);
            DeviceFragment.this.ensureBleService();
            // Without a service the message is dropped and its chain ends.
            if (DeviceFragment.this.bleService != null) {
                Message message;
                if (msg.arg1 == 99) {
                    DeviceFragment.this.bleService.sendCommand(((String[]) msg.obj)[1], ((String[]) msg.obj)[0]);
                    // The command is sent first and only then the flag checked, so a message that
                    // fires after the flag turned false still sends once but queues no further
                    // repeat.
                    if (DeviceFragment.warningStates.get(((String[]) msg.obj)[0])) {
                        message = obtainMessage(msg.what);
                        message.arg1 = msg.arg1;
                        message.obj = msg.obj;
                        sendMessageDelayed(message, 5000);
                    }
                } else if (msg.arg1 != 89) {
                    // Here arg1 is the alert level itself, 1 or 2, and obj is the address.
                    DeviceFragment.this.bleService.sendAlertLevel((byte) msg.arg1, (String) msg.obj);
                    if (DeviceFragment.warningStates.get(msg.obj)) {
                        message = obtainMessage(msg.what);
                        message.arg1 = msg.arg1;
                        message.obj = msg.obj;
                        sendMessageDelayed(message, 5000);
                    }
                }
            }
        }
    };
    /**
     * A fixed id, so a newer lost notification replaces the one still shown.
     */
    private int notificationId = 110;
    /**
     * Holds the last built notification; each call builds it again.
     */
    private Notification notification;
    /**
     * Channel used on API 26 and later; it is created again on each lost notification.
     */
    private static String channelId = "channel1";

    /**
     * Uses the stored device id as Message.what, so removeMessages with it cancels only that
     * device's repeats.
     */
    private int getMessageWhat(String address) {
        return DeviceConfig.getDeviceId(address);
    }

    /**
     * bleService is only filled here; it stays null while MainActivity has no service to give.
     */
    private void ensureBleService() {
        if (this.bleService == null) {
            this.bleService = ((MainActivity) getActivity()).getBleService();
        }
    }

    /**
     * Posts a notification only while the app is not in the foreground; tapping it opens
     * MainActivity and auto-cancel then removes it.
     */
    private void showLostNotification(String deviceName) {
        if (!AppState.isAppOnForeground(getActivity())) {
            String warningMsg = deviceName + getResources().getString(R.string.device_out_rect);
            String warningTitle = getResources().getString(R.string.notify_warning);
            NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent pi = PendingIntent.getActivity(getActivity(), 0, new Intent(getActivity(), MainActivity.class), 0);
            // API 22–25 use the compat builder, 16–21 the platform builder, and 26+ create the
            // channel first. Recreating an existing channel id does not add a second channel.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                this.notification = new NotificationCompat.Builder(getActivity()).setAutoCancel(true).setSmallIcon(R.mipmap.icon).setTicker(warningTitle).setDefaults(Notification.DEFAULT_ALL).setLights(Color.BLUE, 5000, 0).setContentTitle(warningTitle).setContentIntent(pi).setContentText(warningMsg).build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                this.notification = new Notification.Builder(getActivity()).setAutoCancel(true).setSmallIcon(R.mipmap.icon).setTicker(warningTitle).setDefaults(Notification.DEFAULT_ALL).setLights(Color.BLUE, 5000, 0).setContentTitle(warningTitle).setContentIntent(pi).setContentText(warningMsg).build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(new NotificationChannel(channelId, "notice", NotificationManager.IMPORTANCE_DEFAULT));
                this.notification = new NotificationCompat.Builder(getActivity(), channelId).setAutoCancel(true).setSmallIcon(R.mipmap.icon).setTicker(warningTitle).setDefaults(Notification.DEFAULT_ALL).setLights(Color.BLUE, 5000, 0).setContentTitle(warningTitle).setContentIntent(pi).setContentText(warningMsg).build();
            }
            nm.notify(this.notificationId, this.notification);
        }
    }

    private void initViews() {
        leftButton = (Button) rootView.findViewById(R.id.left_btn);
        titleView = (TextView) rootView.findViewById(R.id.title_tv);
        listView = (SwipeListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(this.adapter);
        // Restores the title when the view is recreated with a device already in the list.
        if (devices.size() != 0) {
            Log.i("Name", "----" + devices.get(0).getName());
            titleView.setText(devices.get(0).getName());
        }
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothAdapter blueAdapter = ((BluetoothManager) DeviceFragment.this.getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                // Scanning is only started with Bluetooth on and an empty list; in every other
                // case a toast is shown instead and nothing is scanned.
                if (blueAdapter.isEnabled()) {
                    if (DeviceFragment.this.devices.size() == 0) {
                        DeviceFragment.this.ensureBleService();
                        // With no service available the tap does nothing.
                        if (DeviceFragment.this.bleService != null) {
                            DeviceFragment.this.bleService.scan(true);
                            return;
                        }
                        return;
                    }
                    Toast.makeText(DeviceFragment.this.getActivity(), "请滑动删除当前设备后再扫描", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(DeviceFragment.this.getActivity(), "请先打开手机蓝牙！", Toast.LENGTH_SHORT).show();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap silences a ringing alarm locally and clears its flag, which stops the
                // repeats. No stop alert is sent to the device and the status is left unchanged.
                DeviceStatus status = DeviceFragment.this.devices.get(position);
                if (status.isRinging()) {
                    status.setRinging(false);
                    DeviceFragment.warningStates.put(status.getAddress(), false);
                    DeviceFragment.this.vibrateHandler.removeCallbacks(DeviceFragment.this.vibrateRunnable);
                    AlarmSoundPlayer.getInstance(DeviceFragment.this.getActivity()).stop(status.getAddress());
                }
                // Clears the alerted flag left by a silent or finished alarm and redraws the row.
                if (status.isAlerted()) {
                    status.setAlerted(false);
                    DeviceFragment.this.adapter.notifyDataSetInvalidated();
                }
            }
        });
        listView.setRemoveListener(new SwipeListView.RemoveListener() {
            @Override
            public void removeItem(SwipeListView.RemoveDirection direction, int position) {
                try {
                    DeviceStatus dev = DeviceFragment.this.devices.get(position);
                    // A device in status 3 is alarming and cannot be removed; a toast is shown and
                    // the row stays.
                    if (dev.getStatus() != 3) {
                        // Announces the removal, drops the device from the service and stops its
                        // local alarm before the row itself is removed.
                        DeviceFragment.this.broadcastDeviceAction("com.fenvara.ble.action.action_lost_remove", dev.getAddress(), dev.getName());
                        DeviceFragment.this.ensureBleService();
                        if (DeviceFragment.this.bleService != null) {
                            DeviceFragment.this.bleService.removeDevice(dev.getAddress());
                        }
                        // Only a ringing device has sound and vibration to stop; the player is
                        // stopped for this address only.
                        if (dev.isRinging()) {
                            DeviceFragment.this.vibrateHandler.removeCallbacks(DeviceFragment.this.vibrateRunnable);
                            AlarmSoundPlayer.getInstance(DeviceFragment.this.getActivity()).stop(dev.getAddress());
                        }
                        DeviceFragment.this.devices.remove(position);
                        DeviceFragment.this.adapter.notifyDataSetChanged();
                        return;
                    }
                    Toast.makeText(DeviceFragment.this.getActivity(), "报警状态时不能删除设备", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Must run before any alarm starts, since vibrateRunnable uses this field.
     */
    private void initVibrator() {
        this.vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Other components learn of removals and losses through these broadcasts; receivers read the
     * extras device_address and device_name.
     */
    private void broadcastDeviceAction(String action, String address, String name) {
        Intent intent = new Intent(action);
        intent.putExtra("device_address", address);
        intent.putExtra("device_name", name);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Returns the live list, so changes made by callers show in the adapter on its next refresh.
     */
    public List<DeviceStatus> getDevices() {
        return this.devices;
    }

    /**
     * Replaces whatever was tracked with this one device; the list view is not refreshed here.
     */
    public void setDevice(DeviceStatus status) {
        this.devices.clear();
        this.devices.add(status);
    }

    /**
     * Requires onCreateView to have run, since titleView is set there.
     */
    public void setTitleText(String str) {
        Log.i("Name", "-----" + str);
        this.titleView.setText(str);
    }

    /**
     * The address is matched against getAddress(). An unknown address only refreshes the list. Status
     * 0 is a disconnect; any other value is stored as is and treated as connected.
     */
    public void updateDeviceStatus(String address, int deviceStatus) {
        Log.d("CALM", "enter changeDeviceStatus:" + address + "," + deviceStatus);
        DeviceStatus targetDevice = null;
        for (int i = 0; i < this.devices.size(); i++) {
            if (this.devices.get(i).getAddress().equals(address)) {
                targetDevice = this.devices.get(i);
                break;
            }
        }
        // An unknown address changes no state. isResumed guards each refresh because updates can
        // arrive while the fragment is paused, and onResume redraws later.
        if (targetDevice == null) {
            if (isResumed()) {
                this.adapter.notifyDataSetInvalidated();
            }
            return;
        } else if (deviceStatus == 0) {
            Log.i("STATUS_DISCONNECTED", "enter DEVICE_STATUS_DISCONNECTED");
            this.connected = false;
            // Pending remote repeats for the tag are cancelled, since it can no longer be reached.
            this.warningHandler.removeMessages(getMessageWhat(address));
            // A disconnect requested by the user raises no alarm.
            if (this.rescanPending) {
                targetDevice.setStatus(0);
                this.adapter.notifyDataSetInvalidated();
                this.rescanPending = false;
                return;
            }
            // Example: do-not-disturb on with anti-loss on gives a silent alert (alerted,
            // broadcast, status 0); do-not-disturb off with anti-loss on gives sound, vibration,
            // notification and status 3; do-not-disturb off with anti-loss off only broadcasts and
            // notifies and leaves the status; do-not-disturb on with anti-loss off changes
            // nothing.
            boolean disturb = AppSettings.getInstance(getActivity()).isNotDisturbEnabled();
            boolean enabled = DeviceConfig.isAntilossOn(address);
            if (disturb) {
                if (enabled) {
                    targetDevice.setAlerted(true);
                    broadcastDeviceAction("com.calm.ble.action_dev_add_lost", targetDevice.getAddress(), targetDevice.getName());
                    targetDevice.setStatus(0);
                }
            } else {
                broadcastDeviceAction("com.fenvara.ble.action.device_lost", targetDevice.getAddress(), targetDevice.getName());
                showLostNotification(targetDevice.getName());
                this.rescanPending = false;
                if (enabled) {
                    targetDevice.setRinging(true);
                    targetDevice.setAlerted(true);
                    int vol = DeviceConfig.getAntilossVolume(address);
                    int tune = DeviceConfig.getAntilossRing(address);
                    // Vibration starts after 200 ms and keeps repeating until a row tap, a
                    // reconnect or a removal stops it.
                    this.vibrateHandler.postDelayed(this.vibrateRunnable, 200);
                    AlarmSoundPlayer.getInstance(getActivity()).play(tune, vol, true, address);
                    Log.d(this.tag, "changedevicestatus--失连--- play sound:" + tune + "," + vol);
                    broadcastDeviceAction("com.calm.ble.action_dev_add_lost", targetDevice.getAddress(), targetDevice.getName());
                    targetDevice.setStatus(3);
                }
            }
        } else {
            Log.i("STATUS_CONNECTED", "enter DEVICE_STATUS_CONNECTED");
            this.connected = true;
            // A reconnect clears the alerted flag and stops any local alarm for this address.
            targetDevice.setAlerted(false);
            if (targetDevice.isRinging()) {
                AlarmSoundPlayer.getInstance(getActivity()).stop(address);
                this.vibrateHandler.removeCallbacks(this.vibrateRunnable);
                targetDevice.setRinging(false);
            }
            // The reported non-zero value is stored unchanged, and the row icon follows it.
            targetDevice.setStatus(deviceStatus);
        }
        if (isResumed()) {
            this.adapter.notifyDataSetInvalidated();
        }
        Log.d("CALM", "exit changeDeviceStatus");
    }

    /**
     * Sets the battery level on every matching device and refreshes only if something matched.
     */
    public void updateDeviceValues(Map<String, Integer> deviceValues) {
        boolean changed = false;
        // Every pair is compared; with one device and a map of two addresses, at most one entry
        // matches and sets its level.
        for (DeviceStatus dev : this.devices) {
            for (String address : deviceValues.keySet()) {
                if (dev.getAddress().equals(address)) {
                    dev.setBatteryLevel(deviceValues.get(address));
                    changed = true;
                }
            }
        }
        if (changed) {
            this.adapter.notifyDataSetInvalidated();
        }
    }

    public void showScanDialog() {
        Log.d(this.tag, "deviceScanning ...isResumed()=" + isResumed());
        if (isResumed()) {
            // The dialog is built once and reused, and cancelling it stops the scan.
            // progressDialog is shared with showRestartDialog, so a dialog created there is reused
            // here with that message and without a cancel action.
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(getActivity());
                this.progressDialog.setMessage(getResources().getString(R.string.searching));
                this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        DeviceFragment.this.ensureBleService();
                        if (DeviceFragment.this.bleService != null) {
                            DeviceFragment.this.bleService.scan(false);
                        }
                    }
                });
            }
            if (!this.progressDialog.isShowing()) {
                this.progressDialog.show();
            }
        }
    }

    /**
     * Keeps a single device. A new one replaces the current one only when its getRssi() is
     * strictly larger: with a current total of 5, a new total of 5 is ignored and 6 replaces it.
     */
    public void addDevice(DeviceStatus device) {
        // Fetching the service here lets finishScanning connect later, since finishScanning does
        // not fetch it itself.
        ensureBleService();
        if (this.devices.size() == 0) {
            this.devices.add(device);
        } else  if (this.devices.get(0).getRssi() < device.getRssi()){
            this.devices.clear();
            this.devices.add(device);
        }
    }

    public void triggerAntilossWarning(String deviceAddress) {
        Log.i("CALM", "enter antilossWarning ... " + deviceAddress);
        DeviceStatus warningDevice = null;
        // There is no break, so with duplicate addresses the last match is used.
        for (DeviceStatus dev : this.devices) {
            if (dev.getAddress().equals(deviceAddress)) {
                warningDevice = dev;
            }
        }
        if (warningDevice != null) {
            // The notification is tried even when do-not-disturb is on; it only appears in the
            // background.
            showLostNotification(warningDevice.getName());
            if (!AppSettings.getInstance(getActivity()).isNotDisturbEnabled() && DeviceConfig.isAntilossOn(deviceAddress)) {
                warningDevice.setRinging(true);
                warningDevice.setAlerted(true);
                this.vibrateHandler.postDelayed(this.vibrateRunnable, 200);
                int volume = DeviceConfig.getAntilossVolume(deviceAddress);
                int tune = DeviceConfig.getAntilossRing(deviceAddress);
                AlarmSoundPlayer.getInstance(getActivity()).play(tune, volume, true, deviceAddress);
                Log.d(this.tag, "antilossWaring------- play sound:" + tune + "," + volume);
                // The first repeat is queued 15 s out and the signal is also sent at once;
                // example: anti-loss light off on a type other than 1 sends alert level 1 now and
                // again at 15, 20 and 25 s while the flag holds.
                if (DeviceConfig.getVersion(deviceAddress) == 1) {
                    int msgArg = DeviceConfig.isAntilossLightOn(deviceAddress) ? 99 : 89;
                    String[] objs = new String[]{deviceAddress, "5a6b03000101ca"};
                    warningStates.put(deviceAddress, true);
                    Message msg = this.warningHandler.obtainMessage(getMessageWhat(deviceAddress));
                    msg.arg1 = msgArg;
                    msg.obj = objs;
                    this.warningHandler.sendMessageDelayed(msg, 15000);
                    // With arg1 89 nothing is sent now, and the queued message is ignored by the
                    // handler, so no repeats follow.
                    if (msgArg == 99) {
                        this.bleService.sendCommand(objs[1], deviceAddress);
                    }
                } else {
                    int signal = DeviceConfig.isAntilossLightOn(deviceAddress) ? 2 : 1;
                    warningStates.put(deviceAddress, true);
                    Message msg2 = this.warningHandler.obtainMessage(getMessageWhat(deviceAddress));
                    msg2.arg1 = signal;
                    msg2.obj = deviceAddress;
                    this.warningHandler.sendMessageDelayed(msg2, 15000);
                    this.bleService.sendAlertLevel((byte) signal, deviceAddress);
                }
                // Status 3 lets the row button stop the alarm.
                warningDevice.setStatus(3);
            }
        }
        if (isResumed()) {
            this.adapter.notifyDataSetInvalidated();
        }
        Log.d("CALM", "exit antilossWarning");
    }

    /**
     * Only the first device with this address is updated.
     */
    public void setDeviceLevel(String address, int level) {
        Iterator<DeviceStatus> it = this.devices.iterator();
        while (it.hasNext()) {
            DeviceStatus device = it.next();
            if (device.getAddress().equals(address)) {
                device.setBatteryLevel(level);
                this.adapter.notifyDataSetInvalidated();
                return;
            }
        }
    }

    public void finishScanning() {
        // Acts only when a scan dialog is showing and the fragment is resumed; then the kept
        // device, the one with the largest getRssi() seen by addDevice, becomes the title and is
        // connected at once.
        if (this.progressDialog != null && this.progressDialog.isShowing() && isResumed()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
            if (this.devices.size() > 0) {
                DeviceStatus status = this.devices.get(0);
                Log.i("Name", "----" + status.getName());
                this.titleView.setText(status.getName());
                if (isResumed()) {
                    this.adapter.notifyDataSetInvalidated();
                }
                if (this.bleService != null) {
                    Toast.makeText(getActivity(), R.string.pairing_device, Toast.LENGTH_SHORT).show();
                    this.bleService.connect(status.getAddress());
                }
            }
        }
    }

    public void triggerFindWarning(String deviceAddress) {
        // Only the first match is changed; status 3 is set even under do-not-disturb, where only
        // the alerted flag marks the row.
        for (DeviceStatus dev : this.devices) {
            if (dev.getAddress().equals(deviceAddress)) {
                dev.setStatus(3);
                showLostNotification(dev.getName());
                if (!AppSettings.getInstance(getActivity()).isNotDisturbEnabled()) {
                    dev.setRinging(true);
                    dev.setAlerted(true);
                    // Uses the default volume and the find tune, not the anti-loss ones, and no
                    // remote signal is sent.
                    int volume = DeviceConfig.getDefaultVolume(deviceAddress);
                    int tune = DeviceConfig.getFindRing(deviceAddress);
                    AlarmSoundPlayer.getInstance(getActivity()).play(tune, volume, true, deviceAddress);
                    Log.d(this.tag, "findWaring------- play sound:" + tune + "," + volume);
                    this.vibrateHandler.postDelayed(this.vibrateRunnable, 200);
                } else {
                    dev.setAlerted(true);
                }
                break;
            }
        }
        if (isResumed()) {
            this.adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Unlike showScanDialog this shows even when the fragment is not resumed, and the dialog it
     * builds has no cancel action.
     */
    public void showRestartDialog() {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(getActivity());
            this.progressDialog.setMessage(getResources().getString(R.string.restatrbluetooth));
        }
        if (!this.progressDialog.isShowing()) {
            this.progressDialog.show();
        }
    }

    /**
     * Unpins the device, sets status 1, drops pending repeats and clears its warning flag, so that
     * the tag's next click records a location again. Sound and vibration are not touched.
     */
    public void resetDeviceStatus(String address) {
        // The flag is cleared for the address even if no device in the list matches it.
        warningStates.put(address, false);
        for (int i = 0; i < this.devices.size(); i++) {
            if (this.devices.get(i).getAddress().equals(address)) {
                this.devices.get(i).setRinging(false);
                this.devices.get(i).setStatus(1);
                this.warningHandler.removeMessages(getMessageWhat(address));
            }
        }
        if (isResumed()) {
            this.adapter.notifyDataSetInvalidated();
        }
    }

    public void dismissScanDialog() {
        // Nulling the field makes the next show build a fresh dialog with its own message.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            // Only request 1 is handled. Result 1 disconnects this device with rescanPending set,
            // so the disconnect report that follows raises no alarm.
            if (requestCode == 1) {
                String deviceAddress = data.getStringExtra("device_address");
                // Any result other than 1 reloads the device from DeviceConfig but keeps its live
                // status, alerted and ringing flags.
                if (resultCode != 1) {
                    DeviceStatus newStatus = DeviceConfig.getBleDevice(deviceAddress);
                    for (int i = 0; i < this.devices.size(); i++) {
                        if (this.devices.get(i).getAddress().equals(deviceAddress)) {
                            newStatus.setStatus(this.devices.get(i).getStatus());
                            newStatus.setAlerted(this.devices.get(i).isAlerted());
                            newStatus.setRinging(this.devices.get(i).isRinging());
                            this.devices.set(i, newStatus);
                            this.adapter.notifyDataSetInvalidated();
                            break;
                        }
                    }
                } else {
                    this.rescanPending = true;
                    ensureBleService();
                    if (this.bleService != null) {
                        this.bleService.disconnect(deviceAddress);
                    }
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built before the vibrator is fetched; both must exist before any alarm or
        // title update.
        this.rootView = inflater.inflate(R.layout.fragment_device, container, false);
        initViews();
        initVibrator();
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows whose changes were not drawn while the fragment was paused.
        if (this.adapter != null) {
            this.adapter.notifyDataSetInvalidated();
        }
    }
}
