/*
 * Shows one message's detail, identified by the integer id passed in the launching Intent. Each
 * onResume first asks the server for the message's status, and only then, depending on that
 * status, requests the detail, so the two calls always run in that order. A returned detail fills
 * the title, subtitle, HTML-rendered content and a Glide-loaded picture. A failure in either call
 * hides the loading dialog and toasts the error message.
 */
package com.valleto.voicemountain.mine.message

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Html
import com.bumptech.glide.Glide
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.MessageDetailBean
import com.valleto.voicemountain.bean.request.MessageDetailRequest
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.RxStreamUtils
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_message_detail.*

class MessageDetailActivity : BaseActivity() {

    override fun afterCreate() {
        super.afterCreate()
        setTitle("消息详情", Color.parseColor("#FFFFFF"))
    }

    // Runs on every return to the screen, so the status check and the detail are fetched again
    // each time, not only on first creation.
    override fun onResume() {
        super.onResume()
        checkMsgStatus()

    }

    private fun checkMsgStatus() {
        showDialogLoading()
        val request = MessageDetailRequest()
        // If the Intent has no message_id extra, -1 is sent as the id.
        request.messageId = intent.getIntExtra(MESSAGE_ID, -1)
        showDialogLoading()
        addDisposable(DataProvider.getDataService().getMessageStatus(request)
                .compose(RxStreamUtils.apply())
                .subscribe(Consumer { data ->
                    hideDialogLoading()
                    // The detail is loaded unless the message status is 4
                    if (data?.t?.status == null) {
                        loadData()
                    } else if (data?.t?.status != 4) {
                        loadData()
                    }
                }, Consumer { e ->
                    hideDialogLoading()
                    // On failure the detail request is never made, so the views keep whatever they
                    // showed before.
                    MToast.showShort(e?.message)
                }))
    }

    private fun loadData() {
        showDialogLoading()
        val request = MessageDetailRequest()
        request.messageId = intent.getIntExtra(MESSAGE_ID, -1)
        showDialogLoading()
        addDisposable(DataProvider.getDataService().getMessageDetail(request)
                .compose(RxStreamUtils.apply())
                .subscribe(Consumer { data ->
                    hideDialogLoading()
                    // A response with no payload leaves the views untouched.
                    data?.t?.let {
                        fillData(it)
                    }
                }, Consumer { e ->
                    hideDialogLoading()
                    MToast.showShort(e?.message)
                }))
    }

    private fun fillData(bean: MessageDetailBean) {
        tv_title.text = bean.title
        tv_sub_title.text = bean.subTitle
        // The content comes as HTML.
        tv_content.text = Html.fromHtml(bean.content ?: "").trim()
        Glide.with(this).load(bean.activePhotoUrl).into(iv_pic)
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_message_detail
    }

    companion object {
        const val MESSAGE_ID = "message_id"

        /**
         * Callers use this to open the screen; both requests read the id back with getIntExtra
         * under MESSAGE_ID.
         */
        fun createIntent(context: Context?, messageId: Int?): Intent {
            return Intent(context, MessageDetailActivity::class.java)
                    .putExtra(MESSAGE_ID, messageId)
        }
    }
}
