package com.valleto.voicemountain.bean.request

/**
 * Pairs a nullable date-time string with a nullable pay channel.
 */
class WithdrawMonthRecordRequest {
    var dateTime: String? = null
    var payChannel: Int? = null
}
