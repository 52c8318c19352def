package com.valleto.voicemountain.bean.request

/**
 * Groups a trade number, pay channel and bank card id, all nullable.
 */
class ReWithdrawRequest {
    var tradeNo: String? = null
    var payChannel: Int? = null
    var userBankcardId: Int? = null
}
