/*
 * Shows a modal consent dialog whose message holds two tappable agreement titles, each of which
 * opens WebActivity with its own page and title. Each of the two buttons runs the caller's
 * callback, then stores the choice under the "protocol_hint" preference key, then cancels the
 * dialog. SplashActivity reads that key on launch to decide whether to show the dialog again.
 * Window sizing and the non-cancelable settings are applied in onCreate after the content view is
 * set.
 */
package com.valleto.voicemountain.splash

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.blankj.utilcode.utils.SpannableStringUtils
import com.valleto.voicemountain.R
import com.valleto.voicemountain.service.SpProvider
import com.valleto.voicemountain.web.WebActivity
import kotlinx.android.synthetic.main.dialog_protocol_hint.*

class ProtocolHintDialog(
    context: Context,
    private var onPositiveClick: (() -> Unit)?,
    private var onNegativeClick: (() -> Unit)?
) : Dialog(context, R.style.DialogTranslucentNoTitleWithDim) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_protocol_hint)
        // LinkMovementMethod routes taps on the text to the ClickableSpans below; without it the
        // titles would look styled but do nothing.
        tv_message.movementMethod = LinkMovementMethod.getInstance()
        // Each setClickSpan call follows the append of a title, so its span covers only that title
        // and not the plain text around it.
        tv_message.text = SpannableStringUtils.getBuilder("请仔细阅读")
            .append("《服务协议》")
            .setClickSpan(object : ClickableSpan() {
                // Makes the TextView's tap highlight transparent so the pressed span shows no
                // background, then opens the service agreement in WebActivity with its title. The
                // cast relies on the span sitting in a TextView, which holds for tv_message.
                override fun onClick(widget: View) {
                    (widget as TextView).highlightColor = ContextCompat.getColor(context, android.R.color.transparent)
                    context.startActivity(
                        WebActivity.createIntent(
                            context,
                            "https://h5.app-site.example/h5/serviceAgreement/",
                            "服务协议"
                        )
                    )
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Replaces the link color the paint took from the TextView and keeps the
                    // underline, so both titles look the same.
                    ds.color = Color.parseColor("#4ABFFF")
                    ds.isUnderlineText = true
                }
            })
            .append("和")
            .append("《隐私政策》")
            .setClickSpan(object : ClickableSpan() {
                // Same as the first span, but it opens the privacy policy page with its own title.
                override fun onClick(widget: View) {
                    (widget as TextView).highlightColor = ContextCompat.getColor(context, android.R.color.transparent)
                    context.startActivity(
                        WebActivity.createIntent(
                            context,
                            "https://h5.app-site.example/h5/privacyagreement/",
                            "隐私政策"
                        )
                    )
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#4ABFFF")
                    ds.isUnderlineText = true
                }
            })
            .append("了解详细信息。如你同意，请点击“同意”开始接受我们的服务。")
            .create()
        // The callback runs before the flag is written and the dialog is cancelled. Declining
        // leaves the flag unset, so the next launch asks again.
        findViewById<TextView>(R.id.btn_negative).setOnClickListener {
            onNegativeClick?.invoke()
            // Writes false rather than removing the key; SplashActivity reads the key with a
            // default of false, so the dialog appears on the next launch either way.
            SpProvider.spUtils.putBoolean("protocol_hint", false)
            cancel()
        }
        findViewById<TextView>(R.id.btn_positive).setOnClickListener {
            onPositiveClick?.invoke()
            SpProvider.spUtils.putBoolean("protocol_hint", true)
            cancel()
        }
        val window = window
        // The size and non-cancelable settings are applied only when the dialog has a window.
        if (window != null) {
            val params = window.attributes
            window.setGravity(Gravity.CENTER)
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Back presses and outside taps cannot dismiss the dialog, so the flag is only set
            // through the agree button.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
    }
}
