/*
 * Drives a screen for withdrawing earnings from individual work settlements: it lists them,
 * filters them, lets the user select some and pick a coupon, and submits the withdrawal. On start
 * it loads the withdraw config first and then the work list. Each time the list is rebuilt or the
 * selection changes, amountCalculate recomputes the total, tax estimate and limit warning, then
 * fetches the coupons valid for the new selection. The type, date and price filters share one
 * slide-down panel and the isSortViewOpen flag, and assembleFilterData rebuilds the visible list
 * from sourceData using the applied filter fields. The server's reply to a submission either opens
 * the result screen, shows a blocking dialog, starts an authorization step or submits again.
 */
package com.valleto.voicemountain.mine.withdraw

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.blankj.utilcode.utils.SpannableStringUtils
import com.blankj.utilcode.utils.TimeUtils
import com.valleto.voicemountain.Constant
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MMiddleAlertDialog
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.CouponBean
import com.valleto.voicemountain.bean.FilterWorkBean
import com.valleto.voicemountain.bean.WithdrawConfigResponse
import com.valleto.voicemountain.bean.WithdrawCouponListResponse
import com.valleto.voicemountain.bean.WithdrawResponse
import com.valleto.voicemountain.bean.WithdrawWorkBean
import com.valleto.voicemountain.bean.request.ChannelCheckRequest
import com.valleto.voicemountain.bean.request.WithdrawCouponRequest
import com.valleto.voicemountain.bean.request.WithdrawRequest
import com.valleto.voicemountain.event.WithdrawEvent
import com.valleto.voicemountain.ext.dp2px
import com.valleto.voicemountain.ext.inflate
import com.valleto.voicemountain.mine.redpacket.CouponListActivity
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.web.WebActivity
import com.valleto.voicemountain.widget.SpaceItemDecoration
import io.reactivex.functions.Consumer
import java.util.Calendar
import java.util.Date
import kotlinx.android.synthetic.main.activity_withdraw.*
import kotlinx.android.synthetic.main.item_sort_work_type.view.*
import kotlinx.android.synthetic.main.item_withdraw_work.view.*
import org.greenrobot.eventbus.EventBus

class WithdrawActivity : BaseActivity() {
    companion object {
        /**
         * Builds the launch intent. afterCreate reads each of the three extras back with -1 as the
         * default.
         */
        fun createIntent(
            context: Context,
            withdrawChannel: Int?,
            payChannel: Int?,
            bankCardId: Int?,
        ): Intent {
            return Intent(context, WithdrawActivity::class.java)
                .putExtra("withdraw_channel", withdrawChannel)
                .putExtra("pay_channel", payChannel)
                .putExtra("bank_card_id", bankCardId)
        }

        /**
         * Request codes for startActivityForResult. onActivityResult tells the coupon picker and
         * the authorization screen apart by these values.
         */
        const val REQUEST_COUPON = 291
        const val REQUEST_YFG_AUTH = 292

        /**
         * The values 1, 2 and 3 match the tmpSortType literals that updateMainView switches on to
         * choose which filter panel to show.
         */
        const val TYPE_SORT_DEFAULT = 0
        const val TYPE_SORT_TYPE = 1
        const val TYPE_SORT_TIME = 2
        const val TYPE_SORT_PRICE = 3
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_withdraw
    }

    /**
     * Shared by all three filter buttons. Each button toggles it, so pressing a second button
     * while a panel is open closes the panel instead of switching to the other one.
     */
    private var isSortViewOpen = false
    /**
     * Tells the single shared time picker whether its result belongs in the start label or the end
     * label.
     */
    private var isStartTimePick = false
    private lateinit var timePickerView: TimePickerView

    /**
     * Both adapters hold the same list objects as filterData and typeFilterList, so those lists
     * are changed in place and then a notify call follows.
     */
    private var adapter: WithdrawWorkAdapter? = null
    private var typeFilterAdapter: TypeFilterAdapter? = null
    /**
     * Stays null if the config request returns no body. Every limit read from it then falls back
     * to 0.
     */
    internal var withdrawConfig: WithdrawConfigResponse? = null
    /**
     * The last coupon list fetched for the current selection. It is set to null when the fetch
     * fails or returns no body, and that hides the coupon hint.
     */
    private var withdrawCouponListResponse: WithdrawCouponListResponse? = null

    //提现类型 1000 时计算个税，4000 时校验YFG白名单
    internal var payChannel = -1

    //提现时传入的值
    private var withdrawChannel = -1

    //获取可用红包时传入的值，走YFG时为 4010
    internal var couponChannelType = -1

    /**
     * The card id is passed unchanged into WithdrawRequest when the withdrawal is submitted.
     */
    private var bankCardId = -1

    /**
     * The full work list from the server. Filters never change it; they only decide which of its
     * items are copied into filterData.
     */
    private var sourceData: List<WithdrawWorkBean?> = ArrayList()
    /**
     * The visible, filtered items, including their isSelect flags. WithdrawWorkAdapter holds this
     * exact list, so it is cleared and refilled but never reassigned.
     */
    private var filterData: MutableList<FilterWorkBean?> = ArrayList()

    /**
     * Work-type choices for the type panel. It is built once, on the first assembly: index 0 is
     * the "全部工作" entry, followed by one entry per distinct workId.
     */
    private var typeFilterList: MutableList<TypeFilterBean> = ArrayList()

    /**
     * Index into typeFilterList of the selected type. -1 means none is selected.
     */
    private var curTypeSortIndex = -1

    /**
     * An empty string, or "全部工作", means no type filter.
     */
    private var curTypeName = ""
    /**
     * Applied date bounds in milliseconds, each at local midnight. 0 means unset. They change only
     * when the date ensure or reset button is pressed.
     */
    private var curStartDate: Long = 0
    private var curEndDate: Long = 0
    /**
     * Applied price bounds kept as the entered text. An empty string means unset.
     */
    private var curMaxPrice = ""
    private var curMinPrice = ""
    /**
     * The coupon chosen in CouponListActivity. Any change to the selection clears it, because
     * amountCalculate(true) sets it to null.
     */
    private var curCoupon: CouponBean? = null
    /**
     * Result of the last limit check. Together with amount > 0, it decides whether the submit
     * button is enabled.
     */
    private var isValid = false
    /**
     * When true, the next assembleFilterData also rebuilds typeFilterList. After the first
     * assembly it becomes false, so the type choices come only from the first list that loads.
     */
    private var isFirstLoad = true

    /**
     * Reads the intent extras, wires the filter panels, list, coupon, tax-hint and select-all
     * controls, and then starts loading, beginning with the config request.
     */
    override fun afterCreate() {
        super.afterCreate()
        setTitle("按工作结算提现", Color.parseColor("#FFFFFF"))
        payChannel = intent.getIntExtra("pay_channel", -1)
        withdrawChannel = intent.getIntExtra("withdraw_channel", -1)
        // The coupon channel starts equal to payChannel. amountCalculate may later switch it to
        // CHANNEL_YFG.
        couponChannelType = payChannel
        bankCardId = intent.getIntExtra("bank_card_id", -1)

        // The button's selected look and the up arrow are set here whether the panel opens or
        // closes. When it closes, updateMainView(false, …) sets the look again from the applied
        // filters.
        btn_work_type.setOnClickListener {
            isSortViewOpen = !isSortViewOpen
            btn_work_type.isSelected = true
            iv_work_hint.background =
                ContextCompat.getDrawable(this, R.drawable.ic_arrow_up_selected)
            updateMainView(isSortViewOpen, 1, false)
        }

        // Picking a date only fills the label. The bounds take effect when btn_date_ensure is
        // pressed. The range checks compare against the applied curStartDate and curEndDate, not
        // against the other label's pending text.
        timePickerView = TimePickerBuilder(this, OnTimeSelectListener { date, v ->
            if (isStartTimePick) {
                // A start date is compared after being truncated to midnight. For example, with
                // curEndDate at midnight of the 10th, picking the 11th is rejected and the 10th is
                // accepted.
                if (curEndDate > 0 && getInitDate(date).time > curEndDate) {
                    MToast.showShort("起始日期不能晚于结束日期，请重新选择")
                    return@OnTimeSelectListener
                }
                val initTime = getInitDate(date)
                tv_date_start.text = TimeUtils.date2String(initTime, "yyyy-MM-dd")
            } else {
                if (curStartDate > 0 && date.time < curStartDate) {
                    MToast.showShort("结束日期不能早于起始日期，请重新选择")
                    return@OnTimeSelectListener
                }
                val initTime = getInitDate(date)
                tv_date_end.text = TimeUtils.date2String(initTime, "yyyy-MM-dd")
            }
        }).build()

        // The shade behind the panel closes it without rebuilding the list.
        view_shade.setOnClickListener {
            isSortViewOpen = false
            updateMainView(isSortViewOpen, -1, false)
        }

        btn_date.setOnClickListener {
            isSortViewOpen = !isSortViewOpen
            btn_date.isSelected = true
            iv_date_hint.background =
                ContextCompat.getDrawable(this, R.drawable.ic_arrow_up_selected)
            updateMainView(isSortViewOpen, 2, false)
        }

        // Both labels open the same picker; the flag set just before show() tells the listener
        // which label to fill.
        tv_date_start.setOnClickListener {
            isStartTimePick = true
            timePickerView.show()
        }

        tv_date_end.setOnClickListener {
            isStartTimePick = false
            timePickerView.show()
        }

        // Clears the applied bounds and rebuilds the list at once. The panel stays open.
        btn_date_reset.setOnClickListener {
            tv_date_start.text = ""
            tv_date_end.text = ""
            curEndDate = 0
            curStartDate = 0
            assembleFilterData()
        }

        // Both labels must be filled. The list is rebuilt only when a bound actually differs from
        // the applied one, or when no bounds were applied before.
        btn_date_ensure.setOnClickListener {
            val startStr = tv_date_start.text.toString()
            val endStr = tv_date_end.text.toString()
            if (startStr.isNotEmpty() && endStr.isNotEmpty()) {
                isSortViewOpen = false
                var changed = false
                // For example, if the applied range is the 1st to the 10th and the user
                // re-confirms the same text, both comparisons match and changed stays false, so
                // the panel closes without a rebuild.
                if (curStartDate > 0 && curEndDate > 0) {
                    val start = TimeUtils.string2Millis(startStr, "yyyy-MM-dd")
                    if (curStartDate != start) {
                        changed = true
                        curStartDate = start
                    }
                    val end = TimeUtils.string2Millis(endStr, "yyyy-MM-dd")
                    if (curEndDate != end) {
                        changed = true
                        curEndDate = end
                    }
                } else {
                    changed = true
                    curStartDate = TimeUtils.string2Millis(startStr, "yyyy-MM-dd")
                    curEndDate = TimeUtils.string2Millis(endStr, "yyyy-MM-dd")
                }
                updateMainView(isSortViewOpen, -1, changed)
            } else {
                if (startStr.isEmpty()) {
                    MToast.showShort("请输入起始时间")
                } else if (endStr.isEmpty())
                    MToast.showShort("请输入结束时间")
            }
        }

        btn_price.setOnClickListener {
            isSortViewOpen = !isSortViewOpen
            btn_price.isSelected = true
            iv_price_hint.background =
                ContextCompat.getDrawable(this, R.drawable.ic_arrow_up_selected)
            updateMainView(isSortViewOpen, 3, false)
        }

        btn_price_reset.setOnClickListener {
            et_price_start.text.clear()
            et_price_end.text.clear()
            curMaxPrice = ""
            curMinPrice = ""
            assembleFilterData()
        }

        btn_price_ensure.setOnClickListener {
            // et_price_end supplies the maximum and et_price_start the minimum. Text that is not a
            // number, such as a lone ".", counts as not entered.
            val maxStr = et_price_end.text.toString()
            val minStr = et_price_start.text.toString()

            // Both fields must parse as floats. Otherwise a toast names the first field that is
            // missing, checking the minimum first.
            if (maxStr.toFloatOrNull() != null && minStr.toFloatOrNull() != null) {
                isSortViewOpen = false
                var changed = false
                // The comparison is numeric while the stored value is the text. For example, an
                // applied "10" and a new "10.00" count as unchanged, so curMaxPrice keeps "10" and
                // no rebuild happens.
                if (curMaxPrice.isNotEmpty() && curMinPrice.isNotEmpty()) {
                    if (maxStr.toFloat() != curMaxPrice.toFloat()) {
                        changed = true
                        curMaxPrice = maxStr
                    }

                    if (minStr.toFloat() != curMinPrice.toFloat()) {
                        changed = true
                        curMinPrice = minStr
                    }
                } else {
                    changed = true
                    curMaxPrice = maxStr
                    curMinPrice = minStr
                }
                updateMainView(isSortViewOpen, -1, changed)
            } else {
                if (minStr.toFloatOrNull() == null) {
                    MToast.showShort("请输入最低金额")
                } else if (maxStr.toFloatOrNull() == null)
                    MToast.showShort("请输入最高金额")
            }
        }

        rv_work_type.layoutManager =
            LinearLayoutManager(this@WithdrawActivity, LinearLayoutManager.VERTICAL, false)
        rv_list.layoutManager =
            LinearLayoutManager(this@WithdrawActivity, LinearLayoutManager.VERTICAL, false)
        rv_list.addItemDecoration(
            SpaceItemDecoration(
                dp2px(
                    this@WithdrawActivity, 10
                )
            )
        )

        // Tapping a row flips its isSelect, redraws only that row and recalculates the total with
        // the coupon reset.
        adapter = WithdrawWorkAdapter(filterData)
        rv_list.adapter = adapter
        adapter?.selectOption = {
            val isSelect = filterData[it]?.isSelect ?: true
            filterData[it]?.isSelect = !isSelect
            adapter?.notifyItemChanged(it)
            amountCalculate(true)
        }

        // The initial summary shows zero settlements. A tax of 0 shows the tax part only for the
        // LianLian channel; -1 hides it for every other channel.
        tv_withdraw_amount_desc.text =
            getAmountDesc("0", "0", if (payChannel == Constant.CHANNEL_LIAN_LIAN) 0f else -1f, null)

        // Passes the current coupon and the last fetched coupon list, or an empty list if none has
        // been fetched. The result arrives in onActivityResult under REQUEST_COUPON.
        tv_coupon_hint.setOnClickListener {
            startActivityForResult(
                CouponListActivity.createSelectIntent(
                    this,
                    curCoupon,
                    withdrawCouponListResponse?.cashCouponList ?: ArrayList()
                ), REQUEST_COUPON
            )
        }

        // Stays disabled until amountCalculate finds a positive total that passes the limit check.
        btn_submit.isEnabled = false
        btn_tax_hint.visibility = if (payChannel == Constant.CHANNEL_LIAN_LIAN) View.VISIBLE else View.GONE
        btn_tax_hint.setOnClickListener {
            startActivity(
                WebActivity.createIntent(
                    this,
                    "https://h5.app.example/h5/platformTax/",
                    "平台取现个税计算规则"
                )
            )
        }
        // Both select-all views flip both selected states, so they stay in step. Every visible
        // item then takes on the new state.
        iv_all_check.setOnClickListener {
            iv_all_check.isSelected = !iv_all_check.isSelected
            tv_all_check.isSelected = !tv_all_check.isSelected
            filterData.forEachIndexed { index, baseWorkBean ->
                baseWorkBean?.isSelect = iv_all_check.isSelected
            }
            adapter?.notifyDataSetChanged()
            amountCalculate(true)
        }

        tv_all_check.setOnClickListener {
            iv_all_check.isSelected = !iv_all_check.isSelected
            tv_all_check.isSelected = !tv_all_check.isSelected
            filterData.forEachIndexed { index, baseWorkBean ->
                baseWorkBean?.isSelect = iv_all_check.isSelected
            }
            adapter?.notifyDataSetChanged()
            amountCalculate(true)
        }

        // Submission goes through WithdrawOptionClickListener, which is given this activity.
        btn_submit.setOnClickListener(WithdrawOptionClickListener(this))
        // Loading begins with the config, and getWorkData runs from its success callback, so the
        // limits are present before the first total is calculated.
        getWithdrawConfig()
    }

    /**
     * Hides the loading dialog that getWithdrawConfig showed. On success it replaces sourceData
     * and closes the panel with a rebuild, which also selects nothing and fetches coupons.
     */
    private fun getWorkData() {
        addDisposable(DataProvider.getDataService().getWithdrawWorkList()
            .compose(RxStreamUtils.apply())
            .subscribe(Consumer {
                hideDialogLoading()
                // A reply with no body leaves the list unchanged. The loading dialog is still
                // hidden.
                if (it != null && it.t != null) {
                    val data = it.t!!.list.toMutableList()
                    sourceData = data
                    updateMainView(false, -1, true)
                }
            }, Consumer {
                hideDialogLoading()
                MToast.showShort(it?.message)
            })
        )
    }

    /**
     * On failure it hides the loading dialog and shows the error, and the work list is not
     * requested.
     */
    private fun getWithdrawConfig() {
        showDialogLoading()
        val request = ChannelCheckRequest()
        request.payChannel = payChannel
        addDisposable(DataProvider.getDataService().getWithdrawConfig(request)
            .compose(RxStreamUtils.apply())
            .subscribe(Consumer {
                // A reply with no body leaves withdrawConfig as it was and still goes on to load
                // the work list.
                if (it != null) {
                    if (it.t != null) withdrawConfig = it.t
                }
                getWorkData()
            }, Consumer {
                hideDialogLoading()
                MToast.showShort(it?.message)
            })
        )
    }

    /**
     * Asks for the coupons usable with the currently selected settlement ids, on
     * couponChannelType. amountCalculate sets that channel before calling here.
     */
    private fun getValidCouponList() {
        val request = WithdrawCouponRequest()
        request.payChannel = couponChannelType
        // An empty id list is still sent when nothing is selected.
        request.userWorkSettleIds = ArrayList()

        for (index in filterData.indices) {
            if (filterData[index]?.isSelect == true) {
                request.userWorkSettleIds.add(filterData[index]?.id)
            }
        }
        showDialogLoading()
        addDisposable(DataProvider.getDataService().withdrawCouponList(request)
            .compose(RxStreamUtils.apply())
            .subscribe(Consumer {
                hideDialogLoading()
                tv_coupon_hint.visibility = View.VISIBLE
                tv_coupon_hint.setTextColor(Color.parseColor("#FF3838"))
                if (it?.t == null) {
                    withdrawCouponListResponse = null
                } else {
                    withdrawCouponListResponse = it.t
                }

                // hasCoupon decides between showing canUserNum and a fixed "0个红包可用". In both cases
                // the hint stays visible in red.
                if (withdrawCouponListResponse?.hasCoupon() == true) {
                    tv_coupon_hint.text = "${withdrawCouponListResponse?.canUserNum}个红包可用"
                } else {
                    tv_coupon_hint.text = "0个红包可用"
                }
            }, Consumer {
                // On failure the coupon state is dropped and the hint is hidden, so no coupon can
                // be opened until a later fetch succeeds.
                hideDialogLoading()
                withdrawCouponListResponse = null
                tv_coupon_hint.visibility = View.GONE
                MToast.showShort(it?.message)
            })
        )
    }

    /**
     * When isSortViewShow is true, shows the panel section for tmpSortType (1 type, 2 date, 3
     * price, anything else none). Otherwise it hides the panel, updates the three buttons' arrows
     * to show which filters are applied, and rebuilds the list when needAssembleData is true.
     */
    private fun updateMainView(isSortViewShow: Boolean, tmpSortType: Int, needAssembleData: Boolean) {
        if (isSortViewShow) {
            view_sort.visibility = View.VISIBLE

            when (tmpSortType) {
                1 -> {
                    rv_work_type.visibility = View.VISIBLE
                    // The type adapter is created on the first opening of the type panel, since
                    // typeFilterList is filled by the first assembly.
                    if (typeFilterAdapter == null) {
                        typeFilterAdapter = TypeFilterAdapter(typeFilterList)
                        // Tapping the selected type clears it. Tapping another one moves the
                        // selection, redrawing both rows. Either way the panel closes and the list
                        // is rebuilt.
                        typeFilterAdapter?.itemClick = {
                            if (curTypeSortIndex == it) {
                                curTypeSortIndex = -1
                                typeFilterList[it].isSelect = false
                                typeFilterAdapter?.notifyItemChanged(it)
                                curTypeName = ""
                            } else {
                                if (curTypeSortIndex >= 0) {
                                    typeFilterList[curTypeSortIndex].isSelect = false
                                    typeFilterAdapter?.notifyItemChanged(curTypeSortIndex)
                                }
                                curTypeSortIndex = it
                                typeFilterList[curTypeSortIndex].isSelect = true
                                typeFilterAdapter?.notifyItemChanged(curTypeSortIndex)
                                curTypeName = typeFilterList[curTypeSortIndex].type ?: ""
                            }
                            isSortViewOpen = false
                            updateMainView(isSortViewOpen, 1, true)
                        }
                        rv_work_type.adapter = typeFilterAdapter
                    }
                    rl_date_sort.visibility = View.GONE
                    rl_price_sort.visibility = View.GONE
                }
                2 -> {
                    rv_work_type.visibility = View.GONE
                    rl_date_sort.visibility = View.VISIBLE
                    rl_price_sort.visibility = View.GONE
                }
                3 -> {
                    rv_work_type.visibility = View.GONE
                    rl_date_sort.visibility = View.GONE
                    rl_price_sort.visibility = View.VISIBLE
                }
                else -> {
                    rv_work_type.visibility = View.GONE
                    rl_date_sort.visibility = View.GONE
                    rl_price_sort.visibility = View.GONE
                }
            }
        } else {
            // A filter counts as applied when its stored value is set. The date and price buttons
            // end up not selected in both branches; only their arrow drawable differs.
            view_sort.visibility = View.GONE
            if (curTypeName.isEmpty()) {
                btn_work_type.isSelected = false
                iv_work_hint.background =
                    ContextCompat.getDrawable(this, R.drawable.ic_arrow_down_common)
            } else {
                btn_work_type.isSelected = true
                iv_work_hint.background =
                    ContextCompat.getDrawable(this, R.drawable.ic_arrow_down_selected)
            }

            if (curStartDate > 0 && curEndDate > 0) {
                btn_date.isSelected = false
                iv_date_hint.background =
                    ContextCompat.getDrawable(this, R.drawable.ic_arrow_down_selected)
            } else {
                btn_date.isSelected = false
                iv_date_hint.background =
                    ContextCompat.getDrawable(this, R.drawable.ic_arrow_down_common)
            }

            if (curMaxPrice.isNotEmpty() && curMinPrice.isNotEmpty()) {
                btn_price.isSelected = false
                iv_price_hint.background =
                    ContextCompat.getDrawable(this, R.drawable.ic_arrow_down_selected)
            } else {
                btn_price.isSelected = false
                iv_price_hint.background =
                    ContextCompat.getDrawable(this, R.drawable.ic_arrow_down_common)
            }

            if (needAssembleData) {
                assembleFilterData()
            }
        }
    }

    /**
     * Rebuilds filterData from sourceData, keeping an item only if it matches the type name, the
     * inclusive date range and the price range. It then redraws the list and recalculates with the
     * coupon reset, so the previous selection and coupon are dropped.
     */
    private fun assembleFilterData() {
        filterData.clear()
        val idTag = HashSet<Int?>()
        // Only the first assembly builds the type choices, and it deduplicates by workId while the
        // filter below matches by workName.
        if (isFirstLoad) {
            typeFilterList.clear()
            typeFilterList.add(TypeFilterBean("全部工作"))
        }
        for (index in sourceData.indices) {

            if (isFirstLoad) {
                if (!idTag.contains(sourceData[index]?.workId)) {
                    typeFilterList.add(TypeFilterBean(sourceData[index]?.workName))
                    idTag.add(sourceData[index]?.workId ?: -1)
                }
            }

            // Selecting the "全部工作" entry has the same effect as having no type filter.
            if (curTypeName.isNotEmpty() && curTypeName != "全部工作") {
                if (curTypeName != sourceData[index]?.workName) continue
            }

            // Only curStartDate is tested because the ensure button sets both bounds together. A
            // missing createTimeDate counts as 0 and so falls before any set start.
            if (curStartDate > 0) {
                if (curStartDate > (sourceData[index]?.createTimeDate
                        ?: 0) || curEndDate < (sourceData[index]?.createTimeDate ?: 0)
                ) {
                    continue
                }
            }

            // Max and min prices are always set or cleared together, so checking max is enough.
            // The comparison uses amountValue, while the list and totals show amount.
            if (curMaxPrice.isNotEmpty()) {
                val max = curMaxPrice.toFloat()
                val min = curMinPrice.toFloat()
                val amount = sourceData[index]?.amountValue ?: 0f
                if (amount > max || amount < min) {
                    continue
                }
            }
            // Each kept item is wrapped through FilterWorkBean.getFilterWorkBean before it is
            // added.
            filterData.add(FilterWorkBean.getFilterWorkBean(sourceData[index]))
        }
        adapter?.notifyDataSetChanged()
        amountCalculate(true)
        // Cleared last, after the loop has used it to build typeFilterList.
        isFirstLoad = false
    }

    /**
     * Sums the amount of each selected item and, unless needResetCoupon is true, adds the coupon.
     * It then estimates tax, runs the limit check, sets the submit button and summary text, and
     * either refetches coupons or refreshes the coupon hint.
     */
    private fun amountCalculate(needResetCoupon: Boolean) {
        isValid = false
        var amount = 0f
        var count = 0
        // Item amounts are parsed as floats. A null amount adds 0, so the total is a float sum
        // that is rounded only for display.
        for (index in filterData.indices) {
            if (filterData[index]?.isSelect == true) {
                count++
                amount += filterData[index]?.amount?.toFloat() ?: 0f
            }
        }

        // When true, the selection has changed: the chosen coupon is dropped, and the coupon list
        // is fetched again for the new selection. When false, the coupon amount is added to the
        // total.
        if (needResetCoupon) {
            curCoupon = null
        } else {
            val couponValue = curCoupon?.amount?.toFloat() ?: 0f
            amount += couponValue
        }

        // Tax is the marginal amount: tax on this month's earlier total plus this withdrawal,
        // minus tax on the earlier total alone. For example, with totalWithdrawValue = 500 and 1500
        // selected, getTax(2000) = 240 minus getTax(500) = 0 gives 240. The result is 0 when tax
        // is waived or nothing is selected, and -1 for other channels, which hides the tax text.
        val tax =
            if (payChannel == Constant.CHANNEL_LIAN_LIAN) (if (withdrawConfig?.isLianLianCanFreeTax != true && count != 0) getTax(
                amount + (withdrawConfig?.totalWithdrawValue ?: 0f)
            ) - getTax(
                withdrawConfig?.totalWithdrawValue ?: 0f
            ) else 0f) else -1f

        isValid = false
        // The limit check uses the total including the coupon, and so does the tax estimate above.
        val warningStr = isValid(amount)
        // Reset on every call, so the channel is CHANNEL_YFG only while the current total falls in
        // the "YFG" range. It must be set before getValidCouponList below, which reads it.
        couponChannelType = payChannel
        if (warningStr.isEmpty() || warningStr == "YFG") {
            isValid = true
            tv_warning.text = ""
            tv_warning.visibility = View.GONE
            if (warningStr == "YFG") {
                couponChannelType = Constant.CHANNEL_YFG
            }
        } else {
            isValid = false
            tv_warning.text = warningStr
            tv_warning.visibility = View.VISIBLE
        }

        // A valid but zero total, such as no selection, keeps submission disabled.
        btn_submit.isEnabled = isValid && amount > 0

        tv_withdraw_amount_desc.text =
            if (needResetCoupon) getAmountDesc(count.toString(), String.format("%.2f", amount), tax, null) else getAmountDesc(count.toString(), String.format("%.2f", amount), tax, curCoupon?.amount)

        // With a reset, the coupon hint is rebuilt when the fetch returns. Without one, it is
        // rebuilt from the cached list and curCoupon.
        if (needResetCoupon) {
            getValidCouponList()
        } else {
            if (curCoupon != null) {
                tv_coupon_hint.visibility = View.VISIBLE
                tv_coupon_hint.text = "已选择1个红包"
                tv_coupon_hint.setTextColor(Color.parseColor("#FF9B07"))
            } else {
                if (withdrawCouponListResponse == null) {
                    tv_coupon_hint.visibility = View.GONE
                } else {
                    if (withdrawCouponListResponse!!.hasCoupon()) {
                        tv_coupon_hint.visibility = View.VISIBLE
                        tv_coupon_hint.text = "${withdrawCouponListResponse?.canUserNum}个红包可用"
                        tv_coupon_hint.setTextColor(Color.parseColor("#FF3838"))
                    } else {
                        tv_coupon_hint.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Returns the same calendar day at local midnight. The picker uses it so that the label and
     * later comparisons ignore the time of day.
     */
    private fun getInitDate(date: Date): Date {
        val selectCalendar = Calendar.getInstance()
        selectCalendar.time = date
        val year = selectCalendar.get(Calendar.YEAR)
        val month = selectCalendar.get(Calendar.MONTH)
        val day = selectCalendar[Calendar.DAY_OF_MONTH]
        // This sets the time to midnight, milliseconds included, so it compares equal to the
        // stored midnight bounds.
        selectCalendar.set(year, month, day, 0, 0, 0)
        selectCalendar.set(Calendar.MILLISECOND, 0)
        return selectCalendar.time
    }

    // 返回空串表示可提现，"YFG" 表示走YFG通道，其余为超额提示文案
    private fun isValid(amount: Float): String {
        // Amounts up to canWithdrawAmount pass. For a whitelisted HAO_HUO user above that, with
        // monthCanWithdrawAmount 3000 and yfgCanWithdrawAmount 8000, 2000 gives the config
        // warning, 5000 gives "YFG" and 9000 gives the yfengongConfig warning. Every other case
        // gets the config warning.
        return if (amount <= (withdrawConfig?.canWithdrawAmount ?: 0f) || amount == 0f) {
            ""
        } else {
            // Only the HAO_HUO channel with isYFGWhiteList set can reach the "YFG" result.
            if (payChannel == Constant.CHANNEL_HAO_HUO) {
                if (withdrawConfig != null && withdrawConfig!!.isYFGWhiteList) {
                    if (amount <= withdrawConfig?.config?.monthCanWithdrawAmount?:0f) {
                        "单笔不超过${withdrawConfig?.config?.singleCanWithdrawAmount ?: 0f}，" +
                                "单日不超过${withdrawConfig?.config?.dayCanWithdrawAmount ?: 0f}，" +
                                "单月不超过${withdrawConfig?.config?.monthCanWithdrawAmount ?: 0f}，" +
                                "您已超额，请调整选择"
                    } else if (amount > withdrawConfig?.yfgCanWithdrawAmount?:0f) {
                        "单笔不超过${withdrawConfig?.yfengongConfig?.singleCanWithdrawAmount ?: 0f}，" +
                                "单日不超过${withdrawConfig?.yfengongConfig?.dayCanWithdrawAmount ?: 0f}，" +
                                "单月不超过${withdrawConfig?.yfengongConfig?.monthCanWithdrawAmount ?: 0f}，" +
                                "您已超额，请调整选择"
                    } else {
                        "YFG"
                    }
                } else {
                    "单笔不超过${withdrawConfig?.config?.singleCanWithdrawAmount ?: 0f}，" +
                            "单日不超过${withdrawConfig?.config?.dayCanWithdrawAmount ?: 0f}，" +
                            "单月不超过${withdrawConfig?.config?.monthCanWithdrawAmount ?: 0f}，" +
                            "您已超额，请调整选择"
                }
            } else {
                "单笔不超过${withdrawConfig?.config?.singleCanWithdrawAmount ?: 0f}，" +
                        "单日不超过${withdrawConfig?.config?.dayCanWithdrawAmount ?: 0f}，" +
                        "单月不超过${withdrawConfig?.config?.monthCanWithdrawAmount ?: 0f}，" +
                        "您已超额，请调整选择"
            }
        }
    }

    /**
     * Builds a colored summary such as "2个结算，共1500.00元(红包+5元，预计扣除个税240.00元)". A negative tax
     * leaves out the tax part, and an empty or null couponAmount leaves out the coupon part.
     */
    private fun getAmountDesc(
        count: String,
        amount: String,
        tax: Float,
        couponAmount: String?,
    ): CharSequence {
        // Each setForegroundColor colors the segment appended just before it, so the count, total,
        // coupon and tax figures are highlighted.
        val builder = SpannableStringUtils.getBuilder(count).setForegroundColor(Color.parseColor("#FF9B07"))
            .append("个结算，共").append(amount)
            .setForegroundColor(Color.parseColor("#FF9B07"))
            .append("元")

        // The opening parenthesis is added only if at least one part follows. Both the tax branch
        // and the coupon-only branch close it.
        if (tax >= 0f || !TextUtils.isEmpty(couponAmount)) {
            builder.append("(")
        }

        if (!TextUtils.isEmpty(couponAmount)) {
            builder.append("红包")
                .append("+$couponAmount")
                .setForegroundColor(Color.parseColor("#FF9B07"))
                .append("元")
        }

        // A tax of 0 is still shown, as "0.00". Only the -1 used for channels without tax hides
        // it.
        if (tax >= 0) {
            if (!TextUtils.isEmpty(couponAmount)) {
                builder.append("，")
            }
            builder.append("预计扣除个税")
                .append(String.format("%.2f", tax))
                .setForegroundColor(Color.parseColor("#FF9B07"))
                .append("元)")
        } else {
            if (!TextUtils.isEmpty(couponAmount)) {
                builder.append(")")
            }
        }
        return builder.create()
    }

    /**
     * Submits the selected settlement ids with the card and coupon. It is also called again after
     * authorization succeeds and when the reply has yfengongAuthStatus 3.
     */
    fun withdrawOption() {
        val request = WithdrawRequest()
        // Submission uses withdrawChannel, while the config and coupon requests use payChannel or
        // couponChannelType.
        request.payChannel = withdrawChannel
        request.userBankcardId = bankCardId
        request.userWorkSettleIds = ArrayList()

        for (index in filterData.indices) {
            if (filterData[index]?.isSelect == true) {
                request.userWorkSettleIds.add(filterData[index]?.id)
            }
        }

        // A null coupon sends no coupon id.
        request.cashCouponId = curCoupon?.id
        showDialogLoading()
        addDisposable(DataProvider.getDataService().withdraw(request)
            .compose(RxStreamUtils.apply())
            .subscribe(Consumer {
                hideDialogLoading()
                if (it != null && it.t != null) {
                    optionWithdrawResult(it.t!!)
                }
            }, Consumer {
                hideDialogLoading()
                MToast.showShort(it?.message)
            })
        )
    }

    /**
     * A valid reply opens the result screen. For an invalid one, statuses 50, 51 and 52 each show
     * a blocking dialog, and any other status is handled by yfengongAuthStatus.
     */
    private fun optionWithdrawResult(resp: WithdrawResponse) {
        when {
            resp.isInValid -> {
                val status = resp.status
                when {
                    // The nested checks come down to this: status 50 goes to the last branch, 51
                    // to the second dialog, 52 to the first dialog, and everything else, null
                    // included, to the yfengongAuthStatus switch.
                    status == null || status != 50 -> if (status == null || status != 51) {
                        if (status == null || status != 52) {
                            // A null status or 2 is treated like success. 1 opens authorization
                            // and waits for REQUEST_YFG_AUTH. 3 submits again. Any other value
                            // matches no branch, so nothing happens.
                            when (resp.yfengongAuthStatus) {
                                null, 2 -> {
                                    startActivity(WithdrawResultActivity.createIntent(this, resp))
                                    EventBus.getDefault().post(WithdrawEvent())
                                    finish()
                                }
                                1 -> {
                                    startActivityForResult(
                                        Intent(
                                            this,
                                            YFGAuthActivity::class.java
                                        ), REQUEST_YFG_AUTH
                                    )
                                }
                                3 -> {
                                    withdrawOption()
                                }
                            }
                        } else {
                            // Each dialog can't be cancelled or dismissed by an outside touch, so
                            // its button is the only way out. The button posts WithdrawEvent and
                            // closes this screen.
                            val alertDialog =
                                MMiddleAlertDialog.Builder(this).setTitle("您本月的提现额度已用完。请试试其它提现方式。")
                                    .setPositiveButton(
                                        "确定"
                                    ) { dialog, which ->
                                        EventBus.getDefault()
                                            .post(WithdrawEvent())
                                        finish()
                                    }.create()
                            alertDialog.setCancelable(false)
                            alertDialog.setCanceledOnTouchOutside(false)
                            alertDialog.show()
                        }
                    } else {
                        val alertDialog =
                            MMiddleAlertDialog.Builder(this).setTitle("抱歉，个体工商户提现通道暂时无法服务，请试试其它提现方式。")
                                .setPositiveButton(
                                    "确定"
                                ) { dialog, which ->
                                    EventBus.getDefault()
                                        .post(WithdrawEvent())
                                    finish()
                                }.create()
                        alertDialog.setCancelable(false)
                        alertDialog.setCanceledOnTouchOutside(false)
                        alertDialog.show()
                    }
                    else -> {
                        val alertDialog =
                            MMiddleAlertDialog.Builder(this).setTitle("十分抱歉，提现业务正在升级，暂时无法提现。若有疑问请联系平台客服。")
                                .setPositiveButton(
                                    "确定"
                                ) { dialog, which ->
                                    EventBus.getDefault()
                                        .post(WithdrawEvent())
                                    finish()
                                }.create()
                        alertDialog.setCancelable(false)
                        alertDialog.setCanceledOnTouchOutside(false)
                        alertDialog.show()
                    }
                }
            }
            else -> {
                // WithdrawEvent is posted before finishing so that EventBus subscribers hear about
                // the withdrawal.
                startActivity(WithdrawResultActivity.createIntent(this, resp))
                EventBus.getDefault().post(WithdrawEvent())
                finish()
            }
        }
    }

    /**
     * Lists the work-type choices. The click passes the bound position to itemClick, which
     * updateMainView sets.
     */
    inner class TypeFilterAdapter(var data: List<TypeFilterBean>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var itemClick: ((Int) -> Unit)? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return inflate(parent, R.layout.item_sort_work_type)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val holderView = holder.itemView
            val bean = data[position]
            holderView.tv_content.text = bean.type
            holderView.tv_content.isSelected = bean.isSelect
            holderView.iv_check_hint.visibility = if (bean.isSelect) View.VISIBLE else View.GONE

            // The position is captured at bind time. It stays valid because changes to the list
            // are followed by notify calls.
            holderView.setOnClickListener {
                itemClick?.invoke(position)
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }
    }

    /**
     * Lists the filtered settlements. Each row shows name, time, amount and a check mark from
     * isSelect, and a tap reports the position to selectOption.
     */
    inner class WithdrawWorkAdapter(var data: List<FilterWorkBean?> = arrayListOf()) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var selectOption: ((Int) -> Unit)? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return inflate(parent, R.layout.item_withdraw_work)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val holderView = holder.itemView
            val bean = data[position]
            holderView.tv_name.text = bean?.name
            holderView.tv_time.text = bean?.createTime

            // Shows amount, the same field amountCalculate sums. The price filter, by contrast,
            // tests amountValue.
            holderView.tv_price.text = "￥ ${bean?.amount}"
            holderView.iv_check.isSelected = bean?.isSelect ?: false

            holderView.setOnClickListener {
                selectOption?.invoke(position)
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }
    }

    /**
     * One entry in the type panel. isSelect drives the highlighted text and the check icon.
     */
    inner class TypeFilterBean(var type: String? = null, var isSelect: Boolean = false)

    /**
     * Results other than RESULT_OK are ignored, so a cancelled coupon pick or authorization leaves
     * the state unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // has_select false clears the coupon. In both cases amountCalculate(false) adds
                // the coupon, if any, to the total without refetching the list, and shows
                // "已选择1个红包" when one is chosen.
                REQUEST_COUPON -> if (data == null) return else {
                    val hasSelect = data.getBooleanExtra("has_select", false)
                    if (hasSelect) {
                        curCoupon = data.getSerializableExtra("coupon") as CouponBean?
                    } else {
                        curCoupon = null
                    }
                    amountCalculate(false)
                }

                // Successful authorization submits the same selection again.
                REQUEST_YFG_AUTH ->{
                    withdrawOption()
                }
            }
        }
    }

    // 按金额分档估算个税
    private fun getTax(amount: Float): Float {
        // The brackets are checked from the top, so each amount uses the first matching formula.
        // For example, 2000 gives (2000 − 800) × 0.2 = 240, 10000 gives 10000 × 0.8 × 0.2 = 1600,
        // 30000 gives 30000 × 0.8 × 0.3 − 2000 = 5200, and anything up to 800 gives 0.
        return when {
            amount > 62500 -> (amount * 0.8f * 0.4f) - 7000
            amount > 25000 -> (amount * 0.8f * 0.3f) - 2000
            amount > 4000 -> (amount * 0.8f) * 0.2f
            amount > 800 -> (amount - 800) * 0.2f
            else -> 0f
        }
    }
}
