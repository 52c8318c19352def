/*
 * Shows one work item's detail screen, whose content depends on whether a token is stored. On
 * every resume a logged-in user's badge ids are fetched, then label ids, then the work detail,
 * each request started from the previous one's success callback; a logged-out user gets only the
 * detail request. fillData renders price, description, requirement sections, company info and the
 * bottom action area. The two id lists are shared state that getBadgeView and getLabelView read to
 * highlight what the user already holds, which is why they are loaded before the detail. Any
 * failed request hides the loading dialog and toasts the error message.
 */
package com.valleto.voicemountain.home

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.android.flexbox.FlexboxLayout
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.WorkBadgeBean
import com.valleto.voicemountain.bean.WorkDetailBean
import com.valleto.voicemountain.bean.request.WorkDetailRequest
import com.valleto.voicemountain.ext.dp2px
import com.valleto.voicemountain.login.LoginActivity
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.SpProvider
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.utils.MiniProgramJumpUtils
import com.valleto.voicemountain.widget.GlideRoundTransform

import kotlinx.android.synthetic.main.activity_work_detail.*

class WorkDetailActivity : BaseActivity() {

    companion object {

        /**
         * Stores workId under the "id" extra, which loadData reads back with getIntExtra and a
         * default of -1.
         */
        fun createIntent(context: Context?, workId: Int?): Intent {
            return Intent(context, WorkDetailActivity::class.java)
                    .putExtra("id", workId)
        }

    }

    // Recomputed on each onResume; fillData reads it to choose between the login prompt and the
    // claim controls.
    private var isLogin = false
    // Ids of badges the user holds, filled by loadUserBadge; getBadgeView checks membership with a
    // nullable bean id, hence the nullable element type.
    private val userBadgeIds = mutableListOf<Int?>()
    // Ids of labels the user holds, filled by loadUserLabel and checked by getLabelView to set
    // each label's selected state.
    private val userLabelIds = mutableListOf<Int?>()

    override fun getContentViewId(): Int {
        return R.layout.activity_work_detail
    }

    override fun afterCreate() {
        super.afterCreate()

        setTitle("工作详情", Color.parseColor("#FFFFFF"))

    }

    // Loading here rather than in afterCreate means every return to this screen reloads with the
    // current token, for example after LoginActivity finishes.
    override fun onResume() {
        super.onResume()

        // A missing or empty token counts as logged out.
        isLogin = !TextUtils.isEmpty(SpProvider.spUtils.getString("token", ""))
        if (isLogin) {
            loadUserBadge()
        } else {
            loadData()
        }

    }

    // First step of the logged-in chain; it shows the loading dialog that loadData's callbacks, or
    // any error callback, later hide.
    private fun loadUserBadge() {
        showDialogLoading()

        addDisposable(DataProvider.getDataService().getUserBadgeList()
                .compose(RxStreamUtils.apply())
                .subscribe({ data ->
                    if (data != null && data.t != null) {
                        // Clearing first keeps repeated resumes from piling up duplicate ids; when
                        // the response or its body is null, the ids from the previous load stay in
                        // place.
                        userBadgeIds.clear()
                        data.t.userBadgeList?.let {
                            if (it.isNotEmpty()) {
                                userBadgeIds.addAll(it)
                            }
                        }
                    }
                    // Called whether or not the response held ids, so the chain always reaches
                    // loadData after a successful badge request.
                    loadUserLabel()
                }, { error ->
                    hideDialogLoading()
                    MToast.showShort(error?.message)
                }))

    }

    // Shows no dialog of its own, relying on the one opened in loadUserBadge.
    private fun loadUserLabel() {
        addDisposable(DataProvider.getDataService().getUserLabelList()
                .compose(RxStreamUtils.apply())
                .subscribe({ data ->
                    if (data != null && data.t != null) {
                        // Cleared only when a body arrived, for the same reason as the badge list.
                        userLabelIds.clear()
                        data.t.userLabelList?.let {
                            if (it.isNotEmpty()) {
                                userLabelIds.addAll(it)
                            }
                        }
                    }
                    loadData()
                }, { error ->
                    hideDialogLoading()
                    MToast.showShort(error?.message)
                }))

    }

    // Both the logged-in chain and the logged-out path end here, so fillData sees badge and label
    // ids that are already loaded.
    private fun loadData() {
        val request = WorkDetailRequest()
        request.workId = intent.getIntExtra("id", -1)
        addDisposable(DataProvider.getDataService().getWorkDetail(request)
                .compose(RxStreamUtils.apply())
                .subscribe({ data ->
                    hideDialogLoading()
                    // A null response or body hides the dialog but leaves the views unfilled.
                    if (data != null && data.t != null) {
                        fillData(data.t)
                    }
                },{error ->
                    hideDialogLoading()
                    MToast.showShort(error?.message)
                }))

    }

    // Fills every view from the bean and wires the click handlers; it depends on isLogin,
    // userBadgeIds and userLabelIds being set beforehand.
    private fun fillData(bean: WorkDetailBean) {
        tv_title.text = bean.workName
        // Prefers viewPrice, then workUnitPrice, then "暂无". Example: viewPrice "" and
        // workUnitPrice "50" give "￥ 50/任务"; viewPrice "30" with viewPriceType "小时" gives "￥
        // 30/小时".
        tv_price.text = "￥ ${if (TextUtils.isEmpty(bean.viewPrice)) (if (TextUtils.isEmpty(bean.workUnitPrice)) "暂无" else bean.workUnitPrice) else bean.viewPrice}"
        // The suffix follows only viewPrice; the fallback always appends "/任务", even after "暂无".
        if (!TextUtils.isEmpty(bean.viewPrice)) {
            tv_price.append("/${bean.viewPriceType}")
        } else {
            tv_price.append("/任务")
        }
        tv_people_count.text = bean.getCountDesc()
        tv_time.text = bean.getTimeDesc()
        tv_status.text = bean.getWorkStatusDesc()
        tv_status.setTextColor(bean.getWorkStatusColor())

        tv_desc.maxEms = 200
        // A description longer than 200 characters shows its first 200 plus the toggle button.
        // Example: 250 characters show characters 0–199 and a visible button; 200 or fewer show in
        // full with the button gone.
        if ((bean.description?.length ?: 0) > 200) {
            btn_desc_option.visibility = View.VISIBLE
            tv_desc.text = Html.fromHtml(bean?.description?.substring(0, 200))
        } else {
            btn_desc_option.visibility = View.GONE
            tv_desc.text = Html.fromHtml(bean?.description)
        }

        // The button's selected flag holds the expand state: selected shows the full HTML with no
        // ems limit, unselected goes back to the 200-character cut. The cut cannot overrun,
        // because the button is only visible for descriptions over 200 characters.
        btn_desc_option.setOnClickListener {
            btn_desc_option.isSelected = !btn_desc_option.isSelected
            if (btn_desc_option.isSelected) {
                //展开
                tv_desc.maxEms = Int.MAX_VALUE
                tv_desc.text = Html.fromHtml(bean?.description)
                btn_desc_option.text = "收起"
                btn_desc_option.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_arrow_up_common), null)
            } else {
                tv_desc.maxEms = 200
                tv_desc.text = Html.fromHtml(bean?.description?.substring(0, 200))
                btn_desc_option.text = "展开"
                btn_desc_option.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_arrow_down_common), null)
            }
        }

        // Builds two flat lists: requirements with receiveType 1 go to badges, all others go to
        // labels. Each requirement adds its condition text followed by its receiveList items, so a
        // String acts as a section header and each WorkBadgeBean belongs to the header before it.
        // Example: [condA, b1, b2, condB, b3] becomes two titled rows, holding b1,b2 and b3.
        bean.receiveRequireList?.let {
            val badgeStrings = mutableListOf<Any?>()
            val labelStrings = mutableListOf<Any?>()
            it.forEach {
                if (it?.receiveType != 1) {
                    labelStrings.add(it?.getConditionDesc())
                    it?.receiveList?.let {
                        labelStrings.addAll(it)
                    }
                } else {
                    badgeStrings.add(it?.getConditionDesc(isBadge = true))
                    it?.receiveList?.let {
                        badgeStrings.addAll(it)
                    }
                }
            }

            // Only drawn when this list has entries; when receiveRequireList itself is null,
            // neither section's visibility is changed here.
            if (badgeStrings.isEmpty()) {
                ll_badge.visibility = View.GONE
            } else {
                ll_badge.visibility = View.VISIBLE
                // Removing old children first keeps a reload from stacking a second copy of the
                // sections.
                ll_badge_container.removeAllViews()
                // Holds at most one FlexboxLayout, the one for the current header; it is cleared
                // at each new header.
                var mCurContainerViews = mutableListOf<FlexboxLayout>()
                badgeStrings.forEach { item ->
                    when (item) {
                        is String -> {
                            // A null header text matches neither branch, so the items after it go
                            // into the previous section's box.
                            mCurContainerViews.clear()

                            var params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            ll_badge_container.addView(getTitleView(item), params)
                            mCurContainerViews.add(getFlexBoxContainerView())
                            params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            ll_badge_container.addView(mCurContainerViews[0], params)
                        }
                        is WorkBadgeBean -> {
                            // Items before any header have no box to go into and are dropped.
                            if (mCurContainerViews.size > 0) {
                                // Badge tiles use a fixed 110×120 dp size and wrap onto new rows.
                                val params = FlexboxLayout.LayoutParams(dp2px(this, 110F), dp2px(this, 120F))
                                mCurContainerViews[0].addView(getBadgeView(item), params)
                            }
                        }
                    }
                }
            }

            if (labelStrings.isEmpty()) {
                ll_label.visibility = View.GONE
            } else {
                ll_label.visibility = View.VISIBLE
                // Same header-and-items walk as the badges, but each label is as wide as its
                // content and 40 dp tall.
                ll_label_container.removeAllViews()
                var mCurContainerViews = mutableListOf<FlexboxLayout>()
                labelStrings.forEach { item ->
                    when (item) {
                        is String -> {
                            mCurContainerViews.clear()

                            var params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            ll_label_container.addView(getTitleView(item), params)
                            mCurContainerViews.add(getFlexBoxContainerView())
                            params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            ll_label_container.addView(mCurContainerViews[0], params)
                        }
                        is WorkBadgeBean -> {
                            if (mCurContainerViews.size > 0) {
                                val params = FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, dp2px(this, 40F))
                                mCurContainerViews[0].addView(getLabelView(item), params)
                            }
                        }
                    }
                }
            }
        }

        // Company logo with corners rounded by 6 dp.
        Glide.with(this)
                .load(bean.companyLogoUrl)
                .transform(GlideRoundTransform(this, dp2px(this, 6F)))
                .into(iv_company)
        tv_company.text = bean.companyName

        if (isLogin) {
            // A non-negative error type means the work cannot be claimed: the claim button and
            // hint row hide and tv_bottom_hint shows a message for codes 1–5. Codes 1 and 3 also
            // grey the button area and the text.
            val errorType = bean.getWorkErrorType()

            if (errorType >= 0) {   //不可领取工作

                ll_hint.visibility = View.GONE
                btn_option.visibility = View.GONE
                tv_bottom_hint.visibility = View.VISIBLE

                when (errorType) {
                    4 -> {    //将于xxx时间开放
                        tv_bottom_hint.text = "将于${bean.startTime}开放领取~"
                    }
                    5 -> {     //超过领取时间
                        tv_bottom_hint.text = "啊哦，工作已经过期了~"
                    }
                    3 -> {        //领取完
                        fl_btn_container.setBackgroundColor(Color.parseColor("#EDEDED"))
                        tv_bottom_hint.text = "结束了，下次早点来吧~"
                        tv_bottom_hint.setTextColor(Color.parseColor("#999999"))
                    }
                    2 -> {         //自己超时
                        tv_bottom_hint.text = "啊哦，已经过了领取时间了～"
                    }
                    1 -> {
                        fl_btn_container.setBackgroundColor(Color.parseColor("#EDEDED"))
                        tv_bottom_hint.text = "目前已领完，过会再来看看吧~"
                        tv_bottom_hint.setTextColor(Color.parseColor("#999999"))
                    }

                }

            } else {    //可以领取工作

                // Hides every bottom control first so that only those chosen for the current
                // button status end up visible.
                fl_btn_container.visibility = View.GONE
                tv_bottom_hint.visibility = View.GONE
                btn_option.visibility = View.GONE
                ll_hint.visibility = View.GONE
                fl_btn_container_2.visibility = View.GONE

                // A null button status hides the whole bottom area.
                bean.getBtnStatus()?.let {

                    ll_bottom_area.visibility = View.VISIBLE

                    // Positive statuses mean already claimed. Statuses 1 and 2 show a disabled
                    // "已领取" button whose hint depends on the status. Statuses 3 and up use the
                    // second container with the claimed-task count, and only 3 and 4 show
                    // btn_cancel, which opens the work in the mini program. Status 4 leaves the
                    // count text as it was.
                    if (it > 0) {   //已领取
                        if (it < 3) {
                            fl_btn_container.visibility = View.VISIBLE
                            btn_option.visibility = View.VISIBLE
                            ll_hint.visibility = View.VISIBLE
                            btn_option.setTextColor(Color.parseColor("#FFFFFF"))
                            btn_option.text = "已领取"
                            btn_option.isEnabled = false
                            btn_option.background = ContextCompat.getDrawable(this, R.drawable.cor_4_solid_e1e1e1)
                            when (it) {
                                2 -> {
                                    tv_hint.text = "领取成功，请及时与企业取得联系，以免工作关闭~"
                                }
                                else -> {
                                    tv_hint.text = "领取成功，请使用电脑登录声谷网站执行任务~"
                                }
                            }

                        } else {
                            fl_btn_container_2.visibility = View.VISIBLE
                            btn_cancel.visibility = View.GONE
                            when (it) {
                                3 -> {
                                    tv_cancel_hint.text = "已成功领取${bean.currentTaskCanDraw}个任务!"
                                    btn_cancel.visibility = View.VISIBLE
                                    btn_cancel.setOnClickListener {
                                        MiniProgramJumpUtils.getInstance().jump2WorkDetail(bean.id)
                                    }
                                }
                                4 -> {
                                    btn_cancel.visibility = View.VISIBLE
                                    btn_cancel.setOnClickListener {
                                        MiniProgramJumpUtils.getInstance().jump2WorkDetail(bean.id)
                                    }
                                }
                                else -> {
                                    tv_cancel_hint.text = "已成功领取${bean.currentTaskCanDraw}个任务!"
                                }
                            }

                        }

                    } else {
                        // Negative statuses show a disabled grey "领取" button with a red hint
                        // chosen from -1 to -4; any other negative value leaves the hint text as
                        // it was.
                        if (it < 0) {   //不可领取
                            fl_btn_container.visibility = View.VISIBLE
                            btn_option.visibility = View.VISIBLE
                            ll_hint.visibility = View.VISIBLE
                            btn_option.isEnabled = false
                            btn_option.text = "领取"
                            tv_hint.setTextColor(Color.parseColor("#FF3838"))
                            btn_option.setTextColor(Color.parseColor("#FFFFFF"))
                            btn_option.isEnabled = false
                            btn_option.background = ContextCompat.getDrawable(this, R.drawable.cor_4_solid_e1e1e1)
                            when (it) {
                                -1 -> {  //条件限制
                                    tv_hint.text = "您还未满足该工作要求，暂时不能领取"
                                }
                                -2 -> {       //任务领取限制
                                    tv_hint.text = "该任务最多领取${bean.limitTaskDrawed}个，您已不能再领取~"
                                }
                                -3 -> {          //放弃
                                    tv_hint.text = "您不久前已取消了该工作，暂时不能领取~"
                                }
                                -4 -> {
                                    tv_hint.text = "该任务最多领取${bean.currentTaskCanDraw}个，您已不能再领取~"
                                }
                            }
                        } else {
                            // Status 0 is claimable: an enabled yellow button that opens the work
                            // in the mini program.
                            fl_btn_container.visibility = View.VISIBLE
                            btn_option.visibility = View.VISIBLE
                            ll_hint.visibility = View.VISIBLE
                            btn_option.isEnabled = true
                            tv_hint.text = "您已满足该工作要求，可以领取~"
                            btn_option.text = "领取"
                            btn_option.setTextColor(Color.parseColor("#090909"))
                            btn_option.background = ContextCompat.getDrawable(this, R.drawable.cor_4_solid_ffe300)
                            btn_option.setOnClickListener {
                                MiniProgramJumpUtils.getInstance().jump2WorkDetail(bean.id)
                            }
                        }
                    }

                } ?: run {
                    ll_bottom_area.visibility = View.GONE
                }

            }

        } else {

            // Logged out: the button opens LoginActivity, and onResume reloads this screen with
            // the new token when the user comes back.
            ll_bottom_area.visibility = View.VISIBLE
            fl_btn_container.visibility = View.VISIBLE
            btn_option.visibility = View.VISIBLE
            ll_hint.visibility = View.GONE
            btn_option.isEnabled = true
            btn_option.text = "请登录领取任务"
            btn_option.setTextColor(Color.parseColor("#090909"))
            btn_option.background = ContextCompat.getDrawable(this, R.drawable.cor_4_solid_ffe300)
            btn_option.setOnClickListener {
                startActivity(LoginActivity.createIntent(this))
            }
        }


    }

    // Inflated with no parent, so the layout params come from the addView call in fillData.
    private fun getTitleView(title: String): TextView {
        val view = LayoutInflater.from(this)
                .inflate(R.layout.item_work_badge_title, null) as TextView
        view.text = title
        return view
    }

    private fun getFlexBoxContainerView(): FlexboxLayout {
        val flexboxLayout = FlexboxLayout(this)
        // Wrapping lets a section's badges or labels flow onto further rows instead of overflowing
        // one line.
        flexboxLayout.flexWrap = FlexboxLayout.FLEX_WRAP_WRAP
        return flexboxLayout
    }

    // A badge the user holds gets the light logo and dark #333333 text; any other badge gets the
    // dark logo and grey #C4C4C4 text. Membership is tested against userBadgeIds, so a null bean
    // or id matches only if that list holds a null.
    private fun getBadgeView(workBadgeBean: WorkBadgeBean?): View {
        val view = LayoutInflater.from(this)
                .inflate(R.layout.item_work_badge, null) as LinearLayout
        val setColor = userBadgeIds.contains(workBadgeBean?.id)
        Glide.with(this)
                .load(if (setColor) workBadgeBean?.getLightLogoUrl() else workBadgeBean?.getDarkLogoUrl())
                .into(view.findViewById<ImageView>(R.id.iv_img_badge))
        view.findViewById<TextView>(R.id.tv_badge_name).apply {
            text = workBadgeBean?.name
            setTextColor(Color.parseColor(if (setColor) "#333333" else "#C4C4C4"))
        }
        return view
    }

    // Marks the label selected when its id is in userLabelIds, leaving its look to the
    // item_work_label layout.
    private fun getLabelView(workBadgeBean: WorkBadgeBean?): View {
        val view = LayoutInflater.from(this)
                .inflate(R.layout.item_work_label, null) as FrameLayout
        view.findViewById<TextView>(R.id.tv_label_name).apply {
            text = workBadgeBean?.name
            isSelected = userLabelIds.contains(workBadgeBean?.id)
        }
        return view
    }

}
