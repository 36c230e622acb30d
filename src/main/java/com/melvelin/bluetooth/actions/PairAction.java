package com.melvelin.bluetooth.actions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.clj.fastble.BleManager;
import com.taobao.weex.WXEnvironment;
import com.melvelin.bluetooth.ErrorCode;
import com.melvelin.bluetooth.InvokeResult;
import com.melvelin.bluetooth.OnEventListener;
import com.melvelin.bluetooth.receiver.PairReceiver;

import java.util.Set;

public class PairAction {
    private final String mDeviceId;
    private final byte[] mPin;
    private final long mTimeoutMs;
    private final boolean mForcePair;
    private final OnEventListener mListener;

    /**
     * Create PairAction
     *
     * @param deviceId  Device MAC address
     * @param pin       Pin data
     * @param timeoutMs timeout
     * @param forcePair force pair mode
     * @param listener  gets the one result of the pairing
     */
    public PairAction(String deviceId, byte[] pin, long timeoutMs, boolean forcePair, OnEventListener listener) {
        mDeviceId = deviceId;
        mPin = pin;
        mTimeoutMs = timeoutMs;
        mForcePair = forcePair;
        mListener = listener;
    }

    /**
     * Invoke the pair action.
     *
     */
    public void Invoke() {
        // A malformed address ends the call here, before getRemoteDevice, which throws
        // IllegalArgumentException for an invalid MAC.
        if (!BluetoothAdapter.checkBluetoothAddress(mDeviceId)) {
            mListener.Invoke(InvokeResult.New(ErrorCode.InvalidData, null));
            return;
        }

        final BluetoothAdapter adapter = BleManager.getInstance().getBluetoothAdapter();
        if (adapter == null) {
            mListener.Invoke(InvokeResult.New(ErrorCode.ConnectionFail, null));
            return;
        }

        BluetoothDevice device = adapter.getRemoteDevice(mDeviceId);
        // Without force mode, a device that is already bonded is left alone and answered at once.
        // Force mode starts bonding again regardless.
        if (!mForcePair) {
            // get bonded devices
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            if (devices != null && devices.contains(device)) {
                mListener.Invoke(InvokeResult.New(ErrorCode.Success, null));
                return;
            }
        }

        final Context context = WXEnvironment.getApplication().getApplicationContext();
        if (context == null) {
            mListener.Invoke(InvokeResult.New(ErrorCode.ConnectionFail, null));
            return;
        }

        // register a receiver for receiving bond state change
        PairReceiver pairReceiver = new PairReceiver(context);
        pairReceiver.setPairData(device, mPin, mListener);
        // The receiver, holding the device, pin and listener, is registered before createBond so
        // that bond-state broadcasts from that call are not missed.
        pairReceiver.registerSelf(mTimeoutMs);

        if (!device.createBond()) {
            pairReceiver.finish(ErrorCode.ConnectionFail);
        }
    }
}
