/*
 * Turns the raw advertisement bytes of a BLE scan into a local name, a list of service UUIDs, and
 * two maps holding per-UUID service payloads and per-company manufacturer payloads. parseFromBytes
 * is the only factory: it walks the length-type-data structures once, switches on the type byte,
 * and fills the fields through addServiceUuids, parseUuid and copy. Short 16- and 32-bit UUIDs are
 * widened with the Bluetooth base UUID, so every UUID compares as a full 128-bit value. Payloads
 * are copied out, so the record keeps no reference to the input array.
 */
package com.melvelin.bluetooth.model;

import android.os.ParcelUuid;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The advertising structures of a BLE scan record (length, type, data), as DeviceInfo reads
 * them: local name, service UUIDs, service data and manufacturer data.
 */
public class ScanRecord {
    /**
     * Advertising data type codes from the Bluetooth assigned numbers; any other type falls to the
     * default branch and is skipped.
     */
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int DATA_TYPE_SERVICE_DATA_16_BIT = 0x16;
    private static final int DATA_TYPE_SERVICE_DATA_32_BIT = 0x20;
    private static final int DATA_TYPE_SERVICE_DATA_128_BIT = 0x21;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /**
     * The two halves of the Bluetooth base UUID; a short UUID is ORed into the top 32 bits of the
     * most significant half.
     */
    private static final long BASE_UUID_LEAST_BITS = 0x800000805F9B34FBL;
    private static final long BASE_UUID_MOST_BITS = 0x0000000000001000L;

    private String mDeviceName;
    /**
     * Stays null until the first service UUID list structure is read.
     */
    private List<ParcelUuid> mServiceUuids;
    /**
     * A second structure with the same UUID or company id overwrites the first, because both maps
     * keep one payload per key.
     */
    private final Map<ParcelUuid, byte[]> mServiceData = new HashMap<>();
    private final Map<Integer, byte[]> mManufacturerSpecificData = new HashMap<>();

    /**
     * Reads the structures until a zero length or the end of the bytes; a structure that runs
     * past the end, or is too short for its fixed fields, is dropped.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        ScanRecord record = new ScanRecord();
        int position = 0;
        while (position < scanRecord.length) {
            // The length counts the type byte and the data but not itself. Bytes 02 01 06 give
            // length 2, type 0x01 and one data byte, so the next structure starts at 1 + 2 = 3.
            int length = scanRecord[position++] & 0xFF;
            // A zero length marks padding, so trailing zeros in a fixed-size record end the loop
            // without error.
            if (length == 0 || position + length > scanRecord.length) {
                break;
            }
            // position still points at the type byte here; start and dataLength skip it.
            int type = scanRecord[position] & 0xFF;
            int start = position + 1;
            int dataLength = length - 1;
            switch (type) {
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                    record.addServiceUuids(scanRecord, start, dataLength, 2);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                    record.addServiceUuids(scanRecord, start, dataLength, 4);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                    record.addServiceUuids(scanRecord, start, dataLength, 16);
                    break;
                case DATA_TYPE_LOCAL_NAME_SHORT:
                case DATA_TYPE_LOCAL_NAME_COMPLETE:
                    // A later name structure replaces an earlier one, whether it is the short or
                    // the complete form.
                    record.mDeviceName = new String(scanRecord, start, dataLength, StandardCharsets.UTF_8);
                    break;
                case DATA_TYPE_SERVICE_DATA_16_BIT:
                case DATA_TYPE_SERVICE_DATA_32_BIT:
                case DATA_TYPE_SERVICE_DATA_128_BIT:
                    // The UUID comes first and the rest is payload. A 16-bit structure with
                    // dataLength 4 gives a 2-byte UUID and a 2-byte payload.
                    int uuidLength = type == DATA_TYPE_SERVICE_DATA_16_BIT ? 2 : type == DATA_TYPE_SERVICE_DATA_32_BIT ? 4 : 16;
                    // A structure too short to hold its UUID is skipped, so parseUuid never reads
                    // past it.
                    if (dataLength < uuidLength) {
                        break;
                    }
                    record.mServiceData.put(parseUuid(scanRecord, start, uuidLength),
                            copy(scanRecord, start + uuidLength, dataLength - uuidLength));
                    break;
                case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                    // The company id comes first, little-endian.
                    if (dataLength < 2) {
                        break;
                    }
                    // Bytes 34 12 give id 0x1234, the first byte being the low one; the payload is
                    // everything after these two bytes.
                    int manufacturerId = ((scanRecord[start + 1] & 0xFF) << 8) | (scanRecord[start] & 0xFF);
                    record.mManufacturerSpecificData.put(manufacturerId, copy(scanRecord, start + 2, dataLength - 2));
                    break;
                default:
                    break;
            }
            // The length is counted from the type byte, so adding it to position lands on the next
            // length byte.
            position += length;
        }
        return record;
    }

    /**
     * The complete or shortened local name, or null.
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * The advertised service UUIDs, or null when there are none.
     */
    public List<ParcelUuid> getServiceUuids() {
        return mServiceUuids;
    }

    /**
     * Never null.
     */
    public Map<ParcelUuid, byte[]> getServiceData() {
        return mServiceData;
    }

    /**
     * Null when no structure carried this company id.
     */
    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return mManufacturerSpecificData.get(manufacturerId);
    }

    /**
     * Only whole UUIDs are read. With dataLength 5 and 2-byte UUIDs, offsets start and start+2 are
     * read, and start+4 stops because start+6 > start+5.
     */
    private void addServiceUuids(byte[] scanRecord, int start, int dataLength, int uuidLength) {
        if (mServiceUuids == null) {
            mServiceUuids = new ArrayList<>();
        }
        // The loop bound keeps every read inside this structure, even when dataLength is not a
        // multiple of uuidLength.
        for (int offset = start; offset + uuidLength <= start + dataLength; offset += uuidLength) {
            mServiceUuids.add(parseUuid(scanRecord, offset, uuidLength));
        }
    }

    /**
     * A 16 or 32-bit UUID is put into the Bluetooth base UUID; every UUID is little-endian.
     */
    private static ParcelUuid parseUuid(byte[] bytes, int start, int uuidLength) {
        // 128-bit UUIDs are stored little-endian, so the first 8 bytes form the least significant
        // half.
        if (uuidLength == 16) {
            long least = 0;
            long most = 0;
            for (int i = 0; i < 8; i++) {
                least |= (bytes[start + i] & 0xFFL) << (8 * i);
                most |= (bytes[start + 8 + i] & 0xFFL) << (8 * i);
            }
            return new ParcelUuid(new UUID(most, least));
        }
        long shortUuid = 0;
        for (int i = 0; i < uuidLength; i++) {
            shortUuid |= (bytes[start + i] & 0xFFL) << (8 * i);
        }
        // A 16-bit 0x180D shifted by 32 gives a most significant half of 0x0000180D00001000 after
        // ORing the base bits.
        return new ParcelUuid(new UUID(BASE_UUID_MOST_BITS | (shortUuid << 32), BASE_UUID_LEAST_BITS));
    }

    /**
     * A length of 0 gives an empty array, e.g. manufacturer data that holds only the company id.
     */
    private static byte[] copy(byte[] bytes, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(bytes, start, result, 0, length);
        return result;
    }
}
