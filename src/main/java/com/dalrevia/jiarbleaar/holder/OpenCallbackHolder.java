/*
 * Holds one SDKCallback in a lazily created process-wide singleton; the accessors named
 * setScanCallback and getScanCallback read and write openCallback, which is separate from
 * ScanCallbackHolder's field.
 */
package com.dalrevia.jiarbleaar.holder;

import com.dalrevia.jiarbleaar.SDKCallback;

public class OpenCallbackHolder {

    private static volatile OpenCallbackHolder mHolder;
    // Gets the door's reply to sendCommand; apps set it through setScanCallback.
    private SDKCallback openCallback;

    private OpenCallbackHolder() {}

    public static OpenCallbackHolder getOpenCallbackHolder() {
        if (mHolder == null) {
            synchronized (OpenCallbackHolder.class) {
                if (mHolder == null) {
                    mHolder = new OpenCallbackHolder();
                }
            }
        }
        return mHolder;
    }

    public SDKCallback getScanCallback() {
        return openCallback;
    }

    /**
     * Replaces any earlier callback and returns this holder so calls can be chained.
     */
    public OpenCallbackHolder setScanCallback(SDKCallback openCallback) {
        this.openCallback = openCallback;
        return this;
    }
}
