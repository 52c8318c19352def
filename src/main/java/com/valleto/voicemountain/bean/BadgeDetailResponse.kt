/*
 * Wraps a nullable list of BadgeDetailBean entries from a response.
 */
package com.valleto.voicemountain.bean

data class BadgeDetailResponse(
    var badgeInfoList: List<BadgeDetailBean>? = null
)
