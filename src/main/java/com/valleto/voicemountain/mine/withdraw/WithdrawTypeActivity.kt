/*
 * Lets the user pick a withdraw channel and a bank card, then opens WithdrawActivity, or
 * ReWithdrawActivity when a tradeNo extra is present. On create it loads the channel judgement and
 * checks each channel, one request at a time, showing the usable ones. It then preselects the
 * first listed card. One loading dialog spans this chain until its end or its first error. Channel
 * taps set payChannel and withdrawChannel, and a card picked in BankcardListActivity replaces the
 * shown one. It listens on EventBus while alive and finishes on a WithdrawEvent.
 */
package com.valleto.voicemountain.mine.withdraw

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import com.valleto.voicemountain.Constant
import com.valleto.voicemountain.R
import com.valleto.voicemountain.bankcard.BankcardListActivity
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.BankcardBean
import com.valleto.voicemountain.bean.ChannelCheckResponse
import com.valleto.voicemountain.bean.WithdrawChannelJudgeBean
import com.valleto.voicemountain.bean.request.ChannelCheckRequest
import com.valleto.voicemountain.event.WithdrawEvent
import com.valleto.voicemountain.mine.service.ServiceApplyResultActivity
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.RxStreamUtils
import io.reactivex.Observable
import kotlinx.android.synthetic.main.activity_withdraw_type.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 选择提现方式和银行卡。With a tradeNo extra it is the re-withdraw mode and goes on to
 * ReWithdrawActivity; otherwise it goes on to WithdrawActivity.
 */
class WithdrawTypeActivity : BaseActivity() {
    companion object {
        /**
         * Matched in onActivityResult to take the card that the bank card list returns.
         */
        const val REQUEST_BANKCARD = 293

        fun createReWithdrawIntent(context: Context, tradeNo: String?): Intent {
            return Intent(context, WithdrawTypeActivity::class.java).putExtra("tradeNo", tradeNo)
        }
    }

    private var tradeNo: String? = null
    /**
     * Filled before any channel check; showChannel reads the hao huo status and message from it.
     */
    private var channelJudge: WithdrawChannelJudgeBean? = null

    //选择的提现类型
    private var payChannel = -1

    //提现类型校验后返回的值，提现时传入
    private var withdrawChannel = -1

    /**
     * The card whose id next() sends; null shows the choose-card prompt.
     */
    private var bankcard: BankcardBean? = null

    /**
     * Lazy because synthetic views resolve only after the layout is set; mapOf keeps insertion
     * order, and that order is the order in which channels are checked.
     */
    private val channelViews by lazy {
        mapOf(
            Constant.CHANNEL_HAO_HUO to tv_channel_hao_huo,
            Constant.CHANNEL_QING_TUAN to tv_channel_qing_tuan,
            Constant.CHANNEL_YFG to tv_channel_yfg,
            Constant.CHANNEL_LIAN_LIAN to tv_channel_lian_lian
        )
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_withdraw_type
    }

    override fun afterCreate() {
        super.afterCreate()
        EventBus.getDefault().register(this)
        setTitle("选择提现方式", Color.parseColor("#FFFFFF"))
        tradeNo = intent.getStringExtra("tradeNo")

        btn_bankcard.setOnClickListener {
            startActivityForResult(BankcardListActivity.createIntent(this, true), REQUEST_BANKCARD)
        }
        btn_next.setOnClickListener {
            next()
        }
        loadChannelJudge()
    }

    private fun loadChannelJudge() {
        showDialogLoading()
        addDisposable(DataProvider.dataService.withdrawChannelJudge()
            .compose(RxStreamUtils.apply())
            .subscribe({
                // A null payload leaves channelJudge null, so haohuoStatus != 3 holds and hao huo
                // counts as unopened.
                channelJudge = it?.t
                checkChannels()
            }, {
                hideDialogLoading()
                MToast.showShort(it?.message)
            }))
    }

    // 逐个校验提现类型，服务端可用的才显示，校验完再取上次提现的银行卡
    private fun checkChannels() {
        // An error stops the remaining checks and skips loadBankcard, which runs from onComplete
        // only after every check has succeeded.
        addDisposable(Observable.fromIterable(channelViews.keys)
            .concatMap { channel ->
                DataProvider.dataService.checkChannel(ChannelCheckRequest().apply { payChannel = channel })
                    .compose(RxStreamUtils.apply())
                    .map { Pair(channel, it.t) }
            }
            .subscribe({
                showChannel(it.first, it.second)
            }, {
                hideDialogLoading()
                MToast.showShort(it?.message)
            }, {
                loadBankcard()
            }))
    }

    private fun showChannel(channel: Int, response: ChannelCheckResponse) {
        // 个体工商户未开通(haohuoStatus 不为3)时也显示，点击查看申请结果
        val isUnopened = channel == Constant.CHANNEL_HAO_HUO && channelJudge?.haohuoStatus != 3
        // Example: an invalid yfg response returns here and its view is left untouched, while an
        // invalid hao huo response with haohuoStatus 1 still shows its view.
        if (response.isInvalid() && !isUnopened) return
        val view = channelViews[channel] ?: return
        view.visibility = View.VISIBLE
        // The listener keeps the isUnopened and response values computed now.
        view.setOnClickListener {
            if (isUnopened) {
                startActivity(
                    Intent(this, ServiceApplyResultActivity::class.java)
                        .putExtra("haohuo_status", channelJudge?.haohuoStatus)
                        .putExtra("haohuo_msg", channelJudge?.haohuoMsg)
                )
            } else {
                payChannel = channel
                // Falls back to the tapped channel when the check gave no payChannel.
                withdrawChannel = response.payChannel ?: channel
                channelViews.forEach { (key, v) -> v.isSelected = key == channel }
            }
        }
    }

    private fun loadBankcard() {
        addDisposable(DataProvider.dataService.bankcardList2()
            .compose(RxStreamUtils.apply())
            .subscribe({
                hideDialogLoading()
                // 上次提现的银行卡排在第一位
                showBankcard(it?.t?.list?.firstOrNull())
            }, {
                hideDialogLoading()
                MToast.showShort(it?.message)
            }))
    }

    private fun showBankcard(card: BankcardBean?) {
        bankcard = card
        // takeLast(4) returns shorter strings whole; a null card number shows 尾号 with nothing
        // after it.
        tv_bankcard.text = if (card == null) "请选择银行卡" else "${card.bankName}\t(尾号${card.bankCard?.takeLast(4) ?: ""})"
    }

    private fun next() {
        val bankCardId = bankcard?.id
        // The channel is checked before the card, so with neither chosen only the channel prompt
        // shows.
        if (payChannel < 0) {
            MToast.showShort("请选择提现方式")
            return
        }
        if (bankCardId == null) {
            MToast.showShort("请选择银行卡")
            return
        }
        // A re-withdraw passes tradeNo and withdrawChannel but not payChannel.
        if (tradeNo == null) {
            startActivity(WithdrawActivity.createIntent(this, withdrawChannel, payChannel, bankCardId))
        } else {
            startActivity(ReWithdrawActivity.createReWithdrawIntent(this, tradeNo, withdrawChannel, bankCardId))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, or a result without a card, keeps the current card.
        if (requestCode == REQUEST_BANKCARD && resultCode == Activity.RESULT_OK) {
            (data?.getSerializableExtra("bankcard") as BankcardBean?)?.let { showBankcard(it) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * 提现、重新提现或结果页结束时关闭
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun withdraw(event: WithdrawEvent) {
        finish()
    }
}
