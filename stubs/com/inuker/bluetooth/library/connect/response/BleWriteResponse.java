/*
 * Stand-in for the BluetoothKit BLE library, which no reachable registry serves: only the
 * members that this SDK calls, written from those calls.
 */
package com.inuker.bluetooth.library.connect.response;

/**
 * The end of a write: 0 when the device took it, else a failure code.
 */
public interface BleWriteResponse {

    void onResponse(int code);
}
