package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

/**
 * Replacement for FastBle's BleScanAndConnectCallback, written from this project's callers: the
 * first matching device ends the scan and is then connected.
 */
public abstract class BleScanAndConnectCallback extends BleGattCallback implements BleScanListener {

    /**
     * The device that will be connected, or null when none was found.
     */
    public abstract void onScanFinished(BleDevice scanResult);
}
