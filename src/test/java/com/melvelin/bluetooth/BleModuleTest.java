/*
 * Drives BleModule the way its script-side caller does, with one test per job: init and close with
 * adapter-state events, scanning, connecting and closing, service and characteristic listing,
 * read, chunked write, notify and indicate, RSSI, MTU and pairing. Each test starts from
 * BleTestBase's initialised module. It plays the peripheral through Robolectric's shadow scanner,
 * GATT and broadcasts, then drains the main looper with idle(). Only after that does it check the
 * codes and data that reach each listener as InvokeResult values.
 */
package com.melvelin.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.Looper;

import com.clj.fastble.data.BleScanState;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.scan.BleScannerX;
import com.melvelin.bluetooth.model.DeviceInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** One test per BLE library job, through BleModule as its caller uses it. */
public class BleModuleTest extends BleTestBase {
    /**
     * The service UUID as a string, the form in which the module's calls take and return service
     * ids.
     */
    static final String S = SERVICE.toString();

    /**
     * Both the previous and the new state go into the intent. The idle() afterwards lets receivers
     * on the main looper run before the caller asserts.
     */
    private void adapterBroadcast(int previous, int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void initCloseAndAdapterStateEvents() {
        // With the adapter off, init on a fresh module answers NotAvailable and leaves it
        // uninitialised, so the close below answers NotInit.
        adapter.disable();
        BleModule other = new BleModule(app);
        assertCode(ErrorCode.NotAvailable, other.init(false));
        assertCode(ErrorCode.NotInit, other.close());
        adapter.enable();
        assertCode(ErrorCode.Success, other.init(true));

        List<InvokeResult> events = new ArrayList<>();
        other.setBluetoothAdapterStateChange(events::add);
        adapter.disable();
        // One OFF broadcast yields exactly one event, whose data reports available false and
        // discovering false.
        adapterBroadcast(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF);
        assertEquals(1, events.size());
        assertEquals(false, events.get(0).data.get("available"));
        assertEquals(false, events.get(0).data.get("discovering"));

        assertCode(ErrorCode.Success, other.close());
        // Close drops the state receiver, so this ON broadcast adds no event and the count stays
        // at 1.
        adapterBroadcast(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON);
        assertEquals(1, events.size());
        // closed once only; init after close listens again
        assertCode(ErrorCode.NotInit, other.close());
        adapter.enable();
        // A second init registers the receiver again, so the next OFF broadcast becomes event
        // number 2.
        assertCode(ErrorCode.Success, other.init(false));
        adapterBroadcast(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF);
        assertEquals(2, events.size());
    }

    @Test
    public void scanReportsDevicesUntilStopped() {
        // A timeout of 0 leaves it to the test, through stopScan, to end the scan; exactly one LE
        // callback is registered while it runs.
        assertCode(ErrorCode.Success, module.scan(new BleScanRuleConfig.Builder().setScanTimeOut(0).build(), results::add));
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        deliver(scanResult(MAC, "Band", 0xFFF0));

        // The listener's result carries a devices array; its DeviceInfo takes the RSSI of -60
        // fixed by scanResult and advertisData "0102", which is the manufacturer payload bytes 01
        // 02 written as hex.
        DeviceInfo info = ((DeviceInfo[]) last(results).data.get("devices"))[0];
        assertEquals(MAC, info.deviceId);
        assertEquals("Band", info.localName);
        assertEquals(-60, info.RSSI);
        assertEquals("0102", info.advertisData);
        // The advertised 16-bit 0xFFF0 comes back expanded to the full SERVICE string.
        assertEquals(Arrays.asList(S), info.advertisServiceUUIDs);
        assertTrue(info.connectable);
        assertEquals(1, module.getBluetoothDevices().size());

        deliver(scanResult(MAC, "Band", 0xFFF0));
        assertCode(ErrorCode.Success, module.stopScan());
        // The repeated report of the same MAC does not add a second entry, so the device list
        // still holds one.
        assertEquals(1, module.getBluetoothDevices().size());
        // stopScan unregisters the LE callback and also returns the shared BleScannerX singleton
        // to idle; the next test's scan relies on the latter.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(BleScanState.STATE_IDLE, BleScannerX.getInstance().getScanState());
    }

    @Test
    public void connectByMacThenClose() {
        List<InvokeResult> states = new ArrayList<>();
        module.setBLEConnectionStateChange(states::add);
        // connect() returns once the shadow GATT reports connected and the looper is drained. The
        // connect listener's first result is Success, and the state listener reports connected
        // true for MAC.
        BluetoothGatt first = connect(MAC, results::add);

        assertCode(ErrorCode.Success, results.get(0));
        assertEquals(MAC, last(states).data.get("deviceId"));
        assertEquals(true, last(states).data.get("connected"));
        // connecting again replaces the link: the first GATT is closed, the device listed once
        BluetoothGatt gatt = connect(MAC, results::add);
        assertTrue(shadowOf(first).isClosed());
        // An empty filter set lists every connected device, and the replaced link leaves MAC there
        // only once.
        assertEquals(1, module.getConnectedDevices(new HashSet<>()).size());
        assertEquals(MAC, module.getConnectedDevices(new HashSet<>()).get(0).deviceId);

        // closeBLEConnection answers Success at once. After idle, the listener given to the
        // connect call receives NoConnection, the state listener reports false and the GATT is
        // closed.
        assertCode(ErrorCode.Success, module.closeBLEConnection(MAC));
        idle();
        assertCode(ErrorCode.NoConnection, last(results));
        assertEquals(false, last(states).data.get("connected"));
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(module.getConnectedDevices(new HashSet<>()).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void servicesAndCharacteristics() {
        connect(MAC, results::add);

        List<Map<String, Object>> services = (List<Map<String, Object>>) module.getBLEDeviceServices(MAC).data.get("services");
        assertEquals(S, services.get(0).get("uuid"));
        assertEquals(true, services.get(0).get("isPrimary"));

        List<Map<String, Object>> characteristics = (List<Map<String, Object>>) module.getBLEDeviceCharacteristics(MAC, S).data.get("characteristics");
        // There are three characteristics, in the order peripheralService adds them: read+notify,
        // write, indicate.
        assertEquals(3, characteristics.size());
        Map<String, Object> readNotify = characteristics.get(0);
        assertEquals(READ_NOTIFY.toString(), readNotify.get("uuid"));
        // properties holds one boolean per property bit. For READ|NOTIFY that gives read and
        // notify true and write and indicate false.
        Map<String, Object> properties = (Map<String, Object>) readNotify.get("properties");
        assertEquals(true, properties.get("read"));
        assertEquals(true, properties.get("notify"));
        assertEquals(false, properties.get("write"));
        assertEquals(false, properties.get("indicate"));

        // MAC2 was never connected, which gives NotDevice; a characteristic UUID passed as the
        // service id gives NoService.
        assertCode(ErrorCode.NotDevice, module.getBLEDeviceServices(MAC2));
        assertCode(ErrorCode.NoService, module.getBLEDeviceCharacteristics(MAC, WRITE.toString()));
    }

    @Test
    public void readWriteNotifyIndicate() {
        List<InvokeResult> values = new ArrayList<>();
        // The value-change listener receives read results as well as notifications, which is why
        // the read below is checked through values.
        module.setBLECharacteristicValueChange(values::add);
        BluetoothGatt gatt = connect(MAC, r -> { });
        BluetoothGattCharacteristic readNotify = gatt.getService(SERVICE).getCharacteristic(READ_NOTIFY);
        BluetoothGattCharacteristic indicate = gatt.getService(SERVICE).getCharacteristic(INDICATE);

        // The value set here is what the shadow GATT returns on read, so bytes 0A FF arrive as
        // "0AFF".
        readNotify.setValue(new byte[]{0x0A, (byte) 0xFF});
        module.readBLECharacteristicValue(MAC, S, READ_NOTIFY.toString(), results::add);
        idle();
        assertCode(ErrorCode.Success, last(results));
        assertEquals("0AFF", last(values).data.get("value"));

        // 50 bytes go as 20 + 20 + 10, each packet after the previous one's acknowledgement, with one success.
        byte[] value = new byte[50];
        for (int i = 0; i < value.length; i++) value[i] = (byte) i;
        results.clear();
        module.writeBLECharacteristicValue(MAC, S, WRITE.toString(), value, results::add);
        // Only the first packet is written before any main-looper task runs. One task later the
        // second 20 bytes have gone out, and draining the looper sends the last 10.
        assertArrayEquals(Arrays.copyOfRange(value, 0, 20), shadowOf(gatt).getLatestWrittenBytes());
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertArrayEquals(Arrays.copyOfRange(value, 20, 40), shadowOf(gatt).getLatestWrittenBytes());
        idle();
        assertArrayEquals(Arrays.copyOfRange(value, 40, 50), shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(1, results.size());
        assertCode(ErrorCode.Success, results.get(0));

        // The shadow GATT must allow notification on the characteristic before the module can
        // enable it.
        shadowOf(gatt).allowCharacteristicNotification(readNotify);
        module.notifyBLECharacteristicValueChange(MAC, S, READ_NOTIFY.toString(), "notification", true, results::add);
        idle();
        // Enabling a notify characteristic writes ENABLE_NOTIFICATION_VALUE to its CCCD, which is
        // the latest write seen on this GATT.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        readNotify.setValue(new byte[]{0x06, 0x48});
        // The peripheral's notification is simulated by calling the GATT callback directly; after
        // idle the value listener gets "0648".
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, readNotify, readNotify.getValue());
        idle();
        assertEquals("0648", last(values).data.get("value"));

        shadowOf(gatt).allowCharacteristicNotification(indicate);
        // Asking for an indication writes ENABLE_INDICATION_VALUE to the indicate characteristic's
        // descriptor instead.
        module.notifyBLECharacteristicValueChange(MAC, S, INDICATE.toString(), "indication", true, results::add);
        idle();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        indicate.setValue(new byte[]{0x01});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, indicate, indicate.getValue());
        idle();
        assertEquals("01", last(values).data.get("value"));
        // each start answers once, when the descriptor is written
        assertEquals(3, results.size());
        for (InvokeResult result : results) assertCode(ErrorCode.Success, result);

        // Stopping writes DISABLE_NOTIFICATION_VALUE. A later change on that characteristic then
        // no longer reaches the value listener, so its size stays at count.
        module.notifyBLECharacteristicValueChange(MAC, S, READ_NOTIFY.toString(), "notification", false, results::add);
        idle();
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        int count = values.size();
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, readNotify, readNotify.getValue());
        idle();
        assertEquals(count, values.size());
    }

    @Test
    public void rssiMtuAdapterStateAndPaired() {
        BluetoothGatt gatt = connect(MAC, r -> { });
        // The RSSI set on the shadow GATT comes back under the key "RSSI" once the looper is
        // drained.
        shadowOf(gatt).setRssi(-42);
        module.getBLEDeviceRSSI(MAC, results::add);
        idle();
        assertEquals(-42, last(results).data.get("RSSI"));
        // The result's "mtu" equals the requested 185 after idle.
        module.setMTU(MAC, 185, results::add);
        idle();
        assertEquals(185, last(results).data.get("mtu"));

        // discovering is false because no scan runs in this test.
        InvokeResult state = module.getBluetoothAdapterState();
        assertEquals(true, state.data.get("available"));
        assertEquals(false, state.data.get("discovering"));

        assertFalse(module.isBluetoothDevicePaired(MAC));
        // Pairing is read from the adapter's bonded set: once the set holds the device, the check
        // turns true.
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice(MAC)));
        assertTrue(module.isBluetoothDevicePaired(MAC));
    }

    @Test
    public void pairWithPin() {
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        // With createBond allowed to succeed, the shadow device reports BOND_BONDED right after
        // the call, yet the listener below still has nothing until the bond broadcast.
        shadowOf(device).setCreatedBond(true);
        module.makeBluetoothPair(MAC, "1234", 5000, results::add);
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());

        // the system asks for the PIN: the pair receiver answers with it
        app.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN), null);
        idle();
        // The pair receiver passed the PIN's bytes to the device; no result has arrived yet.
        assertArrayEquals("1234".getBytes(), shadowOf(device).getPin());
        assertTrue(results.isEmpty());

        // The bond-state broadcast ends the attempt with exactly one Success.
        bondStateBroadcast(device, BluetoothDevice.BOND_BONDED);
        assertEquals(1, results.size());
        assertCode(ErrorCode.Success, results.get(0));
    }
}
