/*
 * Shows a modal dialog telling the user that this month's withdrawal limit is exceeded, and that
 * accepting the agreement raises the monthly limit to monthAmount with a daily cap of dateAmount.
 * The confirm button starts disabled. It is enabled only while the checkbox image is selected, and
 * both that image and the first text span toggle it. The second span opens the agreement page in
 * WebActivity. Confirming runs positiveBtnClick and then cancels; the negative button only
 * cancels.
 */
package com.valleto.voicemountain.mine.withdraw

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
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.utils.SpannableStringUtils
import com.valleto.voicemountain.R
import com.valleto.voicemountain.web.WebActivity

/**
 * 易分工 服务协议
 */
class YFGServiceApplyDialog(
            context: Context
            , var monthAmount: String?
            , var dateAmount: String?
            , var positiveBtnClick: () -> Unit
) : Dialog(context, R.style.DialogTranslucentNoTitleWithDim) {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.dialog_yfg_service_hint)
		// Both amounts go into the string as given, so a null value prints as the text "null".
		findViewById<TextView>(R.id.tv_message).text = "您本月提现已超过限额，签订易分工自由职业者协议，月提现额可升至${monthAmount}元（为防止恶意提现和洗钱行为，单日最高提现额为${dateAmount}元）"
		findViewById<ImageView>(R.id.iv_check_hint).isSelected = false
		findViewById<ImageView>(R.id.iv_check_hint).setOnClickListener {
			// The button's enabled state is copied from the image right after each toggle, so the
			// two always match.
			findViewById<ImageView>(R.id.iv_check_hint).isSelected = !findViewById<ImageView>(R.id.iv_check_hint).isSelected
			findViewById<TextView>(R.id.btn_positive).isEnabled = findViewById<ImageView>(R.id.iv_check_hint).isSelected
		}
		// Without LinkMovementMethod the ClickableSpans below receive no taps and the text cannot
		// be clicked.
		findViewById<TextView>(R.id.tv_check_hint).movementMethod = LinkMovementMethod.getInstance();
		findViewById<TextView>(R.id.tv_check_hint).text = SpannableStringUtils.getBuilder("我已阅读并同意")
				.setClickSpan(object : ClickableSpan() {
					override fun onClick(widget: View) {
						(widget as TextView).highlightColor = ContextCompat.getColor(context, android.R.color.transparent)
						findViewById<ImageView>(R.id.iv_check_hint).isSelected = !findViewById<ImageView>(R.id.iv_check_hint).isSelected
						findViewById<TextView>(R.id.btn_positive).isEnabled = findViewById<ImageView>(R.id.iv_check_hint).isSelected
					}

					override fun updateDrawState(ds: TextPaint) {
						super.updateDrawState(ds)
						ds.color = Color.parseColor("#999999")//设置颜色
						ds.isUnderlineText = false//设置下划线
					}
				})
				.append("《易分工用户协议》")
				.setClickSpan(object : ClickableSpan() {
					override fun onClick(widget: View) {
						(widget as TextView).highlightColor = ContextCompat.getColor(context, android.R.color.transparent)
						context.startActivity(WebActivity.createIntent(context,"https://h5.company.example/h5/yifengongagreement","易分工用户协议"))
					}

					override fun updateDrawState(ds: TextPaint) {
						super.updateDrawState(ds)
						ds.color = Color.parseColor("#FF9B07")//设置颜色
						ds.isUnderlineText = false//设置下划线
					}
				}).create()
		findViewById<TextView>(R.id.btn_negative).setOnClickListener {
			cancel()
		}
		// This matches the unselected state set above, so positiveBtnClick can only run after the
		// user has ticked the box.
		findViewById<TextView>(R.id.btn_positive).isEnabled = false
		findViewById<TextView>(R.id.btn_positive).setOnClickListener {
			positiveBtnClick.invoke()
			cancel()
		}
		// With both calls, neither Back nor a tap outside dismisses the dialog, so only the two
		// buttons can close it.
		setCancelable(false)
		setCanceledOnTouchOutside(false)
		val window = window
		if (window != null) {
			val attributes = window.attributes
			window.setGravity(Gravity.CENTER)
			attributes.width = WindowManager.LayoutParams.WRAP_CONTENT
			attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
		}
	}
}
