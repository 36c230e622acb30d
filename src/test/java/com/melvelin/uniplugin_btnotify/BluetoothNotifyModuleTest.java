/*
 * Drives BluetoothNotifyModule as the script layer does, using Robolectric shadows for the
 * Bluetooth adapter, the remote device, its RFCOMM socket and the media provider. Every script
 * callback is captured in a JsCallbackRecorder. setUp clears the static BleScanManager fields and
 * the shared scanner, then binds a fresh module to a new activity and initializes it. Work done on
 * worker threads or posted to the main looper is collected by await, which sleeps and idles the
 * looper until the wanted number of results is there.
 */
package com.melvelin.uniplugin_btnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.ixmelia.blue.JsCallbackRecorder;
import com.taobao.weex.WXSDKInstance;

import eeee.BleScanManager;

import io.dcloud.PandoraEntryActivity;

import java.io.DataInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import spp.SppConnection;

@RunWith(RobolectricTestRunner.class)
public class BluetoothNotifyModuleTest {
    /**
     * The one remote address all tests use; results are matched against it in their deviceId and
     * device fields.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Grant result arrays passed to onRequestPermissionsResult line up with this order, so {-1, 0}
     * denies only BLUETOOTH_SCAN.
     */
    private static final String[] BT_PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    private Activity activity;
    private BluetoothNotifyModule module;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        // These static fields outlive a single test. Without clearing them, a receiver, device
        // list or busy flag left by an earlier test would change the next test's results.
        BleScanManager.receiver = null;
        BleScanManager.devices = null;
        BleScanManager.scanning = false;
        BleScanManager.connectFlag = false;
        BleScanManager.profileBusy = false;
        BleScanManager.healthProfile = null;
        activity = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        module = new BluetoothNotifyModule();
        // The module's instance wraps the activity, so the activity's shadow later shows the
        // permission requests, dialogs and activities the module starts.
        module.mUniSDKInstance = new WXSDKInstance(activity);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched on before initialize and any scan; the registration failure test
        // then watches the module turn it off and on again.
        adapter.enable();
        // the scanner compat is a singleton that outlives each test
        BluetoothLeScannerCompat.getScanner().stopScan(BleScanManager.scanListener);
        device = adapter.getRemoteDevice(MAC);
        // Called last, once the adapter, the device and the statics are ready.
        module.initialize();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each round so posted
     * results get delivered. It then asserts exactly count results, not at least count, and parses
     * the latest as JSON; for example, await(state, 2) after a disconnect returns the second state
     * report.
     */
    private static JSONObject await(JsCallbackRecorder cb, int count) throws Exception {
        for (int i = 0; i < 500 && cb.results.size() < count; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(count, cb.results.size());
        return new JSONObject(cb.last());
    }

    private void sendDeviceBroadcast(String action) {
        // Putting the device in EXTRA_DEVICE lets the receiver report its address; idling runs the
        // receiver before the test reads any result.
        activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    private BluetoothHealth healthProxy() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // BluetoothHealth has to be built by reflection; it is handed to the adapter shadow as the
        // HEALTH proxy and returned so tests can compare identity with it.
        BluetoothHealth health = ReflectionHelpers.callConstructor(BluetoothHealth.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEALTH, health);
        return health;
    }

    @Test
    public void receiverReportsAclConnectAndDisconnect_andConnectionCheck() throws Exception {
        JsCallbackRecorder state = new JsCallbackRecorder();
        JsCallbackRecorder check = new JsCallbackRecorder();
        // The receiver must be registered before the broadcasts reach state. Each ACL event yields
        // code 0, with state 1 and info "connected" for a connect and state 0 for a disconnect.
        module.rigisterBTReceiver(state);

        sendDeviceBroadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        JSONObject json = await(state, 1);
        assertEquals(0, json.getInt("code"));
        assertEquals(1, json.getInt("state"));
        assertEquals("connected", json.getString("info"));
        assertEquals(MAC, json.getString("deviceId"));
        // checkDeviceIsConnected answers at once with the plain string "1" or "0", not JSON,
        // following the latest ACL event.
        module.checkDeviceIsConnected(MAC, check);
        assertEquals("1", check.last());

        sendDeviceBroadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertEquals(0, await(state, 2).getInt("state"));
        module.checkDeviceIsConnected(MAC, check);
        assertEquals("0", check.last());
    }

    private ScanResult scanResult(String advertisingHex) {
        // Parses the advertising bytes into a real ScanRecord for the test device, with a fixed
        // RSSI of -60 and the current clock as timestamp.
        byte[] bytes = app.util.codec.HexCodec.fromHexString(advertisingHex);
        return new ScanResult(device, ScanRecord.parseFromBytes(bytes), -60, SystemClock.elapsedRealtimeNanos());
    }

    private Set<ScanCallback> nativeScanCallbacks() {
        // The callbacks the module registered with the platform scanner; an empty set means no
        // native scan is running.
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
    }

    @Test
    public void scanAsksPermissionsThenReportsResultsWithManufacturerData() throws Exception {
        JsCallbackRecorder cb = new JsCallbackRecorder();
        // With no permissions granted, scan only requests them under code 101 and starts nothing.
        // The scan begins once onRequestPermissionsResult reports both as granted.
        module.scan("", cb);
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(nativeScanCallbacks().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BT_PERMISSIONS);
        module.onRequestPermissionsResult(101, BT_PERMISSIONS, new int[]{0, 0});
        idle();
        // flags, the name "Blue", manufacturer 0x0642 with 01 02; the second record has no manufacturer data
        for (ScanCallback c : nativeScanCallbacks()) {
            c.onScanResult(ScanSettings_ALL, scanResult("020106050942" + "6C7565" + "05FF42060102"));
            c.onScanResult(ScanSettings_ALL, scanResult("020106050942" + "6C7565"));
        }
        JSONObject json = await(cb, 1);
        assertEquals(0, json.getInt("code"));
        assertEquals("Blue", json.getString("name"));
        assertEquals(-60, json.getInt("RSSI"));
        assertEquals(1, json.getInt("isConnectable"));
        assertEquals(MAC, json.getString("deviceId"));
        assertEquals("42060102", json.getString("advertisData"));
        assertEquals("0102", json.getJSONObject("advertisDataAll").getString("1602"));

        // stop unregisters the native callback again.
        module.stop();
        assertTrue(nativeScanCallbacks().isEmpty());
    }

    /**
     * Declared below its first use; being a static constant, it is set before any test runs.
     */
    private static final int ScanSettings_ALL = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;

    @Test
    public void deniedPermissionsAreReportedAndScanFailuresPassedOn() throws Exception {
        JsCallbackRecorder cb = new JsCallbackRecorder();
        module.scan("0000180d-0000-1000-8000-00805f9b34fb", cb);
        // Only BLUETOOTH_SCAN is denied here. The callback gets code -1 and a permissions array
        // listing just that one entry.
        module.onRequestPermissionsResult(101, BT_PERMISSIONS, new int[]{-1, 0});
        JSONObject denied = new JSONObject(cb.last());
        assertEquals(-1, denied.getInt("code"));
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, denied.getJSONArray("permissions").getString(0));
        assertEquals(1, denied.getJSONArray("permissions").length());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BT_PERMISSIONS);
        // With the permissions already granted, this second scan starts at once without a
        // permission request.
        module.scan("0000180d-0000-1000-8000-00805f9b34fb", cb);
        for (ScanCallback c : nativeScanCallbacks()) {
            // The platform's failure code reaches the script unchanged as code; await counts the
            // earlier denial as result one.
            c.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        assertEquals(ScanCallback.SCAN_FAILED_INTERNAL_ERROR, await(cb, 2).getInt("code"));
    }

    @Test
    public void registrationFailureRestartsAdapterAndScansAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BT_PERMISSIONS);
        // The receiver is registered so the STATE_ON broadcast below reaches the module.
        module.rigisterBTReceiver(new JsCallbackRecorder());
        module.scan("", new JsCallbackRecorder());
        for (ScanCallback c : nativeScanCallbacks()) {
            // After this failure code the module turns the adapter off at once and back on within
            // 3 s of looper time. connectFlag stays set until the adapter reports that it is on.
            c.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
        }
        idle();
        assertFalse(adapter.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(adapter.isEnabled());
        assertTrue(BleScanManager.connectFlag);

        // Copied before the broadcast so the scan started afterwards can be told apart from the
        // failed one.
        Set<ScanCallback> failed = new HashSet<>(nativeScanCallbacks());
        // STATE_ON clears connectFlag and starts exactly one new scan, whose callback is not among
        // the failed ones.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertFalse(BleScanManager.connectFlag);
        assertEquals(1, nativeScanCallbacks().size());
        assertFalse(failed.containsAll(nativeScanCallbacks()));
    }

    @Test
    public void createBondBondsThenConnectsOnceBonded() {
        // A health proxy is installed for the connect path; connectAttempts counts the log lines
        // written there.
        healthProxy();
        module.rigisterBTReceiver(new JsCallbackRecorder());
        // setCreatedBond(true) lets the shadow's createBond succeed, so the device is bonded right
        // after createBond, yet no connect happens until the bond broadcast.
        shadowOf(device).setCreatedBond(true);
        module.createBond(MAC);
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        assertEquals(0, connectAttempts());

        // The BOND_BONDED broadcast is what triggers the first connect.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        idle();
        assertEquals(1, connectAttempts());
        // bonded but not connected: connects at once
        module.createBond(MAC);
        assertEquals(2, connectAttempts());
    }

    private static long connectAttempts() {
        // Counts entries under the "Launcher" tag whose message starts with "connectBT
        // onServiceConnected". ShadowLog keeps every entry of the test, so the count only grows.
        return ShadowLog.getLogsForTag("Launcher").stream().filter(l -> l.msg.startsWith("connectBT onServiceConnected")).count();
    }

    @Test
    public void loadConnectedDevicesHoldsTheHealthProxy() {
        BluetoothHealth health = healthProxy();
        module.rigisterBTReceiver(new JsCallbackRecorder());
        // Cleared after registration, so the check below proves that loadConnectedDevices stored
        // the proxy itself; profileBusy must be released when it is done.
        BleScanManager.healthProfile = null;
        module.loadConnectedDevices();
        assertSame(health, BleScanManager.healthProfile);
        assertFalse(BleScanManager.profileBusy);
    }

    @Test
    public void removeBondDeviceRemovesOnlyWhatItCan() {
        // Bonds the device in the shadow and lists it among the bonded devices, so
        // removeBondDevice finds it.
        shadowOf(device).setCreatedBond(true);
        device.createBond();
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        assertTrue(module.removeBondDevice(MAC));
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());

        // With the shadow's bond flag off the removal reports false, while an address not among
        // the bonded devices reports true.
        shadowOf(device).setCreatedBond(false);
        assertFalse(module.removeBondDevice(MAC));
        assertTrue(module.removeBondDevice("66:77:88:99:AA:BB"));
    }

    private BluetoothSocket socket() throws IOException {
        // Asks the shadow device for the RFCOMM socket on the SPP UUID; tests use it to check the
        // connection state and to reach the socket's streams.
        return device.createRfcommSocketToServiceRecord(SppConnection.SPP_UUID);
    }

    /**
     * Connects and waits for the one connect callback; code 1 with the device address means
     * connected.
     */
    private JsCallbackRecorder connectSpp() throws Exception {
        JsCallbackRecorder cb = new JsCallbackRecorder();
        module.connectSpp(MAC, cb);
        JSONObject json = await(cb, 1);
        assertEquals(1, json.getInt("code"));
        assertEquals(MAC, json.getString("device"));
        return cb;
    }

    @Test
    public void connectSppConnectsAndAnswersAtOnceWhenConnected() throws Exception {
        connectSpp();
        assertTrue(socket().isConnected());
        JsCallbackRecorder again = new JsCallbackRecorder();
        // Connecting a device that is already connected answers code 1 again.
        module.connectSpp(MAC, again);
        assertEquals(1, await(again, 1).getInt("code"));
    }

    private static long sppThreads() {
        // Counts live threads named SPP_THREAD in the whole JVM, so tests compare against a count
        // taken beforehand.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("SPP_THREAD")).count();
    }

    @Test
    public void failedSppConnectGoesBackToNone_retriesKeepOneThread() throws Exception {
        BluetoothSocket s = socket();
        // The socket's connect is set to throw, so every connect attempt fails with this
        // IOException.
        shadowOf(s).setConnectException(new IOException("read failed"));
        s.close();
        long threads = sppThreads();
        JsCallbackRecorder cb = new JsCallbackRecorder();
        module.connectSpp(MAC, cb);
        // A failed connect reports code 0 and leaves the connection entry in place, in
        // STATE_DISCONNECTED.
        assertEquals(0, await(cb, 1).getInt("code"));
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, module.sppManager.connections.get(MAC).connection.state);
        module.connectSpp(MAC, cb);
        assertEquals(0, await(cb, 2).getInt("code"));
        // The two failed attempts together added one SPP_THREAD, not two.
        assertEquals(threads + 1, sppThreads());

        module.disconnectSpp(MAC);
        // The thread ends asynchronously after disconnectSpp, so this waits up to about 1 s for
        // the count to drop back.
        for (int i = 0; i < 100 && sppThreads() > threads; i++) Thread.sleep(10);
        assertEquals(threads, sppThreads());
    }

    @Test
    public void registeredListenerGetsReceivedBytes() throws Exception {
        JsCallbackRecorder receive = new JsCallbackRecorder();
        // The first recorder receives incoming data and the second receives connection state; both
        // are registered before connecting.
        module.registerSppListener(receive, new JsCallbackRecorder());
        connectSpp();
        // Bytes fed into the socket's input stream reach the receive callback as upper-case hex
        // with code 1; for example, 01 02 AB becomes "0102AB".
        shadowOf(socket()).getInputStreamFeeder().write(new byte[]{0x01, 0x02, (byte) 0xAB});
        JSONObject json = await(receive, 1);
        assertEquals(1, json.getInt("code"));
        assertEquals(MAC, json.getString("device"));
        assertEquals("0102AB", json.getString("data"));
    }

    @Test
    public void sentBytesReachTheDeviceAndEachAcknowledgementEndsOneWrite() throws Exception {
        connectSpp();
        JsCallbackRecorder first = new JsCallbackRecorder();
        JsCallbackRecorder second = new JsCallbackRecorder();
        // Two sends of two bytes each, issued back to back without waiting.
        module.sendSppData(MAC, "A1B2", first);
        // lower-case hex is acknowledged too
        module.sendSppData(MAC, "a1b2", second);
        byte[] sent = new byte[4];
        // readFully blocks until all four bytes from both sends reach the device side, in send
        // order.
        new DataInputStream(shadowOf(socket()).getOutputStreamSink()).readFully(sent);
        assertEquals("A1B2A1B2", app.util.codec.HexCodec.toHexString(sent, false));
        // Each send gets its own callback with code 0 and the sent hex. Once both are
        // acknowledged, no pending write remains.
        JSONObject json = await(first, 1);
        assertEquals(0, json.getInt("code"));
        assertEquals(MAC, json.getString("device"));
        assertEquals("A1B2", json.getString("data"));
        await(second, 1);
        assertTrue(module.sppManager.pendingWrites.isEmpty());
    }

    @Test
    public void disconnectReachesOnlyThePersistentStateCallback_destroyUnregisters() throws Exception {
        JsCallbackRecorder state = new JsCallbackRecorder();
        module.registerSppListener(new JsCallbackRecorder(), state);
        JsCallbackRecorder connect = connectSpp();
        // The persistent state callback sees code 1 on connect.
        assertEquals(1, await(state, 1).getInt("code"));

        module.disconnectSpp(MAC);
        JSONObject json = await(state, 2);
        assertEquals(0, json.getInt("code"));
        assertEquals(MAC, json.getString("device"));
        // The disconnect reaches only the state callback: the connect callback still holds its one
        // result, and the connection entry is removed.
        assertEquals(1, connect.results.size());
        assertFalse(module.sppManager.connections.containsKey(MAC));

        module.rigisterBTReceiver(state);
        // destroy unregisters the receiver and clears the static field, so the ACL broadcast below
        // adds nothing to state.
        module.destroy();
        assertNull(BleScanManager.receiver);
        sendDeviceBroadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        assertEquals(2, state.results.size());
        // a module the script never initialized is destroyed too
        new BluetoothNotifyModule().destroy();
    }

    /**
     * Media provider registered under MediaStore.AUTHORITY that answers by the uri's last path
     * segment. Each query returns one row of path, size 2048 and duration 5000, cut to the columns
     * the cursor has.
     */
    public static class VideoProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The latest cursor handed out, kept so a test can check that the module closed it.
         */
        static Cursor last;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Item 9 gets no cursor at all.
            if (uri.getLastPathSegment().equals("9")) return null;
            // item 8 has no duration column
            MatrixCursor cursor = new MatrixCursor(uri.getLastPathSegment().equals("8") ? new String[]{projection[0]} : projection);
            // Arrays.copyOf trims the row to the cursor's column count, so item 8 gets only the
            // first value, the path.
            cursor.addRow(java.util.Arrays.copyOf(new Object[]{"/sdcard/DCIM/clip.mp4", 2048, 5000}, cursor.getColumnCount()));
            return last = cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void chooseVideoPicksOrRecordsAndReportsTheChosenFile() throws Exception {
        Robolectric.setupContentProvider(VideoProvider.class, MediaStore.AUTHORITY);
        JsCallbackRecorder cb = new JsCallbackRecorder();
        // chooseVideo shows a two-button dialog; the first button starts an activity for result
        // with request code 1.
        module.chooseVideo(cb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.abroad_takephoto).performClick();
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        module.chooseVideo(cb);
        // The pick button dismisses the dialog and starts an ACTION_PICK activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.abroad_choosephoto).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        module.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/7")));
        JSONObject json = await(cb, 1);
        assertEquals("chooseVideo:ok", json.getString("errMsg"));
        assertEquals("file:///sdcard/DCIM/clip.mp4", json.getString("tempFilePath"));
        assertEquals("2048", json.getString("size"));
        assertEquals("5000", json.getString("duration"));

        module.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/8")));
        // Item 8 lacks the duration column; its cursor is still closed. Neither item 8 nor item 9,
        // whose cursor is null, adds a result.
        assertTrue(VideoProvider.last.isClosed());
        module.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/9")));
        idle();
        assertEquals(1, cb.results.size());
    }

    @Test
    public void harmonyCheckAndAccessoryVerification() {
        // Under Robolectric the check reports false. verifyAccessoryData answers the plain string
        // "1" for these inputs.
        assertFalse(module.isHarmonyOS());
        JsCallbackRecorder cb = new JsCallbackRecorder();
        module.verifyAccessoryData("0A0B0C", "FF01", cb);
        assertEquals("1", cb.last());
    }
}
