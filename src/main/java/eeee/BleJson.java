/*
 * Builds the JSON sent back to script callbacks: device and data results carrying a code field,
 * and scan results parsed from advertising records. makeScanResult walks the raw advertisement to
 * find the manufacturer-specific block. It returns null when there is none or parsing fails, and
 * callers drop such results.
 */
package eeee;

import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BleJson
{
	/**
	 * Two uppercase hex digits per byte, no separators; an empty array gives an empty string.
	 */
	public static String toHex(byte[] value)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : value)
		{
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	/**
	 * Returns null if a put throws.
	 */
	public static JSONObject makeDeviceResult(int errCode, String deviceId)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("code", errCode);
            json.put("device", deviceId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    @Nullable
    public static JSONObject makeDataResult(int errCode, String deviceId, String data)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("code", errCode);
            json.put("device", deviceId);
            json.put("data", data);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
        return json;
    }

	@Nullable
	public static JSONObject makeScanResult(ScanResult result)
	{
		ScanRecord record = result.getScanRecord();
		if (record != null && record.getBytes() != null)
		{
			try
			{
				byte[] bytes = record.getBytes();
				byte[] advertisData = null;
				// walk the advertising structures until the manufacturer specific one (type 0xFF)
				for (int i = 0; i < bytes.length;)
				{
					// Each structure starts with a length byte covering the type byte and the
					// data, so one is subtracted; a length byte of 3 followed by type 0xFF copies
					// the next 2 bytes.
					int len = 	(bytes[i++] & 0x0FF) - 1;
					int type = (bytes[i++] & 0x0FF);
					if (type == 0x0FF)
					{
						advertisData = new byte[len];
						System.arraycopy(bytes, i, advertisData, 0, len);
						break;
					}
					i+=len;
				}

				// Records without manufacturer data give no result, so scanners never report such
				// devices.
				if(advertisData == null)
				{
					return null;
				}

				JSONObject json = new JSONObject();
				json.put("code", 0);
				json.put("name", record.getDeviceName());
				json.put("RSSI", result.getRssi());
				json.put("isConnectable", (result.isConnectable()) ? 1 : 0);
				json.put("deviceId", result.getDevice().getAddress());
				JSONArray services = new JSONArray();
				json.put("advertisServiceUUIDs", services);
				json.put("advertisData", toHex(advertisData));
				if (record.getServiceUuids() != null)
				{
					for (ParcelUuid u : record.getServiceUuids())
					{
						services.put(u.toString());
					}
				}
				// advertisData above keeps the raw payload of only the first 0xFF structure, while
				// this lists every entry of the record's parsed manufacturer map, keyed by its
				// number in decimal.
				JSONObject advList = new JSONObject();
				SparseArray<byte[]> manufacturerData = record.getManufacturerSpecificData();
				for (int i = 0; i < manufacturerData.size(); ++i)
				{
					int key = manufacturerData.keyAt(i);
					advList.put(String.valueOf(key), toHex(record.getManufacturerSpecificData(key)));
				}
				json.put("advertisDataAll", advList);

				return json;
			} catch (Exception e)
			{
				// A length that runs past the array end throws and also yields null.
				return null;
			}
		}
		else
		{
			Log.i("Helper", "makeResult record.getBytes() == null");
		}
		return null;
	}
}
