/*
 * A title bar that inflates view_title into itself and reads its initial title and light mode from
 * XML attributes. The isLight setter recolors the back icon, the title and the right text.
 * setBackgroundColor chooses that mode from the new color through StatusBarUtil.isDarkColor.
 */
package com.valleto.voicemountain.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.valleto.voicemountain.R

/**
 *  上面一个标题栏
 *  设置 isLight 切换字体颜色
 *  setBackgroundColor 设置背景色
 */
class TitleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    var isLight = false
        set(isLight) {
            // Light mode uses the light back icon and #353535 text. The children are looked up
            // again on every change.
            if (isLight) {
                findViewById<ImageView>(R.id.title_btn_back).setImageResource(R.drawable.ic_back_light)
                findViewById<TextView>(R.id.title_tv_title).setTextColor(Color.parseColor("#353535"))
                findViewById<TextView>(R.id.title_tv_right).setTextColor(Color.parseColor("#353535"))
            } else {
                findViewById<ImageView>(R.id.title_btn_back).setImageResource(R.drawable.ic_back)
                findViewById<TextView>(R.id.title_tv_title).setTextColor(Color.parseColor("#ffffff"))
                findViewById<TextView>(R.id.title_tv_right).setTextColor(Color.parseColor("#ffffff"))
            }
            field = isLight
        }

    init {
        // Inflation must come before the isLight assignment, because its setter looks up children
        // that exist only after view_title is inflated.
        View.inflate(context, R.layout.view_title, this)
        val a = context.obtainStyledAttributes(attrs, R.styleable.TitleView)
        isLight = a.getBoolean(R.styleable.TitleView_tv_light, false)
        val title_tv: TextView = findViewById(R.id.title_tv_title)
        title_tv.text = a.getString(R.styleable.TitleView_tv_title)
        a.recycle()
    }

    override fun setBackgroundColor(color: Int) {
        // A mostly transparent color counts as light here, because isDarkColor returns false when
        // alpha is below 128.
        this.isLight = !StatusBarUtil.isDarkColor(color)
        super.setBackgroundColor(color)
    }
}
