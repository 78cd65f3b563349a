/*
 * Runs the app's start-up network work against a stub HTTP server started as a separate JVM
 * process: the filter download, the version check, and device registration with its refusal. Tests
 * check what the app does with each answer and, through Stub.count over the server's printed
 * request lines, whether a request was sent at all. Building a Stub points the app's traffic at
 * that stub's port through TestHost.proxyTo. Port 0 leaves the app without a reachable server, and
 * after each test traffic is sent back to the shared stub.
 */
package com.fenvara.antiloss.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenvara.antiloss.MyApplication;
import com.fenvara.antiloss.TestHost;
import com.fenvara.antiloss.db.DeviceConfig;
import com.fenvara.antiloss.settings.AppSettings;
import com.fenvara.antiloss.ui.MainActivity;
import com.fenvara.eTracker.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The start-up network jobs against the stub server (stubs/server/StubServer.java), run as a
 * process on a free port; the app's hosts reach it through the JVM proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    /**
     * Also sent in registration: the request carries it URL-encoded, each colon written as %3A.
     */
    private static final String TAG = "AA:BB:CC:DD:EE:01";
    /** Started before any application is created, so the app's own start-up requests reach it. */
    private static Stub stub;

    /** One stub server process and the request lines it prints. */
    static class Stub {
        /**
         * The server process; it is destroyed at the end of the class, or in a finally block when
         * a test starts its own.
         */
        final Process process;
        final int port;
        final List<String> requests = new ArrayList<String>();

        /**
         * filters and version are the answers this stub serves.
         */
        Stub(String filters, String version) throws Exception {
            // Starts the server as a single-file Java source with the same JVM the tests run on;
            // the "0" argument asks it for a free port.
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/server/StubServer.java", "0", filters, version).redirectErrorStream(true).start();
            final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Blocks until the process prints its first line. Its last colon-separated field is
            // the port, so a line ending in ":41234" gives 41234. If the process dies first, first
            // is null and the constructor throws.
            String first = out.readLine();
            port = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1));
            // Every later line is a request line. They are appended under the list's lock, because
            // count reads the same list from the test thread.
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        synchronized (requests) {
                            requests.add(line);
                        }
                    }
                } catch (Exception e) {
                    // the process ended
                }
            });
            // As a daemon, the reader cannot keep the test JVM alive after the process ends.
            reader.setDaemon(true);
            reader.start();
            // Redirects traffic as soon as the stub exists, so the newest stub takes over from the
            // shared one until the @After method switches back.
            TestHost.proxyTo(port);
        }

        int count(String part) {
            synchronized (requests) {
                // Counts the lines containing the fragment anywhere, so "/getBleFilters" matches
                // every filter request whatever its query string.
                return (int) requests.stream().filter(line -> line.contains(part)).count();
            }
        }
    }

    @BeforeClass
    public static void startStub() throws Exception {
        // Started before any test creates the application, this stub answers the filter list
        // "NewTag,iTAG" and version 12.
        stub = new Stub("NewTag,iTAG", "12");
    }

    @After
    public void proxyBackToStub() throws Exception {
        // Needed after tests that proxy to port 0 or start their own stub; without it, later tests
        // would reach the wrong server or none.
        TestHost.proxyTo(stub.port);
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.process.destroy();
        // Proxying to 0 after the process is gone leaves no redirect pointing at a dead port.
        TestHost.proxyTo(0);
    }

    /** An active network that is not connected. */
    private static void networkDown() {
        ConnectivityManager cm = (ConnectivityManager) TestHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The detailed state is null and the state DISCONNECTED; SettingsJobsTest shows a
        // disconnected active network counts as unavailable.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** The latest message dialog shown, the device tab's scan progress dialog left aside. */
    private static AlertDialog latestMessage() throws InterruptedException {
        // TestHost.await polls until the lambda returns a non-null value.
        return TestHost.await(() -> {
            AlertDialog found = null;
            // The loop keeps the last match, so the most recently shown dialog wins.
            // ProgressDialog is a subclass of AlertDialog, hence the explicit exclusion.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                    found = (AlertDialog) dialog;
                }
            }
            // A dialog shown from another thread gets its buttons a moment after it is listed.
            return found != null && found.getButton(DialogInterface.BUTTON_POSITIVE) != null ? found : null;
        });
    }

    /** A tag advertising under this name is heard by the scan that MainActivity started. */
    private static void heard(String address, String name, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice tag = adapter.getRemoteDevice(address);
        shadowOf(tag).setName(name);
        // Uses the first registered scan callback, so MainActivity must already be scanning. The
        // ScanResult has no scan record and a zero timestamp.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(tag, null, rssi, 0L));
    }

    @Test
    public void startReplacesTheDefaultFiltersAndOfflineAsksNothing() throws Exception {
        MyApplication app = MyApplication.getInstance();
        // Before the stub's answer arrives, the built-in list is in use.
        assertEquals("Clouds,iTAG", app.getBleFilters());
        // Waits for the start-up request to replace the list with the stub's answer.
        TestHost.await(() -> app.getBleFilters().equals("NewTag,iTAG"));
        MainActivity activity = TestHost.launchMain();
        // The Clouds tag is louder at -40, yet NewTag at -60 becomes the first device, so the
        // replaced list no longer admits Clouds.
        heard("AA:BB:CC:DD:EE:03", "Clouds", -40);
        heard(TAG, "NewTag", -60);
        assertEquals("NewTag", TestHost.await(activity::getFirstDevice).getName());

        // Snapshots the request count so the check below looks only at requests made after the
        // network goes down.
        int asked = stub.count("/getBleFilters");
        networkDown();
        app.requestBleFilters();
        // A fixed pause plus one pass through await gives any background request time to reach the
        // stub before the count is compared.
        Thread.sleep(500);
        TestHost.await(() -> true);
        assertEquals(asked, stub.count("/getBleFilters"));
        // The list fetched earlier survives the skipped request.
        assertEquals("NewTag,iTAG", app.getBleFilters());
    }

    @Test
    public void versionCheckStoresTheNumberAndReturnsItWhenTheServerIsDown() throws Exception {
        // The stub answers 12, and fetchVersion both returns it and stores it where getAdmin
        // reads.
        assertEquals(12, VersionChecker.fetchVersion());
        assertEquals(12, DeviceConfig.getAdmin());
        // With no reachable server the stored 12 is returned instead.
        TestHost.proxyTo(0);
        assertEquals(12, VersionChecker.fetchVersion());
    }

    @Test
    public void versionPageReading404PromptsAndItsButtonEndsMain() throws Exception {
        // Building this stub moves traffic onto it, so MainActivity's start-up check reads version
        // 404.
        Stub stop = new Stub("iTAG", "404");
        try {
            MainActivity activity = TestHost.launchMain();
            AlertDialog prompt = latestMessage();
            assertEquals(activity.getString(R.string.prompt), shadowOf(prompt).getMessage().toString());
            // Clicking the positive button must finish the activity; await polls isFinishing until
            // it turns true.
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestHost.await(activity::isFinishing);
        } finally {
            // Destroying the process in finally keeps it from outliving a failed assertion; @After
            // restores the shared stub's proxy.
            stop.process.destroy();
        }
    }

    @Test
    public void pairingWithTheNetworkDownSendsNoRegistration() throws Exception {
        MainActivity activity = TestHost.launchMain();
        // The tag row must exist before the broadcast that would register it.
        DeviceConfig.insertDevice(TAG, "iTAG", 1);
        int asked = stub.count("/api/device/count");
        networkDown();
        // The extra name and action string must match what MainActivity's receiver reads.
        activity.sendBroadcast(new Intent("com.fenvara.ble.action.device_gatt_services_discovered")
                .putExtra("device_address", TAG));
        Thread.sleep(500);
        TestHost.await(() -> true);
        // An unchanged count shows registration checks the network before sending.
        assertEquals(asked, stub.count("/api/device/count"));
    }

    @Test
    public void firstPairingRegistersAndTheRefusalEndsThisAndTheNextStart() throws Exception {
        MainActivity activity = TestHost.launchMain();
        DeviceConfig.insertDevice(TAG, "iTAG", 1);
        activity.sendBroadcast(new Intent("com.fenvara.ble.action.device_gatt_services_discovered")
                .putExtra("device_address", TAG));
        AlertDialog refusal = latestMessage();

        // Waits until exactly one registration request names this tag.
        TestHost.await(() -> stub.count("device_serial=AA%3ABB%3ACC%3ADD%3AEE%3A01") == 1);
        String message = shadowOf(refusal).getMessage().toString();
        // The stub's refusal text is shown as is; the message itself is passed as the failure
        // text, so a mismatch prints it.
        assertTrue(message, message.startsWith("This app's licence allows no more devices"));
        AppSettings settings = AppSettings.getInstance(activity);
        // A refusal sets usage to 0 and stores the message, and the tag is still marked as
        // counted.
        assertEquals(0, settings.getUsage());
        assertEquals(message, settings.getStatusMessage());
        assertTrue(DeviceConfig.isDeviceCounted(TAG));
        refusal.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.await(activity::isFinishing);

        // A fresh start reads the stored usage and message. It shows a new dialog with the same
        // text and never builds the device tab, which is the start-up block SettingsJobsTest
        // checks for any usage other than 1.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog stored = latestMessage();
        assertNotSame(refusal, stored);
        assertEquals(message, shadowOf(stored).getMessage().toString());
        assertNull(next.findViewById(R.id.main_tab_device));
    }
}
