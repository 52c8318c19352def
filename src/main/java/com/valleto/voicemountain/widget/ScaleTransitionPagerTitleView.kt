/*
 * Pager indicator title that adds scaling and bold styling to the parent's color transition: a
 * title grows from minScale to full size and turns bold while entering, and shrinks back and turns
 * normal while leaving.
 */
package com.valleto.voicemountain.widget

import android.content.Context
import android.graphics.Typeface

import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

/**
 * 带文本的指示器标题
 */
class ScaleTransitionPagerTitleView(context: Context) : ColorTransitionPagerTitleView(context) {
    private val minScale = 0.84210527f

    override fun onEnter(index: Int, totalCount: Int, enterPercent: Float, leftToRight: Boolean) {
        // The scale is linear from minScale at 0 to 1.0 at 1, so at enterPercent 0.5 it is about
        // 0.921.
        scaleX = minScale + (1.0f - minScale) * enterPercent
        scaleY = minScale + (1.0f - minScale) * enterPercent
        typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        super.onEnter(index, totalCount, enterPercent, leftToRight)
    }

    override fun onLeave(index: Int, totalCount: Int, leavePercent: Float, leftToRight: Boolean) {
        scaleX = 1.0f + (minScale - 1.0f) * leavePercent
        scaleY = 1.0f + (minScale - 1.0f) * leavePercent
        typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        super.onLeave(index, totalCount, leavePercent, leftToRight)
    }
}
