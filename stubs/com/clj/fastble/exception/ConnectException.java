package com.clj.fastble.exception;

/**
 * Replacement for FastBle's ConnectException, written from this project's callers: the
 * connection failed with this GATT status.
 */
public class ConnectException extends BleException {

    public ConnectException(int gattStatus) {
        super(ERROR_CODE_GATT, "Connect Exception Occurred! gatt status: " + gattStatus);
    }
}
