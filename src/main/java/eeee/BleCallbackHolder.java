/*
 * Holds the script callbacks and per-connection bookkeeping shared by BLE connections, and
 * delivers results on the UI thread through invokeCallback. dispatchResult feeds connection-state
 * results to a one-time and a persistent callback, while BleConnection matches write
 * acknowledgements against pendingWrites under this object's lock.
 */
package eeee;

import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import app.ble.bridge.BleConnection;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BleCallbackHolder
{
    /**
     * Inner and not static, so it is created through a holder instance; BleConnection completes it
     * when an acknowledged payload matches its device and hex payload.
     */
    public class PendingWrite
    {
        public String deviceId;
        public String payload;
        public UniJSCallback callback;

        public PendingWrite(String mac, String data, UniJSCallback cb)
        {
            deviceId = mac;
            payload = data;
            callback = cb;
        }
    }

    public BleCallbackHolder()
    {
        oneShotCallback = null;
        receiveCallback = null;
        persistentCallback = null;

        connections = new Hashtable<>();
        pendingWrites = new ArrayList<>();
        module = null;
    }

    public UniJSCallback oneShotCallback = null;
    public UniJSCallback receiveCallback = null;
    public UniJSCallback persistentCallback = null;

    public Hashtable<String, BleConnection> connections = null;
    public List<PendingWrite> pendingWrites = null;

    public WXModule module = null;

    /**
     * Does nothing without a module or a callback; keepAlive chooses invokeAndKeepAlive so the
     * script callback can fire again.
     */
    public final void invokeCallback(final JSCallback callback, final String data, final boolean keepAlive)
    {
        if(module != null && callback != null)
        {
            module.mUniSDKInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (keepAlive)
                        callback.invokeAndKeepAlive(data);
                    else
                        callback.invoke(data);
                }
            });
        }
    }

    public final void dispatchResult(String data)
    {
        // The one-time callback gets only the first result after being set, then the persistent
        // one receives every result.
        if(oneShotCallback != null)
        {
            invokeCallback(oneShotCallback, data, false);
            oneShotCallback = null;
        }

        if(persistentCallback == null)
        {
            return;
        }

        invokeCallback(persistentCallback, data, true);
    }
}
