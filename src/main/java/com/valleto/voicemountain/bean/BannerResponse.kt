/*
 * Wraps a list of banner entries that stays null unless supplied.
 */
package com.valleto.voicemountain.bean

data class BannerResponse(
    var bannerConf: List<BannerBean>? = null
)
