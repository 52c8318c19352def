package com.valleto.voicemountain.bean.request

/**
 * Carries one nullable trade number string, null until assigned.
 */
class WithdrawRecordDetailRequest {
    var tradeNo: String? = null
}
