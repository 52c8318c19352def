/*
 * Carries one banner entry; every field is nullable and defaults to null, so any subset can be
 * set.
 */
package com.valleto.voicemountain.bean

data class BannerBean(
    var linkId: Int? = null,
    var picBg: String? = null,
    var release: Int? = null,
    var pic: String? = null,
    var type: Int? = null,
    var linkContent: String? = null,
    var workId: Int? = null,
    var workSubtype: Int? = null,
    var path: String? = null
)
