/*
 * Builds one ViewPager page per BannerBean, stacking a centre-cropped background picture under a
 * front picture with rounded corners. The view that instantiateItem returns serves as the page
 * key, so destroyItem removes exactly that view and isViewFromObject compares by identity. Tapping
 * a page passes it to BannerJumpUtils.
 */
package com.valleto.voicemountain.home

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.valleto.voicemountain.R
import com.valleto.voicemountain.bean.BannerBean
import com.valleto.voicemountain.utils.BannerJumpUtils
import com.valleto.voicemountain.widget.GlideRoundTransform

class TopBannerPageAdapter(var context: Context?, var bannerList: List<BannerBean>) : PagerAdapter() {
    override fun getCount() = bannerList.size

    /**
     * A page belongs to a key only when both are the same view object.
     */
    override fun isViewFromObject(view: View, any: Any) = view == any

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        var view = View.inflate(context, R.layout.item_top_banner, null)
        val bannerBean = bannerList[position]
        if(bannerBean != null){
            val bannerImage = view.findViewById<ImageView>(R.id.iv_banner)
            val bannerBg = view.findViewById<ImageView>(R.id.iv_banner_bg)
            // picBg fills the backdrop behind the front image.
            Glide.with(context).load(bannerBean.picBg).centerCrop().into(bannerBg)
            // GlideRoundTransform is given 8, so the front picture gets corners of that radius.
            Glide.with(context).load(bannerBean.pic).transform(GlideRoundTransform(context,8)).into(bannerImage)
            container.addView(view)
            view.setOnClickListener {BannerJumpUtils.jump(context,bannerBean)  }
        }
        return view
    }
}
