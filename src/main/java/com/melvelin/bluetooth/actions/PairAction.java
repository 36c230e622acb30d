package com.melvelin.bluetooth.actions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.clj.fastble.BleManager;
import com.taobao.weex.WXEnvironment;
import com.melvelin.bluetooth.receiver.PairReceiver;

import java.util.Set;

public class PairAction {
    private final String mDeviceId;
    private final byte[] mPin;
    private final long mTimeoutMs;
    private final boolean mForcePair;

    /**
     * Create PairAction
     *
     * @param deviceId  Device MAC address
     * @param pin       Pin data
     * @param timeoutMs timeout
     * @param forcePair force pair mode
     */
    public PairAction(String deviceId, byte[] pin, long timeoutMs, boolean forcePair) {
        mDeviceId = deviceId;
        mPin = pin;
        mTimeoutMs = timeoutMs;
        mForcePair = forcePair;
    }

    /**
     * Invoke the pair action.
     *
     */
    public void Invoke() {
        // A malformed address ends the call here, before getRemoteDevice, which throws
        // IllegalArgumentException for an invalid MAC.
        if (!BluetoothAdapter.checkBluetoothAddress(mDeviceId)) {
            return;
        }

        final BluetoothAdapter adapter = BleManager.getInstance().getBluetoothAdapter();
        if (adapter == null) {
            return;
        }

        BluetoothDevice device = adapter.getRemoteDevice(mDeviceId);
        // Without force mode, a device that is already bonded is left alone. Force mode starts
        // bonding again regardless.
        if (!mForcePair) {
            // get bonded devices
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            if (devices != null && devices.contains(device)) {
                return;
            }
        }

        final Context context = WXEnvironment.getApplication().getApplicationContext();
        if (context == null) {
            return;
        }

        // register a receiver for receiving bond state change
        PairReceiver pairReceiver = new PairReceiver(context);
        pairReceiver.setPairData(device, mPin);
        // The receiver, holding the device and pin, is registered before createBond so that
        // bond-state broadcasts from that call are not missed.
        pairReceiver.registerSelf();

        if (!device.createBond()) {
        }
    }
}
