/*
 * Shows the user's coupons in a list that either browses all coupons loaded from the server or
 * lets the caller pick one coupon from a list passed in the Intent. The mode is fixed by the
 * isSelectMode extra written by the two companion factories and read once in afterCreate. In
 * select mode the activity tracks the choice in curSelectCouponBean and curSelectPos, the adapter
 * reports taps through onCouponClickListener, and the bottom button returns the current choice
 * through setResult. In browse mode loadData fetches the list and fillData hands it to the adapter
 * or shows the empty view.
 */
package com.valleto.voicemountain.mine.redpacket

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.blankj.utilcode.utils.SpannableStringUtils
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.CouponBean
import com.valleto.voicemountain.bean.CouponListResponse
import com.valleto.voicemountain.ext.dp2px
import com.valleto.voicemountain.ext.inflate
import com.valleto.voicemountain.mine.wallet.WalletActivity
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.widget.SpaceItemDecoration
import kotlinx.android.synthetic.main.activity_coupon_list.*
import kotlinx.android.synthetic.main.item_coupon.view.*

import java.io.Serializable
import kotlin.properties.Delegates

class CouponListActivity : BaseActivity() {

    companion object {
        fun createCommonIntent(context: Context?): Intent {
            return Intent(context, CouponListActivity::class.java).apply {
                putExtra("isSelectMode", false)
            }
        }

        /**
         * 创建选择优惠券的Intent
         * @param selectCoupon 当前选中的优惠券，有可能是空的
         * @param list 可用的优惠券列表
         * @return Intent 选择的结果对象为CouponBean，没有则返回为空
         */
        fun createSelectIntent(context: Context?, selectCoupon: CouponBean?, list: List<CouponBean?>): Intent {
            return Intent(context, CouponListActivity::class.java).apply {
                putExtra("isSelectMode", true)
                putExtra("select_coupon", selectCoupon)
                putExtra("coupon_list", list as Serializable)
            }
        }
    }

    private lateinit var couponAdapter: CouponAdapter
    /**
     * Reading isSelectMode before afterCreate assigns it throws IllegalStateException.
     */
    private var isSelectMode: Boolean by Delegates.notNull()


    private var curSelectCouponBean: CouponBean? = null
    /**
     * -1 means no coupon is selected; updateCouponSelectStatus ignores negative positions, so -1
     * is safe to pass.
     */
    private var curSelectPos = -1
    override fun afterCreate() {
        super.afterCreate()
        setTitle("红包卡券", Color.parseColor("#FFFFFF"))
        isSelectMode = intent.getBooleanExtra("isSelectMode", false)
        curSelectCouponBean = intent.getSerializableExtra("select_coupon") as CouponBean?
        couponAdapter = CouponAdapter()
        rv_list.layoutManager = LinearLayoutManager(this)
        rv_list.addItemDecoration(SpaceItemDecoration(dp2px(10)))
        rv_list.adapter = couponAdapter
        if (isSelectMode) {
            // The empty view stays hidden in select mode, so an empty passed list shows a blank
            // list with only the bottom bar.
            view_empty.visibility = View.GONE
            couponAdapter.onCouponClickListener = { couponBean, pos, isSelect ->
                if (isSelect){
                    // The previous position is cleared first, and notifyItemChanged rebinds it;
                    // rebinding sets the check icon by comparing ids with curSelectCouponBean, so
                    // the rows follow the new field values.
                    couponAdapter.updateCouponSelectStatus(curSelectPos,false)
                    curSelectPos = pos
                    curSelectCouponBean = couponBean
                    couponAdapter.updateCouponSelectStatus(curSelectPos,false)
                    tv_hint.text = getBottomHintTxt(1,couponBean?.amount?:"0")
                }else{
                    // Deselecting resets the position to -1, drops the coupon and shows a count of
                    // 0 and an amount of "0".
                    couponAdapter.updateCouponSelectStatus(curSelectPos,false)
                    curSelectPos = -1
                    curSelectCouponBean = null
                    tv_hint.text = getBottomHintTxt(0,"0")
                }
            }
            ll_bottom.visibility = View.VISIBLE
            if (curSelectCouponBean == null) {
                tv_hint.text = getBottomHintTxt(0, "0")
            } else {
                tv_hint.text = getBottomHintTxt(1, curSelectCouponBean?.amount ?: "0")
            }
            // The 110dp bottom padding leaves room for ll_bottom, which is shown only in this
            // mode.
            rv_list.setPadding(0,0,0,dp2px(110f))
            btn_check.setOnClickListener {
                // has_select is always true, and coupon is null when the user cleared the choice
                // before pressing the button; leaving the screen any other way sets no result
                // here.
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra("has_select",true)
                    putExtra("coupon", curSelectCouponBean)
                })
                finish()
            }
        } else {
            ll_bottom.visibility = View.GONE
        }
        if (isSelectMode) {
            // The list falls back to an empty ArrayList if the extra is missing or is not a
            // MutableList.
            var dataList = intent.getSerializableExtra("coupon_list") as? MutableList<CouponBean?>
                    ?: arrayListOf()
            //筛选出curSelectPos
            if (curSelectCouponBean != null) {
                // Marks the entry whose id matches the passed-in coupon and records its index, and
                // clears the flag on the rest; for ids [a, b, c] with b chosen, curSelectPos
                // becomes 1. A chosen coupon with a null id leaves no row preselected.
                if (curSelectCouponBean!!.id != null) {
                    dataList.forEachIndexed { index, couponBean ->
                        if (curSelectCouponBean!!.id == couponBean?.id) {
                            couponBean?.selected = true
                            curSelectPos = index
                        } else {
                            couponBean?.selected = false
                        }
                    }
                } else {
                    curSelectPos = -1
                }
            } else {
                curSelectPos = -1
            }
            couponAdapter.addData(dataList)
        } else {
            loadData()
        }
    }

    private fun loadData() {
        showDialogLoading()
        addDisposable(DataProvider.dataService.couponList()
            .compose(RxStreamUtils.apply())
            .subscribe({
                // fillData runs only when the response body is non-null.
                hideDialogLoading()
                // The error branch also hides the loading dialog before it shows the throwable's
                // message as a toast.
                it?.t?.let { response ->
                    fillData(response)
                }
            }, {
                hideDialogLoading()
                MToast.showShort(it?.message)

            }))
    }

    private fun fillData(response: CouponListResponse) {
        // A null or empty detailList shows the empty view and leaves the adapter untouched; the
        // elvis fallback below only satisfies the nullable type.
        if (response.detailList.isNullOrEmpty()) {
            view_empty.visibility = View.VISIBLE
        } else {
            view_empty.visibility = View.GONE
            couponAdapter.addData(response.detailList ?: mutableListOf())
        }
    }


    /**
     * Builds for example "已选择1个红包，共5元" from (1, "5"); each setForegroundColor colours the segment
     * appended just before it, so only the count and the amount are highlighted.
     */
    private fun getBottomHintTxt(selectNum: Int, allAmount: String): CharSequence {
        return SpannableStringUtils.getBuilder("已选择")
            .append("$selectNum")
            .setForegroundColor(Color.parseColor("#FF9B07"))
            .append("个红包，共")
            .append(allAmount)
            .setForegroundColor(Color.parseColor("#FF9B07"))
            .append("元").create()
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_coupon_list
    }

    inner class CouponAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Arguments are the tapped coupon, its adapter position and whether the tap asks to select
         * (true) or to clear (false).
         */
        var onCouponClickListener: ((CouponBean, Int, isSelect: Boolean) -> Unit)? = null

        private val data: MutableList<CouponBean?> = mutableListOf()

        /**
         * Null entries are not changed, and no rebind is requested for them.
         */
        fun updateCouponSelectStatus(pos: Int, isSelected: Boolean) {
            if (pos < 0) return
            val couponBean = data[pos]
            if (couponBean != null) {
                couponBean.selected = isSelected
                notifyItemChanged(pos)
            }
        }

        /**
         * Replaces the whole content instead of appending, so a second call discards earlier
         * items.
         */
        fun addData(data: List<CouponBean?>) {
            this@CouponAdapter.data.clear()
            this@CouponAdapter.data.addAll(data)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return inflate(parent, R.layout.item_coupon)
        }

        override fun onBindViewHolder(vh: RecyclerView.ViewHolder, pos: Int) {
            val couponBean = data[pos]
            vh.itemView.apply {
                // A null entry returns before binding, so a recycled view keeps whatever the
                // previous item set on it.
                if (couponBean == null) return@apply
                tv_amount.text = couponBean.amount
                tv_use_hint.text = "满${couponBean.minUsageLimit}可用"
                tv_name.text = couponBean.name
                tv_time.text = "有效期至${couponBean.useDateEnd}"
                // Rows for which isEffect returns true get the active colours, and only these rows
                // can be tapped or show the use button.
                if (couponBean.isEffect(isSelectMode)) {
                    //属于可用卡券
                    rl_left.setBackgroundColor(Color.parseColor("#FCEFEF"))
                    tv_amount_hint.setTextColor(Color.parseColor("#E93323"))
                    tv_amount.setTextColor(Color.parseColor("#E93323"))
                    tv_use_hint.setTextColor(Color.parseColor("#E93323"))
                    tv_name.setTextColor(Color.parseColor("#181818"))
                    tv_time.setTextColor(Color.parseColor("#999999"))
                    iv_invalid_hint.visibility = View.GONE
                    tv_desc.visibility = View.GONE
                    if (isSelectMode) {
                        iv_check_hint.visibility = View.VISIBLE
                        btn_use.visibility = View.GONE
                        // The check icon is derived from curSelectCouponBean's id, not from the
                        // bean's selected flag.
                        iv_check_hint.isSelected = (curSelectCouponBean?.id) == couponBean.id
                        setOnClickListener {
                            // The handler reads the icon state at tap time, so tapping a checked
                            // row reports a request to clear it.
                            onCouponClickListener?.invoke(couponBean,pos,!iv_check_hint.isSelected)
                        }
                    } else {
                        btn_use.visibility = View.VISIBLE
                        iv_check_hint.visibility = View.GONE
                        btn_use.setOnClickListener { this@CouponListActivity.startActivity(Intent(context, WalletActivity::class.java)) }
                    }
                } else {
                    rl_left.setBackgroundColor(Color.parseColor("#EBEBEB"))
                    tv_amount_hint.setTextColor(Color.parseColor("#CACACA"))
                    tv_amount.setTextColor(Color.parseColor("#CACACA"))
                    tv_use_hint.setTextColor(Color.parseColor("#CACACA"))
                    tv_name.setTextColor(Color.parseColor("#CECFD0"))
                    tv_time.setTextColor(Color.parseColor("#CECFD0"))
                    btn_use.visibility = View.GONE
                    iv_check_hint.visibility = View.GONE
                    // Row views are recycled, so the click handler from an earlier active row is
                    // removed here.
                    setOnClickListener(null)
                    when (couponBean.status) {
                        // A status of 200 shows the "已使用" label, and 300 shows the invalid icon
                        // instead of any text.
                        200 -> {
                            iv_invalid_hint.visibility = View.GONE
                            tv_desc.visibility = View.VISIBLE
                            tv_desc.text = "已使用"
                        }
                        300 -> {
                            iv_invalid_hint.visibility = View.VISIBLE
                            tv_desc.visibility = View.GONE
                        }
                        else -> {
                            iv_invalid_hint.visibility = View.GONE
                            tv_desc.visibility = View.VISIBLE
                            // Without outRangeDesc the row falls back to the same "满…可用" text as
                            // the usage hint.
                            if (couponBean.outRangeDesc.isNullOrEmpty()) {
                                tv_desc.text = "满${couponBean.minUsageLimit}可用"
                            } else {
                                tv_desc.text = couponBean.outRangeDesc
                            }
                        }
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }
    }

}
