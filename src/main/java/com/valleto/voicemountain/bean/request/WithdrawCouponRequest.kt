package com.valleto.voicemountain.bean.request

/**
 * Lists nullable settlement ids alongside a nullable pay channel; the list starts empty.
 */
class WithdrawCouponRequest {
    var userWorkSettleIds: MutableList<Int?> = ArrayList()
    var payChannel: Int? = null
}
