/*
 * Carries a device's name and its MAC address as deviceId, taken either from a fastble BleDevice
 * or copied from an existing DeviceInfo.
 */
package com.melvelin.bluetooth.model;

import com.clj.fastble.data.BleDevice;

// DeviceInfoBase is the base class for DeviceInfo.
public class DeviceInfoBase {
    public String name;

    public String deviceId;

    public DeviceInfoBase(BleDevice device) {
        name = device.getName();
        deviceId = device.getMac();
    }

    public DeviceInfoBase(DeviceInfo device) {
        name = device.name;
        deviceId = device.deviceId;
    }
}
