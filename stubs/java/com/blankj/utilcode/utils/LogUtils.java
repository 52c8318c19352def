// Stand-in for AndroidUtilCode 1.x LogUtils, which the registry does not serve; written for this
// build with only the members the app calls.
package com.blankj.utilcode.utils;

import android.util.Log;

/**
 * Logs an object's string form through android.util.Log.
 */
public final class LogUtils {

    private LogUtils() {
    }

    public static void d(String tag, Object msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, Object msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
