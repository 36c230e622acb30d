/*
 * Callbacks a scan reports to: whether it started, then each single result or batch of results.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public interface BleScanListener {

    void onScanStarted(boolean success);

    void onScanning(BleDevice device);

    void onScanning(List<BleDevice> devices);
}
