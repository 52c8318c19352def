/*
 * Fetches the user's real-name verification result and shows one of three screen states, chosen by
 * the audit status. afterCreate sets the title, then calls loadData. loadData shows a loading
 * dialog, runs the service call through RxStreamUtils.apply, and hands the subscription to
 * addDisposable. If the response has a non-null payload, the bean goes to fillData. fillData
 * switches the same views (iv_hint, tv_status, tv_desc, rl_info, btn_option) between the pending,
 * success and failure states. A failed audit sends the user back to UserInfoCertificateActivity to
 * apply again.
 */
package com.valleto.voicemountain.certification

import android.content.Intent
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.View
import com.bumptech.glide.Glide
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.UserCertificateResultBean
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.widget.GlideCircleTransform
import kotlinx.android.synthetic.main.activity_certificate_result.*

class CertificateResultActivity : BaseActivity() {

    override fun getContentViewId(): Int = R.layout.activity_certificate_result

    override fun afterCreate() {
        super.afterCreate()
        setTitle("实名认证", Color.parseColor("#FFFFFF"))
        loadData()
    }

    private fun loadData() {
        // The dialog is hidden in both the success and error callbacks, so it is dismissed whether
        // or not the request succeeds.
        showDialogLoading()
        addDisposable(
            DataProvider.getDataService().userCertificateResult()
                .compose(RxStreamUtils.apply())
                .subscribe({
                    hideDialogLoading()

                    // A null response or null payload returns with no message, leaving every view
                    // in its layout default.
                    if (null == it) return@subscribe
                    if (null == it.t) return@subscribe

                    fillData(it.t!!)

                }, {
                    hideDialogLoading()
                    MToast.showShort(it?.message)
                })
        )
    }

    private fun fillData(entity: UserCertificateResultBean) {
        // This when has no else branch, so an auditStatus matching none of the three constants
        // changes no views and leaves the button with no click listener.
        when (entity.auditStatus) {
            UserCertificateResultBean.STATUS_CERTIFICATING -> {
                iv_hint.background = ContextCompat.getDrawable(this, R.drawable.ic_certificating)
                tv_status.text = "实名认证审核中..."
                // Each branch sets the visibility of tv_desc and rl_info itself, so the result
                // does not depend on the layout's initial visibility.
                tv_desc.visibility = View.VISIBLE
                tv_desc.text = "大约需要1-3个工作日\n\n申请日期:${entity.authTime}"
                rl_info.visibility = View.GONE
                btn_option.text = "返回"
                btn_option.setOnClickListener {
                    finish()
                }
            }
            UserCertificateResultBean.STATUS_SUCCESS -> {
                iv_hint.background = ContextCompat.getDrawable(this, R.drawable.ic_certificate_success)

                tv_status.text = "身份信息认证成功"
                tv_desc.visibility = View.GONE

                rl_info.visibility = View.VISIBLE
                // The name and gender are joined by a tab, and the gender text comes from isMale:
                // true appends 男, false appends 女.
                tv_info.text = "${entity.realName}\t${if (entity.isMale) "男" else "女"}"

                Glide.with(this).load(entity.photoUrl).transform(GlideCircleTransform(this)).into(iv_avatar)
                tv_id.text = entity.idCard

                btn_option.text = "返回"
                btn_option.setOnClickListener {
                    finish()
                }
            }
            UserCertificateResultBean.STATUS_FAILURE -> {
                iv_hint.background = ContextCompat.getDrawable(this, R.drawable.ic_certificate_failure)
                tv_status.text = "身份信息审核未通过"

                tv_desc.text = "(${entity.auditMsg}\n申请日期:${entity.authTime}"
                tv_desc.visibility = View.VISIBLE

                rl_info.visibility = View.GONE

                btn_option.text = "重新申请"
                // Applying again opens the identity-entry screen and finishes this one, so
                // pressing back does not return to the failure result.
                btn_option.setOnClickListener {
                    startActivity(Intent(this, UserInfoCertificateActivity::class.java))
                    finish()
                }
            }
        }
    }
}
