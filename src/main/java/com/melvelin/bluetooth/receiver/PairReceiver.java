/*
 * Waits for the system's pairing broadcasts for one target device and reports a single result to a
 * listener. setPairData must be called before registerSelf, which registers for pairing-request
 * and bond-state broadcasts and starts a timeout. PIN requests are answered with the stored pin,
 * and passkey confirmations are accepted. A bonded state reports Success, an unbonded state
 * reports ConnectionFail, and the timer reports OperateTimeOut. finish clears the listener,
 * unregisters the receiver and cancels the timer, so only the first of these results reaches the
 * listener.
 */
package com.melvelin.bluetooth.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melvelin.bluetooth.ErrorCode;
import com.melvelin.bluetooth.InvokeResult;
import com.melvelin.bluetooth.OnEventListener;

import java.util.Objects;

public class PairReceiver extends BroadcastReceiver {

    private String TAG = "PairReceiver";

    /**
     * Target set by setPairData; broadcasts for any other device are ignored, and a null extra
     * matches a null target because Objects.equals treats two nulls as equal.
     */
    private BluetoothDevice mDevice;
    private byte[] mPin;
    private OnEventListener mListener;

    final Context mContext;
    /**
     * Carries only the timeout, which runs on the main thread; unregisterSelf removes every
     * callback on it, so a finished pairing leaves no pending timeout.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public PairReceiver(Context context) {
        mContext = context;
    }

    public void setPairData(BluetoothDevice device, byte[] pin, OnEventListener listener) {
        mDevice = device;
        mPin = pin;
        mListener = listener;
    }

    /**
     * Without a result within timeoutMs, the listener gets OperateTimeOut.
     */
    public void registerSelf(long timeoutMs) {
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        localIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mContext.registerReceiver(this, localIntentFilter);
        mHandler.postDelayed(() -> finish(ErrorCode.OperateTimeOut), timeoutMs);
    }

    public void unregisterSelf() {
        mHandler.removeCallbacksAndMessages(null);
        mContext.unregisterReceiver(this);
    }

    /**
     * Gives the listener its one result and unregisters; later calls do nothing.
     */
    public void finish(ErrorCode code) {
        // The listener is read and cleared before unregistering, so a second call, such as the
        // timeout after a bond result, stops at the null check.
        OnEventListener listener = mListener;
        if (listener == null) {
            return;
        }
        mListener = null;
        unregisterSelf();
        listener.Invoke(InvokeResult.New(code, null));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (!Objects.equals(device, mDevice)) {
            Log.i(TAG, "get device not match target device");
            return;
        } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
            if (!intent.hasExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT)) {
                return;
            }
            int pairVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1);
            if (pairVariant == BluetoothDevice.PAIRING_VARIANT_PIN) {
                mDevice.setPin(mPin);
                // For an ordered broadcast this keeps the PIN request from reaching later
                // receivers once the stored pin has been set; the passkey branch below does not
                // abort.
                abortBroadcast();
            } else if (pairVariant == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
                mDevice.setPairingConfirmation(true);
            } else {
                Log.i(TAG, "Incorrect pairing type received pairVariant:" + pairVariant);
            }
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
            // A missing bond-state extra reads as BOND_NONE and so reports ConnectionFail, while
            // BOND_BONDING matches neither branch and the receiver keeps waiting.
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            if (bondState == BluetoothDevice.BOND_BONDED) {
                finish(ErrorCode.Success);
            } else if (bondState == BluetoothDevice.BOND_NONE) {
                finish(ErrorCode.ConnectionFail);
            }
        }
    }
}
