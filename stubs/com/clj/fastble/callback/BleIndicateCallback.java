package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * Replacement for FastBle's BleIndicateCallback, written from this project's callers.
 */
public abstract class BleIndicateCallback {

    public abstract void onIndicateSuccess();

    public abstract void onIndicateFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
