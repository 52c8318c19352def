/*
 * Holds an invite code and promotion counts of visits, registrations and real-name successes.
 */
package com.valleto.voicemountain.bean

data class PromotionBean(
    var localWxacodeUrl: String? = null,
    var ipVisitNum: Int? = null,
    var registerSucceedNum: Int? = null,
    var realNameSucceedNum: Int? = null,
    var inviteCode: String? = null
)
