/*
 * Status bar helpers for an Activity's window, and each does nothing below its API level.
 * transparent lets content draw under a see-through bar. setStatusBarColor paints the bar and
 * then, from API 23, chooses dark or light icons by passing the negated result of isDarkColor to
 * lightStatusBar.
 */
package com.valleto.voicemountain.widget

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

/**
 *  透明沉浸式状态栏 默认
 */
object StatusBarUtil {
    /**
     * 全透明状态栏
     */
    fun transparent(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window ?: return
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            val decorView = window.decorView
            // These two flags let the layout extend under the status bar. Assigning them replaces
            // every other flag in systemUiVisibility, including a light-status-bar bit set
            // earlier.
            val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            decorView.systemUiVisibility = option
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    fun setStatusBarColor(activity: Activity, color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window
            window?.statusBarColor = color
            // From M (API 23) on, the icons turn dark on a light color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//android6.0 以后可以对状态栏文字颜色和图标进行修改
                lightStatusBar(activity, !isDarkColor(color))
            }
        }
    }

    fun lightStatusBar(activity: Activity, light: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//android6.0 以后可以对状态栏文字颜色和图标进行修改
            val decorView = activity.window?.decorView
            if (decorView != null) {
                // Only the light-status-bar bit is set or cleared, and the other flags read into
                // vis are kept.
                var vis = decorView.systemUiVisibility
                decorView.systemUiVisibility = if (light) {
                    vis or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    vis and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
            }
        }
    }

    /**
     * 判断颜色是不是黑色
     */
    fun isDarkColor(color: Int): Boolean {
        // Weighted luminance is inverted, so white gives 0 and black gives 1. A gray of
        // (128,128,128) gives about 0.498 and counts as light. A color counts as dark only when
        // darkness is at least 0.5 and alpha is at least 128, so a transparent black returns
        // false.
        var darkness: Double =
            1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
        return if (darkness < 0.5) {
            false // It's a light color
        } else Color.alpha(color) / 255.toFloat() > 0.5 // It's a dark color

    }
}
