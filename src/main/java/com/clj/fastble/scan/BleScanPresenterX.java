/*
 * Receives system LE scan results for BleScannerX, filters them by the configured MAC and device
 * names, keeps a list of discovered devices, and reports through abstract hooks that a subclass
 * routes to a listener. The expected order is prepareWithConfig, then notifyScanStarted, which
 * clears the list and arms the timeout. After that come any number of onScanResult or
 * onBatchScanResults calls, then notifyScanStopped, which hands the accumulated list to
 * onScanFinished. The config stored by prepareWithConfig is read by the later steps, so it must
 * come first. In connect mode the first result matching a filter stops the scan.
 */
package com.clj.fastble.scan;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.clj.fastble.callback.BleScanListener;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.utils.BleLog;
import app.util.codec.HexCodec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 스캔 베이스 구현 선언 추상클래스
 *
 */
public abstract class BleScanPresenterX extends ScanCallback {
    protected boolean mNeedConnect;
    protected BleScanListener mBleScanListener;
    protected String mDeviceMac;
    protected String[] mDeviceNames;
    /**
     * Runs only the scan timeout; removeHandlerMsg drops everything posted to it.
     */
    final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Collects every recorded device from scan start to stop and is the list handed to
     * onScanFinished.
     */
    protected final List<BleDevice> mBleDeviceList = new ArrayList<>();
    private BleScanRuleConfig mScanRuleConfig;
    /**
     * Reused for each batch and cleared first, so onBatchScanning always receives the same list
     * object, holding only the current batch's accepted devices.
     */
    protected final List<BleDevice> mCacheScanDevices = new ArrayList<>();

    public void prepareWithConfig(BleScanRuleConfig config, boolean needConnect, BleScanListener callback) {
        this.mScanRuleConfig = config;
        this.mNeedConnect = needConnect || config.isAutoConnect();
        this.mBleScanListener = callback;
        this.mDeviceMac = config.getDeviceMac();
        this.mDeviceNames = config.getDeviceNames();
    }


    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice result);

    public abstract void onBatchScanning(List<BleDevice> results);

    public abstract void onScanFinished(List<BleDevice> scanResultList);

    public  boolean isNeedConnect() {
        return mNeedConnect;
    }

    public  BleScanListener getBleScanListener() {
        return mBleScanListener;
    }

    /**
     * Dropping the listener makes later results go nowhere, since the dispatching hooks in
     * BleScannerX check for null.
     */
    public  void setCancelBleScanListener() {
        this.mBleScanListener = null;
    }

    /**
     * && binds tighter than ||, so a filter exists when the MAC is set or at least one name is
     * given.
     */
    private boolean hasFilter() {
        return !TextUtils.isEmpty(this.mDeviceMac) || this.mDeviceNames != null && this.mDeviceNames.length >= 1;
    }

    /**
     * Both rules must hold: the MAC must match ignoring case, and the name must match any listed
     * name, by containment in fuzzy mode or by equality otherwise. With names {"BP"}, a device
     * named "BP-200" passes only when fuzzy.
     */
    private boolean checkMatchedDevice(BleDevice device) {
        if(!TextUtils.isEmpty(this.mDeviceMac) && !this.mDeviceMac.equalsIgnoreCase(device.getMac())) {
            return false;
        } else {
            if(this.mDeviceNames != null && this.mDeviceNames.length > 0) {
                AtomicBoolean match = new AtomicBoolean(false);
                String[] names = this.mDeviceNames;
                int count = names.length;

                for(int index = 0; index < count; ++index) {
                    String name = names[index];
                    String remoteName = device.getName();
                    if(remoteName == null) {
                        remoteName = "";
                    }

                    if(mScanRuleConfig.isFuzzy()) {
                        if(remoteName.contains(name)) {
                            match.set(true);
                        }
                    } else if(remoteName.equals(name)) {
                        match.set(true);
                    }
                }

                if(!match.get()) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * With duplicates allowed, a device already listed is appended again, so the list can hold
     * several entries for one BluetoothDevice.
     */
    public final void addDiscoveryDevice(BleDevice device) {
        AtomicBoolean replicated = new AtomicBoolean(false);
        for (BleDevice listed:mBleDeviceList){
            if(listed.getDevice().equals(device.getDevice())){
                replicated.set(true);
            }
        }
        if (!replicated.get() || mScanRuleConfig.isAllowDuplicatesKey()) {
            //filter replicated device
            BleLog.i("device detected  ------  name: " + device.getName()
                    + "  mac: " + device.getMac()
                    + "  Rssi: " + device.getRssi()
                    + "  scanRecord: " + HexCodec.toHexString(device.getScanRecord(), true));
            mBleDeviceList.add(device);
        }

    }

    /**
     * The return value tells callers whether the scan was just stopped; stopScan(true) leads on to
     * notifyScanStopped.
     */
    protected boolean autoStopScan() {
        if (mNeedConnect) {
            BleScannerX.getInstance().stopScan(true);
        }
        return mNeedConnect;
    }

    /**
     * Cancelling earlier posts keeps a previous scan's timeout from stopping this one. A timeout
     * of 10000 stops the scan with notification 10 seconds later; zero or less arms nothing.
     */
    public final void notifyScanStarted(boolean success) {
        this.mBleDeviceList.clear();
        this.removeHandlerMsg();
        if(success && this.mScanRuleConfig.getScanTimeOut() > 0L) {
            this.mMainHandler.postDelayed(() -> {
                BleScannerX.getInstance().stopScan(true);
            }, mScanRuleConfig.getScanTimeOut());
        }

        this.onScanStarted(success);
    }

    public final void notifyScanStopped() {
        this.removeHandlerMsg();
        this.onScanFinished(mBleDeviceList);
    }

    public final void removeHandlerMsg() {
        this.mMainHandler.removeCallbacksAndMessages(null);
    }

    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        BleDevice device = new BleDevice(result,System.currentTimeMillis());
        // Without a filter, every device is recorded for the finish list and passed to onScanning.
        if(this.hasFilter()) {
            // A filtered result that does not match is dropped entirely and never reaches
            // onScanning.
            if(this.checkMatchedDevice(device)) {
                addDiscoveryDevice(device);
                this.onScanning(device);
                autoStopScan();
            }
        } else {
            addDiscoveryDevice(device);
            onScanning(device);
        }

    }

    /**
     * In connect mode the batch loop ends at the first match, so later results in the same batch
     * are neither listed nor reported. onBatchScanning is called even when nothing in the batch
     * was accepted.
     */
    public void onBatchScanResults(List<ScanResult> results) {
        mCacheScanDevices.clear();
        Iterator<ScanResult> iterator = results.iterator();
        while(iterator.hasNext()) {
            ScanResult result = iterator.next();
            BleDevice device = new BleDevice(result,System.currentTimeMillis());
            if(!this.hasFilter()) {
                addDiscoveryDevice(device);
                mCacheScanDevices.add(device);
            } else {
                if(!this.checkMatchedDevice(device)) {
                    continue;
                }
                addDiscoveryDevice(device);
                mCacheScanDevices.add(device);
                if (autoStopScan()) {
                    break;
                }
            }
        }

        this.onBatchScanning(mCacheScanDevices);
    }

    @Override
    public void onScanFailed(int errorCode) {
        // A failed scan ends: its listener learns it did not start, and the scanner is idle again.
        BleLog.w("scan failed, errorCode: " + errorCode);
        this.onScanStarted(false);
        // Stopping without notification means onScanFinished is not called for a failed scan.
        BleScannerX.getInstance().stopScan(false);
    }

}
