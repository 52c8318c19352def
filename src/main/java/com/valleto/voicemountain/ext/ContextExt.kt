package com.valleto.voicemountain.ext

import android.content.Context

/**
 * 将dp转换为像素
 * @param dp dp值
 */
fun Context.dp2px(dp:Float):Int{
    // The result is truncated, not rounded: 10dp at density 2.75 gives 27.5, returned as 27.
    val scale = resources.displayMetrics.density
    return (dp * scale).toInt()
}

fun Context.dp2px(dp: Int): Int = dp2px(dp.toFloat())

// The two-argument forms compile to the same JVM signatures as the extensions, hence their JVM names.
@JvmName("dp2pxOf")
fun dp2px(context: Context, dp: Float): Int = context.dp2px(dp)

@JvmName("dp2pxOf")
fun dp2px(context: Context, dp: Int): Int = context.dp2px(dp.toFloat())
