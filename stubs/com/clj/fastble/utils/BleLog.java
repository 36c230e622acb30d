package com.clj.fastble.utils;

import android.util.Log;

/**
 * Replacement for FastBle's BleLog, written from this project's callers: log lines that
 * BleManager.enableLog turns on or off.
 */
public final class BleLog {
    private static final String TAG = "FastBle";

    public static boolean isPrint = true;

    public static void i(String msg) {
        if (isPrint && msg != null) {
            Log.i(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (isPrint && msg != null) {
            Log.w(TAG, msg);
        }
    }
}
