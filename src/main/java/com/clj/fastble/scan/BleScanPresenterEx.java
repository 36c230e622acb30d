/*
 * Extends BleScanPresenter so a BleScanRuleConfig can drive it. prepareWithConfig copies the
 * config into the inherited scan fields, and correctDeviceAndNextStep then uses the stored config
 * either to stop the scan on a found device or to report the device while suppressing repeats.
 */
package com.clj.fastble.scan;

import com.clj.fastble.callback.BleScanListener;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.utils.BleLog;
import app.util.codec.HexCodec;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 버전별 스캔 베이스 구현 선언 추상클래스
 *
 */
public abstract class BleScanPresenterEx extends BleScanPresenter {
    private BleScanRuleConfig mScanRuleConfig;

    /**
     * Connect mode is on if the caller asks for it or the config sets auto-connect.
     */
    public void prepareWithConfig(BleScanRuleConfig config, boolean needConnect, BleScanListener callback) {
        this.mScanRuleConfig = config;
        this.mNeedConnect = needConnect || config.isAutoConnect();
        this.mBleScanListener = callback;
        this.mScanTimeout = config.getScanTimeOut();
        this.mDeviceMac = config.getDeviceMac();
        this.mDeviceNames = config.getDeviceNames();
        this.mFuzzy = config.isFuzzy();
    }
    /**
     * 발견 된 장치 조정 및 스캔 중지
     */
    @Override
    protected void correctDeviceAndNextStep(BleDevice bleDevice) {
        // Until prepareWithConfig has stored a config, found devices take the superclass path.
        if(mScanRuleConfig==null ){
            super.correctDeviceAndNextStep(bleDevice);
            return;
        }
        if (mNeedConnect) {
            BleLog.i("devices detected  ------  name:" + bleDevice.getName()
                    + "  mac:" + bleDevice.getMac() + "  Rssi:" + bleDevice.getRssi()
                    + "  scanRecord:" + HexCodec.toHexString(bleDevice.getScanRecord(), false));
            mBleDeviceList.add(bleDevice);
            // In connect mode the first device that reaches here is recorded, and the shared
            // BleScannerX scan is stopped with notification.
            BleScannerX.getInstance().stopScan(true);
        } else {
            // Repeats are detected by equality of the underlying BluetoothDevice. A repeat is
            // reported again only when the config allows duplicates, and it is never added to the
            // list a second time.
            AtomicBoolean duplicated = new AtomicBoolean(false);

            for(BleDevice listed : mBleDeviceList) {
                if(listed.getDevice().equals(bleDevice.getDevice())) {
                    duplicated.set(true);
                }
            }

            if(!duplicated.get() || mScanRuleConfig.isAllowDuplicatesKey()) {
                BleLog.i("device detected  ------  name: " + bleDevice.getName() + "  mac: " + bleDevice.getMac() + "  Rssi: " + bleDevice.getRssi() + "  scanRecord: " + HexCodec.toHexString(bleDevice.getScanRecord(), true));
                if(!duplicated.get()) {
                    mBleDeviceList.add(bleDevice);
                }

                this.onScanning(bleDevice);
            }
        }
    }
}
