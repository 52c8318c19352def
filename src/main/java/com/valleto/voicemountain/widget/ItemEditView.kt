/*
 * Horizontal row of a label and a borderless input box, both 15 sp, set from the iev_label,
 * iev_hint and iev_input_type attributes; content reads and writes the input's text.
 */
package com.valleto.voicemountain.widget

import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.valleto.voicemountain.R
import com.valleto.voicemountain.ext.dp2px

/**
 * 一行输入：左边标签，右边输入框
 * iev_input_type：text 普通文字，password 密码，number 数字
 */
class ItemEditView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    private val labelView = TextView(context)
    private val editView = EditText(context)

    var content: String
        get() = editView.text.toString()
        set(value) = editView.setText(value)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val a = context.obtainStyledAttributes(attrs, R.styleable.ItemEditView)
        labelView.text = a.getString(R.styleable.ItemEditView_iev_label)
        labelView.setTextColor(Color.parseColor("#343434"))
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        labelView.setPadding(0, 0, context.dp2px(15f), 0)
        editView.hint = a.getString(R.styleable.ItemEditView_iev_hint)
        editView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        editView.background = null
        // Attribute 1 gives a password field and 2 gives digits only; 0, the default when unset,
        // or any other value gives plain text.
        editView.inputType = when (a.getInt(R.styleable.ItemEditView_iev_input_type, 0)) {
            1 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            2 -> InputType.TYPE_CLASS_NUMBER
            else -> InputType.TYPE_CLASS_TEXT
        }
        // Recycled once every attribute has been read; the TypedArray must not be used after this.
        a.recycle()
        addView(labelView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Width 0 with weight 1 gives the input all the width left after the label, whose right
        // padding keeps the two apart.
        addView(editView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }
}
