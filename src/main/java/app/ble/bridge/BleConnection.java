package app.ble.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import spp.SppConnection;
import eeee.BleCallbackHolder;
import eeee.BleJson;
import eeee.RequestTarget;
import eeee.ResultTarget;
import app.util.codec.HexCodec;

import org.json.JSONObject;

/**
 * Per-device BLE link state. Handler messages arrive through handlerCallback and are turned into
 * JSON results for the script side.
 */
public class BleConnection
{
	public  RequestTag  requestTag;
	public Handler handler;
	public  ResultTag    callback;
	public BluetoothDevice device;
	public SppConnection        connection;

	/**
	 * what 1 carries the connection state in arg1, 2 carries received bytes in obj and 3 carries
	 * the acknowledged write bytes in obj. Always returns true, so the Handler treats every
	 * message as consumed.
	 */
	private boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case 1: // connection state changed
		{
			switch (msg.arg1)
			{
			case BluetoothProfile.STATE_CONNECTED:
			{
				ResultTag cb = callback;
				if(cb != null)
				{
					// callback must be a ResultTarget and requestTag a RequestTarget, or these
					// casts throw.
					ResultTarget target = (ResultTarget)cb;
					// Code 1 means connected and 0 disconnected. dispatchResult fires a one-shot
					// callback once and a persistent one every time.
					target.holder.dispatchResult(BleJson.makeDeviceResult(1, target.deviceId).toString());
				}
			} break;
			case BluetoothProfile.STATE_DISCONNECTED:
			{
				ResultTag cb = callback;
				if(cb != null)
				{
					ResultTarget target = (ResultTarget)cb;
					target.holder.dispatchResult(BleJson.makeDeviceResult(0, target.deviceId).toString());
				}

			} break;
			}
		} break;
		case 3: // write acknowledged by the device
		{
			String payloadStr = null;

			RequestTag tag = requestTag;
			if(tag != null)
            {
                byte[] data = (byte[])msg.obj;
                RequestTarget target = (RequestTarget) tag;
                BleCallbackHolder holder = target.holder;
                String deviceId = target.deviceId;

                // Locks the holder while matching because pendingWrites is a plain list shared by
                // every connection of that holder. Only the first write with the same device and
                // the same payload, compared without regard to case, completes, so identical
                // payloads complete one per acknowledgement in list order.
                synchronized (holder) {
                    payloadStr = HexCodec.toHexString(data, false);
                    BleCallbackHolder.PendingWrite finished = null;
                    for (BleCallbackHolder.PendingWrite write : holder.pendingWrites) {
                        if (write.deviceId.equals(deviceId) && write.payload.equalsIgnoreCase(payloadStr)) {
                            String result = BleJson.makeDataResult(0, deviceId, payloadStr).toString();
                            holder.invokeCallback(write.callback, result, false);
                            finished = write;
                            break;
                        }
                    }
                    // Removal happens after the loop because changing the list while iterating it
                    // would throw ConcurrentModificationException.
                    if (finished != null) {
                        holder.pendingWrites.remove(finished);
                    }
                }
            }
		} break;
		case 2: // data received from the device
		{
			byte[] data = (byte[])msg.obj;
			RequestTag tag = requestTag;
			if(tag != null)
            {
                RequestTarget target = (RequestTarget) tag;
                BleCallbackHolder holder = target.holder;
                String deviceId = target.deviceId;
                // Received data is forwarded only while receiveCallback is set and is otherwise
                // dropped. Code 1 marks received data, against code 0 for completed writes.
                if(holder.receiveCallback != null)
                {
                    JSONObject json = BleJson.makeDataResult(1, deviceId, HexCodec.toHexString(data, false));
                    holder.invokeCallback(holder.receiveCallback, json.toString(), true);
                }
            }
		} break;
		}
		return true;
	}
	
	public void release()
	{
        Log.v("aaaa", "release");
		if(connection != null)
		{
			// Tasks are cancelled and state set to 0 under the session's lock before listeners are
			// notified. The field is cleared afterwards, so a second release() does nothing, and the
			// handler thread ends once it has delivered that state.
			synchronized (connection)
			{
                Log.d("aaaa", "stop");
                if (connection.connectThread != null)
                {
                    connection.connectThread.cancel();
                    connection.connectThread = null;
                }
                if (connection.connectedThread != null)
                {
                    connection.connectedThread.cancel();
                    connection.connectedThread = null;
                }
                connection.state = BluetoothProfile.STATE_DISCONNECTED;
                connection.updateState();
			}
			connection = null;
			handler.getLooper().quitSafely();
		}		
	}

	public interface RequestTag
    {
    }

	public interface ResultTag
    {
    }

	/**
	 * Pass to a Handler constructor so its messages reach handleMessage.
	 */
	public final Handler.Callback handlerCallback = (msg) -> BleConnection.this.handleMessage(msg);

    public BleConnection(String macAddress)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice throws IllegalArgumentException for a malformed MAC address.
        device = adapter.getRemoteDevice(macAddress);
    }
}
