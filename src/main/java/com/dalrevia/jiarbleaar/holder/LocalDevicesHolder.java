/*
 * Keeps the matched, connectable devices in one shared Vector, newest first, with one entry per
 * devUnique as long as every insert goes through add.
 */
package com.dalrevia.jiarbleaar.holder;

import com.dalrevia.jiarbleaar.bean.LocalDevice;

import java.util.Vector;

/**
 * 存储所有可以连接的设备
 */
public class LocalDevicesHolder {

    private static final Vector<LocalDevice> localDevices = new Vector<>();

    public static Vector<LocalDevice> getLocalDevices() {
        return localDevices;
    }

    public static void add(LocalDevice device) {
        // Moves a device to the front: an entry with an equal devUnique is removed and the new one
        // is inserted at index 0. The null check sits inside the loop, so it only applies when the
        // list already holds entries.
        int pos = -1;
        for(int i=0;i<localDevices.size();i++){
            if(device == null || device.getDevUnique() == null) return;
            if(device.getDevUnique().equals(localDevices.get(i).getDevUnique())){
                pos = i;
                break;
            }
        }

        if (pos != -1) {
            localDevices.remove(pos);
        }
        localDevices.add(0, device);
    }

    public static void clear() {
        localDevices.clear();
    }
}
