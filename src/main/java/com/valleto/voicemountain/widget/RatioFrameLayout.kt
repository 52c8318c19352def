/*
 * FrameLayout whose height is its measured width times rfl_ratio when that ratio is positive.
 */
package com.valleto.voicemountain.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.valleto.voicemountain.R

/**
 * 按比例定高的FrameLayout：高 = 宽 * rfl_ratio（未设置时按布局给的高度）
 */
class RatioFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private val ratio: Float

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RatioFrameLayout)
        ratio = a.getFloat(R.styleable.RatioFrameLayout_rfl_ratio, 0f)
        a.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An unset ratio, read as 0, or a negative one keeps normal measuring.
        if (ratio <= 0f) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        // The width spec's size is used whatever its mode: width 1080 with ratio 0.5 forces an
        // exact height of 540.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((width * ratio).toInt(), View.MeasureSpec.EXACTLY))
    }
}
