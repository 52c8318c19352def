/*
 * Turns each BannerBean into one clickable image page for a ViewPager. The inflated page view is
 * itself the key object that instantiateItem returns, so isViewFromObject checks identity and
 * destroyItem removes that same view from the container. Glide loads the banner picture, and a tap
 * hands the context and banner to BannerJumpUtils.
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

class AD2PageAdapter(var context: Context?, var bannerList: List<BannerBean>)  : PagerAdapter() {
    override fun getCount() = bannerList.size

    override fun isViewFromObject(view: View, any: Any) = view == any

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The page is inflated without a parent and added to the container below, once its image
        // is set.
        var view = View.inflate(context, R.layout.item_ad_2, null)

        val bannerBean = bannerList[position]
        if(bannerBean != null){
            val bannerImage = view.findViewById<ImageView>(R.id.iv_ad)
            // centerCrop fills the ImageView and trims any overflow.
            Glide.with(context).load(bannerBean.pic).centerCrop().into(bannerImage)
            container.addView(view)
            view.setOnClickListener { BannerJumpUtils.jump(context,bannerBean) }
        }
        return view
    }
}
