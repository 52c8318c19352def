/*
 * Shows the user's promotion statistics and the code image, and offers a share button. After the
 * base activity sets up the view, it sets the title and fetches the promotion data from the data
 * service while a loading dialog is shown. A successful response then fills iv_code and three
 * counters. The share button's listener is attached only in fillData. A tap before a successful
 * load therefore does nothing, and a later tap passes this response's invite code and image URL to
 * PromotionInnerActivity.
 */
package com.valleto.voicemountain.mine.promotion

import android.graphics.Color

import com.bumptech.glide.Glide
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.PromotionBean
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.RxStreamUtils

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_promotion.*

class PromotionActivity : BaseActivity() {

    override fun getContentViewId(): Int {
        return R.layout.activity_promotion
    }

    override fun afterCreate() {
        super.afterCreate()

        setTitle("我的推广码", Color.parseColor("#108EEF"))

        loadData()

    }

    private fun loadData() {
        showDialogLoading()

        // Both callbacks hide the loading dialog before anything else, so it is dismissed whether
        // the call succeeds or fails.
        addDisposable(DataProvider.getDataService().getPromotionData()
            .compose(RxStreamUtils.apply())
            .subscribe(Consumer {
                hideDialogLoading()
                // A null response or null payload is skipped without any message, and the views
                // keep their layout defaults.
                it?.t?.let {
                    fillData(it)
                }
            }, Consumer {
                hideDialogLoading()
                MToast.showShort(it?.message)
            }))
    }

    private fun fillData(promotionBean: PromotionBean) {
        Glide.with(this)
            .load(promotionBean.localWxacodeUrl)
            .centerCrop()
            .into(iv_code)

        // A missing count shows as 0 rather than "null". For example, a null ipVisitNum displays
        // 0.
        tv_visit_num.text = (promotionBean.ipVisitNum ?: 0).toString()
        tv_register_num.text = (promotionBean.registerSucceedNum ?: 0).toString()
        tv_real_name_num.text = (promotionBean.realNameSucceedNum ?: 0).toString()

        btn_share.setOnClickListener {
            startActivity(
                PromotionInnerActivity.createIntent(
                    this@PromotionActivity,
                    promotionBean.inviteCode,
                    promotionBean.localWxacodeUrl
                )
            )
        }
    }
}
