package com.melvelin.bluetooth.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.Objects;

public class PairReceiver extends BroadcastReceiver {

    private String TAG = "PairReceiver";

    private BluetoothDevice mDevice;
    private byte[] mPin;

    final Context mContext;

    public PairReceiver(Context context) {
        mContext = context;
    }

    public void setPairData(BluetoothDevice device, byte[] pin) {
        mDevice = device;
        mPin = pin;
    }

    public void registerSelf() {
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        mContext.registerReceiver(this, localIntentFilter);
    }

    public void unregisterSelf() {
        mContext.unregisterReceiver(this);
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
            if (pairVariant == 0) {
                mDevice.setPin(mPin);
                abortBroadcast();
            } else if (pairVariant == 2) {
                mDevice.setPairingConfirmation(true);
            } else {
                Log.i(TAG, "Incorrect pairing type received pairVariant:" + pairVariant);
            }
        }
    }
}
