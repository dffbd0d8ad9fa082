/*
 * Plain holder with getters and setters for what a scan learns about one door: the MAC addresses
 * it was seen under, its random string and its unique id.
 */
package com.dalrevia.jiarbleaar.bean;

import java.util.HashSet;

/**
 * 可以连接的设备: a door found by the scan.
 */
public class LocalDevice {

    /**
     * The addresses the door advertised from; being a set, an address seen twice is kept once.
     */
    private HashSet<String> macs;
    // 激活码随机数 + 项目编号
    private String random;
    private String devUnique;

    public HashSet<String> getMacs() {
        return macs;
    }

    public void setMacs(HashSet<String> macs) {
        this.macs = macs;
    }

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getDevUnique() {
        return devUnique;
    }

    public void setDevUnique(String devUnique) {
        this.devUnique = devUnique;
    }
}
