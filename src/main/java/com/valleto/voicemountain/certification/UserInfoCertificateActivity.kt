/*
 * Collects the user's real name and ID number, submits them, and on success opens the
 * front-of-card photo step. next checks that both fields are non-empty, clears
 * UserCertificateProcess, and sends the request. Only after the server accepts it does next write
 * the name and ID into UserCertificateProcess and start UserPicCertificateActivity. The activity
 * registers with the default EventBus in afterCreate and unregisters in onDestroy. Any
 * UserCertificateEvent posted in between closes it on the main thread.
 */
package com.valleto.voicemountain.certification

import android.graphics.Color
import android.text.TextUtils
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.request.UserInfoCertificateRequest
import com.valleto.voicemountain.event.UserCertificateEvent
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.RxStreamUtils
import kotlinx.android.synthetic.main.activity_user_info_certificate.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserInfoCertificateActivity : BaseActivity() {
    override fun getContentViewId(): Int = R.layout.activity_user_info_certificate

    override fun afterCreate() {
        super.afterCreate()

        // This registration pairs with the unregister in onDestroy. EventBus rejects registering a
        // class that has no @Subscribe method, which certificate provides.
        EventBus.getDefault().register(this)

        setTitle("实名认证", Color.parseColor("#FFFFFF"))
        btn_next.setOnClickListener {
            next()
        }
    }

    private fun next() {
        val name: String = iet_name.content
        // The field is only checked for emptiness, so its format is left to the server.
        if (TextUtils.isEmpty(name)) {
            MToast.showShort("请输入姓名")
            return
        }

        val idCard: String = iet_id.content
        if (TextUtils.isEmpty(idCard)) {
            MToast.showShort("请输入身份证号")
            return
        }

        // Resetting before the request means a failed submission leaves the shared state empty,
        // rather than holding values from an earlier attempt.
        UserCertificateProcess.reset()

        val entity: UserInfoCertificateRequest = UserInfoCertificateRequest()
        entity.idCard = idCard
        entity.realName = name
        showDialogLoading()
        addDisposable(
            DataProvider.getDataService().userInfoCertificate(entity)
                .compose(RxStreamUtils.apply())
                .subscribe({
                    hideDialogLoading()
                    // This activity stays open beneath the photo step and closes only when a
                    // UserCertificateEvent arrives.
                    UserCertificateProcess.idCard = idCard
                    UserCertificateProcess.name = name
                    startActivity(UserPicCertificateActivity.createIntent(this, UserPicCertificateActivity.TYPE_PIC_FRONT))
                }, {
                    hideDialogLoading()
                    MToast.showShort(it?.message)
                })
        )
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun certificate(event: UserCertificateEvent) {
        // Every UserCertificateEvent closes this screen, whatever the event's contents.
        finish()
    }
}
