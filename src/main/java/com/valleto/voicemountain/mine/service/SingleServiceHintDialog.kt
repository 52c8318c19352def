/*
 * Shows a centred, dimmed dialog about the individual business service. Its check toggle saves a
 * per-user flag each time it is tapped. The negative button runs the optional callback and then
 * closes the dialog; the positive button opens ApplyServiceActivity and then closes it.
 */
package com.valleto.voicemountain.mine.service

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager

import com.valleto.voicemountain.R
import com.valleto.voicemountain.service.SpProvider
import kotlinx.android.synthetic.main.dialog_single_service_hint.*

class SingleServiceHintDialog(context: Context, var onNegativeClick: (() -> Unit)?) : Dialog(
    context,
    R.style.DialogTranslucentNoTitleWithDim
) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_single_service_hint)

        // Each tap flips the selection, mirrors it onto the hint icon and writes the flag at once,
        // so unchecking clears it again. For a stored phone X, the key is "X_single_service_hint".
        btn_check.setOnClickListener {
            btn_check.isSelected =
                !btn_check.isSelected
            iv_check_hint.isSelected = btn_check.isSelected
            // Remember the choice per user, keyed by the stored phone number
            SpProvider.spUtils.putBoolean("${SpProvider.spUtils.getString("phone")}_single_service_hint", btn_check.isSelected)

        }

        btn_negative.setOnClickListener {
            // The callback runs before cancel(); when it is null, the button only closes the
            // dialog.
            onNegativeClick?.invoke()
            cancel()
        }

        btn_positive.setOnClickListener {
            // The dialog's context starts the activity, and cancel() afterwards closes the dialog
            // behind the new screen.
            context.startActivity(Intent(context, ApplyServiceActivity::class.java))
            cancel()
        }

        // The window can be null, and then no layout is applied. Otherwise the dialog is centred,
        // and its width and height are set to wrap its content.
        window?.let {
            val params: WindowManager.LayoutParams = it.attributes
            it.setGravity(Gravity.CENTER)
            params.width = WindowManager.LayoutParams.WRAP_CONTENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
    }
}
