/*
 * Screen for entering a bank card number, with the holder name taken from the user's profile. Each
 * onResume fetches user info, shows a loading dialog and disables the next button until that
 * request succeeds or fails. A successful fetch fills the read-only name field. Tapping next
 * checks that both fields are non-empty, asks the service for bank info about the card number, and
 * opens BankCheckActivity with the result. The activity is registered on EventBus between
 * afterCreate and onDestroy, so a BankcardEvent posted after a successful bind also finishes this
 * screen.
 */
package com.valleto.voicemountain.bankcard

import android.graphics.Color
import android.widget.EditText
import android.widget.TextView
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.BankcardBean
import com.valleto.voicemountain.bean.UserInfoBean
import com.valleto.voicemountain.bean.request.BankInfoRequest
import com.valleto.voicemountain.event.BankcardEvent
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.NotNullData
import com.valleto.voicemountain.service.process.RxStreamUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddBankcardActivity : BaseActivity() {
    override fun afterCreate() {
        super.afterCreate()
        // Paired with the unregister in onDestroy; without this registration, bind would never
        // receive BankcardEvent.
        EventBus.getDefault().register(this)
        setTitle("添加银行卡", Color.parseColor("#FFFFFF"))
        // The name field cannot be edited, so only loadUserData fills it; if the profile has no
        // real name, the empty-name check in getBankInfo blocks the user.
        findViewById<EditText>(R.id.et_name).setEnabled(false)
        findViewById<TextView>(R.id.btn_next).setOnClickListener {
            getBankInfo()
        }
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_add_bankcard
    }

    override fun onResume() {
        super.onResume()
        // Running on resume reloads user info every time the screen comes back to the front,
        // including on return from BankCheckActivity.
        loadUserData()
    }

    private fun loadUserData() {
        showDialogLoading()
        // Kept disabled while loading so getBankInfo cannot run before the name is filled; both
        // the success and the error callback enable it again.
        findViewById<TextView>(R.id.btn_next).setEnabled(false)
        addDisposable(DataProvider.getDataService().userInfo()
            .compose(RxStreamUtils.apply<UserInfoBean>())
            .subscribe({ userInfoBeanNotNullData ->
                hideDialogLoading()
                findViewById<TextView>(R.id.btn_next).setEnabled(true)
                // A null result or null payload leaves the name field unchanged, but the button is
                // still enabled.
                if (userInfoBeanNotNullData != null && userInfoBeanNotNullData.t != null) {
                    findViewById<EditText>(R.id.et_name)
                        .setText(userInfoBeanNotNullData.t!!.realName)
                }
            }) {
                findViewById<TextView>(R.id.btn_next).setEnabled(true)
                hideDialogLoading()
                MToast.showShort(it.message)
            })
    }

    private fun getBankInfo() {
        // Only length zero is rejected, so a value of spaces passes.
        if (findViewById<EditText>(R.id.et_name).getText().length == 0) {
            MToast.showShort("请输入姓名")
            return
        }
        if (findViewById<EditText>(R.id.et_num).getText().length == 0) {
            MToast.showShort("请输入银行卡号")
            return
        }
        // Only the card number goes into the request; the name is not sent.
        val request = BankInfoRequest()
        request.bankCard = findViewById<EditText>(R.id.et_num).getText().toString()
        showDialogLoading()
        addDisposable(DataProvider.getDataService().getBankInfo(request)
            .compose(RxStreamUtils.apply<BankcardBean>())
            .subscribe({ notNullData ->
                hideDialogLoading()
                // A null payload hides the loading dialog and does nothing else, with no message
                // to the user.
                if (notNullData != null && notNullData.t != null) {
                    startActivity(BankCheckActivity.createIntent(this, notNullData.t!!))
                }
            }) {
                hideDialogLoading()
                MToast.showShort(it.message)
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * MAIN mode delivers the event on the main thread, so finish is called there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun bind(event: BankcardEvent) {
        finish()
    }
}
