/*
 * Holds the manufacturer ID whose advertisement bytes DeviceInfo extracts.
 */
package com.melvelin.bluetooth.consts;

public final class Const {
    public static final int MANUFACTURER_ID = 0x0642;
}
