/*
 * Holds one scan's rules as a Builder set them; build copies each builder field into a new config,
 * so setting a builder field again afterwards leaves configs already built unchanged.
 */
package com.clj.fastble.scan;

import android.bluetooth.le.ScanSettings;

import java.util.UUID;

/**
 * Replacement for FastBle's BleScanRuleConfig, written from this project's callers: the rules
 * of one scan, made with the Builder.
 */
public class BleScanRuleConfig {
    private static final long DEFAULT_SCAN_TIME = 10000;

    private UUID[] mServiceUuids = null;
    private String[] mDeviceNames = null;
    private String mDeviceMac = null;
    private boolean mFuzzy = false;
    private boolean mAutoConnect = false;
    private long mScanTimeOut = DEFAULT_SCAN_TIME;
    /**
     * The scan mode, report interval and duplicates flag, and hasServiceUuids, have no counterpart
     * in FastBle's BleScanRuleConfig, whose rules are only service UUIDs, names, MAC, fuzziness,
     * auto-connect and timeout.
     */
    private int mScanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
    private long mInterval = 0;
    private boolean mAllowDuplicatesKey = false;

    public UUID[] getServiceUuids() {
        return mServiceUuids;
    }

    public boolean hasServiceUuids() {
        return mServiceUuids != null && mServiceUuids.length > 0;
    }

    public String[] getDeviceNames() {
        return mDeviceNames;
    }

    public String getDeviceMac() {
        return mDeviceMac;
    }

    public boolean isFuzzy() {
        return mFuzzy;
    }

    public boolean isAutoConnect() {
        return mAutoConnect;
    }

    /**
     * Milliseconds; 0 or less scans until stopped.
     */
    public long getScanTimeOut() {
        return mScanTimeOut;
    }

    public int getScanMode() {
        return mScanMode;
    }

    /**
     * The report delay in milliseconds; above 0 the results come in batches.
     */
    public long getInterval() {
        return mInterval;
    }

    public boolean isAllowDuplicatesKey() {
        return mAllowDuplicatesKey;
    }

    public static class Builder {
        private UUID[] mServiceUuids = null;
        private String[] mDeviceNames = null;
        private String mDeviceMac = null;
        private boolean mFuzzy = false;
        private boolean mAutoConnect = false;
        private long mScanTimeOut = DEFAULT_SCAN_TIME;
        private int mScanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
        private long mInterval = 0;
        private boolean mAllowDuplicatesKey = false;

        public Builder setServiceUuids(UUID[] uuids) {
            this.mServiceUuids = uuids;
            return this;
        }

        /**
         * Fuzzy: a device matches when its name contains one of the names; else it must equal one.
         */
        public Builder setDeviceName(boolean fuzzy, String... name) {
            this.mFuzzy = fuzzy;
            this.mDeviceNames = name;
            return this;
        }

        public Builder setDeviceMac(String mac) {
            this.mDeviceMac = mac;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            this.mAutoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            this.mScanTimeOut = timeOut;
            return this;
        }

        public Builder setScanMode(int scanMode) {
            this.mScanMode = scanMode;
            return this;
        }

        public Builder setInterval(long interval) {
            this.mInterval = interval;
            return this;
        }

        public Builder setAllowDuplicatesKey(boolean allowDuplicatesKey) {
            this.mAllowDuplicatesKey = allowDuplicatesKey;
            return this;
        }

        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.mServiceUuids = this.mServiceUuids;
            config.mDeviceNames = this.mDeviceNames;
            config.mDeviceMac = this.mDeviceMac;
            config.mFuzzy = this.mFuzzy;
            config.mAutoConnect = this.mAutoConnect;
            config.mScanTimeOut = this.mScanTimeOut;
            config.mScanMode = this.mScanMode;
            config.mInterval = this.mInterval;
            config.mAllowDuplicatesKey = this.mAllowDuplicatesKey;
            return config;
        }
    }
}
