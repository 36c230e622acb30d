/*
 * Pins down the rules the BLE layer rests on, partly through the BleManager singleton directly and
 * partly through BleModule. The rules cover scan filtering by MAC and name with and without
 * duplicates, how a scan ends on timeout or failure, and scan-and-connect stopping at the first
 * match. They also cover the mapping of refused, silent and exception failures to ErrorCode
 * values, the lifetime of the pairing receiver, checks on device, service and property, filtering
 * connected devices by advertised service, and raw advertisement parsing. Scan input arrives
 * through deliver(), and timers are advanced with the main looper's idleFor.
 */
package com.melvelin.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.exception.GattException;
import com.clj.fastble.exception.OtherException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.scan.BleScannerX;
import com.melvelin.bluetooth.model.DeviceInfoBase;
import com.melvelin.bluetooth.model.ScanRecord;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules the BLE jobs rest on: scan filters, error mapping, property checks, device lists, scan records. */
public class BleRulesTest extends BleTestBase {
    static final String S = SERVICE.toString();

    /** Records what a scan reports: started flags, devices seen, the finish list. */
    static class RecordingScan extends BleScanCallback {
        final List<Boolean> started = new ArrayList<>();
        final List<String> seen = new ArrayList<>();
        /**
         * finished stays null until onScanFinished runs, so a test can tell a scan that never
         * finished from one that finished empty.
         */
        List<String> finished;

        @Override public void onScanStarted(boolean success) { started.add(success); }
        @Override public void onScanning(BleDevice device) { seen.add(device.getMac()); }
        @Override public void onScanning(List<BleDevice> devices) { }
        @Override public void onScanFinished(List<BleDevice> list) {
            finished = new ArrayList<>();
            for (BleDevice device : list) finished.add(device.getMac());
        }
    }

    /**
     * Each call installs its rule on the BleManager singleton. It then delivers MAC, MAC2 and MAC
     * again, so a rule's name or MAC filter shows in both lists and its duplicate handling shows
     * in the difference between seen and finished. cancelScan ends the scan so that finished is
     * filled.
     */
    private RecordingScan scan(BleScanRuleConfig config) {
        RecordingScan scan = new RecordingScan();
        BleManager.getInstance().initScanRule(config);
        BleManager.getInstance().scan(scan);
        deliver(scanResult(MAC, "Band", 0xFFF0));
        deliver(scanResult(MAC2, "Band 5", 0xFFE0));
        deliver(scanResult(MAC, "Band", 0xFFF0));
        BleManager.getInstance().cancelScan(true);
        return scan;
    }

    @Test
    public void scanFiltersOnMacAndNamesAndKeepsDuplicatesOnlyWhenAllowed() {
        // With no rule both MACs pass, and the repeated MAC appears once in the finish list.
        assertEquals(Arrays.asList(MAC, MAC2), scan(new BleScanRuleConfig.Builder().build()).finished);
        // The exact name "Band" drops "Band 5". seen reports the repeated MAC twice while finished
        // holds it once, so duplicates are folded only in the finish list here.
        RecordingScan exact = scan(new BleScanRuleConfig.Builder().setDeviceName(false, "Band").build());
        assertEquals(Arrays.asList(MAC, MAC), exact.seen);
        assertEquals(Arrays.asList(MAC), exact.finished);

        // The fuzzy name match also accepts "Band 5", and allowing duplicates keeps all three
        // reports in both lists.
        RecordingScan fuzzy = scan(new BleScanRuleConfig.Builder().setDeviceName(true, "Band").setAllowDuplicatesKey(true).build());
        assertEquals(Arrays.asList(MAC, MAC2, MAC), fuzzy.seen);
        assertEquals(Arrays.asList(MAC, MAC2, MAC), fuzzy.finished);

        // The lowercase form of MAC2 still matches, so the MAC comparison ignores case; started
        // shows a single successful start.
        RecordingScan mac = scan(new BleScanRuleConfig.Builder().setDeviceMac(MAC2.toLowerCase()).build());
        assertEquals(Arrays.asList(MAC2), mac.seen);
        assertEquals(Arrays.asList(true), mac.started);
    }

    @Test
    public void scanEndsOnTimeoutAndOnFailure() {
        RecordingScan timed = new RecordingScan();
        // With a 3000 ms rule, advancing the looper exactly 3000 ms ends the scan with an empty
        // finish list and unregisters the LE callback.
        BleManager.getInstance().initScanRule(new BleScanRuleConfig.Builder().setScanTimeOut(3000).build());
        BleManager.getInstance().scan(timed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(new ArrayList<String>(), timed.finished);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        RecordingScan failed = new RecordingScan();
        // The 3000 ms rule installed above still applies to this scan.
        BleManager.getInstance().scan(failed);
        // The loop walks a copy because the failure handling may unregister the callback while the
        // loop runs.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
        }
        // started records true at the start and then false for the failure. The scanner is idle
        // again, and the 3000 ms that follow deliver no onScanFinished, so finished stays null.
        assertEquals(Arrays.asList(true, false), failed.started);
        assertEquals(BleScanState.STATE_IDLE, BleScannerX.getInstance().getScanState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(failed.finished);
        // A new scan starts successfully, so the failed one left nothing behind to refuse it.
        RecordingScan next = new RecordingScan();
        BleManager.getInstance().scan(next);
        assertEquals(Arrays.asList(true), next.started);
    }

    @Test
    public void autoConnectScanStopsAtFirstMatchAndConnectsIt() {
        List<String> steps = new ArrayList<>();
        BleManager.getInstance().initScanRule(new BleScanRuleConfig.Builder().setDeviceMac(MAC).setAutoConnect(true).build());
        BleManager.getInstance().scanAndConnect(new BleScanAndConnectCallback() {
            @Override public void onScanStarted(boolean success) { }
            @Override public void onScanning(BleDevice device) { steps.add("seen " + device.getMac()); }
            @Override public void onScanning(List<BleDevice> devices) { }
            @Override public void onScanFinished(BleDevice device) { steps.add("finished " + device.getMac()); }
            @Override public void onStartConnect() { steps.add("connect"); }
            @Override public void onConnectFail(BleDevice device, BleException exception) { }
            @Override public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) { steps.add("connected"); }
            @Override public void onDisConnected(boolean active, BleDevice device, BluetoothGatt gatt, int status) { }
        });
        // The MAC filter ignores MAC2. The first MAC report stops the scan, reports it as finished
        // and then starts connecting, in that order.
        deliver(scanResult(MAC2, "Other", 0xFFE0));
        deliver(scanResult(MAC, "Band", 0xFFF0));

        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(Arrays.asList("seen " + MAC, "finished " + MAC, "connect"), steps);
        // lastGatt returns the GATT that scanAndConnect's connection opened; completing it on the
        // shadow produces the fourth step.
        BluetoothGatt gatt = lastGatt(MAC);
        shadowOf(gatt).addDiscoverableService(peripheralService());
        shadowOf(gatt).notifyConnection(MAC);
        idle();
        assertEquals("connected", steps.get(3));
    }

    @Test
    public void failuresMapToErrorCodes() {
        // the peripheral refuses twice: the first attempt and the one reconnect 5 s later
        module.createBLEConnection(MAC, 5000, results::add);
        BluetoothGatt first = lastGatt(MAC);
        // Status 133 with state DISCONNECTED is not reported to the listener yet, because a retry
        // is pending.
        shadowOf(first).getGattCallback().onConnectionStateChange(first, 133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertTrue(results.isEmpty());
        // Advancing 5000 ms brings the reconnect, which opens a GATT distinct from the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        BluetoothGatt second = lastGatt(MAC);
        assertNotSame(first, second);
        shadowOf(second).getGattCallback().onConnectionStateChange(second, 133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        // The second refusal ends the attempt with ConnectionFail.
        assertCode(ErrorCode.ConnectionFail, last(results));

        // a peripheral that never answers: both attempts time out, each after this call's 3 s
        module.createBLEConnection(MAC, 3000, results::add);
        // The wait is 3000 + 5000 + 3000 ms: the first attempt's timeout, the wait before the
        // reconnect and the reconnect's timeout. Only then does OperateTimeOut arrive, with the
        // last GATT closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000 + 5000 + 3000));
        assertCode(ErrorCode.OperateTimeOut, last(results));
        assertTrue(shadowOf(lastGatt(MAC)).isClosed());

        // a read the peripheral never answers times out
        connect(MAC2, r -> { });
        // Nothing answers this read, so 5000 ms on the looper brings OperateTimeOut.
        module.readBLECharacteristicValue(MAC2, S, READ_NOTIFY.toString(), results::add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertCode(ErrorCode.OperateTimeOut, last(results));

        // InvokeResult.New maps exceptions directly. GATT status READ_NOT_PERMITTED gives
        // NoCharacteristic and GATT_FAILURE gives SystemError. The two OtherException messages map
        // to different codes, so the mapping depends on the message text.
        assertCode(ErrorCode.NoCharacteristic, InvokeResult.New(new GattException(BluetoothGatt.GATT_READ_NOT_PERMITTED), null));
        assertCode(ErrorCode.SystemError, InvokeResult.New(new GattException(BluetoothGatt.GATT_FAILURE), null));
        assertCode(ErrorCode.NoConnection, InvokeResult.New(new OtherException("This device not connect!"), null));
        assertCode(ErrorCode.NotAvailable, InvokeResult.New(new OtherException("Bluetooth not enable!"), null));
    }

    @Test
    public void pairingAnswersOnceThenUnregisters() {
        // A malformed device id is refused with InvalidData before any bond attempt.
        module.makeBluetoothPair("bad", "1111", 3000, results::add);
        assertCode(ErrorCode.InvalidData, last(results));
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        // Without setCreatedBond the shadow's createBond fails, and ConnectionFail comes back at
        // once.
        module.makeBluetoothPair(MAC, "1111", 3000, results::add);
        assertCode(ErrorCode.ConnectionFail, last(results));

        shadowOf(device).setCreatedBond(true);
        // The bond has started but no bond broadcast arrives, so the result 3000 ms later is
        // OperateTimeOut.
        module.makeBluetoothPair(MAC, "1111", 3000, results::add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertCode(ErrorCode.OperateTimeOut, last(results));
        // the timed-out receiver is gone: a new attempt answers with its own PIN
        module.makeBluetoothPair(MAC, "2580", 3000, results::add);
        app.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN), null);
        idle();
        assertArrayEquals("2580".getBytes(), shadowOf(device).getPin());
        // Only the first bond broadcast counts. BOND_NONE gives ConnectionFail and BOND_BONDED
        // adds nothing, which makes 4 results: InvalidData, ConnectionFail, OperateTimeOut,
        // ConnectionFail.
        bondStateBroadcast(device, BluetoothDevice.BOND_NONE);
        bondStateBroadcast(device, BluetoothDevice.BOND_BONDED);
        assertEquals(4, results.size());
        assertCode(ErrorCode.ConnectionFail, last(results));

        // When the device is already in the bonded set, makeBluetoothPair answers Success at once.
        shadowOf(adapter).setBondedDevices(Set.of(device));
        module.makeBluetoothPair(MAC, "1111", 3000, results::add);
        assertCode(ErrorCode.Success, last(results));
    }

    @Test
    public void characteristicOperationsCheckDeviceServiceAndProperty() {
        connect(MAC, r -> { });
        // WRITE has neither the notify nor the indicate property, so the answer is
        // PropertyNotSupport.
        module.notifyBLECharacteristicValueChange(MAC, S, WRITE.toString(), "notification", true, results::add);
        assertCode(ErrorCode.PropertyNotSupport, last(results));
        // An unknown characteristic in a known service gives NoCharacteristic, an unknown service
        // gives NoService, and a device never connected gives NotDevice.
        module.readBLECharacteristicValue(MAC, S, "0000fff9-0000-1000-8000-00805f9b34fb", results::add);
        assertCode(ErrorCode.NoCharacteristic, last(results));
        module.readBLECharacteristicValue(MAC, "0000ffe0-0000-1000-8000-00805f9b34fb", READ_NOTIFY.toString(), results::add);
        assertCode(ErrorCode.NoService, last(results));
        module.writeBLECharacteristicValue(MAC2, S, WRITE.toString(), new byte[]{1}, results::add);
        assertCode(ErrorCode.NotDevice, last(results));
        // A module that was never initialised answers NotInit before any lookup.
        new BleModule(app).readBLECharacteristicValue(MAC, S, READ_NOTIFY.toString(), results::add);
        assertCode(ErrorCode.NotInit, last(results));
    }

    @Test
    public void connectedDevicesFilteredByAdvertisedService() {
        // The scan records what each device advertises: MAC advertises 0xFFF0 and MAC2 advertises
        // 0xFFE0.
        module.scan(new BleScanRuleConfig.Builder().setScanTimeOut(0).build(), r -> { });
        deliver(scanResult(MAC, "Band", 0xFFF0));
        deliver(scanResult(MAC2, "Scale", 0xFFE0));
        module.stopScan();
        connect(MAC, r -> { });
        connect(MAC2, r -> { });

        // Both devices expose the same fff0 GATT service through connect(). Only MAC2's advertised
        // ffe0 can make it the single match, so the filter uses advertisements, and an empty
        // filter returns both devices.
        List<DeviceInfoBase> scales = module.getConnectedDevices(new HashSet<>(Set.of("0000ffe0-0000-1000-8000-00805f9b34fb")));
        assertEquals(1, scales.size());
        assertEquals(MAC2, scales.get(0).deviceId);
        assertEquals(2, module.getConnectedDevices(new HashSet<>()).size());
    }

    @Test
    public void scanRecordParsesAdvertisingStructures() {
        byte[] adv = {
                2, 0x01, 0x06,
                2, (byte) 0xFF, 0x42, 2, 0x16, 0x0D,                              // too short for their ids: dropped
                5, 0x02, 0x0D, 0x18, 0x0F, 0x18,                                  // 16-bit: 180D, 180F
                5, 0x05, 0x78, 0x56, 0x34, 0x12,                                  // 32-bit: 12345678
                17, 0x07, (byte) 0xFB, 0x34, (byte) 0x9B, 0x5F, (byte) 0x80, 0x00, 0x00, (byte) 0x80,
                0x00, 0x10, 0x00, 0x00, (byte) 0xF0, (byte) 0xFF, 0x00, 0x00,     // 128-bit: 0000fff0-...
                4, 0x08, 'B', 'n', 'd',                                           // short name
                5, 0x16, 0x0D, 0x18, 0x55, 0x66,                                  // service data 180D: 55 66
                4, (byte) 0xFF, 0x42, 0x06, 0x07,                                 // manufacturer 0x0642: 07
                9, 0x09, 'x',                                                     // runs past the end: dropped
        };
        // Each structure is a length byte, counting the type byte, followed by the type and the
        // payload. Multi-byte ids are little-endian: 78 56 34 12 reads as 12345678, the reversed
        // 16 bytes give 0000fff0-0000-1000-8000-00805f9b34fb, and 42 06 gives manufacturer 0x0642.
        ScanRecord record = ScanRecord.parseFromBytes(adv);
        assertEquals("Bnd", record.getDeviceName());
        // UUIDs of all three widths come back in the order their structures appear; the dropped
        // short structures contribute none.
        assertEquals(Arrays.asList(ParcelUuid.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("12345678-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb")), record.getServiceUuids());
        assertArrayEquals(new byte[]{0x55, 0x66}, record.getServiceData().get(ParcelUuid.fromString("0000180d-0000-1000-8000-00805f9b34fb")));
        assertArrayEquals(new byte[]{0x07}, record.getManufacturerSpecificData(0x0642));
        // An id absent from the record gives null.
        assertNull(record.getManufacturerSpecificData(0x004C));
        // With no UUID structure present, getServiceUuids returns null rather than an empty list.
        assertNull(ScanRecord.parseFromBytes(new byte[]{2, 0x01, 0x06, 0, 0}).getServiceUuids());
    }
}
