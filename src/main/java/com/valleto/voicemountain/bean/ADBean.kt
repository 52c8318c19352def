/*
 * Holds nullable release and style integers plus BannerBean contents; every field defaults to
 * null.
 */
package com.valleto.voicemountain.bean

data class ADBean(
        var release: Int? = null,
        var style: Int? = null,
        var contents: MutableList<BannerBean>? = null
)
