package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Build;

/**
 * Replacement for FastBle's BleDevice, written from this project's callers: a remote device,
 * with what its last advertisement told when it comes from a scan.
 */
public class BleDevice {
    private final BluetoothDevice mDevice;
    private final byte[] mScanRecord;
    private final int mRssi;
    private final boolean mConnectable;

    /**
     * A device known only by its address: no scan record, RSSI 0, not known to be connectable.
     */
    public BleDevice(BluetoothDevice device) {
        mDevice = device;
        mScanRecord = null;
        mRssi = 0;
        mConnectable = false;
    }

    /**
     * A device seen by a scan at the given time (milliseconds).
     */
    public BleDevice(ScanResult result, long timestamp) {
        mDevice = result.getDevice();
        mScanRecord = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
        mRssi = result.getRssi();
        // Before Android 8 a scan result does not tell; legacy scans report connectable devices.
        mConnectable = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || result.isConnectable();
    }

    public String getName() {
        return mDevice.getName();
    }

    public String getMac() {
        return mDevice.getAddress();
    }

    public int getRssi() {
        return mRssi;
    }

    public byte[] getScanRecord() {
        return mScanRecord;
    }

    public boolean hasScanRecord() {
        return mScanRecord != null;
    }

    public boolean isConnectable() {
        return mConnectable;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }
}
