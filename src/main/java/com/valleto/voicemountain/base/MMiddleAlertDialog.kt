/*
 * Builds a centered alert dialog with an optional title, message, custom content view and up to
 * two buttons. Each setter stores its value in a field and also writes it to the matching view if
 * that view can already be found. This lets the setters work both before and after the dialog is
 * created. onCreate sets the layout, and bindView replays every stored field onto the new views
 * before fixButton styles the buttons. The nested Builder collects the same values plus the cancel
 * and dismiss settings, and copies them onto a new dialog in create.
 */
package com.valleto.voicemountain.base

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.valleto.voicemountain.R

class MMiddleAlertDialog(context: Context) : Dialog(context, R.style.DialogTranslucentNoTitleWithDim) {

    /**
     * These fields keep the last value given to each setter, so bindView can apply them once the
     * layout exists.
     */
    private var mTitle: CharSequence? = null
    private var mMessage: CharSequence? = null
    private var mPositiveButtonText: CharSequence? = null
    private var mNegativeButtonText: CharSequence? = null
    private var mExtraView: View? = null
    private var mPositiveButtonListener: DialogInterface.OnClickListener? = null
    private var mNegativeButtonListener: DialogInterface.OnClickListener? = null

    override fun setTitle(title: CharSequence?) {
        mTitle = title
        // The ?. calls let this run before setContentView, when no view is found; a null or empty
        // title hides the view once it is bound.
        findViewById<TextView>(R.id.tv_title)?.text = title
        findViewById<TextView>(R.id.tv_title)?.visibility = if (TextUtils.isEmpty(title)) View.GONE else View.VISIBLE
    }

    fun setMessage(message: CharSequence?) {
        mMessage = message
        findViewById<TextView>(R.id.tv_message)?.text = message
        findViewById<TextView>(R.id.tv_message)?.visibility = if (TextUtils.isEmpty(message)) View.GONE else View.VISIBLE
    }

    fun setExtraView(extraView: View?) {
        mExtraView = extraView
        // Any earlier extra view is removed first, so repeated calls leave only the newest one; a
        // null view hides the container.
        findViewById<FrameLayout>(R.id.view_container)?.removeAllViews()
        findViewById<FrameLayout>(R.id.view_container)?.visibility = if (mExtraView == null) View.GONE else View.VISIBLE
        if (null != mExtraView) {
            findViewById<FrameLayout>(R.id.view_container)?.addView(mExtraView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    fun setPositiveButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) {
        mPositiveButtonText = text
        mPositiveButtonListener = listener
        findViewById<TextView>(R.id.btn_positive)?.text = mPositiveButtonText
        findViewById<TextView>(R.id.btn_positive)?.setOnClickListener({
            // The dialog is dismissed before the listener runs, and the listener receives this
            // dialog with BUTTON_POSITIVE as the which value.
            dismiss()
            mPositiveButtonListener?.onClick(this@MMiddleAlertDialog, DialogInterface.BUTTON_POSITIVE)
        })
    }

    fun setNegativeButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) {
        mNegativeButtonText = text
        mNegativeButtonListener = listener
        findViewById<TextView>(R.id.btn_negative)?.text = mNegativeButtonText
        findViewById<TextView>(R.id.btn_negative)?.setOnClickListener({
            dismiss()
            mNegativeButtonListener?.onClick(this@MMiddleAlertDialog, DialogInterface.BUTTON_NEGATIVE)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_alert_middle)
        // bindView has to follow setContentView, because it looks up the views that this layout
        // creates.
        bindView()
        val window = window
        if (window != null) {
            val lp = window.attributes
            window.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    private fun bindView() {
        setTitle(mTitle)
        setMessage(mMessage)
        setPositiveButton(mPositiveButtonText, mPositiveButtonListener)
        setNegativeButton(mNegativeButtonText, mNegativeButtonListener)
        setExtraView(mExtraView)
        fixButton()
    }

    /**
     * Hides any button with empty text, then styles what is left. Two visible buttons get left and
     * right backgrounds with the middle line shown. Otherwise each button gets the single
     * background and the line is hidden. For example, text only for the positive button hides the
     * negative one, gives the positive one the single background and hides the line. Buttons are
     * only ever hidden here, never made visible again.
     */
    private fun fixButton() {
        if (TextUtils.isEmpty(mPositiveButtonText)) {
            findViewById<TextView>(R.id.btn_positive)?.visibility = View.GONE
        }
        if (TextUtils.isEmpty(mNegativeButtonText)) {
            findViewById<TextView>(R.id.btn_negative)?.visibility = View.GONE
        }

        if (findViewById<TextView>(R.id.btn_negative)?.visibility == View.VISIBLE && findViewById<TextView>(R.id.btn_positive)?.visibility == View.VISIBLE) {
            //两边都显示
            findViewById<TextView>(R.id.btn_negative)?.setBackgroundResource(R.drawable.bg_dialog_btn_double_left)
            findViewById<TextView>(R.id.btn_positive)?.setBackgroundResource(R.drawable.bg_dialog_btn_double_right)

            findViewById<View>(R.id.line_btn_mid)?.visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.btn_negative)?.setBackgroundResource(R.drawable.bg_dialog_btn_single)
            findViewById<TextView>(R.id.btn_positive)?.setBackgroundResource(R.drawable.bg_dialog_btn_single)
            findViewById<View>(R.id.line_btn_mid)?.visibility = View.GONE
        }
    }

    /**
     * Collects settings before any dialog exists; each setter returns the builder for chaining,
     * and no view is touched until create.
     */
    class Builder(private val mContext: Context) {

        private var mTitle: CharSequence? = null
        private var mMessage: CharSequence? = null
        private var mPositiveButtonText: CharSequence? = null
        private var mNegativeButtonText: CharSequence? = null
        private var mExtraView: View? = null
        private var mPositiveButtonListener: DialogInterface.OnClickListener? = null
        private var mNegativeButtonListener: DialogInterface.OnClickListener? = null
        /**
         * Both default to true, so a dialog built without these calls can be cancelled by the back
         * key and by touching outside it.
         */
        private var mCancelable = true
        private var mCanceledOnTouchOutside = true
        private var mOnCancelListener: DialogInterface.OnCancelListener? = null
        private var mOnDismissListener: DialogInterface.OnDismissListener? = null

        fun setTitle(title: CharSequence?): Builder {
            mTitle = title
            return this
        }

        fun setMessage(message: CharSequence?): Builder {
            mMessage = message
            return this
        }

        fun setView(extraView: View?): Builder {
            mExtraView = extraView
            return this
        }

        fun setView(resId: Int): Builder {
            // Inflated with no parent, so the root's layout parameters from the resource are not
            // applied; setExtraView later adds it with match-parent width and wrap-content height.
            mExtraView = LayoutInflater.from(mContext).inflate(resId, null, false)
            return this
        }

        fun setPositiveButton(text: CharSequence?, listener: DialogInterface.OnClickListener?): Builder {
            mPositiveButtonText = text
            mPositiveButtonListener = listener
            return this
        }

        fun setNegativeButton(text: CharSequence?, listener: DialogInterface.OnClickListener?): Builder {
            mNegativeButtonText = text
            mNegativeButtonListener = listener
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            this.mCancelable = cancelable
            return this
        }

        fun setCanceledOnTouchOutside(canceledOnTouchOutside: Boolean): Builder {
            this.mCanceledOnTouchOutside = canceledOnTouchOutside
            return this
        }

        fun setOnCancelListener(cancelListener: DialogInterface.OnCancelListener?): Builder {
            this.mOnCancelListener = cancelListener
            return this
        }

        fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener?): Builder {
            this.mOnDismissListener = onDismissListener
            return this
        }

        /**
         * These setters run before onCreate, so the values are only stored and reach the views
         * when the dialog is first shown.
         */
        fun create(): MMiddleAlertDialog {
            val dialog = MMiddleAlertDialog(mContext)
            dialog.setTitle(mTitle)
            dialog.setMessage(mMessage)
            dialog.setExtraView(mExtraView)
            dialog.setPositiveButton(mPositiveButtonText, mPositiveButtonListener)
            dialog.setNegativeButton(mNegativeButtonText, mNegativeButtonListener)
            dialog.setCancelable(mCancelable)
            dialog.setOnCancelListener(mOnCancelListener)
            dialog.setOnDismissListener(mOnDismissListener)
            dialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside)
            dialog.setCancelable(mCancelable)
            return dialog
        }

        /**
         * Builds a new dialog on every call and shows it without returning it.
         */
        fun show() {
            create().show()
        }
    }
}
