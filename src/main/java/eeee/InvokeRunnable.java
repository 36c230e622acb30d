/*
 * When run, sends its JSON as text to BluetoothNotifyModule's static videoCallback, keeping that
 * callback alive for later calls.
 */
package eeee;

import com.melvelin.uniplugin_btnotify.BluetoothNotifyModule;

import org.json.JSONObject;

public class InvokeRunnable implements Runnable {
    public final JSONObject json;

    @Override
    public void run() {
        BluetoothNotifyModule.videoCallback.invokeAndKeepAlive(json.toString());
    }

    public InvokeRunnable(BluetoothNotifyModule module, JSONObject json) {
        this.json = json;
    }
}
