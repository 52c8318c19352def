/*
 * Wraps a nullable list of BadgeCategoryBean groups from a response.
 */
package com.valleto.voicemountain.bean

data class BadgeWallResponse(
    var categoryList: List<BadgeCategoryBean>? = null
)
