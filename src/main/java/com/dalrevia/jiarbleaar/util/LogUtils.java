/*
 * Passes info messages straight to Android's Log.i under the given tag.
 */
package com.dalrevia.jiarbleaar.util;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtils {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
