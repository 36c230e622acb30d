package com.clj.fastble.exception;

/**
 * Replacement for FastBle's GattException, written from this project's callers: a GATT
 * operation ended with this status.
 */
public class GattException extends BleException {
    private final int gattStatus;

    public GattException(int gattStatus) {
        super(ERROR_CODE_GATT, "Gatt Exception Occurred! gatt status: " + gattStatus);
        this.gattStatus = gattStatus;
    }

    public int getGattStatus() {
        return gattStatus;
    }
}
