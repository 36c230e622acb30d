/*
 * Builds the IntentFilter for the four Bluetooth broadcasts that core.BaseRequest acts on: links
 * connecting and disconnecting, bond state changes, and adapter on/off changes.
 */
package filter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;

/**
 * The Bluetooth broadcasts that core.BaseRequest handles.
 */
public class BleIntents
{
    /**
     * Returns a new filter on each call; a receiver registered without it gets none of these
     * events.
     */
    public static IntentFilter createFilter()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }
}
