/*
 * Builds the home screen: a top banner pager, two ad slots and seven tabs, each showing its own
 * WorkListFragment in one container. afterCreate registers with EventBus, lets pull-to-refresh
 * start only while the app bar is fully expanded, starts the three network loads, then builds the
 * tabs. Each load goes through RxStreamUtils.apply(), is handed to addDisposable, and on success
 * fills only its own part of the view, so the three results may arrive in any order. The state
 * shared between methods is mCurIndex and fragmentMap: loadAllData reads them to refresh the
 * visible tab, and selectTab writes them. The pull-to-refresh spinner is turned off only when a
 * HomeListRefreshEvent arrives.
 */
package com.valleto.voicemountain.home

import android.graphics.Typeface
import android.support.design.widget.AppBarLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.baoyz.widget.PullRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseFragment
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.ADResponse
import com.valleto.voicemountain.bean.BannerResponse
import com.valleto.voicemountain.bean.request.ADRequest
import com.valleto.voicemountain.event.HomeListRefreshEvent
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.utils.BannerJumpUtils
import com.valleto.voicemountain.widget.GlideRoundTransform
import com.valleto.voicemountain.widget.RatioFrameLayout

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeFragment : BaseFragment() {

    /**
     * Index of the visible tab, or -1 before any tab is chosen; because selectTab returns early
     * when asked for the current index, starting at -1 lets the first selectTab(0) run.
     */
    private var mCurIndex = -1
    /**
     * Maps tab index 0..6 to its list fragment; initMain fills it once, and the same instances are
     * reused on every tab switch.
     */
    private val fragmentMap = mutableMapOf<Int, WorkListFragment>()


    override fun afterCreate() {
        super.afterCreate()
        EventBus.getDefault().register(this)

        // verticalOffset is 0 when the app bar is fully expanded and negative as it collapses, so
        // refresh is enabled only at the top; for example, an offset of -120 disables it.
        requireView().findViewById<AppBarLayout>(R.id.abl_top).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                requireView().findViewById<PullRefreshLayout>(R.id.view_refresh).isEnabled = verticalOffset >= 0
            }
        })
        // A pull reruns every home load, including a refresh of the visible tab's list.
        requireView().findViewById<PullRefreshLayout>(R.id.view_refresh).setOnRefreshListener(object : PullRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadAllData()
            }
        })
        // Runs before initMain, so mCurIndex is still -1 and fragmentMap is empty here; the tab
        // refresh inside loadAllData finds nothing and is skipped on this first call.
        loadAllData()
        initMain()
    }

    /**
     * Starts the banner request and both ad requests without waiting for any of them, then asks
     * the visible tab to refresh.
     */
    private fun loadAllData() {
        loadTopBannerData()
        loadAD1()
        loadAD2()

        // The lookup may return null, as on the first call when the map is still empty, so the
        // safe call skips the refresh instead of throwing.
        fragmentMap[mCurIndex]?.refresh()
    }

    private fun loadTopBannerData() {
        // Fetches the top banner; on error the message is shown in a short toast and the pager
        // keeps what it had.
        addDisposable(DataProvider.getDataService().getTopBanner()
                .compose(RxStreamUtils.apply())
                .subscribe(
                        {
                            // Only this success path calls hideDialogLoading; neither ad load
                            // does.
                            hideDialogLoading()
                            // A null response or a null t inside it leaves the pager as it was.
                            it?.also {
                                it.t?.also {
                                    initTopBanner(it)
                                }
                            }
                        },
                        {
                            MToast.showShort(it.message)
                        }
                ))
    }

    /**
     * Installs a new pager adapter only when bannerConf has entries; with a null or empty list the
     * previous adapter and its pages stay in place.
     */
    private fun initTopBanner(response: BannerResponse) {
        if (!response.bannerConf.isNullOrEmpty()) {
            requireView().findViewById<ViewPager>(R.id.vp_banner)
                    .adapter = TopBannerPageAdapter(context, response.bannerConf!!)
        }
    }

    /**
     * Requests ad slot 1 by setting adNumber to 1; loadAD2 is the same request with 2 and a
     * different handler.
     */
    private fun loadAD1() {
        val request = ADRequest().apply {
            adNumber = 1
        }
        addDisposable(DataProvider.getDataService().getAD(request)
                .compose(RxStreamUtils.apply())
                .subscribe(
                        {
                            it?.also {
                                it.t?.also {
                                    initAD1(it)
                                }
                            }
                        },
                        {
                            MToast.showShort(it.message)
                        }
                ))
    }

    /**
     * Fills the first ad slot from only the first adConf entry; an empty or null adConf hides the
     * whole rfl_1 block instead.
     */
    private fun initAD1(response: ADResponse) {
        if (!response.adConf.isNullOrEmpty()) {
            requireView().findViewById<RatioFrameLayout>(R.id.rfl_1).visibility = View.VISIBLE

            val bean = response.adConf?.get(0)
            bean?.also {
                // Style 0 shows the grid of up to four tiles and hides the single image; any other
                // style, for example 1, takes the single-image branch below.
                if (it.style == 0) {
                    //多个
                    requireView().findViewById<LinearLayout>(R.id.ll_multiple).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.iv_single).visibility = View.GONE

                    if (!it.contents.isNullOrEmpty()) {
                        // The index picks the tile: 0 to 3 fill fl_1 to fl_4, and entries past
                        // index 3 are ignored. With two contents only tiles 1 and 2 are updated,
                        // and tiles 3 and 4 keep whatever image and click listener they had
                        // before.
                        it.contents!!.forEachIndexed { index, bannerBean ->
                            when (index) {
                                0 -> {
                                    // The original download is kept in the disk cache, and
                                    // GlideRoundTransform is applied before the image goes into
                                    // the tile background.
                                    Glide.with(context)
                                            .load(bannerBean?.pic)
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .transform(GlideRoundTransform(context, 5))
                                            .into(requireView().findViewById<ImageView>(R.id.iv_item_1_bg))
                                    // The listener captures this content bean, so a tap passes it
                                    // and the context to BannerJumpUtils.jump; a later load
                                    // replaces the listener.
                                    requireView().findViewById<FrameLayout>(R.id.fl_1).setOnClickListener {
                                        BannerJumpUtils.jump(context, bannerBean)
                                    }
                                }
                                1 -> {
                                    Glide.with(context)
                                            .load(bannerBean?.pic)
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .transform(GlideRoundTransform(context, 5))
                                            .into(requireView().findViewById<ImageView>(R.id.iv_item_2_bg))
                                    requireView().findViewById<FrameLayout>(R.id.fl_2).setOnClickListener {
                                        BannerJumpUtils.jump(context, bannerBean)
                                    }
                                }
                                2 -> {
                                    Glide.with(context)
                                            .load(bannerBean?.pic)
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .transform(GlideRoundTransform(context, 5))
                                            .into(requireView().findViewById<ImageView>(R.id.iv_item_3_bg))
                                    requireView().findViewById<FrameLayout>(R.id.fl_3).setOnClickListener {
                                        BannerJumpUtils.jump(context, bannerBean)
                                    }
                                }
                                3 -> {
                                    Glide.with(context)
                                            .load(bannerBean?.pic)
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .transform(GlideRoundTransform(context, 5))
                                            .into(requireView().findViewById<ImageView>(R.id.iv_item_4_bg))
                                    requireView().findViewById<FrameLayout>(R.id.fl_4).setOnClickListener {
                                        BannerJumpUtils.jump(context, bannerBean)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    requireView().findViewById<LinearLayout>(R.id.ll_multiple).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.iv_single).visibility = View.VISIBLE

                    if (!it.contents.isNullOrEmpty()) {
                        // The isNullOrEmpty check above guards this [0] access, but the element
                        // itself may be null, which is why pic and the jump use it as nullable.
                        val contentBean = it.contents!![0]
                        Glide.with(context)
                                .load(contentBean?.pic)
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .transform(GlideRoundTransform(context, 5))
                                .into(requireView().findViewById<ImageView>(R.id.iv_single))
                        requireView().findViewById<ImageView>(R.id.iv_single).setOnClickListener {
                            BannerJumpUtils.jump(context, contentBean)
                        }
                    }
                }
            }
        } else {
            // With no ad entries the whole first ad block is removed from layout.
            requireView().findViewById<RatioFrameLayout>(R.id.rfl_1).visibility = View.GONE
        }
    }

    /**
     * Requests ad slot 2 by setting adNumber to 2; errors are shown in a toast and leave the slot
     * unchanged.
     */
    private fun loadAD2() {
        val request = ADRequest().apply {
            adNumber = 2
        }
        addDisposable(DataProvider.getDataService().getAD(request)
                .compose(RxStreamUtils.apply())
                .subscribe(
                        {
                            it?.also {
                                it.t?.also {
                                    initAD2(it)
                                }
                            }
                        },
                        {
                            MToast.showShort(it.message)
                        }
                ))
    }

    /**
     * Same logic as initAD1 but targets the views with the _2 suffix and rfl_2; the only
     * difference is how the single image is transformed.
     */
    private fun initAD2(response: ADResponse) {
        if (!response.adConf.isNullOrEmpty()) {
            requireView().findViewById<RatioFrameLayout>(R.id.rfl_2).visibility = View.VISIBLE
            // Only the first adConf entry is read; any later entries are ignored.
            response.adConf?.get(0)?.also {
                if (it.style == 0) {
                    //多个
                    requireView().findViewById<LinearLayout>(R.id.ll_multiple_2).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.iv_single_2).visibility = View.GONE

                    if (!it.contents.isNullOrEmpty()) {
                        // Same index-to-tile mapping as slot 1: 0 to 3 fill fl_1_2 to fl_4_2,
                        // later entries are ignored and unused tiles keep their old content.
                        it.contents!!.forEachIndexed { index, bannerBean ->
                            when (index) {
                                0 -> {
                                    Glide.with(context)
                                            .load(bannerBean?.pic)
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .transform(GlideRoundTransform(context, 5))
                                            .into(requireView().findViewById<ImageView>(R.id.iv_item_1_bg_2))
                                    requireView().findViewById<FrameLayout>(R.id.fl_1_2).setOnClickListener {
                                        BannerJumpUtils.jump(context, bannerBean)
                                    }
                                }
                                1 -> {
                                    Glide.with(context)
                                            .load(bannerBean?.pic)
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .transform(GlideRoundTransform(context, 5))
                                            .into(requireView().findViewById<ImageView>(R.id.iv_item_2_bg_2))
                                    requireView().findViewById<FrameLayout>(R.id.fl_2_2).setOnClickListener {
                                        BannerJumpUtils.jump(context, bannerBean)
                                    }
                                }
                                2 -> {
                                    Glide.with(context)
                                            .load(bannerBean?.pic)
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .transform(GlideRoundTransform(context, 5))
                                            .into(requireView().findViewById<ImageView>(R.id.iv_item_3_bg_2))
                                    requireView().findViewById<FrameLayout>(R.id.fl_3_2).setOnClickListener {
                                        BannerJumpUtils.jump(context, bannerBean)
                                    }
                                }
                                3 -> {
                                    Glide.with(context)
                                            .load(bannerBean?.pic)
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .transform(GlideRoundTransform(context, 5))
                                            .into(requireView().findViewById<ImageView>(R.id.iv_item_4_bg_2))
                                    requireView().findViewById<FrameLayout>(R.id.fl_4_2).setOnClickListener {
                                        BannerJumpUtils.jump(context, bannerBean)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    requireView().findViewById<LinearLayout>(R.id.ll_multiple_2).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.iv_single_2).visibility = View.VISIBLE

                    if (!it.contents.isNullOrEmpty()) {
                        val contentBean = it.contents!![0]
                        // FitCenter runs before GlideRoundTransform here, while slot 1's single
                        // image gets only the rounding transform.
                        Glide.with(context)
                                .load(contentBean?.pic)
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .transform(FitCenter(context), GlideRoundTransform(context, 5))
                                .into(requireView().findViewById<ImageView>(R.id.iv_single_2))
                        requireView().findViewById<ImageView>(R.id.iv_single_2).setOnClickListener {
                            BannerJumpUtils.jump(context, contentBean)
                        }
                    }
                }
            }
        } else {
            requireView().findViewById<RatioFrameLayout>(R.id.rfl_2).visibility = View.GONE
        }
    }

    /**
     * Layout inflated for this fragment; every view id used in this class is looked up inside it.
     */
    override fun getContentViewId(): Int {
        return R.layout.fragment_home
    }

    /**
     * Creates one WorkListFragment per tab, passing the same index that is used as the map key. It
     * binds each tab view to that index and then shows tab 0. It uses requireView, so it must run
     * after the view exists.
     */
    private fun initMain() {
        fragmentMap[0] = WorkListFragment.newInstance(0)
        fragmentMap[1] = WorkListFragment.newInstance(1)
        fragmentMap[2] = WorkListFragment.newInstance(2)

        fragmentMap[3] = WorkListFragment.newInstance(3)
        fragmentMap[4] = WorkListFragment.newInstance(4)
        fragmentMap[5] = WorkListFragment.newInstance(5)
        fragmentMap[6] = WorkListFragment.newInstance(6)

        // Tab views map to indexes in this order: all 0, start 1, in progress 2, service 3, tag 4,
        // collect 5, compose 6.
        requireView().findViewById<LinearLayout>(R.id.tab_all).setOnClickListener { selectTab(0) }
        requireView().findViewById<LinearLayout>(R.id.tab_start).setOnClickListener { selectTab(1) }
        requireView().findViewById<LinearLayout>(R.id.tab_in_progress).setOnClickListener { selectTab(2) }
        requireView().findViewById<LinearLayout>(R.id.tab_service).setOnClickListener { selectTab(3) }
        requireView().findViewById<LinearLayout>(R.id.tab_tag).setOnClickListener { selectTab(4) }
        requireView().findViewById<LinearLayout>(R.id.tab_collect).setOnClickListener { selectTab(5) }
        requireView().findViewById<LinearLayout>(R.id.tab_compose).setOnClickListener { selectTab(6) }

        // Passes the same-index guard because mCurIndex is still -1, so the first tab is
        // highlighted and attached.
        selectTab(0)
    }

    /**
     * Switches tabs: every tab is set back to normal weight with its hint hidden, then the chosen
     * tab is bolded with its hint shown, and its fragment replaces the container content. index
     * must be a key of fragmentMap, 0..6, because the lookup below uses !! and throws for any
     * other key.
     */
    private fun selectTab(index: Int) {
        // A tap on the tab already shown does nothing, so no extra fragment transaction is made.
        if (mCurIndex == index) {
            return
        }

        //重置
        requireView().findViewById<TextView>(R.id.tv_all).typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        requireView().findViewById<View>(R.id.tab_all_hint).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_start).typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        requireView().findViewById<View>(R.id.tab_start_hint).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_in_progress).typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        requireView().findViewById<View>(R.id.tab_in_progress_hint).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_service).typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        requireView().findViewById<View>(R.id.tab_service_hint).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_tag).typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        requireView().findViewById<View>(R.id.tab_tag_hint).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_collect).typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        requireView().findViewById<View>(R.id.tab_collect_hint).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_compose).typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        requireView().findViewById<View>(R.id.tab_compose_hint).visibility = View.GONE

        // Stored before the highlight and the transaction, so a later loadAllData refreshes this
        // tab.
        mCurIndex = index

        // Index 0 falls to the else branch, which highlights the "all" tab; indexes 1 to 6 each
        // bold their own tab.
        when (mCurIndex) {
            1 -> {
                requireView().findViewById<TextView>(R.id.tv_start).typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                requireView().findViewById<View>(R.id.tab_start_hint).visibility = View.VISIBLE
            }
            2 -> {
                requireView().findViewById<TextView>(R.id.tv_in_progress).typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                requireView().findViewById<View>(R.id.tab_in_progress_hint).visibility = View.VISIBLE
            }
            3 -> {
                requireView().findViewById<TextView>(R.id.tv_service).typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                requireView().findViewById<View>(R.id.tab_service_hint).visibility = View.VISIBLE
            }
            4 -> {
                requireView().findViewById<TextView>(R.id.tv_tag).typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                requireView().findViewById<View>(R.id.tab_tag_hint).visibility = View.VISIBLE
            }
            5 -> {
                requireView().findViewById<TextView>(R.id.tv_collect).typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                requireView().findViewById<View>(R.id.tab_collect_hint).visibility = View.VISIBLE
            }
            6 -> {
                requireView().findViewById<TextView>(R.id.tv_compose).typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                requireView().findViewById<View>(R.id.tab_compose_hint).visibility = View.VISIBLE
            }
            else -> {
                requireView().findViewById<TextView>(R.id.tv_all).typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                requireView().findViewById<View>(R.id.tab_all_hint).visibility = View.VISIBLE
            }
        }

        // replace removes the fragment in fl_container and adds the chosen instance, which comes
        // from the map rather than being created again; commit schedules the change instead of
        // running it at once.
        childFragmentManager.beginTransaction().apply {
            replace(R.id.fl_container, fragmentMap[mCurIndex]!!)
            commit()
        }
    }


    /**
     * Ends the EventBus registration made in afterCreate, so this fragment gets no more events
     * after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Called on the main thread for each HomeListRefreshEvent, and only turns off the
     * pull-to-refresh spinner; the event's contents are not read. requireView throws if the
     * fragment has no view when the event arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun refresh(event: HomeListRefreshEvent) {
        requireView().findViewById<PullRefreshLayout>(R.id.view_refresh).apply {
            isRefreshing = false
        }
    }
}
