package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * Replacement for FastBle's BleWriteCallback, written from this project's callers.
 */
public abstract class BleWriteCallback {

    /**
     * Called once per packet: current counts from 1 up to total, justWrite is that packet.
     */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
