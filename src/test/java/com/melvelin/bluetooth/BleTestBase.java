/*
 * Gives every BLE test the same starting point: the application with a WXSDKInstance created, the
 * LE feature on, the default adapter enabled and a BleModule whose init answered Success.
 * Subclasses play the peripheral with these helpers. They build advertisements and ScanResults and
 * hand them to the shadow scanner's callbacks with deliver. connect() completes connections on the
 * shadow GATT with peripheralService, and bond broadcasts are sent through bondStateBroadcast.
 * idle() drains posted work before each assertion, and stopScanner resets the shared scanner after
 * every test.
 */
package com.melvelin.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.clj.fastble.scan.BleScannerX;
import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Test setup: the host's BleModule, initialised, with Robolectric's adapter, LE scanner and GATT as the peripheral. */
@RunWith(RobolectricTestRunner.class)
public abstract class BleTestBase {
    /**
     * Two addresses let tests tell a connected or scanned device from one never seen.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01";
    static final String MAC2 = "AA:BB:CC:DD:EE:02";
    /**
     * SERVICE fff0 is the full form of the 16-bit 0xFFF0 that scanResult advertises by default in
     * these tests.
     */
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID READ_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID INDICATE = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    /**
     * Descriptor UUID carried by both notifiable characteristics, to which enabling and disabling
     * notification or indication write.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    Application app;
    BluetoothAdapter adapter;
    BleModule module;
    /**
     * Default listener target; JUnit builds a new test object for each test, so the list starts
     * empty every time.
     */
    final List<InvokeResult> results = new ArrayList<>();

    @Before
    public void setUpModule() {
        app = RuntimeEnvironment.getApplication();
        new WXSDKInstance(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled before init, since init with the adapter off answers
        // NotAvailable.
        adapter.enable();
        module = new BleModule(app);
        assertCode(ErrorCode.Success, module.init(false));
    }

    @After
    public void stopScanner() {
        // BleScannerX is a singleton: a scan left running would refuse the next test's scan.
        BleScannerX.getInstance().stopScan(false);
    }

    /**
     * Only the numeric code is compared; the result's data is ignored.
     */
    static void assertCode(ErrorCode expected, InvokeResult result) {
        assertEquals(expected.getCode().intValue(), result.errCode);
    }

    /**
     * An empty list throws IndexOutOfBoundsException, so a missing callback fails the test.
     */
    static InvokeResult last(List<InvokeResult> list) {
        return list.get(list.size() - 1);
    }

    /**
     * Runs the main-looper tasks due now; delayed work such as timeouts needs idleFor to advance
     * the clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A peripheral with one service: read+notify, write, indicate characteristics. */
    static BluetoothGattService peripheralService() {
        // The order of addCharacteristic sets the list order the tests check: read+notify, write,
        // indicate. Only the two notifiable characteristics get a CCCD descriptor.
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic readNotify = new BluetoothGattCharacteristic(READ_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        readNotify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic indicate = new BluetoothGattCharacteristic(INDICATE, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        indicate.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(readNotify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        service.addCharacteristic(indicate);
        return service;
    }

    /** createBLEConnection as the host calls it; the peripheral accepts and offers its service. */
    BluetoothGatt connect(String deviceId, OnEventListener listener) {
        // The shadow device records each connectGatt, so lastGatt returns the GATT this call
        // opened.
        module.createBLEConnection(deviceId, 5000, listener);
        BluetoothGatt gatt = lastGatt(deviceId);
        shadowOf(gatt).addDiscoverableService(peripheralService());
        // notifyConnection reports the link as connected to the GATT callback, and idle lets the
        // module's posted handling finish before the GATT is returned.
        shadowOf(gatt).notifyConnection(deviceId);
        idle();
        return gatt;
    }

    BluetoothGatt lastGatt(String mac) {
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(mac)).getBluetoothGatts();
        // Throws when no connection to the address was ever attempted.
        return gatts.get(gatts.size() - 1);
    }

    /** Advertising data: flags, complete local name, one 16-bit service UUID, manufacturer 0x0642 data 01 02. */
    static byte[] advertising(String name, int uuid16) {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        // The length byte counts the type byte, so a name of n characters gets n + 1; "Band" gives
        // 5.
        adv.writeBytes(new byte[]{2, 0x01, 0x06, (byte) (name.length() + 1), 0x09});
        adv.writeBytes(name.getBytes(StandardCharsets.US_ASCII));
        // The UUID is written low byte first, so 0xFFF0 becomes F0 FF. The manufacturer length of
        // 5 covers the type byte, the id 42 06 and the data 01 02.
        adv.writeBytes(new byte[]{3, 0x03, (byte) uuid16, (byte) (uuid16 >> 8), 5, (byte) 0xFF, 0x42, 0x06, 0x01, 0x02});
        return adv.toByteArray();
    }

    /** A scan result of the device, named as the device (BluetoothDevice.getName) and in its advertisement. */
    ScanResult scanResult(String mac, String name, int uuid16) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        // The name is set on the device as well, so name filters agree whether they read
        // BluetoothDevice.getName or the advertisement.
        shadowOf(device).setName(name);
        // RSSI is fixed at -60 and the timestamp is the current elapsed-realtime clock.
        return new ScanResult(device, ScanRecord.parseFromBytes(advertising(name, uuid16)), -60, SystemClock.elapsedRealtimeNanos());
    }

    void bondStateBroadcast(BluetoothDevice device, int state) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        idle();
    }

    /** The peripheral's advertisement reaches the running scan. */
    void deliver(ScanResult result) {
        // The loop iterates a copy, so a callback that stops the scan while handling the result,
        // as auto-connect does, leaves the loop intact.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
