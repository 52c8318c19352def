/*
 * Wraps the toast layout in a FrameLayout and lets MToast write its message into that layout's
 * text view.
 */
package com.valleto.voicemountain.base

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.valleto.voicemountain.R

/**
 * JvmOverloads yields a context-only constructor, which MToast uses to build it in code.
 */
class ToastView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        addView(View.inflate(context, R.layout.view_toast, null))
    }

    fun setText(content: String?) {
       findViewById<TextView>(R.id.tv_text).text = content
    }
}
