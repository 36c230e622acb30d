package com.clj.fastble.data;

/**
 * Replacement for FastBle's BleScanState, written from this project's callers.
 */
public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
