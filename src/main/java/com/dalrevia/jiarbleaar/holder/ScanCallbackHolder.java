/*
 * Holds the SDKCallback that receives scan results in a lazily created singleton;
 * BluetoothLeService reads it each time its report runs, so whichever callback is set at that
 * moment is called.
 */
package com.dalrevia.jiarbleaar.holder;

import com.dalrevia.jiarbleaar.SDKCallback;

public class ScanCallbackHolder {

    private static volatile ScanCallbackHolder mHolder;
    private SDKCallback scanCallback;

    private ScanCallbackHolder() {}

    public static ScanCallbackHolder getScanCallbackHolder() {
        if (mHolder == null) {
            synchronized (ScanCallbackHolder.class) {
                if (mHolder == null) {
                    mHolder = new ScanCallbackHolder();
                }
            }
        }

        return mHolder;
    }

    public SDKCallback getScanCallback() {
        return scanCallback;
    }

    /**
     * Passing null clears the callback, after which the service's report is skipped.
     */
    public ScanCallbackHolder setScanCallback(SDKCallback scanCallback) {
        this.scanCallback = scanCallback;
        return this;
    }
}
