/*
 * Shows one BadgeDetailBean in a dialog with a dimmed background and no title. The dialog shows a
 * round logo, the name, an optional description in parentheses, optional progress and either the
 * time the badge was gained or a not-gained notice. For a badge not gained yet, a button can open
 * the mini program through MiniProgramJumpUtils. All views are filled from bean in onCreate, and
 * the window is centred and sized to its content.
 */
package com.valleto.voicemountain.mine.badge

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.bumptech.glide.Glide
import com.valleto.voicemountain.R
import com.valleto.voicemountain.bean.BadgeDetailBean
import com.valleto.voicemountain.utils.MiniProgramJumpUtils
import com.valleto.voicemountain.widget.GlideCircleTransform
import kotlinx.android.synthetic.main.dialog_badge.*

class BadgeDialog(context: Context, var bean: BadgeDetailBean) : Dialog(context, R.style.DialogTranslucentNoTitleWithDim) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_badge)

        Glide.with(context)
            .load(bean.logo)
            .transform(GlideCircleTransform(context))
            .into(iv_badge)

        tv_name.text = bean.name
        // The selected state lets the name's styling show whether the badge is owned.
        tv_name.isSelected = bean.isGot

        val desc = bean.desc
        if (desc.isEmpty()) {
            tv_desc.visibility = View.GONE
        } else {
            tv_desc.visibility = View.VISIBLE
            tv_desc.text = "($desc)"
        }

        // The progress bar and text stay as the layout sets them unless the bean needs progress.
        if(bean.isNeedProgress) {
            pb_progress.visibility = View.VISIBLE
            // Stays 0 if either value fails to parse as a float.
            var progress = 0
            try {
                // For example, completeInfo "3" and conditionValue "10" give 3 / 10 * 100 = 30,
                // and a missing value counts as "0".
                progress = ((bean.completeInfo ?: "0").toFloat() / (bean.conditionValue ?: "0").toFloat() * 100).toInt()
            } catch (e: Exception) {

            }
            pb_progress.progress = progress
            tv_progress.visibility = View.VISIBLE
            // Shows the raw strings, for example "3/10".
            tv_progress.text = "${bean.completeInfo}/${bean.conditionValue}"
        }

        if (bean.isGot) {
            tv_time.text = "于${bean.getTime}获得"
            btn_option.visibility = View.GONE
        } else {
            tv_time.text = "未获得"
            // The button appears only for badges not gained yet that also have isShowGotBtn set.
            if (bean.isShowGotBtn) {
                btn_option.visibility = View.VISIBLE
                btn_option.text = "去获取"
                btn_option.setOnClickListener {
                    MiniProgramJumpUtils.getInstance().jump2Badge()
                }
            } else {
                btn_option.visibility = View.GONE
            }
        }


        val window = window
        if (window != null) {
            val layoutParams = window.attributes
            // The dialog is centred, with the width and height of the window attributes set to
            // wrap content.
            window.setGravity(Gravity.CENTER)
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
    }

}
