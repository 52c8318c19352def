/*
 * Carries a mutable, nullable list of integer badge values for a user.
 */
package com.valleto.voicemountain.bean

data class UserBadgeResponse(
    var userBadgeList: MutableList<Int>? = null
)
