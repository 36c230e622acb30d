package com.clj.fastble.exception;

/**
 * Replacement for FastBle's OtherException, written from this project's callers: a failure
 * told by its description only.
 */
public class OtherException extends BleException {

    public OtherException(String description) {
        super(ERROR_CODE_OTHER, description);
    }
}
