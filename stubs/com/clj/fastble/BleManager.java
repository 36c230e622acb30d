/*
 * Keeps one GattConnection per MAC and drives android.bluetooth's GATT client for it, while scans
 * are handed to BleScannerX. Each operation stores its callback on the connection and posts a
 * timeout on the main handler with that callback as token. The matching GATT callback is reposted
 * to the main thread, removes that timeout and reports the result.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.exception.ConnectException;
import com.clj.fastble.exception.GattException;
import com.clj.fastble.exception.OtherException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.scan.BleScannerX;
import com.clj.fastble.utils.BleLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Replacement for FastBle's BleManager, written from this project's callers: scanning (handed on
 * to the project's BleScannerX) and GATT connections over android.bluetooth. The results of a
 * connection and of its operations are delivered on the main thread, where the connect and
 * operation timeouts run too.
 */
public class BleManager {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BleScanRuleConfig mScanRuleConfig = new BleScanRuleConfig.Builder().build();
    private int mReConnectCount = 0;
    private long mReConnectInterval = 5000;
    private int mSplitWriteNum = 20;
    private long mConnectOverTime = 10000;
    private int mOperateTimeout = 5000;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * One connection per MAC, from connect until it fails or is disconnected.
     */
    private final Map<String, GattConnection> mConnections = new HashMap<>();

    public static BleManager getInstance() {
        return BleManagerHolder.sBleManager;
    }

    /**
     * Takes the application's context and adapter; each call replaces them.
     */
    public void init(Application app) {
        mContext = app;
        BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public boolean isBlueEnable() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public boolean isSupportBle() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public BleManager enableLog(boolean enable) {
        BleLog.isPrint = enable;
        return this;
    }

    /**
     * A failed connect is tried again up to count times, each after interval milliseconds.
     */
    public BleManager setReConnectCount(int count, long interval) {
        mReConnectCount = count;
        mReConnectInterval = interval;
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        mSplitWriteNum = num;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        mConnectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        mOperateTimeout = timeout;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        mScanRuleConfig = config;
    }

    public void scan(BleScanCallback callback) {
        BleScannerX.getInstance().scan(mScanRuleConfig, callback);
    }

    public void scanAndConnect(BleScanAndConnectCallback callback) {
        BleScannerX.getInstance().scanAndConnect(mScanRuleConfig, callback);
    }

    /**
     * With notify true the scan's listener gets onScanFinished.
     */
    public void cancelScan(boolean notify) {
        BleScannerX.getInstance().stopScan(notify);
    }

    public void connect(String mac, BleGattCallback callback) {
        connect(new BleDevice(mBluetoothAdapter.getRemoteDevice(mac)), callback);
    }

    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        if (!isBlueEnable()) {
            callback.onConnectFail(bleDevice, new OtherException("Bluetooth not enable!"));
            return;
        }
        GattConnection connection = new GattConnection(bleDevice, callback);
        // At most one link per device: an earlier one is closed before it is replaced.
        GattConnection previous = mConnections.put(bleDevice.getMac(), connection);
        if (previous != null) {
            mMainHandler.removeCallbacksAndMessages(previous);
            if (previous.mGatt != null) {
                previous.closeGatt();
            }
        }
        callback.onStartConnect();
        connection.connectGatt();
    }

    public void disconnect(BleDevice bleDevice) {
        GattConnection connection = mConnections.get(bleDevice.getMac());
        if (connection != null && connection.mGatt != null) {
            connection.mActiveDisconnect = true;
            connection.mGatt.disconnect();
        }
    }

    public boolean isConnected(BleDevice bleDevice) {
        return isConnected(bleDevice.getMac());
    }

    public boolean isConnected(String mac) {
        GattConnection connection = mConnections.get(mac);
        return connection != null && connection.mConnected;
    }

    public List<BluetoothGattService> getBluetoothGattServices(BleDevice bleDevice) {
        GattConnection connection = getConnected(bleDevice);
        return connection != null ? connection.mGatt.getServices() : new ArrayList<BluetoothGattService>();
    }

    public List<BluetoothGattCharacteristic> getBluetoothGattCharacteristics(BluetoothGattService service) {
        return service.getCharacteristics();
    }

    /**
     * Writes the client characteristic configuration descriptor (0x2902); this project always
     * passes useCharacteristicDescriptor false.
     */
    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, boolean useCharacteristicDescriptor, BleNotifyCallback callback) {
        GattConnection connection = getConnected(bleDevice);
        BluetoothGattCharacteristic characteristic = connection != null ? connection.getCharacteristic(uuidService, uuidNotify) : null;
        // Only the characteristic's presence is checked here; FastBle also fails with this message
        // when the characteristic lacks the notify property, and its read, write and indicate
        // check their own properties the same way, which this stub skips.
        if (characteristic == null) {
            callback.onNotifyFailure(connection == null ? notConnected() : new OtherException("this characteristic not support notify!"));
            return;
        }
        connection.mNotifyCallbacks.put(characteristic.getUuid(), callback);
        postOperateTimeout(callback, () -> callback.onNotifyFailure(timeout()));
        // useCharacteristicDescriptor is ignored in this stub; FastBle with true looks up the
        // descriptor whose UUID equals the characteristic's own instead of the configuration
        // descriptor.
        BleException exception = connection.writeClientConfiguration(characteristic, true, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (exception != null) {
            mMainHandler.removeCallbacksAndMessages(callback);
            callback.onNotifyFailure(exception);
        }
    }

    public void stopNotify(BleDevice bleDevice, String uuidService, String uuidNotify) {
        stopClientConfiguration(bleDevice, uuidService, uuidNotify);
    }

    public void indicate(BleDevice bleDevice, String uuidService, String uuidIndicate, boolean useCharacteristicDescriptor, BleIndicateCallback callback) {
        GattConnection connection = getConnected(bleDevice);
        BluetoothGattCharacteristic characteristic = connection != null ? connection.getCharacteristic(uuidService, uuidIndicate) : null;
        if (characteristic == null) {
            callback.onIndicateFailure(connection == null ? notConnected() : new OtherException("this characteristic not support indicate!"));
            return;
        }
        connection.mIndicateCallbacks.put(characteristic.getUuid(), callback);
        postOperateTimeout(callback, () -> callback.onIndicateFailure(timeout()));
        // As in notify, the useCharacteristicDescriptor flag is ignored here, unlike FastBle.
        BleException exception = connection.writeClientConfiguration(characteristic, true, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        if (exception != null) {
            mMainHandler.removeCallbacksAndMessages(callback);
            callback.onIndicateFailure(exception);
        }
    }

    public void stopIndicate(BleDevice bleDevice, String uuidService, String uuidIndicate) {
        stopClientConfiguration(bleDevice, uuidService, uuidIndicate);
    }

    public void read(BleDevice bleDevice, String uuidService, String uuidRead, BleReadCallback callback) {
        GattConnection connection = getConnected(bleDevice);
        BluetoothGattCharacteristic characteristic = connection != null ? connection.getCharacteristic(uuidService, uuidRead) : null;
        if (characteristic == null) {
            callback.onReadFailure(connection == null ? notConnected() : new OtherException("this characteristic not support read!"));
            return;
        }
        connection.mReadCallbacks.put(characteristic.getUuid(), callback);
        postOperateTimeout(callback, () -> {
            connection.mReadCallbacks.remove(characteristic.getUuid());
            callback.onReadFailure(timeout());
        });
        if (!connection.mGatt.readCharacteristic(characteristic)) {
            mMainHandler.removeCallbacksAndMessages(callback);
            connection.mReadCallbacks.remove(characteristic.getUuid());
            callback.onReadFailure(new OtherException("gatt readCharacteristic fail"));
        }
    }

    /**
     * Sends data in packets of the split size, each after the previous one was acknowledged.
     */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        GattConnection connection = getConnected(bleDevice);
        BluetoothGattCharacteristic characteristic = connection != null ? connection.getCharacteristic(uuidService, uuidWrite) : null;
        if (characteristic == null) {
            callback.onWriteFailure(connection == null ? notConnected() : new OtherException("this characteristic not support write!"));
            return;
        }
        // A null data throws here, where FastBle reports it through onWriteFailure.
        List<byte[]> packets = new ArrayList<>();
        int index = 0;
        do {
            packets.add(Arrays.copyOfRange(data, index, Math.min(data.length, index + mSplitWriteNum)));
            index += mSplitWriteNum;
        } while (index < data.length);
        SplitWrite splitWrite = new SplitWrite(callback, packets);
        connection.mWrites.put(characteristic.getUuid(), splitWrite);
        connection.writePacket(characteristic, splitWrite);
    }

    public void readRssi(BleDevice bleDevice, BleRssiCallback callback) {
        GattConnection connection = getConnected(bleDevice);
        if (connection == null) {
            callback.onRssiFailure(notConnected());
            return;
        }
        connection.mRssiCallback = callback;
        postOperateTimeout(callback, () -> {
            connection.mRssiCallback = null;
            callback.onRssiFailure(timeout());
        });
        if (!connection.mGatt.readRemoteRssi()) {
            mMainHandler.removeCallbacksAndMessages(callback);
            connection.mRssiCallback = null;
            callback.onRssiFailure(new OtherException("gatt readRemoteRssi fail"));
        }
    }

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        GattConnection connection = getConnected(bleDevice);
        if (connection == null) {
            callback.onSetMTUFailure(notConnected());
            return;
        }
        // FastBle first rejects an mtu above 512 or below 23 through onSetMTUFailure; this stub
        // hands any value to requestMtu.
        connection.mMtuCallback = callback;
        postOperateTimeout(callback, () -> {
            connection.mMtuCallback = null;
            callback.onSetMTUFailure(timeout());
        });
        if (!connection.mGatt.requestMtu(mtu)) {
            mMainHandler.removeCallbacksAndMessages(callback);
            connection.mMtuCallback = null;
            callback.onSetMTUFailure(new OtherException("gatt requestMtu fail"));
        }
    }

    private GattConnection getConnected(BleDevice bleDevice) {
        GattConnection connection = mConnections.get(bleDevice.getMac());
        return connection != null && connection.mConnected ? connection : null;
    }

    private void stopClientConfiguration(BleDevice bleDevice, String uuidService, String uuidCharacteristic) {
        GattConnection connection = getConnected(bleDevice);
        BluetoothGattCharacteristic characteristic = connection != null ? connection.getCharacteristic(uuidService, uuidCharacteristic) : null;
        if (characteristic != null) {
            connection.mNotifyCallbacks.remove(characteristic.getUuid());
            connection.mIndicateCallbacks.remove(characteristic.getUuid());
            connection.writeClientConfiguration(characteristic, false, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
    }

    /**
     * The timeout runs unless a result removes it first: the callback is the token.
     */
    private void postOperateTimeout(Object callback, Runnable onTimeout) {
        mMainHandler.postAtTime(onTimeout, callback, SystemClock.uptimeMillis() + mOperateTimeout);
    }

    private static BleException timeout() {
        return new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!");
    }

    private static BleException notConnected() {
        return new OtherException("This device not connect!");
    }

    private static class SplitWrite {
        final BleWriteCallback mCallback;
        final List<byte[]> mPackets;
        int mWritten = 0;

        SplitWrite(BleWriteCallback callback, List<byte[]> packets) {
            mCallback = callback;
            mPackets = packets;
        }
    }

    /**
     * One device's GATT client. Its callbacks come on a binder thread and are posted to the main
     * thread; connection-state and service-discovery results from a gatt that was closed meanwhile
     * are dropped.
     */
    private class GattConnection extends BluetoothGattCallback {
        final BleDevice mBleDevice;
        final BleGattCallback mCallback;
        BluetoothGatt mGatt;
        boolean mConnected = false;
        boolean mActiveDisconnect = false;
        int mReConnectTries = 0;
        final Map<UUID, BleNotifyCallback> mNotifyCallbacks = new HashMap<>();
        final Map<UUID, BleIndicateCallback> mIndicateCallbacks = new HashMap<>();
        final Map<UUID, BleReadCallback> mReadCallbacks = new HashMap<>();
        final Map<UUID, SplitWrite> mWrites = new HashMap<>();
        BleRssiCallback mRssiCallback;
        BleMtuChangedCallback mMtuCallback;

        GattConnection(BleDevice bleDevice, BleGattCallback callback) {
            mBleDevice = bleDevice;
            mCallback = callback;
        }

        void connectGatt() {
            BluetoothDevice device = mBleDevice.getDevice();
            mGatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? device.connectGatt(mContext, false, this, BluetoothDevice.TRANSPORT_LE)
                    : device.connectGatt(mContext, false, this);
            // The connect timeout holds until the services are discovered.
            mMainHandler.postAtTime(() -> connectFailed(timeout()), this, SystemClock.uptimeMillis() + mConnectOverTime);
        }

        void closeGatt() {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }

        void connectFailed(BleException exception) {
            mMainHandler.removeCallbacksAndMessages(this);
            closeGatt();
            if (mReConnectTries < mReConnectCount) {
                mReConnectTries++;
                BleLog.w("connect fail, try again: " + mReConnectTries);
                mMainHandler.postAtTime(this::connectGatt, this, SystemClock.uptimeMillis() + mReConnectInterval);
                return;
            }
            mConnections.remove(mBleDevice.getMac());
            mCallback.onConnectFail(mBleDevice, exception);
        }

        BluetoothGattCharacteristic getCharacteristic(String uuidService, String uuidCharacteristic) {
            BluetoothGattService service = mGatt.getService(UUID.fromString(uuidService));
            return service != null ? service.getCharacteristic(UUID.fromString(uuidCharacteristic)) : null;
        }

        BleException writeClientConfiguration(BluetoothGattCharacteristic characteristic, boolean enable, byte[] value) {
            if (!mGatt.setCharacteristicNotification(characteristic, enable)) {
                return new OtherException("gatt setCharacteristicNotification fail");
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null) {
                return new OtherException("descriptor equals Null");
            }
            descriptor.setValue(value);
            return mGatt.writeDescriptor(descriptor) ? null : new OtherException("gatt writeDescriptor fail");
        }

        void writePacket(BluetoothGattCharacteristic characteristic, SplitWrite splitWrite) {
            BleWriteCallback callback = splitWrite.mCallback;
            postOperateTimeout(callback, () -> {
                mWrites.remove(characteristic.getUuid());
                callback.onWriteFailure(timeout());
            });
            characteristic.setValue(splitWrite.mPackets.get(splitWrite.mWritten));
            if (!mGatt.writeCharacteristic(characteristic)) {
                mMainHandler.removeCallbacksAndMessages(callback);
                mWrites.remove(characteristic.getUuid());
                callback.onWriteFailure(new OtherException("gatt writeCharacteristic fail"));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mMainHandler.post(() -> {
                if (gatt != mGatt) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    if (!mConnected) {
                        connectFailed(new ConnectException(status));
                        return;
                    }
                    mConnected = false;
                    closeGatt();
                    mConnections.remove(mBleDevice.getMac());
                    mCallback.onDisConnected(mActiveDisconnect, mBleDevice, gatt, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mMainHandler.post(() -> {
                if (gatt != mGatt) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    connectFailed(new ConnectException(status));
                    return;
                }
                mMainHandler.removeCallbacksAndMessages(this);
                mConnected = true;
                mCallback.onConnectSuccess(mBleDevice, gatt, status);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Android sets the value before this call; it is copied before the next one changes it.
            byte[] value = characteristic.getValue();
            mMainHandler.post(() -> {
                BleNotifyCallback notifyCallback = mNotifyCallbacks.get(characteristic.getUuid());
                if (notifyCallback != null) {
                    notifyCallback.onCharacteristicChanged(value);
                }
                BleIndicateCallback indicateCallback = mIndicateCallbacks.get(characteristic.getUuid());
                if (indicateCallback != null) {
                    indicateCallback.onCharacteristicChanged(value);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            mMainHandler.post(() -> {
                UUID uuid = descriptor.getCharacteristic().getUuid();
                // The value written tells which request this answers; a disable answers none.
                if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && mNotifyCallbacks.containsKey(uuid)) {
                    BleNotifyCallback callback = mNotifyCallbacks.get(uuid);
                    mMainHandler.removeCallbacksAndMessages(callback);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onNotifySuccess();
                    } else {
                        callback.onNotifyFailure(new GattException(status));
                    }
                } else if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) && mIndicateCallbacks.containsKey(uuid)) {
                    BleIndicateCallback callback = mIndicateCallbacks.get(uuid);
                    mMainHandler.removeCallbacksAndMessages(callback);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onIndicateSuccess();
                    } else {
                        callback.onIndicateFailure(new GattException(status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            mMainHandler.post(() -> {
                BleReadCallback callback = mReadCallbacks.remove(characteristic.getUuid());
                if (callback == null) {
                    return;
                }
                mMainHandler.removeCallbacksAndMessages(callback);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onReadSuccess(value);
                } else {
                    callback.onReadFailure(new GattException(status));
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mMainHandler.post(() -> {
                SplitWrite splitWrite = mWrites.get(characteristic.getUuid());
                if (splitWrite == null) {
                    return;
                }
                mMainHandler.removeCallbacksAndMessages(splitWrite.mCallback);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    mWrites.remove(characteristic.getUuid());
                    splitWrite.mCallback.onWriteFailure(new GattException(status));
                    return;
                }
                splitWrite.mWritten++;
                int total = splitWrite.mPackets.size();
                if (splitWrite.mWritten == total) {
                    mWrites.remove(characteristic.getUuid());
                }
                splitWrite.mCallback.onWriteSuccess(splitWrite.mWritten, total, splitWrite.mPackets.get(splitWrite.mWritten - 1));
                if (splitWrite.mWritten < total) {
                    writePacket(characteristic, splitWrite);
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mMainHandler.post(() -> {
                BleRssiCallback callback = mRssiCallback;
                mRssiCallback = null;
                if (callback == null) {
                    return;
                }
                mMainHandler.removeCallbacksAndMessages(callback);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onRssiSuccess(rssi);
                } else {
                    callback.onRssiFailure(new GattException(status));
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mMainHandler.post(() -> {
                BleMtuChangedCallback callback = mMtuCallback;
                mMtuCallback = null;
                if (callback == null) {
                    return;
                }
                mMainHandler.removeCallbacksAndMessages(callback);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onMtuChanged(mtu);
                } else {
                    callback.onSetMTUFailure(new GattException(status));
                }
            });
        }
    }

    private static class BleManagerHolder {
        private static final BleManager sBleManager = new BleManager();
    }
}
