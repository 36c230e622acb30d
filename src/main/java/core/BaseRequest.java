package core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import eeee.BleScanManager;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;

/**
 * Bluetooth receiver: keeps BleScanManager.devices in step with the devices that connect and
 * disconnect, connects a device once the bond that createBond asked for completes, and scans again
 * when the adapter comes back on after the restart that a failed scan registration starts.
 */
public class BaseRequest extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        Log.d("Launcher", "onReceive:" + action);
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
        {
            BleScanManager.devices.put(device.getAddress(), device);
            BleScanManager.invokeStateCallback(0, 1, "connected", device.getAddress());
        }
        else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
        {
            BleScanManager.devices.remove(device.getAddress());
            BleScanManager.invokeStateCallback(0, 0, "disconnected", device.getAddress());
        }
        else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
        {
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            if (bondState == BluetoothDevice.BOND_BONDED && device.getAddress().equals(BleScanManager.bondingDeviceId))
            {
                BleScanManager.connectDevice(device);
            }
        }
        else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
        {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            if (state == BluetoothAdapter.STATE_ON && BleScanManager.connectFlag)
            {
                BleScanManager.setConnecting(false);
                // the failed scan is still registered and left scanning set: end it before starting again
                BluetoothLeScannerCompat.getScanner().stopScan(BleScanManager.scanListener);
                BleScanManager.scanning = false;
                BleScanManager.startScan(BleScanManager.serviceUuid, BleScanManager.scanCallback);
            }
        }
    }
}
