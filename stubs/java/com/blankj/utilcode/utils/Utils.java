// Stand-in for AndroidUtilCode 1.x (com.blankj.utilcode.utils), which the registry does not serve;
// written for this build with only the members the app calls.
package com.blankj.utilcode.utils;

import android.content.Context;

/**
 * Keeps the application context for the other utils (SPUtils opens its preferences with it).
 */
public final class Utils {

    private static Context context;

    private Utils() {
    }

    public static void init(Context context) {
        Utils.context = context.getApplicationContext();
    }

    public static Context getContext() {
        if (context != null) return context;
        throw new NullPointerException("call Utils.init(context) first");
    }
}
