/*
 * Shows a centered loading dialog with optional text that can be cancelled but not closed by an
 * outside touch. It can close itself after a timeout or after a delay. Timeout and delayed-dismiss
 * runnables are posted to one main-thread handler, and the overridden dismiss clears all of them.
 * Whichever runnable closes the dialog first therefore cancels the rest.
 */
package com.valleto.voicemountain.base

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valleto.voicemountain.R
import kotlinx.android.synthetic.main.dialog_progress.*

class ProgressDialog(context: Context) : Dialog(context,R.style.DialogTranslucentNoTitle){

    companion object {
        /** 默认超时时间-单位ms */
        const val MAX_LOADING_TIME_COMMON = 8 * 1000
    }

    // Bound to the main looper, so the posted callbacks run on the UI thread whichever thread
    // calls show.
    private val mHandler = Handler(Looper.getMainLooper())

    private var mContent: String? = null

    private var mOnTimeoutListener: OnTimeoutListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_progress)
        bindView()
        val window = window
        if (window != null) {
            val lp = window.attributes
            window.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    init {
        setCancelable(true)
        setCanceledOnTouchOutside(false)
    }

    private fun bindView() {
        // Runs from onCreate after setContentView, because the synthetic progress_tv_content
        // lookup needs that layout; it applies any text stored by setContent before creation.
        if (TextUtils.isEmpty(mContent)) {
            progress_tv_content.visibility = View.GONE
        } else {
            progress_tv_content.visibility = View.VISIBLE
            progress_tv_content.text = mContent
        }
    }

    fun setContent(msg: String?) {
        mContent = msg
        if (TextUtils.isEmpty(msg)) {
            findViewById<TextView>(R.id.progress_tv_content)?.visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.progress_tv_content)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.progress_tv_content)?.text = msg
        }
    }

    /**
     * 显示显示框
     */
   @Synchronized
    fun show(timeOutMs: Int, onTimeoutListener: OnTimeoutListener?) {
        show()
        // A zero or negative timeout shows the dialog with no automatic close, and the listener
        // argument is not stored.
        if (timeOutMs > 0) {
            mOnTimeoutListener = onTimeoutListener
            //超时自动取消
            mHandler.postDelayed( {
                mOnTimeoutListener?.timeout()
                dismiss()
            }, timeOutMs.toLong())
        }
    }

    // A pending timeout or delayed dismiss belongs to the showing that posted it, so dismissing
    // drops it before the dialog can be shown again.
    override fun dismiss() {
        mHandler.removeCallbacksAndMessages(null)
        super.dismiss()
    }

    /**
     * 关闭显示框
     */
    @Synchronized
    fun dismiss(delayMs: Int) {
        // Example: show(8000, l) followed by dismiss(500) closes the dialog after half a second.
        // That dismiss removes the eight-second timeout, so l.timeout() is never called.
        if (delayMs <= 0) {
            dismiss()
        } else {
            mHandler.postDelayed({
                dismiss()
            }, delayMs.toLong())
        }
    }

    interface OnTimeoutListener {
        /** 超时后触发 */
        fun timeout()
    }
}
