/*
 * Holds a withdrawal total, tax total and record list as received, all nullable and unparsed.
 */
package com.valleto.voicemountain.bean

data class WithdrawMonthRecordResponse(
    var totalWithdraw:String? = null, //总提现
    var totalTax:String? = null, //总扣税
    var list:List<WithdrawRecordBean>? = null //提现列表
)
