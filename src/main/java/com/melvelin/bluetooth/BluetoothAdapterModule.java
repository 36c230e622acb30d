/*
 * Reports the Bluetooth switch being turned on or off to a single Runnable.
 * registerBroadcastReceivers stores the callback and registers a receiver for adapter state
 * broadcasts. The receiver runs the callback only when a state change has finished. The receiver
 * stays registered until unregisterBroadcastReceivers removes it, and a flag records whether there
 * is anything to remove.
 */
package com.melvelin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听系统蓝牙开关状态的变化，并通过回调通知调用方。
 */
public class BluetoothAdapterModule {
    /**
     * This field is static, so constructing another instance replaces the context that every
     * instance uses to register and unregister.
     */
    private static Context mContext;// 上下文

    public BluetoothAdapterModule(Context context) {
        mContext = context;
        mBluetoothStateChangeCallBack = null;
    }

    /**
     * Guards unregistering, because the platform throws when asked to unregister a receiver that
     * is not registered.
     */
    private boolean mIsRegisteredBluetoothStateReceiver = false;
    //该回调用来通知蓝牙状态发生改变。
    private Runnable mBluetoothStateChangeCallBack;

    /**
     * A null callback registers nothing and clears any earlier one; a receiver registered earlier
     * stays registered until unregisterBroadcastReceivers.
     */
    public void registerBroadcastReceivers(Runnable runnable) {
        mBluetoothStateChangeCallBack = runnable;

        if (mBluetoothStateChangeCallBack != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            mContext.registerReceiver(mBluetoothStateBroadcastReceiver, filter);
            mIsRegisteredBluetoothStateReceiver = true;
        }
    }

    /**
     * Unregisters only a receiver that registerBroadcastReceivers registered.
     */
    public void unregisterBroadcastReceivers() {
        if (mIsRegisteredBluetoothStateReceiver) {
            mContext.unregisterReceiver(mBluetoothStateBroadcastReceiver);
            mIsRegisteredBluetoothStateReceiver = false;
        }
    }


    /**
     * The callback field is read when each broadcast arrives, so a later
     * registerBroadcastReceivers call changes what runs next without a new receiver.
     */
    private final BroadcastReceiver mBluetoothStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // 函数调用流程：关闭蓝牙=》(STATE_TURNING_OFF->STATE_OFF) 打开蓝牙=>(STATE_TURNING_ON->STATE_ON)
                final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
                // Missing extras default to STATE_OFF, so an intent without a previous state never
                // matches either transition below.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                // Only finished transitions count: TURNING_ON then ON, or TURNING_OFF then OFF.
                // Steps such as OFF to TURNING_ON are ignored, and both finished cases run the
                // same callback.
                if (previousState == BluetoothAdapter.STATE_TURNING_ON && state == BluetoothAdapter.STATE_ON) {
                    //蓝牙开关已打开
                    if (mBluetoothStateChangeCallBack != null) {
                        mBluetoothStateChangeCallBack.run();
                    }
                } else if (previousState == BluetoothAdapter.STATE_TURNING_OFF && state == BluetoothAdapter.STATE_OFF) {
                    //蓝牙开关已关闭
                    if (mBluetoothStateChangeCallBack != null) {
                        mBluetoothStateChangeCallBack.run();
                    }
                }
            }
        }
    };

}
