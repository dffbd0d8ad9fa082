/*
 * Stand-in for the BluetoothKit BLE library, which no reachable registry serves: only the
 * members that this SDK calls, written from those calls.
 */
package com.inuker.bluetooth.library.connect.listener;

/**
 * Told of a device's connection status: 16 connected, 32 disconnected.
 */
public abstract class BleConnectStatusListener {

    public abstract void onConnectStatusChanged(String mac, int status);
}
