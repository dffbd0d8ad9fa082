/*
 * Stand-in for the BluetoothKit BLE library, which no reachable registry serves: only the
 * members that this SDK calls, written from those calls.
 */
package com.inuker.bluetooth.library.search;

/**
 * A search: an LE scan that lasts the given milliseconds.
 */
public class SearchRequest {

    private final int duration;

    private SearchRequest(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public static class Builder {

        private int duration;

        public Builder searchBluetoothLeDevice(int duration) {
            this.duration = duration;
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(duration);
        }
    }
}
