/*
 * Carries one nullable cash coupon count, null by default.
 */
package com.valleto.voicemountain.bean

data class RedPacketCountBean(
    var cashCouponNum: Int? = null
)
