package eeee;

import app.ble.bridge.BleConnection;

/**
 * Ties write acknowledgements and received data for one device to the holder whose pendingWrites
 * and receiveCallback handle them.
 */
public class RequestTarget implements BleConnection.RequestTag
{
    public final BleCallbackHolder holder;
    public final String deviceId;

    public RequestTarget(BleCallbackHolder holder, String deviceId)
    {
        this.holder = holder;
        this.deviceId = deviceId;
    }
}
