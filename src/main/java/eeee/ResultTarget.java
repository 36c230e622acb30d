/*
 * Pairs a holder with a device id; BleConnection casts its ResultTag to this to report connection
 * state through the holder's dispatchResult.
 */
package eeee;

import app.ble.bridge.BleConnection;

public class ResultTarget implements BleConnection.ResultTag
{
    public final BleCallbackHolder holder;
    public final String deviceId;

    public ResultTarget(BleCallbackHolder holder, String deviceId)
    {
        this.holder = holder;
        this.deviceId = deviceId;
    }
}
