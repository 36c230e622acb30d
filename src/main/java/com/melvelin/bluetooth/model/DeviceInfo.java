/*
 * Builds a JSON-serializable description of a scanned BLE device from a fastble BleDevice. The
 * constructor reads RSSI and connectability. When a scan record exists, it parses the record with
 * ScanRecord to get the name, the manufacturer data, the service UUIDs and the service data, with
 * the byte values turned into hex strings. Without a record it falls back to the device's own name
 * and empty values. Fields marked serialize = false keep the raw objects and bytes out of the
 * fastjson output.
 */
package com.melvelin.bluetooth.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import com.alibaba.fastjson.annotation.JSONField;
import com.clj.fastble.data.BleDevice;
import app.util.codec.HexCodec;
import com.melvelin.bluetooth.consts.Const;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceInfo extends DeviceInfoBase {

    @JSONField(serialize = false)
    public BleDevice mBleDevice;
    public int RSSI;

    public String localName;

    @JSONField(serialize = false)
    public byte[] advertisDataInternal;
    public String advertisData;

    public List<String> advertisServiceUUIDs;
    public Map<String, String> serviceData;

    public boolean connectable;

    @JSONField(serialize = false)
    public List<BluetoothGattService> gattServices = null;

    public DeviceInfo(BleDevice bleDevice) {
        super(bleDevice);
        mBleDevice = bleDevice;
        RSSI = bleDevice.getRssi();
        BluetoothDevice rawDevice = bleDevice.getDevice();

        if (bleDevice.hasScanRecord()) {
            // parse advertisements
            byte[] scanRecord = bleDevice.getScanRecord();
            ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
            localName = record.getDeviceName();
            // The advertised name is preferred, and the BluetoothDevice name is used only when the
            // scan record carries none.
            if (localName == null) {
                localName = rawDevice.getName();
            }

            advertisDataInternal = record.getManufacturerSpecificData(Const.MANUFACTURER_ID);
            advertisData = HexCodec.toHexString(advertisDataInternal, false);
            // A null hex result is replaced with an empty string, so the serialized advertisData
            // is never null.
            if (advertisData == null) {
                advertisData = "";
            }

            advertisServiceUUIDs = new ArrayList<>();
            List<ParcelUuid> uuids = record.getServiceUuids();
            if (uuids != null) {
                for (ParcelUuid uuid : uuids) {
                    advertisServiceUUIDs.add(uuid.toString());
                }
            }

            Map<ParcelUuid, byte[]> source = record.getServiceData();
            serviceData = new HashMap<>();
            // Each UUID key becomes its string form and each byte value a hex string, giving a map
            // that serializes directly.
            for (Map.Entry<ParcelUuid, byte[]> entry : source.entrySet()) {
                serviceData.put(entry.getKey().toString(), HexCodec.toHexString(entry.getValue(), false));
            }
        } else {
            // The same public fields get empty defaults here, so the JSON has the same shape
            // whether or not a scan record was present.
            localName = rawDevice.getName();
            advertisData = "";
            advertisDataInternal = new byte[0];
            advertisServiceUUIDs = new ArrayList<>();
            serviceData = new HashMap<>();
        }

        connectable = bleDevice.isConnectable();
    }
}
