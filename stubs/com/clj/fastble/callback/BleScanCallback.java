package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/**
 * Replacement for FastBle's BleScanCallback, written from this project's callers: a scan
 * listener that gets the devices found when the scan ends.
 */
public abstract class BleScanCallback implements BleScanListener {

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
