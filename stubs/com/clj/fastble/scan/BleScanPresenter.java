package com.clj.fastble.scan;

import com.clj.fastble.callback.BleScanListener;
import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for FastBle's BleScanPresenter, written from this project's callers: only what
 * BleScanPresenterEx builds on (the scan rules it prepares and the found-device step).
 */
public abstract class BleScanPresenter {
    protected boolean mNeedConnect;
    protected BleScanListener mBleScanListener;
    protected long mScanTimeout;
    protected String mDeviceMac;
    protected String[] mDeviceNames;
    protected boolean mFuzzy;

    protected final List<BleDevice> mBleDeviceList = new ArrayList<>();

    public abstract void onScanning(BleDevice result);

    /**
     * With no rules prepared, every device found is kept and reported.
     */
    protected void correctDeviceAndNextStep(BleDevice bleDevice) {
        mBleDeviceList.add(bleDevice);
        onScanning(bleDevice);
    }
}
