/*
 * Global flag for whether scanning is on; the service reports a found device only while it is
 * true.
 */
package com.dalrevia.jiarbleaar.holder;

/**
 * 扫描状态
 */
public class ScanStatus {

    private static boolean isScaning;

    public static boolean isScaning() {
        return isScaning;
    }

    public static void setIsScaning(boolean isScaning) {
        ScanStatus.isScaning = isScaning;
    }
}
