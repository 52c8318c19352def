package com.valleto.voicemountain.bean.request

/**
 * Combines a pay channel, a settlement id list, a bank card id and a cash coupon id; only the list
 * is non-null.
 */
class WithdrawRequest {
    var payChannel: Int? = null
    var userWorkSettleIds: MutableList<Int?> = ArrayList()
    var userBankcardId: Int? = null
    var cashCouponId: Int? = null
}
