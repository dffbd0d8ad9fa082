/*
 * Stand-in for the BluetoothKit BLE library, which no reachable registry serves: only the
 * members that this SDK calls, written from those calls.
 */
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

/**
 * The end of a connect: code 0 with the discovered services, else a failure code and null.
 */
public interface BleConnectResponse {

    void onResponse(int code, BleGattProfile data);
}
