/*
 * Keeps one process-wide list of known devices in a lazily created singleton; the scan service
 * reads it to match advertisements, and both accessors are synchronized on the single instance.
 */
package com.dalrevia.jiarbleaar.holder;

import com.dalrevia.jiarbleaar.bean.Device;

import java.util.List;

/**
 * 存储所有设备数据
 */
public class DevicesHolder {

    private static volatile DevicesHolder mHolder;
    private List<Device> devices;

    private DevicesHolder() {}

    public static DevicesHolder getDevicesHolder() {
        // Double-checked locking: the volatile field makes the fully built instance visible to
        // threads that skip the lock.
        if (mHolder == null)
            synchronized (DevicesHolder.class) {
                if (mHolder == null) {
                    mHolder = new DevicesHolder();
                }
            }
        return mHolder;
    }

    public synchronized List<Device> getDevices() {
        return devices;
    }

    public synchronized DevicesHolder setDevices(List<Device> devices) {
        this.devices = devices;
        return this;
    }
}
