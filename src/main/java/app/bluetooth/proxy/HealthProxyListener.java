/*
 * Receives the Bluetooth HEALTH profile proxy and keeps it in BleScanManager.healthProfile. It
 * adds each device already connected through that proxy to the BleScanManager.devices cache, keyed
 * by MAC address, and fires a connected state callback for each newly added address. When the
 * HEALTH service disconnects, the whole cache is emptied.
 */
package app.bluetooth.proxy;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.List;

import eeee.BleScanManager;

public abstract class HealthProxyListener implements  BluetoothProfile.ServiceListener {
    @Override
    public void onServiceConnected(int profile, BluetoothProfile bluetoothHealth) {

        // Only the HEALTH profile is handled; any other profile is ignored and the proxy is not
        // stored.
        if(profile==BluetoothProfile.HEALTH) {
            Log.d("Launcher", "BT PROXY SERVICE CONNECTED ");
            BleScanManager.healthProfile = (BluetoothHealth) bluetoothHealth;
            List<BluetoothDevice> connectList = bluetoothHealth.getConnectedDevices();

            for (BluetoothDevice d : connectList) {

                String btAddress = d.getAddress();
                BluetoothDevice cacheDevice = BleScanManager.devices.get(btAddress);
                // An address already in the cache is left as it is, so a reconnecting proxy does
                // not report the same device twice.
                if (cacheDevice == null) {
                    BleScanManager.devices.put(btAddress, d);
                    Log.i("Launcher", "test::conneted btAddress:" + btAddress);
                    BleScanManager.invokeStateCallback(0, 1, "connected", btAddress);



                }
            }
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {

        if(profile==BluetoothProfile.HEALTH){
            Log.d("Launcher", "BT PROXY SERVICE DISCONNECTED");
            BleScanManager.devices.clear();
        }
    }
}
