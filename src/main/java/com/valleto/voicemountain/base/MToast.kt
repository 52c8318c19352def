/*
 * Shows text toasts centered on screen. It reuses one Toast built on the application context and
 * gives it a fresh ToastView for each message.
 */
package com.valleto.voicemountain.base

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.Toast
import com.valleto.voicemountain.App

/**
 * @Description Toast
 */

object MToast {

    /**
     * Created on first use and then shared by every call, so each message swaps in a new view on
     * this same toast.
     */
    private val toast: Toast by lazy {
        Toast(App.context)
    }


    fun show(context: Context?, message: String?, time: Int) {
        show(message, time)
    }

    fun show(message: String?, time: Int) {
        // Null or empty messages are ignored and no toast appears.
        if (!TextUtils.isEmpty(message)) {
            val toastView = ToastView(App.context)
            toast.view = toastView
            toastView.setText(message)
            toastView.requestLayout()

            toast.duration = time
            toast.setGravity(Gravity.CENTER, 0, 0)

            toast.show()
        }
    }

    /**
     * Resolves the string resource through the given context, then shows it as a short toast.
     */
    fun showShort(context: Context, message: Int) {
        showShort(context, context.getString(message))
    }

    fun showShort(context: Context?, message: String?) {
        showShort(message)
    }

    fun showShort(message: String?) {
        if (!TextUtils.isEmpty(message)) {
            val toastView = ToastView(App.context)
            toast.view = toastView
            toastView.setText(message)
            toastView.requestLayout()
            toast.duration = Toast.LENGTH_SHORT

            toast.setGravity(Gravity.CENTER, 0, 0)

            toast.show()
        }
    }

}
