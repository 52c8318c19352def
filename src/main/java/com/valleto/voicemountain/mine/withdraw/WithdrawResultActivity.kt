/*
 * Shows the outcome of a withdrawal request, picking the icon, title, description, detail rows and
 * buttons from a WithdrawResponse carried in the launching Intent. createIntent stores the
 * response under the "result" extra, and afterCreate reads it back from that same key, so the two
 * keys must match. afterCreate branches on the response status. Every button listener it wires,
 * and the fallback dialog's button, post a WithdrawEvent on the default EventBus and then finish.
 * Only the status-1 success button posts WithdrawEvent(1); all the others post the no-argument
 * event.
 */
package com.valleto.voicemountain.mine.withdraw

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.View
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MMiddleAlertDialog
import com.valleto.voicemountain.bean.WithdrawResponse
import com.valleto.voicemountain.event.WithdrawEvent
import java.io.Serializable
import kotlinx.android.synthetic.main.activity_withdraw_result.*
import org.greenrobot.eventbus.EventBus

class WithdrawResultActivity : BaseActivity() {

    companion object {
        /**
         * The cast selects the Serializable overload of putExtra, so WithdrawResponse must
         * implement Serializable or the cast throws ClassCastException.
         */
        fun createIntent(context: Context, response: WithdrawResponse): Intent {
            return Intent(context, WithdrawResultActivity::class.java)
                    .putExtra("result", response as Serializable)
        }
    }

    /**
     * Assigned in afterCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var response: WithdrawResponse

    override fun getContentViewId(): Int {
        return R.layout.activity_withdraw_result
    }

    override fun afterCreate() {
        super.afterCreate()

        setTitle("账户提现", Color.parseColor("#FFFFFF"))

        // The activity must be started with an Intent from createIntent; if the extra is missing,
        // the null result fails this cast to a non-null type.
        response = intent.getSerializableExtra("result") as WithdrawResponse

        // Branches are null, 1 (success), 2 and 4 (failure with different message fields), 3 (in
        // progress), and any other value, which shows a blocking dialog.
        when (response.status) {
            null -> {
                // With no status, yfengongAuthStatus decides the result: null gives the success
                // layout, and any non-null value gives the failure layout with yfengongSignMsg as
                // the text.
                if (response?.yfengongAuthStatus == null) {
                    //成功
                    iv_hint.background = ContextCompat.getDrawable(this@WithdrawResultActivity, R.drawable.ic_withdraw_success)
                    tv_title.text = "申请成功"
                    tv_desc.text = "小谷加急处理中，请耐心等待\n实际到账时间以银行到账通知为准"
                    // The success layouts hide the two-button row and show the amount, tax and
                    // bank detail block; the failure layouts do the reverse.
                    ll_btn.visibility = View.GONE
                    ll_desc.visibility = View.VISIBLE
                    tv_amount.text = "￥${response?.tradeAmount}"
                    tv_tax.text = "￥${response?.withdrawTax}"
                    // A null card number becomes empty, so it falls into the "****" branch below.
                    var bankCard: String = response?.bankCard ?: ""
                    // Only the last four digits are kept, so "6222021234567890" displays as
                    // "7890"; any value shorter than four characters displays as "****".
                    bankCard = if (bankCard.length >= 4) {
                        bankCard.substring(bankCard.length - 4, bankCard.length)
                    } else "****"
                    tv_bank.text = response?.bankName + " (" + bankCard + ")"
                    btn_withdraw_big.visibility = View.VISIBLE
                    btn_withdraw_big.setOnClickListener {
                        EventBus.getDefault().post(WithdrawEvent())
                        finish()
                    }
                } else {
                    //失败
                    iv_hint.background = ContextCompat.getDrawable(this@WithdrawResultActivity, R.drawable.ic_withdraw_failure)
                    tv_title.text = "申请失败"
                    tv_desc.text = response?.yfengongSignMsg
                    ll_btn.visibility = View.VISIBLE
                    ll_desc.visibility = View.GONE
                    // Both failure buttons behave the same: they notify listeners and close this
                    // screen.
                    btn_back.setOnClickListener {
                        EventBus.getDefault().post(WithdrawEvent())
                        finish()
                    }

                    btn_withdraw.setOnClickListener {
                        EventBus.getDefault().post(WithdrawEvent())
                        finish()
                    }
                }
            }
            // Same layout as the success path with null status, but the button posts
            // WithdrawEvent(1) rather than the no-argument event.
            1 -> {
                //成功
                iv_hint.background = ContextCompat.getDrawable(this@WithdrawResultActivity, R.drawable.ic_withdraw_success)
                tv_title.text = "申请成功"
                tv_desc.text = "小谷加急处理中，请耐心等待\n实际到账时间以银行到账通知为准"
                ll_btn.visibility = View.GONE
                ll_desc.visibility = View.VISIBLE
                tv_amount.text = "￥${response?.tradeAmount}"
                tv_tax.text = "￥${response?.withdrawTax}"
                var bankCard: String = response?.bankCard ?: ""
                bankCard = if (bankCard.length >= 4) {
                    bankCard.substring(bankCard.length - 4, bankCard.length)
                } else "****"
                tv_bank.text = response?.bankName + " (" + bankCard + ")"
                btn_withdraw_big.visibility = View.VISIBLE
                btn_withdraw_big.setOnClickListener {
                    EventBus.getDefault().post(WithdrawEvent(1))
                    finish()
                }
            }
            2 -> {
                //失败
                iv_hint.background = ContextCompat.getDrawable(this@WithdrawResultActivity, R.drawable.ic_withdraw_failure)
                tv_title.text = "申请失败"
                // failNum is shown as the description, and an empty string is used when it is
                // null.
                tv_desc.text = response?.failNum ?: ""
                ll_btn.visibility = View.VISIBLE
                ll_desc.visibility = View.GONE
                btn_back.setOnClickListener {
                    EventBus.getDefault().post(WithdrawEvent())
                    finish()
                }

                btn_withdraw.setOnClickListener {
                    EventBus.getDefault().post(WithdrawEvent())
                    finish()
                }
            }
            // The in-progress state shows the amount, tax and bank details but wires no click
            // listeners, so no WithdrawEvent is posted from this screen in this state.
            3 -> {
                //正在提交
                iv_hint.background = ContextCompat.getDrawable(this@WithdrawResultActivity, R.drawable.ic_withdraw_ing)
                tv_title.text = "正在提交申请"
                tv_desc.text = "可能需要等一会，请耐心等待"
                ll_btn.visibility = View.GONE
                ll_desc.visibility = View.VISIBLE
                tv_amount.text = "￥${response?.tradeAmount}"
                tv_tax.text = "￥${response?.withdrawTax}"
                var bankCard: String = response?.bankCard ?: ""
                bankCard = if (bankCard.length >= 4) {
                    bankCard.substring(bankCard.length - 4, bankCard.length)
                } else "****"
                tv_bank.text = response?.bankName + " (" + bankCard + ")"
            }
            // Failure reported with yfengongWithdrawMsg as the description text.
            4 -> {
                //失败
                iv_hint.background = ContextCompat.getDrawable(this@WithdrawResultActivity, R.drawable.ic_withdraw_failure)
                tv_title.text = "申请失败"
                tv_desc.text = response?.yfengongWithdrawMsg
                ll_btn.visibility = View.VISIBLE
                ll_desc.visibility = View.GONE
                btn_back.setOnClickListener {
                    EventBus.getDefault().post(WithdrawEvent())
                    finish()
                }

                btn_withdraw.setOnClickListener {
                    EventBus.getDefault().post(WithdrawEvent())
                    finish()
                }
            }
            else -> {
                // Any status not handled above shows a modal notice instead of a result layout.
                val dialog = MMiddleAlertDialog.Builder(this)
                        .setMessage("十分抱歉，提现业务正在升级，暂时无法提现。若有疑问请联系平台客服。")
                        .setPositiveButton("确定", DialogInterface.OnClickListener { dialogInterface, i ->
                            EventBus.getDefault().post(WithdrawEvent())
                            finish()
                        })
                        .create()
                // With back-press and outside-touch cancelling both disabled, the positive button
                // is the only way to dismiss, so the event is always posted before the activity
                // finishes.
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()

            }
        }
    }

}
