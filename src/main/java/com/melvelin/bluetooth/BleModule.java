/*
 * Wraps the FastBle BleManager singleton behind a result-and-callback API for scanning,
 * connecting, pairing, MTU, RSSI, and reading, writing and subscribing to characteristics. Two
 * lists hold the state: devices seen while scanning and devices currently connected, both keyed by
 * the MAC text that the code compares with deviceId. Most per-device operations look up the
 * connected list and answer NotDevice when the device is absent. Results go out as InvokeResult
 * through OnEventListener objects, and the shared scan, GATT, RSSI and MTU callbacks forward to
 * whichever listener was stored last. init must succeed before scan, stopScan, adapter state, MTU,
 * read, write, RSSI and characteristic queries; close undoes it. Characteristic bytes travel as
 * hex text from HexCodec.
 */
package com.melvelin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.clj.fastble.BleManager;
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
import com.clj.fastble.scan.BleScanRuleConfig;
import app.util.codec.HexCodec;
import com.google.common.collect.ImmutableMap;
import com.taobao.weex.WXEnvironment;
import com.melvelin.bluetooth.actions.PairAction;
import com.melvelin.bluetooth.model.DeviceInfo;
import com.melvelin.bluetooth.model.DeviceInfoBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each listener field holds only the latest listener given to it, so a new call replaces the
 * target for every pending callback of that kind.
 */
public class BleModule {

    /**
     * 打印tag
     */
    private static final String TAG = "BleModule";

    /**
     * Static, so every instance shares the context from the most recently constructed one; init
     * passes it to BluetoothAdapterModule.
     */
    private static Context mContext;

    /**
     * 蓝牙适配器状态改变监听
     */
    private OnEventListener mBluetoothAdapterStateChangeListener;
    /**
     * 蓝牙适配器模块（配合广播）
     */
    private BluetoothAdapterModule mBluetoothAdapterModule;

    /**
     * 搜索到的蓝牙设备信息列表
     */
    private final List<DeviceInfo> mBleDeviceInfoList = new ArrayList<>();
    /**
     * 连接的蓝牙设备列表
     */
    private final List<DeviceInfo> mConnectedDeviceList = new ArrayList<>();

    /**
     * 蓝牙连接状态改变监听
     */
    private OnEventListener mBLEConnectionStateChangeListener;

    /**
     * 发现蓝牙设备监听
     */
    private OnEventListener mBluetoothDeviceFoundListener;

    /**
     * 蓝牙特征值变化监听
     */
    private OnEventListener mBLECharacteristicValueChangeListener;

    /**
     * 读取rssi监听
     */
    private OnEventListener mBLEReadRssiListener;

    /**
     * 蓝牙MTU改变监听
     */
    private OnEventListener mBleMtuListener;

    /**
     * 蓝牙连接监听
     */
    private OnEventListener mBleConnectionListener;

    /**
     * Only stores the context; BleManager setup and receiver registration wait for init.
     */
    public BleModule(Context context) {
        mContext = context;
    }

    /**
     * 扫描回调
     */
    private final BleScanCallback mBleScanCallback = new BleScanCallback() {
        // Runs at the start of every scan started through scan().
        @Override
        public void onScanStarted(boolean success) {
            // Clearing here drops entries from earlier scans, including ones added by
            // createBLEConnection, so getDiscoverDeviceInfo misses them until they are seen again.
            mBleDeviceInfoList.clear();
            fireBluetoothAdapterStateChangeEvent();
        }

        @Override
        public void onScanning(BleDevice result) {
            // The DeviceInfo is built before the duplicate check because the found-listener below
            // is told about every advertisement.
            DeviceInfo deviceInfo = new DeviceInfo(result);
            // The discovered list holds each device once, however often it advertises.
            if (getDiscoverDeviceInfo(deviceInfo.deviceId) == null) {
                mBleDeviceInfoList.add(deviceInfo);
            }
            if(mBluetoothDeviceFoundListener != null) {
                // Repeated advertisements are still reported, each as a one-element array; only
                // the stored list is deduplicated.
                mBluetoothDeviceFoundListener.Invoke(InvokeResult.New(ErrorCode.Success, ImmutableMap.of("devices", new DeviceInfo[]{deviceInfo})));
            }
        }

        @Override
        public void onScanning(List<BleDevice> results) {
            // Batched results are forwarded as a list and are not stored in the discovered list.
            List<DeviceInfo> deviceInfoList = new ArrayList<>(results.size());
            for (BleDevice bleDevice : results) {
                deviceInfoList.add(new DeviceInfo(bleDevice));
            }
            if(mBluetoothDeviceFoundListener != null) {
                mBluetoothDeviceFoundListener.Invoke(InvokeResult.New(ErrorCode.Success, ImmutableMap.of("devices", deviceInfoList)));
            }
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            // Devices onScanning already listed are not added again.
            for (BleDevice bleDevice: scanResultList) {
                if (getDiscoverDeviceInfo(bleDevice.getMac()) == null) {
                    mBleDeviceInfoList.add(new DeviceInfo(bleDevice));
                }
            }
            // Reports the adapter state again once the scan has ended.
            fireBluetoothAdapterStateChangeEvent();
        }
    };

    /**
     * 连接监听回调
     */
    private final BleGattCallback mBleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            // Dropping the entry makes later reads, writes and RSSI calls for this device answer
            // NotDevice.
            removeConnectedDevice(bleDevice);
            fireBLEConnectionStateChangeEvent(bleDevice);

            if(mBleConnectionListener != null) {
                // The error code comes from the BleException through the InvokeResult overload
                // that takes it.
                mBleConnectionListener.Invoke(InvokeResult.New(exception, null));
            }
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // Only this callback adds to the connected list. Reads, writes, notifications, RSSI
            // and MTU all need an entry here for their deviceId. A device connected again gets a
            // new link in place of its earlier one, so its earlier entry goes.
            removeConnectedDevice(bleDevice);
            mConnectedDeviceList.add(new DeviceInfo(bleDevice));
            // The state event fires after the list is updated, so a listener that calls
            // getConnectedDevices already sees the new entry.
            fireBLEConnectionStateChangeEvent(bleDevice);

            if(mBleConnectionListener != null) {
                mBleConnectionListener.Invoke(InvokeResult.New(ErrorCode.Success, null));
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // Both app-initiated and remote disconnects take this path; isActiveDisConnected is
            // not passed on.
            removeConnectedDevice(bleDevice);
            fireBLEConnectionStateChangeEvent(bleDevice);

            if(mBleConnectionListener != null) {
                // The connection listener is told NoConnection for every disconnect, whatever the
                // reason.
                mBleConnectionListener.Invoke(InvokeResult.New(ErrorCode.NoConnection, null));
            }
        }
    };

    /**
     * One shared RSSI callback; two overlapping getBLEDeviceRSSI calls both report to the listener
     * stored by the second.
     */
    private final BleRssiCallback mBleRssiCallback = new BleRssiCallback() {
        @Override
        public void onRssiFailure(BleException exception) {
            if(mBLEReadRssiListener != null) {
                mBLEReadRssiListener.Invoke(InvokeResult.New(exception, null));
            }
        }

        @Override
        public void onRssiSuccess(int rssi) {
            if(mBLEReadRssiListener != null) {
                mBLEReadRssiListener.Invoke(InvokeResult.New(ErrorCode.Success, ImmutableMap.of("RSSI", rssi)));
            }
        }
    };

    /**
     * One shared MTU callback; it answers the listener stored by the latest setMTU that found a
     * connected device.
     */
    private final BleMtuChangedCallback mBleMtuChangedCallback = new BleMtuChangedCallback() {
        @Override
        public void onSetMTUFailure(BleException exception) {
            if (mBleMtuListener == null) return;

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("msg", "onSetMTUFailure");
            mBleMtuListener.Invoke(InvokeResult.New(exception, data));
        }

        @Override
        public void onMtuChanged(int mtu) {
            if (mBleMtuListener == null) return;

            mBleMtuListener.Invoke(InvokeResult.New(ErrorCode.Success, ImmutableMap.of("mtu", mtu)));
        }
    };

    /**
     * Scans from the end so removal by index does not shift unvisited items, and stops at the
     * first match; onConnectSuccess keeps at most one entry per MAC, so one removal is enough.
     */
    private void removeConnectedDevice(BleDevice bleDevice) {
        String mac = bleDevice.getMac();
        for (int i = mConnectedDeviceList.size() - 1; i >= 0; i--){
            if(mac.equals(mConnectedDeviceList.get(i).deviceId)){
                mConnectedDeviceList.remove(i);
                break;
            }
        }
    }

    /**
     * 初始化蓝牙
     */
    public InvokeResult init(boolean isDebug) {
        // A second init is a no-op that reports Success without registering receivers again.
        if (mBluetoothAdapterModule != null) {
            return InvokeResult.New(ErrorCode.Success, null);
        }

        // BleManager is initialized before the availability check, so a failed init leaves
        // mBluetoothAdapterModule null and every guarded call reports NotInit until init is
        // retried.
        BleManager.getInstance().init(WXEnvironment.getApplication());

        //校验本地蓝牙
        if (!BleManager.getInstance().isBlueEnable() || !BleManager.getInstance().isSupportBle()) {
            // NotAvailable covers both a disabled adapter and hardware without BLE support.
            return InvokeResult.New(ErrorCode.NotAvailable, null);
        }

        //Bluetooth adapter 模块
        mBluetoothAdapterModule = new BluetoothAdapterModule(mContext);

        // Each adapter broadcast is reported through the adapter state listener.
        mBluetoothAdapterModule.registerBroadcastReceivers(new Runnable() {
            @Override
            public void run() {
                fireBluetoothAdapterStateChangeEvent();
            }
        });

        // Reconnect once after 5000 ms, write in packets of at most 20 bytes, give connects 10000
        // ms and other operations 5000 ms; for example a 50-byte write goes out as 20, 20 and 10
        // bytes.
        BleManager.getInstance().enableLog(isDebug)
                .setReConnectCount(1, 5000)
                .setSplitWriteNum(20)
                .setConnectOverTime(10000)
                .setOperateTimeout(5000);
        return InvokeResult.New(ErrorCode.Success, null);
    }

    /**
     * 关闭蓝牙模块,init后都需要调用close
     */
    public InvokeResult close() {
        // Only an initialized module has receivers to unregister.
        if (mBluetoothAdapterModule != null) {
            mBluetoothAdapterModule.unregisterBroadcastReceivers();
            // Closed means not initialized, so a later init registers again.
            mBluetoothAdapterModule = null;
            return InvokeResult.New(ErrorCode.Success, null);
        }

        // Closing twice reports NotInit the second time.
        return InvokeResult.New(ErrorCode.NotInit, null);
    }

    /**
     * 校验是否初始化
     */
    private InvokeResult checkInitResult() {
        // Null means initialized, which lets callers use the pattern "if result is not null,
        // return it".
        if(mBluetoothAdapterModule == null) {
            return InvokeResult.New(ErrorCode.NotInit, null);
        }
        return null;
    }

    /**
     * 开始扫描，配合蓝牙模块使用
     */
    public InvokeResult scan(BleScanRuleConfig config, OnEventListener listener) {
        InvokeResult result = checkInitResult();
        if(result != null) {
            return result;
        }
        // The rule stays in BleManager for later scans until createBLEConnection's
        // scan-and-connect path replaces it.
        BleManager.getInstance().initScanRule(config);
        // The scan-and-connect path in createBLEConnection also reports its hits through this
        // listener.
        mBluetoothDeviceFoundListener = listener;
        BleManager.getInstance().scan(mBleScanCallback);

        return InvokeResult.New(ErrorCode.Success, null);
    }

    /**
     * 停止扫描
     */
    public InvokeResult stopScan() {
        InvokeResult result = checkInitResult();
        if(result != null) {
            return result;
        }
        BleManager.getInstance().cancelScan(true);

        return InvokeResult.New(ErrorCode.Success, null);
    }

    /**
     * 通过MAC地址连接蓝牙设备
     */
    public void connect(String mac) {
        // No init check here; the outcome arrives through mBleGattCallback and
        // mBleConnectionListener.
        BleManager.getInstance().connect(mac, mBleGattCallback);
    }

    public void connect(BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice, mBleGattCallback);
    }

    /**
     * 获取所有蓝牙设备
     */
    public List<DeviceInfo> getBluetoothDevices() {
        // Returns the live list, which the next scan clears and refills.
        return mBleDeviceInfoList;
    }

    /**
     * 获取连接上特定服务的设备
     */
    public List<DeviceInfoBase> getConnectedDevices(HashSet<String> services) {

        // An empty set returns every connected device; otherwise a device is included once if any
        // advertised service UUID is in the set.
        List<DeviceInfoBase> result = new ArrayList<>();

        for (DeviceInfo deviceInfo : this.mConnectedDeviceList) {
            // 获取全部
            if (services.size() == 0) {
                result.add(new DeviceInfoBase(deviceInfo));
                continue;
            }
            // Matching is exact string equality, so the UUID text must agree in case and form with
            // what DeviceInfo stores.
            for (String uuidStr : deviceInfo.advertisServiceUUIDs) {
                // 只要有一个符合，就返回
                if (services.contains(uuidStr)) {
                    result.add(new DeviceInfoBase(deviceInfo));
                    break;
                }
            }
        }

        return result;
    }

    /**
     * 监听蓝牙状态的变化
     */
    public void setBluetoothAdapterStateChange(OnEventListener listener) {
        mBluetoothAdapterStateChangeListener = listener;
    }

    /**
     * 监听低功耗蓝牙连接状态的变化
     */
    public void setBLEConnectionStateChange(OnEventListener listener) {
        mBLEConnectionStateChangeListener = listener;
    }

    /**
     * 监听低功耗蓝牙特征值的变化
     */
    public void setBLECharacteristicValueChange(OnEventListener listener) {
        // This listener gets notification and indication values, and also the values from
        // successful reads and completed writes.
        mBLECharacteristicValueChangeListener = listener;
    }

    /**
     * Starting a subscription checks the characteristic's property and lets the FastBle callback
     * answer the listener; stopping calls FastBle's stop method and answers at once. There is no
     * init check, type must be non-null, and listener must be non-null because it is called
     * without a check.
     */
    public void notifyBLECharacteristicValueChange(String deviceId, String serviceId, String characteristicId, String type, boolean state, OnEventListener listener) {
        DeviceInfo info = getConnectedDeviceInfo(deviceId);
        if (info == null) {
            listener.Invoke(InvokeResult.New(ErrorCode.NotDevice, ImmutableMap.of("msg", "找不到设备")));
            return;
        }
        // One map per subscription is shared by its change events; each event overwrites "value"
        // and sends the same instance again.
        Map<String, String> result = new HashMap<>();
        result.put("deviceId", deviceId);
        result.put("serviceId", serviceId);
        result.put("characteristicId", characteristicId);

        // Type matching is exact and case-sensitive; any other string falls through to an
        // immediate Success.
        if (type.equals("indication")) {
            if (state) {
                // The property check uses the services cached by getBLEDeviceServices if present,
                // otherwise it queries BleManager.
                ErrorCode errorCode = checkCharacteristicProperty(info, serviceId, characteristicId, BluetoothGattCharacteristic.PROPERTY_INDICATE);
                if (errorCode != ErrorCode.Success) {
                    listener.Invoke(InvokeResult.New(errorCode, null));
                    return;
                }
                BleManager.getInstance().indicate(info.mBleDevice, serviceId, characteristicId, false, new BleIndicateCallback() {
                    @Override
                    public void onIndicateSuccess() {
                        // Subscription success or failure goes to the caller's listener, while the
                        // values that follow go to the characteristic-value listener.
                        listener.Invoke(InvokeResult.New(ErrorCode.Success, null));
                    }

                    @Override
                    public void onIndicateFailure(BleException exception) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("msg", "onIndicateFailure");
                        listener.Invoke(InvokeResult.New(exception, map));
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // The field is read when the event arrives, so a listener set after
                        // subscribing still receives values.
                        if (mBLECharacteristicValueChangeListener == null) return;
                        result.put("value", HexCodec.toHexString(data, false));
                        mBLECharacteristicValueChangeListener.Invoke(InvokeResult.New(ErrorCode.Success, result));
                    }
                });
                return;
            }
            else {
                // Stopping needs no property check and no earlier start.
                BleManager.getInstance().stopIndicate(info.mBleDevice, serviceId, characteristicId);
            }
        }
        else if (type.equals("notification")) {
            if (state) {
                // Same flow as the indication branch, but checked against the notify property.
                ErrorCode errorCode = checkCharacteristicProperty(info, serviceId, characteristicId, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                if (errorCode != ErrorCode.Success) {
                    listener.Invoke(InvokeResult.New(errorCode, null));
                    return;
                }
                BleManager.getInstance().notify(info.mBleDevice, serviceId, characteristicId, false,
                        new BleNotifyCallback() {

                            @Override
                            public void onNotifySuccess() {
                                listener.Invoke(InvokeResult.New(ErrorCode.Success, null));
                            }

                            @Override
                            public void onNotifyFailure(BleException exception) {
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("msg", "onNotifyFailure");
                                listener.Invoke(InvokeResult.New(exception, map));
                            }

                            @Override
                            public void onCharacteristicChanged(byte[] data) {
                                if (mBLECharacteristicValueChangeListener == null) return;
                                result.put("value", HexCodec.toHexString(data, false));
                                mBLECharacteristicValueChangeListener.Invoke(InvokeResult.New(ErrorCode.Success, result));
                            }
                        });
                return;
            }
            else {
                // Stopping needs no property check and no earlier start.
                BleManager.getInstance().stopNotify(info.mBleDevice, serviceId, characteristicId);
            }
        }
        // A start is answered only by its callback; stop and an unrecognized type are answered
        // here.
        listener.Invoke(InvokeResult.New(ErrorCode.Success, null));
    }

    /**
     * 获取本机蓝牙适配器状态
     */
    public InvokeResult getBluetoothAdapterState() {
        InvokeResult result = checkInitResult();
        if(result != null) {
            return result;
        }
        BluetoothAdapter bluetoothAdapter = BleManager.getInstance().getBluetoothAdapter();

        // Same payload shape that fireBluetoothAdapterStateChangeEvent sends to the adapter state
        // listener.
        return InvokeResult.New(ErrorCode.Success, ImmutableMap.of("available", bluetoothAdapter.isEnabled(), "discovering", bluetoothAdapter.isDiscovering()));
    }

    /**
     * 判断是否配对
     *
     * @param deviceId 设备 id
     * @return true 已配对
     */
    public boolean isBluetoothDevicePaired(String deviceId) {

        // No init check; with no adapter the device counts as unpaired.
        BluetoothAdapter bluetoothAdapter = BleManager.getInstance().getBluetoothAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        // getRemoteDevice throws on text that is not a valid Bluetooth address, so a malformed
        // deviceId raises an exception here instead of returning false.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceId);
        if(device == null) {
            return false;
        }
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // BluetoothDevice equality compares addresses, so a new instance from getRemoteDevice
        // matches the bonded entry.
        if (pairedDevices != null && pairedDevices.contains(device)) {
            return true;
        }

        return false;
    }

    /**
     * 配对
     * PairAction starts the bond and its PairReceiver answers the pairing request with the PIN.
     * onEventListener gets one result: Success once bonded, OperateTimeOut after timeout ms,
     * ConnectionFail when bonding fails, InvalidData for a malformed deviceId.
     *
     * @param deviceId       设备 id
     * @param pin            连接码
     * @param timeout        超时时间
     * @param onEventListener 配对回调
     */
    public void makeBluetoothPair(String deviceId, String pin, long timeout, OnEventListener onEventListener) {
        // The PIN is encoded with the platform default charset; digit-only PINs give the same
        // bytes in any common charset.
        new PairAction(deviceId, pin.getBytes(), timeout, false, onEventListener).Invoke();
    }

    /**
     * 设置mtu
     */
    public void setMTU(String deviceId, int mtu, final OnEventListener listener) {
        InvokeResult result = checkInitResult();
        if (result != null) {
            // listener must be non-null here, since it is called without a check.
            listener.Invoke(result);
            return;
        }

        DeviceInfo info = getConnectedDeviceInfo(deviceId);
        if (info != null) {
            // Stored only when the device is connected, replacing the listener of any pending MTU
            // request.
            mBleMtuListener = listener;
            BleManager.getInstance().setMtu(info.mBleDevice, mtu, mBleMtuChangedCallback);
        }
        else {
            listener.Invoke(InvokeResult.New(ErrorCode.NotDevice, null));
        }
    }

    /**
     * 向蓝牙设备某个特征值中写入二进制数据
     *
     * 这个方法写超过20个字节也会分割
     */
    public void writeBLECharacteristicValue(final String deviceId, final String serviceId,
                                            final String characteristicId, byte[] value, final OnEventListener listener) {
        InvokeResult result = checkInitResult();
        if (result != null) {
            listener.Invoke(result);
            return;
        }

        DeviceInfo info = getConnectedDeviceInfo(deviceId);
        if (info == null) {
            if(listener != null) {
                listener.Invoke(InvokeResult.New(ErrorCode.NotDevice, ImmutableMap.of("msg", "找不到设备")));
            }
            return;
        }
        // Built once and used both for the success event and the failure log; "value" holds the
        // whole payload, not one packet.
        final Map<String, String> data = new HashMap<>();
        data.put("deviceId", deviceId);
        data.put("serviceId", serviceId);
        data.put("characteristicId", characteristicId);
        data.put("value", HexCodec.toHexString(value, false));

        BleManager.getInstance().write(info.mBleDevice, serviceId, characteristicId, value, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                // With 20-byte packets, 45 bytes arrive as (1,3), (2,3) and (3,3); only the last
                // call reports, and it also echoes the written bytes to the characteristic-value
                // listener.
                if (current == total) {
                    if(listener != null) {
                        listener.Invoke(InvokeResult.New(ErrorCode.Success,null));
                    }
                    if (mBLECharacteristicValueChangeListener == null) {
                        return;
                    }
                    mBLECharacteristicValueChangeListener.Invoke(InvokeResult.New(ErrorCode.Success, data));
                }
            }

            @Override
            public void onWriteFailure(BleException exception) {
                // Logs the failure together with the hex payload and the target ids.
                Log.w(TAG, "onWriteFailure:" + exception.getDescription() + ",data:" + JSON.toJSONString(data));
                if(listener != null) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("msg", "写入失败");
                    listener.Invoke(InvokeResult.New(exception, map));
                }
            }
        });
    }

    /**
     * 读取低功耗蓝牙设备的特征值的二进制数据值
     * 注意：必须设备的特征值支持 read 才可以成功调用
     */
    public void readBLECharacteristicValue(final String deviceId, final String serviceId,
                                            final String characteristicId, final OnEventListener listener) {
        InvokeResult result = checkInitResult();
        if (result != null) {
            listener.Invoke(result);
            return;
        }

        DeviceInfo information = getConnectedDeviceInfo(deviceId);
        if (information == null) {
            if (listener != null) {
                listener.Invoke(InvokeResult.New(ErrorCode.NotDevice, ImmutableMap.of("msg", "找不到设备")));
            }
            return;
        }

        // Reads are issued only for characteristics with the read property; NoService,
        // NoCharacteristic or PropertyNotSupport goes straight back to the listener.
        ErrorCode code = checkCharacteristicProperty(information, serviceId, characteristicId, BluetoothGattCharacteristic.PROPERTY_READ);
        if (code != ErrorCode.Success) {
            listener.Invoke(InvokeResult.New(code, null));
            return;
        }

        final Map<String, String> data = new HashMap<>();
        data.put("deviceId", deviceId);
        data.put("serviceId", serviceId);
        data.put("characteristicId", characteristicId);
        BleManager.getInstance().read(
                information.mBleDevice,
                serviceId,
                characteristicId,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] value) {
                        // The direct listener learns only that the read succeeded; the bytes go
                        // only to the characteristic-value listener and are not delivered when
                        // none is set.
                        if (listener != null) {
                            listener.Invoke(InvokeResult.New(ErrorCode.Success, null));
                        }
                        if (mBLECharacteristicValueChangeListener == null) {
                            return;
                        }

                        data.put("value", HexCodec.toHexString(value, false));
                        mBLECharacteristicValueChangeListener.Invoke(InvokeResult.New(ErrorCode.Success, data));
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        Log.w(TAG, "onReadFailure:" + JSON.toJSONString(data));
                        if(listener != null) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("msg", "读取失败");
                            listener.Invoke(InvokeResult.New(exception, map));
                        }
                    }
                });
    }

    /**
     * 获取蓝牙设备信号强度 RSSI
     */
    public void getBLEDeviceRSSI(String deviceId, final OnEventListener onEventListener) {
        InvokeResult result = checkInitResult();
        if (result != null) {
            onEventListener.Invoke(result);
            return;
        }

        DeviceInfo info = getConnectedDeviceInfo(deviceId);
        if (info == null) {
            if(onEventListener != null) {
                onEventListener.Invoke(InvokeResult.New(ErrorCode.NotDevice, ImmutableMap.of("msg", "找不到设备")));
            }
            return;
        }
        // Replaces the listener of any RSSI read still pending, since all reads share
        // mBleRssiCallback.
        mBLEReadRssiListener = onEventListener;
        BleManager.getInstance().readRssi(info.mBleDevice, mBleRssiCallback);
    }

    /**
     * 获取蓝牙设备所有服务，同步接口
     * getBluetoothGattServices
     * 使用前请先连接设备
     */
    public InvokeResult getBLEDeviceServices(String deviceId) {
        // No init check; the device must be in the connected list.
        DeviceInfo info = getConnectedDeviceInfo(deviceId);
        if (info == null) {
            return InvokeResult.New(ErrorCode.NotDevice, ImmutableMap.of("msg", "找不到设备"));
        }
        List<BluetoothGattService> serviceList = BleManager.getInstance().getBluetoothGattServices(info.mBleDevice);
        // Caches the list on the DeviceInfo; getGattService prefers this cache, and each call here
        // refreshes it.
        info.gattServices = serviceList;

        List<Map<String, Object>> services = new ArrayList<>();
        for (BluetoothGattService gattService : serviceList) {
            // UUID.toString yields lowercase hex such as 0000180f-0000-1000-8000-00805f9b34fb, the
            // form serviceId must use in later lookups.
            services.add(ImmutableMap.of("uuid", gattService.getUuid().toString(), "isPrimary", gattService.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }

        return InvokeResult.New(ErrorCode.Success, ImmutableMap.of("services", services));
    }

    /**
     * 获取蓝牙特征值 同步接口
     * 注意要提前连接
     * 有 indicate 属性的特征可以调用 notifyBLECharacteristicValueChange 启用 notification 或 indication
     */
    public InvokeResult getBLEDeviceCharacteristics(String deviceId, String serviceId) {
        InvokeResult result = checkInitResult();
        if (result != null) {
            return result;
        }

        DeviceInfo info = getConnectedDeviceInfo(deviceId);
        if (info == null) {
            return InvokeResult.New(ErrorCode.NotDevice, ImmutableMap.of("msg", "找不到设备"));
        }
        // Uses the cached service list when getBLEDeviceServices has run for this device.
        BluetoothGattService gattService = getGattService(info, serviceId);
        if (gattService == null) {
            return InvokeResult.New(ErrorCode.NoService, ImmutableMap.of("msg", "找不到服务"));
        }
        List<BluetoothGattCharacteristic> chs = BleManager.getInstance().getBluetoothGattCharacteristics(gattService);
        List<Map<String, Object>> characteristics = new ArrayList<>();
        for (BluetoothGattCharacteristic c : chs) {
            int properties = c.getProperties();
            String uuid = c.getUuid().toString();
            // Each flag is a bit test; for properties 0x12 (READ 0x02 and NOTIFY 0x10), read and
            // notify are true while write and indicate are false.
            Boolean read = (properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
            Boolean write = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
            Boolean notify = (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
            Boolean indicate = (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
            Boolean writeNoResponse = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
            Boolean writeDefault = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0;
            Map characteristic = ImmutableMap.of("uuid", uuid,
                    "properties", ImmutableMap.of("read", read, "write", write, "notify", notify, "indicate", indicate, "writeNoResponse", writeNoResponse, "writeDefault", writeDefault));

            characteristics.add(characteristic);
        }

        return InvokeResult.New(ErrorCode.Success, ImmutableMap.of("characteristics", characteristics));
    }

    /**
     * 连接低功耗蓝牙设备，并指定连接的 timeout
     */
    public void createBLEConnection(String deviceId, final long timeout, final OnEventListener onEventListener) {
        // No init check; the listener is stored first so that all three connect paths below report
        // through it.
        mBleConnectionListener = onEventListener;
        // This runs before the connect or scan starts. It sets the connect timeout that BleManager
        // uses for every connection from now on, replacing the 10000 ms set in init. On the scan
        // path, onScanFinished runs later and overwrites it with the time that is left.
        BleManager.getInstance().setConnectOverTime(timeout);

        // Three paths: a device from the last scan connects directly, otherwise one built from the
        // address is used, and failing that a filtered scan-and-connect runs.
        DeviceInfo info = getDiscoverDeviceInfo(deviceId);
        if(info == null) {
            // 即使没有搜索到蓝牙设备，但是能直接通过mac地址获取
            BluetoothAdapter bluetoothAdapter = BleManager.getInstance().getBluetoothAdapter();
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceId);
            if(device != null) {
                BleDevice bleDevice = new BleDevice(device);
                // Recording the device means the next createBLEConnection for this address takes
                // the direct path.
                mBleDeviceInfoList.add(new DeviceInfo(bleDevice));
                connect(bleDevice);
            }
            else {
                // 自己扫描后进行连接
                BleScanRuleConfig config = new BleScanRuleConfig.Builder()
                        .setDeviceMac(deviceId)
                        .setScanTimeOut(timeout)
                        .setInterval(0L)
                        .setAutoConnect(true)
                        .build();
                // Replaces any rule set by scan(), so later plain scans keep this MAC filter until
                // scan() sets a new one.
                BleManager.getInstance().initScanRule(config);
                // Start time for charging the scan's duration against the connect timeout.
                final long startTime = System.currentTimeMillis();
                BleManager.getInstance().scanAndConnect(new BleScanAndConnectCallback() {
                    @Override
                    public void onScanStarted(boolean success) {

                    }

                    @Override
                    public void onScanning(BleDevice result) {
                        // Forwarding records the hit in the discovered list and reports it to the
                        // found-listener, as a normal scan does.
                        mBleScanCallback.onScanning(result);
                    }

                    @Override
                    public void onScanning(List<BleDevice> results) {

                    }

                    @Override
                    public void onScanFinished(BleDevice scanResult) {
                        ArrayList<BleDevice> results = new ArrayList<>();
                        results.add(scanResult);
                        // For example, a 10000 ms timeout and a 3000 ms scan leave the connect a
                        // 7000 ms timeout.
                        mBleScanCallback.onScanFinished(results);
                        // 连接超时扣除扫描已用的时间
                        BleManager.getInstance().setConnectOverTime(timeout - (System.currentTimeMillis() - startTime));
                    }

                    @Override
                    public void onStartConnect() {
                        // The GATT events are forwarded to mBleGattCallback, so the connected list
                        // and the listeners update as they do after connect().
                        mBleGattCallback.onStartConnect();
                    }

                    @Override
                    public void onConnectFail(BleDevice bleDevice, BleException exception) {
                        mBleGattCallback.onConnectFail(bleDevice, exception);
                    }

                    @Override
                    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                        mBleGattCallback.onConnectSuccess(bleDevice, gatt, status);
                    }

                    @Override
                    public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                        mBleGattCallback.onDisConnected(isActiveDisConnected, device, gatt, status);
                    }
                });
            }
        }
        else {
            connect(info.mBleDevice);
        }
    }

    /**
     * 断开与低功耗蓝牙设备的连接
     */
    public InvokeResult closeBLEConnection(String deviceId) {
        // The entry is removed later by onDisConnected, not here, so until that callback
        // getConnectedDeviceInfo still finds the device.
        DeviceInfo info = getConnectedDeviceInfo(deviceId);
        if (info == null) {
            return InvokeResult.New(ErrorCode.NotDevice, ImmutableMap.of("msg", "找不到设备"));
        }

        BleManager.getInstance().disconnect(info.mBleDevice);

        return InvokeResult.New(ErrorCode.Success, null);
    }

    /**
     * Linear search returning the first exact match; a null deviceId matches nothing and returns
     * null.
     */
    public DeviceInfo getDiscoverDeviceInfo(String deviceId) {
        for (DeviceInfo info: mBleDeviceInfoList) {
            if (info.deviceId.equals(deviceId)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Same search over the connected list, whose entries onConnectSuccess and
     * removeConnectedDevice add and remove.
     */
    public DeviceInfo getConnectedDeviceInfo(String deviceId) {
        for (DeviceInfo info: mConnectedDeviceList) {
            if (info.deviceId.equals(deviceId)) {
                return info;
            }
        }
        return null;
    }

    private BluetoothGattService getGattService(DeviceInfo info, String serviceId) {
        // The cache from getBLEDeviceServices wins; without it, services are fetched on every call
        // and not stored.
        List<BluetoothGattService> serviceList = info.gattServices != null ? info.gattServices : BleManager.getInstance().getBluetoothGattServices(info.mBleDevice);
        for (BluetoothGattService s : serviceList) {
            if (s.getUuid().toString().equals(serviceId)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Reads the adapter state at the moment of firing; it is called from adapter broadcasts and
     * from scan start and end.
     */
    private void fireBluetoothAdapterStateChangeEvent() {
        if (mBluetoothAdapterStateChangeListener == null) {
            return;
        }

        BluetoothAdapter bluetoothAdapter = BleManager.getInstance().getBluetoothAdapter();
        mBluetoothAdapterStateChangeListener.Invoke(InvokeResult.New(ErrorCode.Success, ImmutableMap.of("available", bluetoothAdapter.isEnabled(), "discovering", bluetoothAdapter.isDiscovering())));
    }

    private void fireBLEConnectionStateChangeEvent(String deviceId) {
        if (mBLEConnectionStateChangeListener == null) {
            return;
        }

        mBLEConnectionStateChangeListener.Invoke(InvokeResult.New(ErrorCode.Success, ImmutableMap.of("deviceId", deviceId, "connected", BleManager.getInstance().isConnected(deviceId))));
    }

    /**
     * The connected flag comes from BleManager at event time, not from which callback fired.
     */
    private void fireBLEConnectionStateChangeEvent(BleDevice bleDevice) {
        if (mBLEConnectionStateChangeListener == null) {
            return;
        }

        mBLEConnectionStateChangeListener.Invoke(InvokeResult.New(ErrorCode.Success, ImmutableMap.of("deviceId", bleDevice.getMac(), "connected", BleManager.getInstance().isConnected(bleDevice))));
    }

    /**
     * For the notify bit 0x10, properties 0x12 give Success and 0x02 give PropertyNotSupport; an
     * unknown characteristic UUID gives NoCharacteristic and an unknown service gives NoService.
     * UUIDs are matched as exact strings, first match wins.
     */
    private ErrorCode checkCharacteristicProperty(DeviceInfo info, String serviceId, String characteristicId, int property) {
        BluetoothGattService service = getGattService(info, serviceId);
        if (service == null) {
            return ErrorCode.NoService;
        }
        List<BluetoothGattCharacteristic> chs = BleManager.getInstance().getBluetoothGattCharacteristics(service);
        for (BluetoothGattCharacteristic c : chs) {
            if (c.getUuid().toString().equals(characteristicId)) {
                return (c.getProperties() & property) > 0 ? ErrorCode.Success : ErrorCode.PropertyNotSupport;
            }
        }
        return ErrorCode.NoCharacteristic;
    }

}
