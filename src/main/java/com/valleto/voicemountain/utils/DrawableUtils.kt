/*
 * Builds GradientDrawable shapes for view backgrounds: a rectangle with one radius for all
 * corners, a rectangle with a radius per corner, and an oval. Every argument is nullable, and a
 * null radius, color or stroke width is treated as 0.
 */
package com.valleto.voicemountain.utils

import android.graphics.drawable.GradientDrawable

object DrawableUtils {

    /**
     * 主题圆角矩形
     */
    fun getThemeRoundRectDrawable(
        radius: Int?,
        strokeColor: Int?,
        solidColor: Int?,
        strokeWith: Int?
    ): GradientDrawable {
        // Passes the same radius for all four corners.
        return getThemeRadiusRectDrawable(
            radius,
            radius,
            radius,
            radius,
            strokeColor,
            solidColor,
            strokeWith
        )
    }

    /**
     * 主题四个角都可自定义
     */
    fun getThemeRadiusRectDrawable(
        leftTopRadius: Int?,
        rightTopRadius: Int?,
        leftBottomRadius: Int?,
        rightBottomRadius: Int?,
        strokeColor: Int?,
        solidColor: Int?,
        strokeWith: Int?
    ): GradientDrawable {
        // cornerRadii takes four x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so rightBottomRadius goes third even though leftBottomRadius comes first
        // among the parameters. The values are used as given, in pixels.
        val dps = floatArrayOf(
            leftTopRadius?.toFloat() ?: 0F, leftTopRadius?.toFloat() ?: 0F,
            rightTopRadius?.toFloat() ?: 0F, rightTopRadius?.toFloat() ?: 0F,
            rightBottomRadius?.toFloat() ?: 0F, rightBottomRadius?.toFloat() ?: 0F,
            leftBottomRadius?.toFloat() ?: 0F, leftBottomRadius?.toFloat() ?: 0F
        )
        val drawable = GradientDrawable()
        drawable.cornerRadii = dps
        // A null solid color becomes 0, which is fully transparent; a null stroke width gives
        // width 0, which draws no border.
        drawable.setColor(solidColor ?: 0)
        drawable.setStroke(strokeWith ?: 0, strokeColor ?: 0)
        return drawable
    }

    /**
     * 主题圆形
     */
    fun getThemeCircleRectDrawable(
        strokeColor: Int?,
        solidColor: Int?,
        strokeWith: Int?
    ): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.OVAL
        drawable.setColor(solidColor ?: 0)
        drawable.setStroke(strokeWith ?: 0, strokeColor ?: 0)
        return drawable
    }
}
