/*
 * Confirms a bank card lookup result and submits the binding, using the BankcardBean passed in the
 * "bank_info" extra that createIntent sets. afterCreate picks one of two layouts. With a non-empty
 * bank name it shows the logo and name, and the top button binds. Without one it shows a hint and
 * an editable bank-name field; the top button goes back and the bottom button binds. bindCard
 * builds a BindBankcardRequest from the bean and sends it. On success it posts BankcardEvent,
 * which also closes AddBankcardActivity, then shows a toast and finishes.
 */
package com.valleto.voicemountain.bankcard

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.BankcardBean
import com.valleto.voicemountain.bean.request.BindBankcardRequest
import com.valleto.voicemountain.event.BankcardEvent
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.NotNullData
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.widget.GlideCircleTransform
import org.greenrobot.eventbus.EventBus

class BankCheckActivity : BaseActivity() {
    override fun afterCreate() {
        super.afterCreate()
        setTitle("添加银行卡", Color.parseColor("#FFFFFF"))
        // The cast throws if the extra is missing or has another type, so this screen must be
        // started through createIntent.
        var bankInfo = intent.getSerializableExtra("bank_info") as BankcardBean
        // An empty name is handled the same way as null and falls through to the manual-entry
        // branch.
        if (bankInfo.bankName != null && bankInfo.bankName!!.length > 0) {
            //正常显示
            findViewById<TextView>(R.id.tv_hint).visibility = View.GONE
            findViewById<EditText>(R.id.et_bank_unknown).visibility = View.GONE
            findViewById<TextView>(R.id.tv_bank).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_logo).visibility = View.VISIBLE
            Glide.with(this).load(bankInfo.bankLogo)
                .transform(GlideCircleTransform(this))
                .into(findViewById<ImageView>(R.id.iv_logo))
            findViewById<TextView>(R.id.tv_bank).text = bankInfo.bankName
            findViewById<TextView>(R.id.btn_top).text = "确认绑定"
            // The click captures the same bankInfo, so the bind uses the bean's own bank name.
            findViewById<TextView>(R.id.btn_top).setOnClickListener {
                bindCard(bankInfo)
            }
        } else {
            //银行校验不通过
            findViewById<TextView>(R.id.tv_hint).visibility = View.VISIBLE
            findViewById<EditText>(R.id.et_bank_unknown).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_bank).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_logo).visibility = View.GONE
            // Finishing returns to AddBankcardActivity, which reloads user info in its onResume.
            findViewById<TextView>(R.id.btn_top).text = "返回添加页面"
            findViewById<TextView>(R.id.btn_top).setOnClickListener {
                finish()
            }
            // The bottom button is made visible only in this branch; elsewhere its visibility
            // stays as the layout sets it.
            findViewById<TextView>(R.id.btn_bottom).visibility = View.VISIBLE
            findViewById<TextView>(R.id.btn_bottom).text = "确认绑定"
            findViewById<TextView>(R.id.btn_bottom).setOnClickListener {
                bindCard(bankInfo)
            }
        }

    }

    private fun bindCard(bankInfo: BankcardBean) {
        var request = BindBankcardRequest()
        // Null bean fields become empty strings, so none of these request fields is null.
        request.bankCard = bankInfo.bankCard ?: ""
        request.bankCode = bankInfo.bankCode ?: ""
        request.bankLogo = bankInfo.bankLogo ?: ""
        request.bankName = bankInfo.bankName ?: ""
        // The typed name is read only when the bean had no name; in the other branch the field is
        // hidden and bankName is already non-empty.
        if (TextUtils.isEmpty(request.bankName)) {
            request.bankName = findViewById<EditText>(R.id.et_bank_unknown).text.toString()
        }
        // For example, a null bean name with a blank field gives "" and then the fixed
        // placeholder, while a typed "ABC" gives "ABC".
        request.bankName = if (TextUtils.isEmpty(request.bankName)) {
            "未知银行"
        } else {
            request.bankName
        }
        request.city = bankInfo.city ?: ""
        request.province = bankInfo.province ?: ""
        showDialogLoading()
        addDisposable(DataProvider.getDataService().bindBankcard(request)
            .compose(RxStreamUtils.apply<Any>())
            .subscribe({ objectNotNullData ->
                hideDialogLoading()
                // Posted before finish, so AddBankcardActivity, which is subscribed, finishes too
                // and both screens close.
                EventBus.getDefault().post(BankcardEvent())
                MToast.showShort("绑定成功")
                finish()
            }) {
                // On failure the screen stays open, so the user can tap bind again.
                hideDialogLoading()
                MToast.showShort(it.message)
            })
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_bank_check
    }


    companion object {
        fun createIntent(context: Context, bankInfo: BankcardBean): Intent {
            // The extra key must match the one read in afterCreate.
            return Intent(context, BankCheckActivity::class.java).putExtra("bank_info", bankInfo)
        }
    }
}
