/*
 * Groups a mutable list of BadgeBean entries under a nullable category string; both fields default
 * to null.
 */
package com.valleto.voicemountain.bean

data class BadgeCategoryBean(
        var category: String? = null,
        var badgeList: MutableList<BadgeBean>? = null
)
