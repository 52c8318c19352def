/*
 * Shows the user's bank cards in a list and either returns a tapped card to the caller or offers
 * to unbind it. The screen loads the card list from the data service each time it resumes and
 * passes it to the inner adapter, which puts an "add card" entry after the cards. Whether a tap
 * returns the card or opens the unbind dialog is fixed at creation by the isSelectMode extra that
 * createIntent sets. When an unbind succeeds, the adapter's unbindCardOption callback removes that
 * row from the adapter.
 */
package com.valleto.voicemountain.bankcard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MMiddleAlertDialog
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.BankCardListResponse
import com.valleto.voicemountain.bean.BankcardBean
import com.valleto.voicemountain.bean.request.UnbindBankcardRequest
import com.valleto.voicemountain.ext.dp2px
import com.valleto.voicemountain.ext.inflate
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.utils.DrawableUtils
import com.valleto.voicemountain.widget.GlideCircleTransform
import com.valleto.voicemountain.widget.SpaceItemDecoration
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_bankcard_list.*
import kotlinx.android.synthetic.main.item_bankcard.view.*
import java.io.Serializable
import kotlin.properties.Delegates

class BankcardListActivity : BaseActivity() {
    /**
     * Set once in afterCreate from the intent extra; reading it before then throws, because
     * Delegates.notNull has no default value.
     */
    var isSelectMode: Boolean by Delegates.notNull<Boolean>()
        private set
    private lateinit var bankcardAdapter: BankcardAdapter
    override fun getContentViewId(): Int {
        return R.layout.activity_bankcard_list
    }

    override fun afterCreate() {
        super.afterCreate()
        setTitle("银行卡管理", Color.parseColor("#FFFFFF"))
        isSelectMode = intent.getBooleanExtra("isSelectMode", false)
        bankcardAdapter = BankcardAdapter()
        // The adapter calls this with the card id and its list position. The row is removed only
        // after the server confirms the unbind, so a failed request leaves the list unchanged and
        // shows the error message instead.
        bankcardAdapter.unbindCardOption = { id, position ->
            var unbindRequest = UnbindBankcardRequest()
            unbindRequest.id = id
            showDialogLoading()
            addDisposable(DataProvider.getDataService()
                    .unbindBankcard(unbindRequest)
                    .compose(RxStreamUtils.apply())
                    .subscribe(Consumer {
                        hideDialogLoading()
                        MToast.showShort("解绑成功")
                        bankcardAdapter.removeItem(position)
                    }, Consumer {
                        hideDialogLoading()
                        MToast.showShort(it?.message)
                    }))

        }
        rv_bankcard.layoutManager = LinearLayoutManager(this)
        rv_bankcard.addItemDecoration(SpaceItemDecoration(this.dp2px(10)))
        rv_bankcard.adapter = bankcardAdapter
    }

    /**
     * Reloads on every resume, not only on create, so a card added in AddBankcardActivity appears
     * when the user comes back.
     */
    override fun onResume() {
        super.onResume()
        loadData()
    }

    private fun loadData() {
        showDialogLoading()
        addDisposable(DataProvider.getDataService()
                .bankcardList()
                .compose(RxStreamUtils.apply())
                .subscribe(Consumer {
                    hideDialogLoading()
                    // A null response or a null payload skips fillData, so the list keeps whatever
                    // it showed before.
                    it?.t?.let { fillData(it) }
                }, Consumer {
                    hideDialogLoading()
                    MToast.showShort(it?.message)
                }))
    }

    private fun fillData(it: BankCardListResponse) {
        // The list is cleared first so repeated resumes do not duplicate cards. clear does not
        // notify; the addData calls that follow do.
        bankcardAdapter.clear()
        it.bankcardList?.let {
            bankcardAdapter.addData(it.toMutableList<Any>())
        }
        // trailing entry for the "add bankcard" item
        bankcardAdapter.addData(mutableListOf<Any>(1))
    }

    /**
     * Holds bank cards and Int markers in one untyped list; the element's runtime type decides
     * both the layout and the click behaviour.
     */
    inner class BankcardAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


        private val TYPE_COMMON = 1
        private val TYPE_ADD = 2
        private val data = mutableListOf<Any>()

        var unbindCardOption: ((Int, Int) -> Unit)? = null
        /**
         * Calls notifyDataSetChanged rather than a single-item notify so that every row rebinds.
         * Each click listener captures its position at bind time, and the full rebind refreshes
         * those positions after a removal.
         */
        fun removeItem(pos: Int) {
            data.removeAt(pos)
            notifyDataSetChanged()
        }

        fun clear() {
            data.clear()
        }

        fun addData(data: MutableList<Any>) {
            this@BankcardAdapter.data.addAll(data)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == TYPE_ADD)
                inflate(parent, R.layout.item_add_bankcard)
            else
                inflate(parent, R.layout.item_bankcard)
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun getItemViewType(position: Int): Int {
            return if (data[position] is Int)
                TYPE_ADD
            else
                TYPE_COMMON
        }

        override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
            val data = data[position]
            if (data is Int) {
                // The add-card row opens AddBankcardActivity; onResume then reloads the list when
                // the user returns.
                vh.itemView.setOnClickListener { startActivity(Intent(this@BankcardListActivity, AddBankcardActivity::class.java)) }
            } else if (data is BankcardBean) {
                with(vh.itemView) {
                    // cardColor must be a colour string that Color.parseColor accepts.
                    rl_bg.background = DrawableUtils.getThemeRoundRectDrawable(this@BankcardListActivity.dp2px(6f), null, Color.parseColor(data.cardColor), null)
                    Glide.with(this@BankcardListActivity).load(data.bankLogoUrl)
                            .transform(GlideCircleTransform(this@BankcardListActivity))
                            .into(iv_logo)
                    tv_name.text = data.bankName
                    tv_num_hint.text = data.bankCard
                    setOnClickListener {
                        // In select mode the tapped card goes back to the caller under the
                        // "bankcard" extra with RESULT_OK, and this screen closes. No dialog is
                        // shown.
                        if (isSelectMode) {
                            val resultIntent = Intent()
                            resultIntent.putExtra("bankcard", data as Serializable)
                            setResult(Activity.RESULT_OK, resultIntent)
                            finish()
                        } else {
                            // Only the last four characters of the card number are shown in the
                            // dialog. For "6222021234" that is "1234". A null number, or one
                            // shorter than four characters, leaves the text empty.
                            var showCardNum = ""
                            data.bankCard?.let {
                                if (it.length >= 4)
                                    showCardNum = it.substring(it.length - 4, it.length)
                            }
                            MMiddleAlertDialog.Builder(this@BankcardListActivity)
                                    .setTitle("确认解绑该银行卡吗?")
                                    .setMessage(data.bankName + "\t(尾号" + showCardNum + ")")
                                    .setNegativeButton("取消") { dialog, _ ->
                                        dialog?.cancel()
                                    }
                                    .setPositiveButton("确认解绑") { dialog, _ ->
                                        data.id?.let {
                                            // A card with a null id sends no request; the dialog
                                            // just closes.
                                            unbindCardOption?.invoke(it, position)
                                        }
                                        dialog?.cancel()
                                    }.show()
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Callers should use this so that the isSelectMode extra is always set; if it is missing,
         * afterCreate falls back to false, which means unbind mode.
         */
        fun createIntent(context: Context, isSelectMode: Boolean): Intent {
            return Intent(context, BankcardListActivity::class.java).apply { putExtra("isSelectMode", isSelectMode) }
        }
    }
}
