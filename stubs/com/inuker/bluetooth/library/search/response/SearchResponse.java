/*
 * Stand-in for the BluetoothKit BLE library, which no reachable registry serves: only the
 * members that this SDK calls, written from those calls.
 */
package com.inuker.bluetooth.library.search.response;

import com.inuker.bluetooth.library.search.SearchResult;

public interface SearchResponse {

    void onSearchStarted();

    void onDeviceFounded(SearchResult device);

    void onSearchStopped();

    void onSearchCanceled();
}
