/*
 * Builds the badge wall screen. afterCreate starts two independent loads: the user's name and
 * avatar, and the ids of owned badges. The owned-ids request chains into the wall request, so
 * userBadgeIds is filled before any BadgeFragment is created. fillBadgeWall makes a combined tab
 * at index 0 and one tab per category at index + 1. tabList and fragmentList share those indices,
 * and selectTab uses each index as text for the fragment tag.
 */
package com.valleto.voicemountain.mine.badge

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.BadgeBean
import com.valleto.voicemountain.bean.BadgeWallResponse
import com.valleto.voicemountain.ext.dp2px
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.widget.GlideCircleTransform
import kotlinx.android.synthetic.main.activity_badge.*

class BadgeActivity : BaseActivity() {
    // Index of the visible tab, or -1 before the first selectTab call.
    private var mCurIndex = -1
    private val fragmentList = mutableListOf<BadgeFragment>()
    private val tabList = mutableListOf<ViewGroup>()      //所有tab视图
    // The ids of owned badges, passed to every BadgeFragment and used as the count numerator.
    private val userBadgeIds = mutableListOf<Int>()

    override fun afterCreate() {
        super.afterCreate()
        setTitle("我的徽章墙", Color.parseColor("#F66458"))
        loadUserData()
        loadUserBadge()
    }

    private fun loadUserData() {
        addDisposable(DataProvider.dataService.userInfo()
            .compose(RxStreamUtils.apply())
            .subscribe({
                if (it?.t != null) {
                    val userInfo = it.t
                    tv_name.text = userInfo.nickname
                    Glide.with(this)
                        .load(userInfo.photoUrl)
                        .transform(GlideCircleTransform(this))
                        .placeholder(R.drawable.ic_avatar_default)
                        .into(iv_avatar)
                }
            }, {
                // This failure path also hides the loading dialog, which only loadUserBadge shows.
                hideDialogLoading()
                MToast.showShort(it?.message)
            }))
    }

    private fun loadUserBadge() {
        // One loading dialog covers both chained requests and is hidden in loadBadgeWall or in
        // either error callback.
        showDialogLoading()
        addDisposable(DataProvider.dataService.getUserBadgeList()
            .compose(RxStreamUtils.apply())
            .subscribe({
                if (it?.t != null) {
                    val badgeResponse = it.t
                    // A null or empty server list leaves the owned ids empty.
                    userBadgeIds.clear()
                    badgeResponse.userBadgeList?.takeIf { list -> list.isNotEmpty() }?.let { list ->
                        userBadgeIds.addAll(list)
                    }
                }
                // The wall loads even when the response body is null, and then shows zero owned
                // badges.
                loadBadgeWall()
            }, {
                hideDialogLoading()
                MToast.showShort(it?.message)
            }))
    }

    private fun loadBadgeWall() {
        addDisposable(DataProvider.dataService.getBadgeWall()
            .compose(RxStreamUtils.apply())
            .subscribe({
                hideDialogLoading()
                if (it?.t != null) {
                    fillBadgeWall(it.t)
                }
            }, {
                hideDialogLoading()
                MToast.showShort(it?.message)
            }))
    }

    private fun fillBadgeWall(badgeWall: BadgeWallResponse) {
        // With no categories the screen gets no tabs and no fragments, and the count text keeps
        // its layout value.
        if (badgeWall.categoryList.isNullOrEmpty()) {       //如果没有徽章内容，不展示
            return
        }

        val totalList = mutableListOf<BadgeBean>()      //全部情况的列表

        val allTitleView = getTabView(0, "全部")
        tabList.add(allTitleView)
        val tabLayoutParams = LinearLayout.LayoutParams(dp2px(90f), ViewGroup.LayoutParams.MATCH_PARENT)
        ll_tab.addView(allTitleView, tabLayoutParams)

        // totalList is still empty here and fills in the loop below, so updateData at the end
        // passes the full list to the combined fragment.
        val allFragment = BadgeFragment.newInstance(totalList, userBadgeIds)
        fragmentList.add(allFragment)

        var totalCount = 0
        badgeWall.categoryList!!.forEachIndexed { index, badgeCategory ->
            val tabView = getTabView(index + 1, badgeCategory?.category)
            tabList.add(tabView)
            ll_tab.addView(tabView, tabLayoutParams)

            val tabFragment = BadgeFragment.newInstance(badgeCategory?.badgeList, userBadgeIds)
            fragmentList.add(tabFragment)

            // For example, categories with 3 and 5 badges give a total of 8, and a category whose
            // list is null adds 0.
            totalCount += badgeCategory?.badgeList?.size ?: 0
            totalList.addAll(badgeCategory?.badgeList ?: mutableListOf())
        }

        // The numerator counts every owned id, whether or not that id appears on this wall.
        tv_badge_count.text = "徽章: ${userBadgeIds.size}/$totalCount"
        allFragment.updateData(totalList)

        selectTab(0)
    }

    private fun selectTab(index: Int) {
        // Tapping the tab that is already shown does nothing.
        if (mCurIndex == index) {
            return
        }

        val ft = supportFragmentManager.beginTransaction()

        // The first selection has nothing to unselect, because mCurIndex is still -1.
        if (mCurIndex >= 0) {
            tabList[mCurIndex].apply {
                this.isSelected = false
                this.findViewById<View>(R.id.view_hint).visibility = View.GONE
            }
            supportFragmentManager.findFragmentByTag(mCurIndex.toString())?.let {
                ft.hide(it)
            }
        }

        mCurIndex = index

        tabList[mCurIndex].apply {
            this.isSelected = true
            this.findViewById<View>(R.id.view_hint).visibility = View.VISIBLE
        }

        var showFragment = supportFragmentManager.findFragmentByTag(mCurIndex.toString())
        // A fragment is added only on the first visit to its tab and is shown or hidden after
        // that, so it keeps its state between switches.
        if (showFragment == null) {
            showFragment = fragmentList[mCurIndex]
            ft.add(R.id.fl_badge, showFragment, mCurIndex.toString())
        } else {
            ft.show(showFragment)
        }
        ft.commit()
    }

    private fun getTabView(index: Int, title: String?): ViewGroup {
        // The view is inflated without a parent, so its size comes from the layout params passed
        // to addView.
        val tabView = LayoutInflater.from(this).inflate(R.layout.view_badge_tab, null) as ViewGroup
        tabView.findViewById<TextView>(R.id.title).text = title
        // The tag keeps the tab's index, and the click listener reads it back to select that tab.
        tabView.tag = index
        tabView.setOnClickListener {
            selectTab(tabView.tag as Int)
        }
        return tabView
    }

    override fun getContentViewId() = R.layout.activity_badge
}
