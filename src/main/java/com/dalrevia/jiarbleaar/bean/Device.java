package com.dalrevia.jiarbleaar.bean;

/**
 * 门禁: a door that the app hands to the scan.
 */
public class Device {

    // 设备唯一标识: project number + device type + decimal device number
    private String devUnique;
    // 信号标准值
    private int standardValue;

    public String getDevUnique() {
        return devUnique;
    }

    public void setDevUnique(String devUnique) {
        this.devUnique = devUnique;
    }

    public int getStandardValue() {
        return standardValue;
    }

    public void setStandardValue(int standardValue) {
        this.standardValue = standardValue;
    }
}
