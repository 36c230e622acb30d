/*
 * Builds the result handed back to callers: an error code, its message and a map of extra values.
 * A result comes either straight from an ErrorCode or from a FastBle exception. For an exception,
 * getErrorCode picks the ErrorCode by timeout code, exception type, GATT status or description
 * text, and the exception's description is added to the map.
 */
package com.melvelin.bluetooth;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.exception.BleException;
import com.clj.fastble.exception.ConnectException;
import com.clj.fastble.exception.GattException;
import com.clj.fastble.exception.OtherException;

import java.util.HashMap;
import java.util.Map;

public class InvokeResult {
    public final int errCode;
    public final String errMsg;
    /**
     * Never null. The constructor fills a new HashMap, so later puts into the caller's map do not
     * reach it.
     */
    public final HashMap<String, Object> data;

    public static InvokeResult New(ErrorCode error, Map<String, ?> map) {
        return new InvokeResult(error, map);
    }

    public static InvokeResult New(BleException exception, Map<String, Object> map) {
        // A null map gets a fresh one, while a map passed in is itself given the exception entry
        // before being copied.
        if (map == null) {
            map = new HashMap<>();
        }
        map.put("exception", exception.getDescription());
        return new InvokeResult(getErrorCode(exception), map);
    }

    public InvokeResult(ErrorCode error, Map<String, ?> map) {
        this.data = new HashMap<>();
        this.errCode = error.getCode();
        this.errMsg = error.getDescription();
        // A null or empty map leaves data empty rather than null.
        if (map != null && !map.isEmpty()) {
            this.data.putAll(map);
        }
    }

    public static ErrorCode getErrorCode(BleException exception) {
        // The timeout code is checked before any type test, so it yields OperateTimeOut for every
        // subclass.
        if (exception.getCode() == BleException.ERROR_CODE_TIMEOUT) {
           return ErrorCode.OperateTimeOut;
        } else if (exception instanceof ConnectException) {
            return ErrorCode.ConnectionFail;
        } else if (exception instanceof GattException) {
            GattException gattException = (GattException) exception;
            // A GattException carrying GATT_SUCCESS therefore maps to Success, code 0.
            return getGattStateErrorCode(gattException.getGattStatus());
        } else if (exception instanceof OtherException) {
            // Checks run in order and are case-sensitive. A description containing both "not
            // connect" and "not enable" gives NoConnection, and one with only a lower-case "null"
            // falls through to PropertyNotSupport.
            String description = exception.getDescription();
            if (description.contains("not connect")) {
                return ErrorCode.NoConnection;
            } else if (description.contains("not enable")) {
                return ErrorCode.NotAvailable;
            } else if (description.contains("Not Found")) {
                return ErrorCode.NotDevice;
            } else if (description.contains("Null")) {
                return ErrorCode.InvalidData;
            } else {
                return ErrorCode.PropertyNotSupport;
            }
        } else {
            // Any other BleException subclass becomes InvalidData.
            return ErrorCode.InvalidData;
        }
    }
    
    
    /**
     * Several statuses share InvalidData, and any status not listed becomes SystemNotSupport.
     */
    public static ErrorCode getGattStateErrorCode(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return ErrorCode.Success;
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return ErrorCode.NoCharacteristic;
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return ErrorCode.InvalidData;
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return ErrorCode.PropertyNotSupport;
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return ErrorCode.InvalidData;
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return ErrorCode.InvalidData;
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return ErrorCode.InvalidData;
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return ErrorCode.ConnectionFail;
            case BluetoothGatt.GATT_FAILURE:
                return ErrorCode.SystemError;
            default:
                return ErrorCode.SystemNotSupport;
        }
    }
}
