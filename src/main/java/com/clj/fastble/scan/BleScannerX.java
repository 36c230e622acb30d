/*
 * Runs one LE scan at a time through a single shared presenter. Both scan and scanAndConnect go
 * through startScan, which refuses to start unless the state is idle, and stopScan returns the
 * state to idle. The presenter forwards results to whichever listener the current scan supplied.
 * When the scan ends in connect mode, it passes the first discovered device to BleManager to
 * connect. The listener is cleared after each finish or silent stop, so each scan's callbacks
 * reach only its own caller.
 */
package com.clj.fastble.scan;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleScanListener;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.utils.BleLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleScannerX {
    private BleScanState mBleScanState = BleScanState.STATE_IDLE;
    /**
     * Resolves the listener on each call rather than caching it, because each new scan replaces it
     * and a finish or silent stop clears it.
     */
    private final BleScanPresenterX mBleScanPresenter = new BleScanPresenterX() {
        public void onScanStarted(boolean success) {
            BleScanListener bleScanListener = this.getBleScanListener();
            if(bleScanListener != null) {
                bleScanListener.onScanStarted(success);
            }

        }

        public void onScanning(BleDevice result) {
            BleScanListener bleScanListener = mBleScanPresenter.getBleScanListener();
            if(bleScanListener != null) {
                bleScanListener.onScanning(result);
            }

        }

        public void onBatchScanning(List<BleDevice> results) {
            BleScanListener bleScanListener = mBleScanPresenter.getBleScanListener();
            if(bleScanListener != null) {
                bleScanListener.onScanning(results);
            }

        }

        public void onScanFinished(List<BleDevice> scanResultList) {
            BleScanListener bleScanListener = mBleScanPresenter.getBleScanListener();
            final boolean isAutoConnect = mBleScanPresenter.isNeedConnect();

            // In connect mode the first discovered device is reported and then connected to, even
            // when no listener is set; when none was found, onScanFinished receives null.
            if(isAutoConnect) {
                if(scanResultList != null && scanResultList.size() >= 1) {
                    if(bleScanListener != null) {
                        ((BleScanAndConnectCallback)bleScanListener).onScanFinished(scanResultList.get(0));
                    }

                    BleManager.getInstance().connect(scanResultList.get(0),(BleScanAndConnectCallback) bleScanListener);
                } else if(bleScanListener != null) {
                    ((BleScanAndConnectCallback)bleScanListener).onScanFinished(null);
                }
            } else if(bleScanListener != null) {
                ((BleScanCallback)bleScanListener).onScanFinished(scanResultList);
            }

            mBleScanPresenter.setCancelBleScanListener();
        }
    };

    BleScannerX() {
    }

    /**
     * The holder class creates the single instance on first use, thread-safely through class
     * initialization.
     */
    public static BleScannerX getInstance() {
        return BleScannerX.BleScannerHolder.sBleScanner;
    }

    public void scan(BleScanRuleConfig config, BleScanCallback callback) {
        this.startScan(config, false, callback);
    }

    public void scanAndConnect(BleScanRuleConfig config, BleScanAndConnectCallback callback) {
        this.startScan(config, true, callback);
    }

    private void startScan(BleScanRuleConfig config, boolean needConnect, BleScanListener callback) {
        synchronized(this) {
            // A second start while a scan runs reports onScanStarted(false) to the new caller
            // only; the running scan is untouched.
            if(mBleScanState != BleScanState.STATE_IDLE) {
                BleLog.w("scan action already exists, complete the previous scan action first");
                if(callback != null) {
                    callback.onScanStarted(false);
                }

                return;
            }

            // The presenter is prepared before the system scan starts, so results arriving right
            // away already see the new config and listener.
            mBleScanPresenter.prepareWithConfig(config, needConnect, callback);
            BleManager.getInstance().getBluetoothAdapter().getBluetoothLeScanner().startScan(getScanFilters(config),getScanSetting(config),mBleScanPresenter);
            mBleScanState = BleScanState.STATE_SCANNING;
            mBleScanPresenter.notifyScanStarted(true);
        }
    }

    /**
     * The state returns to idle either way. With notify, the collected list goes to
     * onScanFinished; without it, the timeout is cancelled and the listener is dropped with no
     * finish callback.
     */
    public void stopScan(boolean notify) {
        synchronized(this) {
            BleManager.getInstance().getBluetoothAdapter().getBluetoothLeScanner().stopScan(mBleScanPresenter);

            mBleScanState = BleScanState.STATE_IDLE;
            if(!notify) {
                mBleScanPresenter.removeHandlerMsg();
                mBleScanPresenter.setCancelBleScanListener();
            } else {
                mBleScanPresenter.notifyScanStopped();
            }

        }
    }

    /**
     * Builds one filter per service UUID; with no UUIDs, the empty list leaves results unfiltered.
     */
    private List<ScanFilter> getScanFilters(BleScanRuleConfig scanRuleConfig) {
        List<ScanFilter> scanFilters = new ArrayList();
        if(scanRuleConfig.hasServiceUuids()) {
            UUID[] uuids = scanRuleConfig.getServiceUuids();
            int count = uuids.length;

            for(int index = 0; index < count; ++index) {
                UUID uuid = uuids[index];
                ScanFilter.Builder builder = new ScanFilter.Builder();
                builder.setServiceUuid(new ParcelUuid(uuid));
                scanFilters.add(builder.build());
            }
        }

        return scanFilters;
    }

    private ScanSettings getScanSetting(BleScanRuleConfig scanRuleConfig) {
        android.bluetooth.le.ScanSettings.Builder builder = new android.bluetooth.le.ScanSettings.Builder();
        builder.setScanMode(scanRuleConfig.getScanMode());
        // A nonzero report delay makes the system deliver results in batches through
        // onBatchScanResults instead of one by one.
        builder.setReportDelay(scanRuleConfig.getInterval());
        return builder.build();
    }

    public BleScanState getScanState() {
        return this.mBleScanState;
    }

    private static class BleScannerHolder {
        private static final BleScannerX sBleScanner = new BleScannerX();

        private BleScannerHolder() {
        }
    }
}
